/*
 * Marks the vault unlocked by keeping the data key's raw bytes, Base64-encoded, in the
 * preferences. The session lasts until closeSession removes the entry, and each read rebuilds a
 * KeyManager key from those bytes.
 */
package org.quasato.dhp.digitalvault.vault;

import android.content.SharedPreferences;
import android.util.Base64;

import javax.crypto.SecretKey;

import common.VaultError;
import common.VaultException;

/**
 * The open session: the data key, kept in the vault's preferences until the session is closed.
 */
class SessionManager {

  private static final String SESSION_KEY = "session-key";

  private final SharedPreferences preferences;
  private final KeyManager keyProvider;

  SessionManager(SharedPreferences preferences, KeyManager keyProvider) {
    this.preferences = preferences;
    this.keyProvider = keyProvider;
  }

  void openSession(SecretKey key) throws VaultException {
    String encoded = Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP);
    // commit writes synchronously and reports failure. A failure becomes an UNKNOWN error, so
    // opening a session never returns normally without a stored key.
    if (!preferences.edit().putString(SESSION_KEY, encoded).commit()) {
      throw new VaultException("Couldn't open session", null, VaultError.UNKNOWN);
    }
  }

  /**
   * A new key object each call, which the caller destroys; null when no session is open.
   */
  SecretKey getSessionKey() {
    String encoded = preferences.getString(SESSION_KEY, null);
    return encoded == null ? null : keyProvider.keyFromBytes(Base64.decode(encoded, Base64.NO_WRAP));
  }

  void closeSession() {
    preferences.edit().remove(SESSION_KEY).commit();
  }
}
