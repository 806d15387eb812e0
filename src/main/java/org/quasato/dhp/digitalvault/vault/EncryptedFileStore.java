/*
 * Keeps each record as one AES-GCM sealed file in vault-records under the app's files directory,
 * and seals and opens it through KeyManager with a key the caller passes in. Record names become
 * file names by hex-encoding their UTF-8 bytes, and keyOf reverses that. Listing, counting, bulk
 * reading and bulk deletion therefore all work by decoding every file name and keeping the ones
 * whose key starts with the prefix. The store holds no key of its own, so every read and write
 * needs the caller's key, while listing and deleting need none.
 */
package org.quasato.dhp.digitalvault.vault;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.SecretKey;

import common.VaultError;
import common.VaultException;

/**
 * The records: one encrypted file each in the app's private storage. A file is named by the hex
 * digits of its key's UTF-8 bytes, so any key string makes a valid name and keys can be read back
 * from the names.
 */
class EncryptedFileStore {

  private final File directory;
  private final KeyManager keyProvider;

  EncryptedFileStore(Context context, KeyManager keyProvider) {
    this.directory = new File(context.getFilesDir(), "vault-records");
    this.keyProvider = keyProvider;
  }

  /**
   * Writes two lowercase hex digits per UTF-8 byte. For example, the key "a/é" has the bytes 61 2f
   * c3 a9 and becomes the file name 612fc3a9.
   */
  private File fileFor(String key) {
    StringBuilder name = new StringBuilder();
    for (byte b : key.getBytes(StandardCharsets.UTF_8)) {
      name.append(String.format("%02x", b));
    }
    return new File(directory, name.toString());
  }

  /**
   * Reads the name back two characters at a time and parses each pair as a hex byte. The byte
   * array then decodes as UTF-8, the encoding fileFor used.
   */
  private static String keyOf(File file) {
    String name = file.getName();
    byte[] bytes = new byte[name.length() / 2];
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] = (byte) Integer.parseInt(name.substring(2 * i, 2 * i + 2), 16);
    }
    return new String(bytes, StandardCharsets.UTF_8);
  }

  private File[] allFiles() {
    File[] files = directory.listFiles();
    // listFiles returns null when the directory doesn't exist yet, as before the first write, and
    // that case reads as no records.
    return files == null ? new File[0] : files;
  }

  List<String> listNames(String prefix) {
    List<String> names = new ArrayList<>();
    for (File file : allFiles()) {
      String key = keyOf(file);
      if (key.startsWith(prefix)) {
        names.add(key);
      }
    }
    // Sorts by the decoded keys, so notes/1 comes before notes/2 whatever order the directory
    // listed them in. An empty prefix matches every key.
    Collections.sort(names);
    return names;
  }

  int countMatching(String prefix) {
    return listNames(prefix).size();
  }

  List<VaultEntry> readAllDecrypted(SecretKey key, String prefix) throws VaultException {
    List<VaultEntry> entries = new ArrayList<>();
    for (String name : listNames(prefix)) {
      entries.add(new VaultEntry(name, readFile(key, name)));
    }
    return entries;
  }

  /**
   * A missing record reads as null.
   */
  byte[] readFile(SecretKey key, String name) throws VaultException {
    File file = fileFor(name);
    if (!file.exists()) {
      return null;
    }
    byte[] data = new byte[(int) file.length()];
    try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
      in.readFully(data);
    } catch (IOException e) {
      throw new VaultException("Couldn't read record " + name, e, VaultError.UNKNOWN);
    }
    // A decryption failure, such as one caused by the wrong key, comes out as KeyManager's
    // VaultException.
    return keyProvider.decrypt(key, data);
  }

  void writeFile(SecretKey key, String name, byte[] data) throws VaultException {
    byte[] sealed = keyProvider.encrypt(key, data);
    // Creates the directory on the first write. Writing to an existing name replaces that record
    // with the new sealed bytes.
    directory.mkdirs();
    try (FileOutputStream out = new FileOutputStream(fileFor(name))) {
      out.write(sealed);
    } catch (IOException e) {
      throw new VaultException("Couldn't write record " + name, e, VaultError.UNKNOWN);
    }
  }

  boolean deleteFile(String name) {
    return fileFor(name).delete();
  }

  int deleteMatching(String prefix) {
    int deleted = 0;
    for (String name : listNames(prefix)) {
      // Counts only the deletions that succeed.
      if (deleteFile(name)) {
        deleted++;
      }
    }
    return deleted;
  }

  /**
   * Removes every record; throws if one stays.
   */
  void requireEmpty() throws VaultException {
    // Deletes files by listing them directly, with no key and no decoding. It stops at the first
    // file that won't go.
    for (File file : allFiles()) {
      if (!file.delete()) {
        throw new VaultException("Couldn't remove record " + keyOf(file), null, VaultError.UNKNOWN);
      }
    }
  }
}
