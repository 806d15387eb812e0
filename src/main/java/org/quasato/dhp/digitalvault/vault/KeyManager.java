/*
 * Supplies the vault's key material and AES-GCM sealing. Random data keys, salts and IVs all come
 * from one SecureRandom, and PBKDF2 turns a password or PIN plus a salt into a key. Every key is
 * an in-memory AesKey, whose holder destroys it to zero the bytes. encrypt prepends a fresh IV to
 * each output so that decrypt can read it back from the same array. The Context argument is not
 * kept.
 */
package org.quasato.dhp.digitalvault.vault;

import android.content.Context;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;

import common.VaultError;
import common.VaultException;

/**
 * The vault's keys and ciphers: random AES-256 data keys, keys derived from a password or PIN with
 * PBKDF2 (HMAC-SHA256), and AES-GCM encryption whose output is the random IV followed by the
 * ciphertext.
 */
class KeyManager {

  /**
   * 32 bytes gives AES-256, and deriveKey asks PBKDF2 for KEY_BYTES * 8 = 256 bits.
   */
  private static final int KEY_BYTES = 32;
  private static final int SALT_BYTES = 16;
  /**
   * The GCM IV length; every sealed array starts with these 12 bytes.
   */
  private static final int IV_BYTES = 12;
  /**
   * A 128-bit authentication tag, which GCM appends after the ciphertext. A sealed record is
   * therefore 12 + plaintext length + 16 bytes.
   */
  private static final int TAG_BITS = 128;
  private static final int ITERATIONS = 100_000;

  private final SecureRandom random = new SecureRandom();

  KeyManager(Context context) {}

  private byte[] randomBytes(int count) {
    byte[] bytes = new byte[count];
    random.nextBytes(bytes);
    return bytes;
  }

  SecretKey generateDataKey() {
    return keyFromBytes(randomBytes(KEY_BYTES));
  }

  byte[] newSalt() {
    return randomBytes(SALT_BYTES);
  }

  SecretKey deriveKey(char[] secret, byte[] salt) throws VaultException {
    PBEKeySpec spec = new PBEKeySpec(secret, salt, ITERATIONS, KEY_BYTES * 8);
    try {
      return keyFromBytes(
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
    } catch (GeneralSecurityException e) {
      throw new VaultException("Couldn't derive key", e, VaultError.UNKNOWN);
    } finally {
      // Clears the spec's own copy of the password even when derivation fails.
      spec.clearPassword();
    }
  }

  byte[] encrypt(SecretKey key, byte[] plain) throws VaultException {
    byte[] iv = randomBytes(IV_BYTES);
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
      byte[] sealed = cipher.doFinal(plain);
      // copyOf puts the IV first and pads with zeros to the full length, then arraycopy fills the
      // rest with ciphertext and tag. For example, a 5-byte plaintext gives 12 + 5 + 16 = 33
      // bytes.
      byte[] out = Arrays.copyOf(iv, IV_BYTES + sealed.length);
      System.arraycopy(sealed, 0, out, IV_BYTES, sealed.length);
      return out;
    } catch (GeneralSecurityException e) {
      throw new VaultException("Couldn't encrypt", e, VaultError.UNKNOWN);
    }
  }

  /**
   * A wrong key or altered data fails GCM's authentication and throws.
   */
  byte[] decrypt(SecretKey key, byte[] data) throws VaultException {
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // Reads the IV from the first IV_BYTES of data and passes the remainder to the cipher.
      cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, IV_BYTES));
      return cipher.doFinal(data, IV_BYTES, data.length - IV_BYTES);
    } catch (GeneralSecurityException | IllegalArgumentException e) {
      throw new VaultException("Couldn't decrypt", e, VaultError.UNKNOWN);
    }
  }

  /**
   * Takes over the array; destroying the key clears it.
   */
  SecretKey keyFromBytes(byte[] bytes) {
    return new AesKey(bytes);
  }

  /**
   * Holds the caller's array without copying it. getEncoded hands out clones, while destroy zeroes
   * the held array itself.
   */
  private static final class AesKey implements SecretKey {
    private final byte[] bytes;
    private boolean destroyed;

    AesKey(byte[] bytes) {
      this.bytes = bytes;
    }

    @Override
    public String getAlgorithm() {
      return "AES";
    }

    @Override
    public String getFormat() {
      return "RAW";
    }

    @Override
    public byte[] getEncoded() {
      if (destroyed) {
        // A destroyed key refuses to give out its bytes, so using it after destroy throws instead
        // of returning zeros.
        throw new IllegalStateException("Key destroyed");
      }
      return bytes.clone();
    }

    @Override
    public void destroy() {
      Arrays.fill(bytes, (byte) 0);
      destroyed = true;
    }

    @Override
    public boolean isDestroyed() {
      return destroyed;
    }
  }
}
