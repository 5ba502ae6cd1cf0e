/*
 * Checks the byte layouts KMDataTransUtils gives SM2 keys, SM2 ciphertext and RSA keys by finding
 * known values at fixed offsets. One SM2 key pair on sm2p256v1 serves the class, its public
 * coordinates kept as 32-byte unsigned arrays to search for. Bit counts are 4-byte little-endian,
 * and several conversions return the very same array when the input length is not one they handle.
 */
package com.quamevia.sm4;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.BigIntegers;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/**
 * 密钥及密文的字节格式转换
 */
public class KMDataTransUtilsTest {

    /**
     * 256 as a little-endian int: 0x100 gives 00 01 00 00.
     */
    private static final byte[] BITS_256 = {0, 1, 0, 0};

    private static KeyPair sm2;

    private static byte[] x;

    private static byte[] y;

    @BeforeClass
    public static void generateSm2KeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", new BouncyCastleProvider());
        generator.initialize(new ECGenParameterSpec("sm2p256v1"));
        sm2 = generator.generateKeyPair();
        ECPublicKey publicKey = (ECPublicKey) sm2.getPublic();
        // Padded to exactly 32 bytes with no sign byte, so a coordinate with leading zero bytes
        // still matches the fixed-width fields.
        x = BigIntegers.asUnsignedByteArray(32, publicKey.getW().getAffineX());
        y = BigIntegers.asUnsignedByteArray(32, publicKey.getW().getAffineY());
    }

    private static byte[] range(byte[] data, int from, int length) {
        return Arrays.copyOfRange(data, from, from + length);
    }

    private static BigInteger d(Object privateKey) {
        return ((ECPrivateKey) privateKey).getS();
    }

    @Test
    public void sm2PublicKeyRoundTrips() {
        PublicKey publicKey = sm2.getPublic();
        assertEquals(publicKey, KMDataTransUtils.decodeHexToPublicKey(KMDataTransUtils.encodePublicKeyToHex(publicKey)));
        byte[] bytes = KMDataTransUtils.getPublicKeyBytes(publicKey);
        assertArrayEquals(x, range(bytes, 0, 32));
        assertArrayEquals(y, range(bytes, 32, 32));
        assertEquals(publicKey, KMDataTransUtils.convertBytes68ToPublicKey(KMDataTransUtils.convertPublicKey64To68(bytes)));
    }

    @Test
    public void publicKeyLayouts() {
        byte[] pk64 = KMDataTransUtils.getPublicKeyBytes(sm2.getPublic());
        byte[] pk68 = KMDataTransUtils.convertPublicKey64To68(pk64);
        byte[] pk132 = KMDataTransUtils.convertPublicKeyTo132(pk64);
        assertArrayEquals(pk132, KMDataTransUtils.convertPublicKeyTo132(pk68));
        // 132 = 4-byte bit count + two 64-byte fields; each coordinate sits in the last 32 bytes
        // of its field, so x starts at 4 + 32 = 36 and y at 68 + 32 = 100.
        assertEquals(132, pk132.length);
        assertArrayEquals(BITS_256, range(pk132, 0, 4));
        assertArrayEquals(x, range(pk132, 36, 32));
        assertArrayEquals(y, range(pk132, 100, 32));
        assertArrayEquals(pk64, KMDataTransUtils.convertPublicKey132To64(pk132));
        assertArrayEquals(pk64, KMDataTransUtils.convertPublicKey68To64(pk68));
        byte[] other = new byte[65];
        assertSame(other, KMDataTransUtils.convertPublicKeyTo132(other));
    }

    @Test
    public void sm2PrivateKeyRoundTrips() {
        byte[] d = BigIntegers.asUnsignedByteArray(32, d(sm2.getPrivate()));
        byte[] withLen = KMDataTransUtils.getPrivateKeyBytes(sm2.getPrivate());
        assertEquals(36, withLen.length);
        assertArrayEquals(BITS_256, range(withLen, 0, 4));
        assertArrayEquals(d, range(withLen, 4, 32));
        assertArrayEquals(d, KMDataTransUtils.getPrivateKeyBytesNoLen(sm2.getPrivate()));
        assertEquals(d(sm2.getPrivate()), d(KMDataTransUtils.convertBytesToPrivateKey(withLen)));
        assertEquals(d(sm2.getPrivate()), d(KMDataTransUtils.convertBytesToPrivateKey(d)));
        String hex = KMDataTransUtils.encodePrivateKeyToHex(sm2.getPrivate());
        // The hex holds only d, two digits per byte with no bit count; it is compared by value
        // since BigInteger drops leading zeros.
        assertEquals(64, hex.length());
        assertEquals(d(sm2.getPrivate()), new BigInteger(hex, 16));
    }

    @Test
    public void eccCipher116To180() {
        byte[] cipher = new byte[116];
        // Bytes 1 to 116 are distinct and non-zero, so each moved block is told apart from zero
        // padding and from its neighbours.
        for (int i = 0; i < cipher.length; i++) {
            cipher[i] = (byte) (i + 1);
        }
        byte[] expanded = KMDataTransUtils.convertECCCipher116to180(cipher);
        // 180 = 5 × 32 + 4 + 16; the trailing 16 input bytes, 100 to 115, land at 164 after a
        // little-endian length of 16 at 160.
        assertEquals(180, expanded.length);
        assertArrayEquals(new byte[32], range(expanded, 0, 32));
        assertArrayEquals(range(cipher, 0, 32), range(expanded, 32, 32));
        assertArrayEquals(range(cipher, 32, 32), range(expanded, 96, 32));
        assertArrayEquals(range(cipher, 64, 32), range(expanded, 128, 32));
        assertArrayEquals(new byte[] {16, 0, 0, 0}, range(expanded, 160, 4));
        assertArrayEquals(range(cipher, 100, 16), range(expanded, 164, 16));
        assertSame(expanded, KMDataTransUtils.convertECCCipher116to180(expanded));
    }

    @Test
    public void rsaPublicKeyLayouts() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        RSAPublicKey rsa = (RSAPublicKey) generator.generateKeyPair().getPublic();
        // n is taken unsigned, 256 bytes for a 2048-bit modulus, while e keeps toByteArray's form,
        // for example 01 00 01 for 65537.
        byte[] n = BigIntegers.asUnsignedByteArray(rsa.getModulus());
        byte[] e = rsa.getPublicExponent().toByteArray();

        byte[] hsm4096 = KMDataTransUtils.convertRSAPublicKeyConvertTo4096Bytes(rsa);
        // 1028 = 4 + 512 + 512: n and e each right-aligned in a 512-byte field, so n ends at 516;
        // the count reads 2048, not 4096.
        assertEquals(1028, hsm4096.length);
        assertArrayEquals(new byte[] {0, 8, 0, 0}, range(hsm4096, 0, 4));
        assertArrayEquals(n, range(hsm4096, 516 - 256, 256));
        assertArrayEquals(e, range(hsm4096, 1028 - e.length, e.length));

        byte[] gmt = KMDataTransUtils.transRSAPublicKeyToGMT(n, e);
        // 516 = 4 + 256 + 256: n fills bytes 4 to 259 and e is right-aligned in the second
        // 256-byte field, zeros before it.
        assertEquals(516, gmt.length);
        assertArrayEquals(new byte[] {0, 8, 0, 0}, range(gmt, 0, 4));
        assertArrayEquals(n, range(gmt, 4, 256));
        assertArrayEquals(e, range(gmt, 516 - e.length, e.length));
        assertArrayEquals(new byte[256 - e.length], range(gmt, 260, 256 - e.length));
    }

    @Test
    public void rsaPrivateKeyLengthHeader() {
        // For each length the first 4 bytes are a header that getRSAPrivateKeyBytesNoLen strips;
        // the 7 at offset 4 must become the result's first byte.
        for (int length : new int[] {1412, 2820}) {
            byte[] key = new byte[length];
            System.arraycopy(new byte[] {4, 3, 2, 1, 7}, 0, key, 0, 5);
            byte[] noLen = KMDataTransUtils.getRSAPrivateKeyBytesNoLen(key);
            assertArrayEquals(range(key, 4, length - 4), noLen);
            // 0x01020304 written little-endian is 04 03 02 01, the header the key began with, so
            // adding it back restores the input exactly.
            assertArrayEquals(key, KMDataTransUtils.addLenFromRSAPrivateKeyBytes(noLen, 0x01020304));
        }
        byte[] other = new byte[100];
        assertSame(other, KMDataTransUtils.getRSAPrivateKeyBytesNoLen(other));
    }
}
