package com.westone.pboc.hsm.entity;

import cn.com.westone.common.array.ByteArrayUtil;

/**
 * Stand-in for SM2RefPrivateKey of the Westone HSM SDK, which no registry serves.
 * Written from the calls in KMDataTransUtils: the key's bits and value, as the HSM lays them out.
 */
public class SM2RefPrivateKey {

    private int bits;

    private byte[] key = new byte[0];

    public void SetValue(int bits, byte[] key) {
        this.bits = bits;
        this.key = key.clone();
    }

    /**
     * 4字节小端的bits,后接密钥值
     */
    public byte[] getBytes() {
        byte[] data = new byte[4 + key.length];
        System.arraycopy(ByteArrayUtil.LittleEndian.toByteArray(bits, 4), 0, data, 0, 4);
        System.arraycopy(key, 0, data, 4, key.length);
        return data;
    }
}
