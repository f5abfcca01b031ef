/*
 * Wraps AES in CBC mode without cipher padding around one key held per instance, plus static
 * helpers for random bytes and SHA-256. Encryption zero-fills the input up to a multiple of 16
 * bytes itself, while decryption returns every decrypted byte, so callers such as JsonObject strip
 * the trailing zeros. The package-private one-argument overloads pass a fixed 16-byte IV, so both
 * sides of JsonObject share it.
 */
package torlelor.viawebmobile.util;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CommonCrypto {

    private byte[] key;

    public static byte[] randomCount(int bytes) {
        byte[] sequence = new byte[bytes];
        new SecureRandom().nextBytes(sequence);
        return sequence;
    }

    /**
     * Any failure getting the digest returns an empty array rather than throwing, so callers get
     * zero bytes instead of 32.
     */
    public static byte[] sha256(byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(data);
            return md.digest();
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /**
     * The key must be 16, 24 or 32 bytes for AES, or each encrypt and decrypt call throws when the
     * cipher is initialised.
     */
    public CommonCrypto(byte[] key) {
        this.key = key;
    }

    byte[] AESEncrypt(byte[] plain) throws GeneralSecurityException {
        return AESEncrypt(plain, new byte[] {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0});
    }

    public byte[] AESEncrypt(byte[] plain, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        SecretKeySpec keyspec = new SecretKeySpec(key, "AES");
        IvParameterSpec ivspec = new IvParameterSpec(iv);
        cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);

        // Example: a 20-byte input leaves remainder 4, so it is copied into 20 + 12 = 32 zeroed
        // bytes before encryption.
        int offset = plain.length % 16;
        if (offset == 0) {
            return cipher.doFinal(plain);
        } else {
            // Completar com zeros.  Com NoPadding o cipher nao faz isso.
            int count = plain.length + (16 - offset);
            byte[] completo = new byte[count];
            System.arraycopy(plain, 0, completo, 0, plain.length);
            for (int i = plain.length; i < count; i++) completo[i] = 0;
            return cipher.doFinal(completo);
        }
    }

    byte[] AESDecrypt(byte[] plain) throws GeneralSecurityException {
            return AESDecrypt(plain, 0, plain.length, new byte[]{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0});
    }

    /**
     * count must be a multiple of 16 or doFinal throws; zero padding added during encryption stays
     * in the result.
     */
    public byte[] AESDecrypt(byte[] plain, int offset, int count, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        SecretKeySpec keyspec = new SecretKeySpec(key, "AES");
        IvParameterSpec ivspec = new IvParameterSpec(iv);
        cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
        return cipher.doFinal(plain, offset, count);
    }
}
