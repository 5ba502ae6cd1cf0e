package cn.com.westone.common.array;

import org.bouncycastle.util.encoders.Hex;

/**
 * Stand-in for ByteArrayUtil of the Westone HSM SDK, which no registry serves.
 * Written from the calls in KMDataTransUtils: only the members called there.
 */
public class ByteArrayUtil {

    private ByteArrayUtil() {}

    /**
     * 字节数组编码成16进制字符串
     */
    public static String toHexString(byte[] data) {
        return Hex.toHexString(data);
    }

    /**
     * 16进制字符串解码成字节数组
     */
    public static byte[] hexString2Bytes(String hex) {
        return Hex.decode(hex);
    }

    /**
     * 小端字节序
     */
    public static class LittleEndian {

        private LittleEndian() {}

        /**
         * 将整数转换成length个小端字节
         */
        public static byte[] toByteArray(int value, int length) {
            byte[] data = new byte[length];
            for (int i = 0; i < length && i < 4; i++) {
                data[i] = (byte) (value >> (8 * i));
            }
            return data;
        }
    }
}
