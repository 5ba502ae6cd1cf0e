/*
 * Converts keys and ciphertexts between Java key objects and fixed-size byte layouts that use a
 * 4-byte length header and right-aligned, zero-padded fields. Public keys move between a 64-byte
 * raw x‖y form, a 68-byte form with a header, and a 132-byte form with each coordinate padded to
 * 64 bytes. Private keys move between 32 and 36 bytes, and RSA keys are padded into fixed buffers
 * or gain or lose a header. The hex helpers chain these conversions with ByteArrayUtil. The class
 * holds no state.
 */
package com.quamevia.sm4;

import cn.com.westone.common.array.ByteArrayUtil;

import org.bouncycastle.util.BigIntegers;
import com.westone.pboc.hsm.entity.SM2RefPrivateKey;
import com.westone.pboc.util.CommonUtil;
import com.westone.pboc.util.DataConverUtil;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;

/**
 * 将各种密钥类型之间的转换，key字节的格式
 *
 */
public class KMDataTransUtils {
    
    /**
     * The private constructor stops instances, so callers use only the static methods.
     */
    private KMDataTransUtils(){}

    public static byte[] convertRSAPublicKeyConvertTo4096Bytes(PublicKey rsaPk) {
        RSAPublicKey rsaPublicKey = (RSAPublicKey) rsaPk;
        // RSA公钥转4096位格式的字节数组（长度 + 模数 + 公钥指数）
        byte[] n = BigIntegers.asUnsignedByteArray(rsaPublicKey.getModulus());
        byte[] e = rsaPublicKey.getPublicExponent().toByteArray();
        // The bit length comes from the unsigned modulus, so no sign byte is counted. For example,
        // a 256-byte modulus gives 2048.
        int bits = n.length << 3;
        byte[] bit = DataConverUtil.int2bytes(bits);
        // The 1028 bytes are a 4-byte header, a 512-byte modulus field and a 512-byte exponent
        // field.
        byte[] hsm4096Rsa = new byte[1028];
        System.arraycopy(bit, 0, hsm4096Rsa, 0, 4);
        // The modulus is right-aligned so that it ends at offset 515. A modulus longer than 512
        // bytes gives a negative offset, and arraycopy then throws.
        System.arraycopy(n, 0, hsm4096Rsa, 516 - n.length, n.length);
        // The exponent is right-aligned at the end of the buffer. Because it comes from
        // toByteArray, it may carry a leading sign byte.
        System.arraycopy(e, 0, hsm4096Rsa, 1028 - e.length, e.length);
        return hsm4096Rsa;
    }

    /**
     * 将ECC密文扩展成180字节的格式，坐标和杂凑值补齐到64字节，密文固定取16字节
     * @param data
     * @return
     */
    public static byte[] convertECCCipher116to180(byte[] data) {
        int dataLen = data.length;
        // 已经是180字节格式则直接返回
        if (dataLen == 180) {
            return data;
        }

        // The output is always 64 bytes longer than the input, so only a 116-byte input yields 180
        // bytes. An input shorter than 116 bytes makes one of the copies throw.
        byte[] toDataByte = new byte[dataLen + 64];
        int xCursor = 32;
        // x
        System.arraycopy(data, 0, toDataByte, xCursor, 32);
        int yCursor = 96;
        // y
        System.arraycopy(data, 32, toDataByte, yCursor, 32);
        int hashValueCursor = 64;
        // 64-96
        System.arraycopy(data, hashValueCursor, toDataByte, yCursor + 32, 32);
        // 密文从偏移100开始，固定16字节
        int cipherTextCursor = 100;
        int cipherTextLen = 16;
        byte[] cipherLen = ByteArrayUtil.LittleEndian.toByteArray(cipherTextLen, 4);
        // The 4-byte little-endian length 16 is written at 160..163, and the ciphertext follows at
        // 164..179.
        System.arraycopy(cipherLen, 0, toDataByte, yCursor + 32 + 32, cipherLen.length);
        System.arraycopy(data, cipherTextCursor, toDataByte, yCursor + 32 + 32 + cipherLen.length, cipherTextLen);
        return toDataByte;
    }

    /**
     * 将公钥字节编码成16进制字符串
     * @param publicKey
     * @return
     */
    public static String encodePublicKeyToHex(PublicKey publicKey) {
        byte[] data = getPublicKeyBytes(publicKey);
        return ByteArrayUtil.toHexString(data);
    }

    /**
     * 获取公钥的字节格式
     * @param publicKey
     * @return
     */
    public static byte[] getPublicKeyBytes(PublicKey publicKey) {
        return DataConverUtil.SM2PublicKey2Bytes(publicKey);
    }

    /**
     * 将私钥编码成16进制字符串。
     * @param privateKey
     * @return
     */
    public static String encodePrivateKeyToHex(PrivateKey privateKey) {
        byte[] data = getPrivateKeyBytesNoLen(privateKey);
        return ByteArrayUtil.toHexString(data);
    }

    /**
     * 将私钥转换成32字节，去掉长度
     * @param privateKey
     * @return
     */
    public static byte[] getPrivateKeyBytesNoLen(PrivateKey privateKey) {
        // The key is narrowed from its 512-bit form to its 256-bit form before the 4-byte header
        // is stripped.
        SM2RefPrivateKey prk = DataConverUtil.PrivateKey2Ref(privateKey);
        prk = CommonUtil.SM2Key512to256(prk);
        return convertPrivateKeyFrom36to32(prk.getBytes());
    }

    /**
     * 将私钥转换成字节，包含长度
     * @param privateKey
     * @return
     */
    public static byte[] getPrivateKeyBytes(PrivateKey privateKey) {
        SM2RefPrivateKey prk = DataConverUtil.PrivateKey2Ref(privateKey);
        prk = CommonUtil.SM2Key512to256(prk);
        // Unlike getPrivateKeyBytesNoLen, this keeps whatever header prk.getBytes() carries.
        return prk.getBytes();
    }

    public static PublicKey decodeHexToPublicKey(String publicKeyHex) {
        // The decoded bytes are widened to 132 bytes only when they are 64 or 68 long. Any other
        // length goes to byte2PublicKey as it is.
        byte[] pkData = ByteArrayUtil.hexString2Bytes(publicKeyHex);
        return convertBytesToPublicKey(pkData);
    }

    /**
     * 将公钥字节转换成java的公钥格式
     * @param pkData 64或68字节的公钥，先转换成132字节
     * @return
     */
    public static PublicKey convertBytesToPublicKey(byte[] pkData) {
        byte[] pkData512 = convertPublicKeyTo132(pkData);
        return DataConverUtil.byte2PublicKey(pkData512);
    }

    public static PublicKey convertBytes68ToPublicKey(byte[] pkData) {
        return convertBytesToPublicKey(pkData);
    }

    public static PrivateKey convertBytesToPrivateKey(byte[] prkData) {
        SM2RefPrivateKey eccPriKey = new SM2RefPrivateKey();
        // A 36-byte input loses its header and a 32-byte input passes through. The value is then
        // widened to the 512-bit form that SetValue is told to expect.
        eccPriKey.SetValue(512, CommonUtil.SM2Key256to512(convertPrivateKeyFrom36to32(prkData)));
        return DataConverUtil.Ref2PrivateKey(eccPriKey);
    }

    /**
     * 将64或68字节的公钥转变成132字节的公钥。
     * 此过程不校验公钥是否合法。
     * @param pkData
     * @return
     */
    public static byte[] convertPublicKeyTo132(byte[] pkData) {
        if (pkData != null && pkData.length == 64) {
            byte[] pkData512 = new byte[132];
            // The 64-byte form has no header, so the little-endian length 256 is created here.
            byte[] bits = ByteArrayUtil.LittleEndian.toByteArray(256, 4);
            // 1-4 公钥长度 256
            System.arraycopy(bits, 0, pkData512, 0, 4);
            int startCursor = 4;
            // x 补齐到64字节，写入 37-68
            int length = 32;
            // startCursor+length is 36, so x fills 36..67 and bytes 4..35 stay zero.
            System.arraycopy(pkData, 0, pkData512, startCursor+length, 32);
            // y 补齐到64字节，写入 101-132
            startCursor = 68;
            length = 32;
            // startCursor + length is 100, so y fills 100..131 and bytes 68..99 stay zero.
            System.arraycopy(pkData, 32, pkData512, startCursor + length, 32);
            return pkData512;
        } else if (pkData != null && pkData.length == 68) {
            byte[] pkData512 = new byte[132];
            // The 68-byte input's own 4-byte header is copied as it is.
            System.arraycopy(pkData, 0, pkData512, 0, 4);
            int startCursor = 4;
            // x 补齐到64字节，写入 37-68
            int length = 32;
            System.arraycopy(pkData, startCursor, pkData512, startCursor+length, 32);
            // y 补齐到64字节，写入 101-132
            startCursor = 36;
            length = 32;
            // y is read from 36..67 of the input and placed at 100..131, which matches the 64-byte
            // branch.
            System.arraycopy(pkData, startCursor, pkData512, 100, length);
            return pkData512;
        }
        // Null, a 132-byte array and any other length are returned unchanged, without validation.
        return pkData;
    }

    /**
     * Reads x from 36..67 and y from 100..131, undoing convertPublicKeyTo132. There is no length
     * check, so an input shorter than 132 bytes throws.
     */
    public static byte[] convertPublicKey132To64(byte[] pkData) {
        byte[] pk = new byte[64];
        int startCursor = 36;
        int length = 32;
        System.arraycopy(pkData, startCursor, pk, 0, length);
        startCursor = 100;
        length = 32;
        System.arraycopy(pkData, startCursor, pk, 32, length);
        return pk;
    }

    /**
     * Drops the 4-byte header and keeps x‖y from 4..67.
     */
    public static byte[] convertPublicKey68To64(byte[] pkData) {
        byte[] pk = new byte[64];
        int startCursor = 4;
        int length = 32;
        System.arraycopy(pkData, startCursor, pk, 0, length);
        startCursor = 36;
        length = 32;
        System.arraycopy(pkData, startCursor, pk, 32, length);
        return pk;
    }

    public static byte[] convertPublicKey64To68(byte[] pkData) {
        byte[] pk = new byte[68];
        // The header is the little-endian value 256, written as 00 01 00 00.
        byte[] len = ByteArrayUtil.LittleEndian.toByteArray(256, 4);
        System.arraycopy(len, 0, pk, 0, 4);
        int startCursor = 4;
        int length = 64;
        System.arraycopy(pkData, 0, pk, startCursor, length);
        return pk;
    }

    /**
     * 去掉长度（4字节）
     * @param prkData
     * @return
     */
    public static byte[] convertPrivateKeyFrom36to32(byte[] prkData) {
        // Only a 36-byte input is treated as header plus key. A null or any other length is
        // returned unchanged.
        if (prkData != null && prkData.length == 36) {
            byte[] privateKey = new byte[32];
            System.arraycopy(prkData, 4, privateKey, 0, 32);
            return privateKey;
        }
        return prkData;
    }

    /**
     * 将RSA私钥字节移除长度（4字节），支持1412和2820字节的私钥
     * @param prkData java的密钥内容
     * @return
     */
    public static byte[] getRSAPrivateKeyBytesNoLen(byte[] prkData) {
        // The 1412- and 2820-byte inputs are each a 4-byte header followed by 1408 or 2816 bytes.
        // Other lengths and null are returned as they are.
        if (prkData != null && prkData.length == 1412) {
            byte[] privateKey = new byte[1408];
            System.arraycopy(prkData, 4, privateKey, 0, 1408);
            return privateKey;
        } else if (prkData != null && prkData.length == 2820) {
            byte[] privateKey = new byte[2816];
            System.arraycopy(prkData, 4, privateKey, 0, 2816);
            return privateKey;
        }
        return prkData;
    }

    /**
     * 将RSA私钥添加长度后的密钥内容
     * @param prkData java的密钥内容
     * @return
     */
    public static byte[] addLenFromRSAPrivateKeyBytes(byte[] prkData, int len) {
        // Writes len little-endian. For example, 2048 becomes 00 08 00 00 ahead of the key bytes.
        byte[] moduleLen = new byte[4];
        moduleLen[0] = (byte)(len &0xff);
        moduleLen[1] = (byte)(len >> 8 &0xff);
        moduleLen[2] = (byte)(len >> 16 &0xff);
        moduleLen[3] = (byte)(len >> 24 &0xff);

        byte[] result = new byte[moduleLen.length + prkData.length];
        System.arraycopy(moduleLen, 0, result, 0, moduleLen.length);
        System.arraycopy(prkData, 0, result, moduleLen.length, prkData.length);
        return result;
    }

    /**
     * 将RSA公钥转成 bitsLength + keyData 的格式，
     * 模数和公钥指数各补齐到256字节
     * @param modulusBytes
     * @param publicExponentBytes
     * @return
     */
    public static byte[] transRSAPublicKeyToGMT(byte[] modulusBytes, byte[] publicExponentBytes) {

        byte[] modulus = new byte[256];
        // Both values are right-aligned in 256-byte fields. An input longer than 256 bytes makes
        // arraycopy throw.
        System.arraycopy(modulusBytes, 0, modulus, modulus.length - modulusBytes.length, modulusBytes.length);
        byte[] publicExponent = new byte[256];
        System.arraycopy(publicExponentBytes, 0, publicExponent, publicExponent.length - publicExponentBytes.length, publicExponentBytes.length);

        // For example, a 256-byte modulus and the exponent 01 00 01 give a header of 2048. The
        // modulus then sits at 4..259, and the exponent's three bytes land at 513..515 of a
        // 516-byte result.
        byte[] length = DataConverUtil.int2bytes(modulusBytes.length << 3);

        byte[] result = new byte[length.length + modulus.length + publicExponent.length];

        System.arraycopy(length, 0, result, 0, length.length);
        System.arraycopy(modulus, 0, result, length.length, modulus.length);
        System.arraycopy(publicExponent, 0, result, length.length + modulus.length, publicExponent.length);

        return result;
    }
}
