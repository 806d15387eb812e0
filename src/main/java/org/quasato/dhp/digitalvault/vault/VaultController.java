/*
 * Holds the vault's owner and the data key wrapped twice: once under a PBKDF2 key from the
 * password and once under one from the PIN. Each wrap is stored as Base64 name-salt and name-key
 * entries. The PIN paths are asynchronous: initialize, setPin and getPinKey post a
 * PinAuthenticator dialog to the UI thread and report through the ResultCallback when the dialog's
 * listener runs. The password paths return directly. Derived keys are destroyed after each use,
 * and the data key that unwrap returns belongs to the caller.
 */
package org.quasato.dhp.digitalvault.vault;

import android.content.SharedPreferences;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;

import javax.crypto.SecretKey;

import common.ResultCallback;
import common.VaultError;
import common.VaultException;
import org.quasato.dhp.digitalvault.vault.pin.PinAuthenticator;

/**
 * The vault's owner and credentials, kept in the preferences: the data key encrypted under a key
 * derived from the password and under one derived from the PIN, each with its own salt. PINs come
 * from the PIN dialogs, which run on the UI thread; a cancelled dialog gives a null PIN.
 */
class VaultController {

  /**
   * Preference names. PASSWORD and PIN also serve as prefixes for the -salt and -key entries, so
   * the PIN's salt lives under pin-salt.
   */
  private static final String OWNER = "owner";
  private static final String PASSWORD = "password";
  private static final String PIN = "pin";

  private final AppCompatActivity activity;
  private final SharedPreferences preferences;
  private final KeyManager keyProvider;

  VaultController(AppCompatActivity activity, SharedPreferences preferences, KeyManager keyProvider) {
    this.activity = activity;
    this.preferences = preferences;
    this.keyProvider = keyProvider;
  }

  /**
   * Puts the data key, encrypted under a key derived from secret and a new salt, in the editor.
   */
  private void wrap(SharedPreferences.Editor editor, String name, SecretKey dataKey, char[] secret)
    throws VaultException {
    // Every wrap gets a new salt, so changing the password or PIN also replaces its salt.
    byte[] salt = keyProvider.newSalt();
    SecretKey key = keyProvider.deriveKey(secret, salt);
    try {
      byte[] wrapped = keyProvider.encrypt(key, dataKey.getEncoded());
      // Only stages the two entries; nothing is saved until the caller commits the editor.
      editor
        .putString(name + "-salt", Base64.encodeToString(salt, Base64.NO_WRAP))
        .putString(name + "-key", Base64.encodeToString(wrapped, Base64.NO_WRAP));
    } finally {
      // Zeroes the derived key even when encryption fails.
      VaultManager.destroyKey(key);
    }
  }

  private SecretKey unwrap(String name, char[] secret, VaultError wrongSecret) throws VaultException {
    String salt = preferences.getString(name + "-salt", null);
    String wrapped = preferences.getString(name + "-key", null);
    // Either entry missing means no credentials were stored, as before setup or after clear.
    if (salt == null || wrapped == null) {
      throw new VaultException(VaultError.VAULT_NOT_INITIALIZED);
    }
    SecretKey key = keyProvider.deriveKey(secret, Base64.decode(salt, Base64.NO_WRAP));
    try {
      return keyProvider.keyFromBytes(keyProvider.decrypt(key, Base64.decode(wrapped, Base64.NO_WRAP)));
    } catch (VaultException e) {
      throw new VaultException(wrongSecret.code, e, wrongSecret);
    } finally {
      VaultManager.destroyKey(key);
    }
  }

  private static void commit(SharedPreferences.Editor editor) throws VaultException {
    if (!editor.commit()) {
      throw new VaultException("Couldn't save the vault's credentials", null, VaultError.UNKNOWN);
    }
  }

  /**
   * With a PIN, stores the data key under it, and with an owner also the owner and the data key
   * under the password, then reports true; a null PIN stores nothing and reports false.
   */
  private PinAuthenticator.PinCompletionListener storeCredentials(
    SecretKey dataKey, String owner, String password, ResultCallback callback) {
    return pin -> {
      // A cancelled dialog gives a null PIN, which answers false with no error and writes nothing.
      if (pin == null) {
        callback.onResult(false, null);
        return;
      }
      SharedPreferences.Editor editor = preferences.edit();
      try {
        // Owner and password are staged only by initialize. setPin passes null for both, so it
        // changes only the PIN's entries.
        if (owner != null) {
          editor.putString(OWNER, owner);
          wrap(editor, PASSWORD, dataKey, password.toCharArray());
        }
        wrap(editor, PIN, dataKey, pin);
        // A single commit saves the owner, the password and the PIN entries together, or fails and
        // saves none of them.
        commit(editor);
      } catch (VaultException e) {
        callback.onResult(null, e);
        return;
      }
      callback.onResult(true, null);
    };
  }

  /**
   * Runs the PIN enrolment dialog, then stores the owner and the credentials.
   */
  void initialize(SecretKey dataKey, String owner, String password, ResultCallback callback) {
    // The dialog must run on the UI thread. This call returns at once, and the outcome arrives
    // later through callback.
    activity.runOnUiThread(
      () -> PinAuthenticator.enrollPin(activity, storeCredentials(dataKey, owner, password, callback)));
  }

  SecretKey derivePasswordKey(String password) throws VaultException {
    // Missing entries give VAULT_NOT_INITIALIZED; a wrong password gives WRONG_PASSWORD.
    return unwrap(PASSWORD, password.toCharArray(), VaultError.WRONG_PASSWORD);
  }

  void setPassword(SecretKey dataKey, String password) throws VaultException {
    SharedPreferences.Editor editor = preferences.edit();
    wrap(editor, PASSWORD, dataKey, password.toCharArray());
    commit(editor);
  }

  /**
   * Runs the PIN change dialog and stores the data key under the new PIN.
   */
  void setPin(SecretKey dataKey, ResultCallback callback) {
    activity.runOnUiThread(
      () -> PinAuthenticator.changePin(activity, storeCredentials(dataKey, null, null, callback)));
  }

  /**
   * Runs the PIN dialog and reports the data key, an error for a wrong PIN, or a null key when
   * cancelled.
   */
  void getPinKey(ResultCallback callback) {
    // Checked before any dialog appears, so an uninitialized vault fails at once instead of asking
    // for a PIN.
    if (preferences.getString(PIN + "-salt", null) == null) {
      callback.onResult(null, new VaultException(VaultError.VAULT_NOT_INITIALIZED));
      return;
    }
    activity.runOnUiThread(() -> PinAuthenticator.verifyPin(activity, pin -> {
      if (pin == null) {
        // A cancelled dialog reports neither a key nor an error.
        callback.onResult(null, null);
        return;
      }
      SecretKey dataKey;
      try {
        dataKey = unwrap(PIN, pin, VaultError.WRONG_PIN);
      } catch (VaultException e) {
        callback.onResult(null, e);
        return;
      }
      callback.onResult(dataKey, null);
    }));
  }

  String getOwner() {
    return preferences.getString(OWNER, null);
  }

  void clear() throws VaultException {
    // Removes the owner and both salt and key pairs in one commit. The session entry is not
    // touched here.
    SharedPreferences.Editor editor = preferences.edit().remove(OWNER);
    for (String name : new String[] {PASSWORD, PIN}) {
      editor.remove(name + "-salt").remove(name + "-key");
    }
    commit(editor);
  }
}
