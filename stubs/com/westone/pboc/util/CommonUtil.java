package com.westone.pboc.util;

import com.westone.pboc.hsm.entity.SM2RefPrivateKey;

import java.util.Arrays;

/**
 * Stand-in for CommonUtil of the Westone HSM SDK, which no registry serves.
 * Written from the calls in KMDataTransUtils: the SM2 key between its 256 and 512 bit forms.
 */
public class CommonUtil {

    private CommonUtil() {}

    /**
     * 32字节的值右对齐到64字节
     */
    public static byte[] SM2Key256to512(byte[] key) {
        byte[] key512 = new byte[64];
        System.arraycopy(key, 0, key512, 64 - key.length, key.length);
        return key512;
    }

    /**
     * 512位的私钥取后32字节,成为256位的私钥
     */
    public static SM2RefPrivateKey SM2Key512to256(SM2RefPrivateKey key) {
        byte[] data = key.getBytes();
        SM2RefPrivateKey key256 = new SM2RefPrivateKey();
        key256.SetValue(256, Arrays.copyOfRange(data, data.length - 32, data.length));
        return key256;
    }
}
