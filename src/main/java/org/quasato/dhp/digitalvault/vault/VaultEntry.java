/*
 * Pairs a record's key with its decrypted bytes, as readAllDecrypted builds them. getContent
 * returns the held array itself.
 */
package org.quasato.dhp.digitalvault.vault;

/**
 * One decrypted record: its key and its content.
 */
public class VaultEntry {
  private final String key;
  private final byte[] content;

  VaultEntry(String key, byte[] content) {
    this.key = key;
    this.content = content;
  }

  public String getKey() {
    return key;
  }

  public byte[] getContent() {
    return content;
  }
}
