/*
 * Parses X.509-encoded RSA public keys and encrypts or decrypts with RSA/ECB/PKCS1Padding. Base64
 * NO_WRAP wrappers allow string transport. MessageUtil uses decryptBase64 to recover each
 * message's AES key and IV. Every call creates its own Cipher, so the class holds no state.
 */
package app.core;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RsaUtil {
    public static PublicKey parsePublicKey(byte[] publicKeyBytes) throws NoSuchAlgorithmException, InvalidKeySpecException {
        X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(publicKeyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePublic(publicKeySpec);
    }

    /**
     * Android Base64.decode throws IllegalArgumentException on malformed input.
     */
    public static byte[] decryptBase64(String ciphertext, PrivateKey key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return decrypt(Base64.decode(ciphertext, Base64.NO_WRAP), key);
    }

    public static byte[] decrypt(byte[] ciphertext, PrivateKey key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        // doFinal throws BadPaddingException when the key does not match or the data is corrupt.
        return cipher.doFinal(ciphertext);
    }

    /**
     * The public key arrives as Base64 of X.509 DER bytes, and the result is Base64 with no line
     * breaks.
     */
    public static String encryptToBase64(byte[] plaintext, String publicKeyBase64) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return Base64.encodeToString(encrypt(plaintext, parsePublicKey(Base64.decode(publicKeyBase64, Base64.NO_WRAP))), Base64.NO_WRAP);
    }

    public static byte[] encrypt(byte[] plaintext, PublicKey key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // With PKCS#1 v1.5 padding, plaintext can be at most the modulus size minus 11 bytes, for
        // example 256 - 11 = 245 bytes for a 2048-bit key.
        return cipher.doFinal(plaintext);
    }
}
