/*
 * AES-CBC helpers with PKCS7 padding. The byte methods check their arguments and run the cipher,
 * the String methods wrap them with UTF-8 text and unwrapped Base64, and the random helpers make
 * 16-byte keys and IVs. Decrypting needs the same key and IV that were used to encrypt. Failures
 * inside the byte methods are logged and returned as null, not thrown.
 */
package app.core;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.Charset;
import java.security.InvalidParameterException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesUtil {

    public static String decryptString(byte[] iv, byte[] key, String input) {
        // Input must be Base64 without line breaks. A failed decrypt yields null here too.
        byte[] result = decrypt(iv, key, Base64.decode(input, Base64.NO_WRAP));
        return result == null ? null : new String(result, Charset.forName("UTF-8"));
    }

    public static byte[] decrypt(byte[] iv, byte[] key, byte[] input) {
        try {
            if (input == null || input.length == 0) {
                throw new InvalidParameterException();
            }


            // Only a minimum of 16 bytes is checked. A key length AES does not accept, such as 20
            // bytes, fails at cipher.init and returns null from the catch.
            if (key == null || key.length < 16) {
                throw new InvalidParameterException();
            }

            // CBC takes exactly a 16-byte IV, so a longer array passes this check but is rejected
            // by cipher.init, which also ends in null.
            if (iv == null || iv.length < 16) {
                throw new InvalidParameterException();
            }

            IvParameterSpec ivparameterspec = new IvParameterSpec(iv);
            SecretKeySpec secretkeyspec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretkeyspec, ivparameterspec);
            return cipher.doFinal(input);
        } catch (Exception e) {
            Log.e("AESUtil", "encrypt", e);
            return null;
        }
    }

    public static String encryptString(byte[] iv, byte[] key, String input) {
        // A null input throws from getBytes, outside encrypt's catch. An empty string becomes
        // empty bytes, which encrypt rejects, so the result is null.
        byte[] result = encrypt(iv, key, input.getBytes(Charset.forName("UTF-8")));
        return result == null ? null : Base64.encodeToString(result, Base64.NO_WRAP);
    }

    public static byte[] encrypt(byte[] iv, byte[] key, byte[] input) {
        try {
            if (input == null || input.length == 0) {
                throw new InvalidParameterException();
            }

            if (key == null || key.length < 16) {
                throw new InvalidParameterException();
            }

            if (iv == null || iv.length < 16) {
                throw new InvalidParameterException();
            }

            IvParameterSpec ivparameterspec = new IvParameterSpec(iv);
            SecretKeySpec secretkeyspec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretkeyspec, ivparameterspec);
            // Padding always adds 1 to 16 bytes. A 5-byte input gives 16 bytes of ciphertext and a
            // 16-byte input gives 32; encryptString turns these into 24 and 44 Base64 characters.
            return cipher.doFinal(input);
        } catch (Exception e) {
            Log.e("AESUtil", "encrypt", e);
            return null;
        }
    }

    public static byte[] randomKey() {
        return randomBytes(16);
    }

    public static byte[] randomIv() {
        return randomBytes(16);
    }

    public static byte[] randomBytes(int keySize) {
        byte[] keyBytes = new byte[keySize];
        SecureRandom secureRandom = new SecureRandom();
        for (int index = 0; index < keySize; ++index) {
            // One nextInt call per byte; the cast keeps the low eight bits of each result.
            keyBytes[index] = (byte) (secureRandom.nextInt() % 256);
        }
        return keyBytes;
    }
}
