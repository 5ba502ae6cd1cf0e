package com.westone.pboc.util;

import cn.com.westone.common.array.ByteArrayUtil;
import com.westone.pboc.hsm.entity.SM2RefPrivateKey;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.util.Arrays;

import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECPrivateKeySpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.util.BigIntegers;

/**
 * Stand-in for DataConverUtil of the Westone HSM SDK, which no registry serves.
 * Written from the calls in KMDataTransUtils: SM2 keys between Java and the HSM's byte layouts,
 * the EC work handed on to BouncyCastle on the curve sm2p256v1.
 */
public class DataConverUtil {

    private static final ECNamedCurveParameterSpec SM2 = ECNamedCurveTable.getParameterSpec("sm2p256v1");

    private static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();

    private DataConverUtil() {}

    /**
     * 4字节小端
     */
    public static byte[] int2bytes(int value) {
        return ByteArrayUtil.LittleEndian.toByteArray(value, 4);
    }

    /**
     * 公钥转64字节, x 和 y 各32字节
     */
    public static byte[] SM2PublicKey2Bytes(PublicKey publicKey) {
        ECPublicKey ecPublicKey = (ECPublicKey) publicKey;
        byte[] x = BigIntegers.asUnsignedByteArray(32, ecPublicKey.getW().getAffineX());
        byte[] y = BigIntegers.asUnsignedByteArray(32, ecPublicKey.getW().getAffineY());
        byte[] data = new byte[64];
        System.arraycopy(x, 0, data, 0, 32);
        System.arraycopy(y, 0, data, 32, 32);
        return data;
    }

    /**
     * 132字节的公钥, x 在 36-68, y 在 100-132
     */
    public static PublicKey byte2PublicKey(byte[] data) {
        BigInteger x = new BigInteger(1, Arrays.copyOfRange(data, 36, 68));
        BigInteger y = new BigInteger(1, Arrays.copyOfRange(data, 100, 132));
        try {
            return KeyFactory.getInstance("EC", PROVIDER).generatePublic(new ECPublicKeySpec(SM2.getCurve().createPoint(x, y), SM2));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("invalid SM2 public key", e);
        }
    }

    /**
     * 私钥转512位的私钥结构, d 右对齐到64字节
     */
    public static SM2RefPrivateKey PrivateKey2Ref(PrivateKey privateKey) {
        byte[] d = BigIntegers.asUnsignedByteArray(32, ((ECPrivateKey) privateKey).getS());
        SM2RefPrivateKey key = new SM2RefPrivateKey();
        key.SetValue(512, CommonUtil.SM2Key256to512(d));
        return key;
    }

    /**
     * 私钥结构转java的私钥
     */
    public static PrivateKey Ref2PrivateKey(SM2RefPrivateKey key) {
        byte[] data = key.getBytes();
        BigInteger d = new BigInteger(1, Arrays.copyOfRange(data, 4, data.length));
        try {
            return KeyFactory.getInstance("EC", PROVIDER).generatePrivate(new ECPrivateKeySpec(d, SM2));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("invalid SM2 private key", e);
        }
    }
}
