/*
 * Generates an SM2 key pair on curve sm2p256v1, sends each key through KMDataTransUtils to hex and
 * back, and prints whether the restored keys equal the generated ones. It then lays a 2048-bit RSA
 * public key out in the 4096-bit byte form and prints the array's length and its leading bit
 * count.
 */
import com.quamevia.sm4.KMDataTransUtils;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;

/**
 * SM2 密钥的16进制编码及还原, RSA 公钥转4096位格式
 */
public class KMDataTransExample {

    public static void main(String[] args) throws Exception {
        KeyPairGenerator sm2Generator = KeyPairGenerator.getInstance("EC", new BouncyCastleProvider());
        sm2Generator.initialize(new ECGenParameterSpec("sm2p256v1"));
        KeyPair sm2 = sm2Generator.generateKeyPair();

        String publicKeyHex = KMDataTransUtils.encodePublicKeyToHex(sm2.getPublic());
        String privateKeyHex = KMDataTransUtils.encodePrivateKeyToHex(sm2.getPrivate());
        PublicKey publicKey = KMDataTransUtils.decodeHexToPublicKey(publicKeyHex);
        // The private key hex is decoded here and handed to convertBytesToPrivateKey, which the
        // tests show accepts the bare 32-byte scalar.
        PrivateKey privateKey = KMDataTransUtils.convertBytesToPrivateKey(Hex.decode(privateKeyHex));
        System.out.println("SM2 public key:  " + publicKeyHex);
        System.out.println("SM2 private key: " + privateKeyHex);
        System.out.println("public key equals original:  " + publicKey.equals(sm2.getPublic()));
        System.out.println("private key equals original: " + privateKey.equals(sm2.getPrivate()));

        KeyPairGenerator rsaGenerator = KeyPairGenerator.getInstance("RSA");
        rsaGenerator.initialize(2048);
        byte[] rsa4096 = KMDataTransUtils.convertRSAPublicKeyConvertTo4096Bytes(rsaGenerator.generateKeyPair().getPublic());
        // Reads the first four bytes as a little-endian int; the tests expect 00 08 00 00 here,
        // giving 8 << 8 = 2048, the key's own size.
        int bits = (rsa4096[0] & 0xff) | (rsa4096[1] & 0xff) << 8 | (rsa4096[2] & 0xff) << 16 | (rsa4096[3] & 0xff) << 24;
        System.out.println("RSA public key in 4096 bit layout: " + rsa4096.length + " bytes, bits header " + bits);
    }
}
