/*
 * Routes each vault operation through the session key held by SessionManager. Operations on stored
 * entries take the key from requireKey, pass it to the encrypted record store or the credential
 * controller, and destroy it in a finally block. The unlock paths first call ensureLocked, so they
 * fail if a session is already open. The callback-based flows (changePin, initialize,
 * unlockWithPin) leave key destruction to their completion handlers. The constructor wires all
 * four collaborators to one KeyManager, and VaultController and SessionManager also share one
 * private SharedPreferences file.
 */
package org.quasato.dhp.digitalvault.vault;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.Logger;

import java.util.List;

import javax.crypto.SecretKey;
import javax.security.auth.DestroyFailedException;
import javax.security.auth.Destroyable;

import common.ResultCallback;
import common.VaultError;
import common.VaultException;

/**
 * Coordinates the vault's key manager, credential storage, session and encrypted record store.
 *
 * <p>Operations on stored data require an open session; opening a session requires that none is
 * open.
 */
public class VaultManager {

  private final KeyManager keyProvider;

  private final EncryptedFileStore records;

  private final VaultController secureStorage;

  private final SessionManager session;

  public VaultManager(AppCompatActivity activity) throws VaultException {
    Context applicationContext = activity.getApplicationContext();
    // One preferences instance is handed to both the credential controller and the session
    // manager, so both read and write the same file.
    SharedPreferences preferences =
      applicationContext.getSharedPreferences("org.quasato.dhp.dv.preferences", Context.MODE_PRIVATE);
    // Created first because each of the other three collaborators takes it in its constructor.
    keyProvider = new KeyManager(applicationContext);
    secureStorage = new VaultController(activity, preferences, keyProvider);
    session = new SessionManager(preferences, keyProvider);
    records = new EncryptedFileStore(applicationContext, keyProvider);
  }

  /**
   * Throws VAULT_ALREADY_UNLOCKED when a session key is present. The key fetched for the check is
   * destroyed before throwing, so the check leaves no live key behind.
   */
  private void ensureLocked() throws VaultException {
    SecretKey sessionKey = session.getSessionKey();
    if (sessionKey != null) {
      destroyKey(sessionKey);
      throw new VaultException(VaultError.VAULT_ALREADY_UNLOCKED);
    }
  }

  /**
   * A failed destroy is only logged, never thrown, so calling this from a finally block never
   * replaces the caller's result or exception.
   */
  static void destroyKey(SecretKey key) {
    if (key instanceof Destroyable) {
      try {
        key.destroy();
      } catch (DestroyFailedException e) {
        Logger.error("DigitalVaultPlugin", "Couldn't destroy secret", e);
      }
    }
  }

  /**
   * Returns the open session's key or throws VAULT_IS_LOCKED. Every caller owns the returned key
   * and must destroy it when done with it.
   */
  private SecretKey requireKey() throws VaultException {
    SecretKey sessionKey = session.getSessionKey();
    if (sessionKey == null) {
      throw new VaultException(VaultError.VAULT_IS_LOCKED);
    }
    return sessionKey;
  }

  /**
   * Destroys the key before reporting, so the callback always runs after the key is gone.
   */
  private static void finishWith(
    SecretKey sessionKey, ResultCallback callback, Boolean result, Exception error) {
    destroyKey(sessionKey);
    callback.onResult(result, error);
  }

  /**
   * Completion handler for initialize. Only a TRUE result opens a session with the new data key.
   * False or null is passed on together with its error, and a failing openSession is reported as
   * the error. The finally block destroys the key on every path, after openSession has used it.
   */
  private void onPinResult(
    ResultCallback callback, SecretKey dataKey, Boolean pinValid, Exception error) {
    try {
      if (Boolean.TRUE.equals(pinValid)) {
        session.openSession(dataKey);
        callback.onResult(true, null);
      } else {
        callback.onResult(pinValid, error);
      }
    } catch (VaultException e) {
      callback.onResult(null, e);
    } finally {
      destroyKey(dataKey);
    }
  }

  /**
   * Completion handler for unlockWithPin. An error takes priority over any key. A null key with no
   * error reports false without an error. Otherwise the key opens the session, and it is destroyed
   * on every path.
   */
  private void onKeyResult(ResultCallback callback, SecretKey dataKey, Exception error) {
    if (error != null) {
      callback.onResult(null, error);
      return;
    }
    if (dataKey == null) {
      callback.onResult(false, null);
      return;
    }
    try {
      session.openSession(dataKey);
      callback.onResult(true, null);
    } catch (VaultException e) {
      callback.onResult(null, e);
    } finally {
      destroyKey(dataKey);
    }
  }

  public void changePassword(String password) throws VaultException {
    InputValidator.requireNonEmpty(password);
    SecretKey sessionKey = requireKey();
    try {
      secureStorage.setPassword(sessionKey, password);
    } finally {
      destroyKey(sessionKey);
    }
  }

  /**
   * The key outlives this method. On the normal path the callback destroys it through finishWith,
   * and it is destroyed here only if setPin throws.
   */
  public void changePin(ResultCallback callback) throws VaultException {
    SecretKey sessionKey = requireKey();
    try {
      secureStorage.setPin(
        sessionKey,
        (result, error) -> finishWith(sessionKey, callback, (Boolean) result, error));
    } catch (Exception e) {
      destroyKey(sessionKey);
      throw e;
    }
  }

  public int getEntryCount(String prefix) throws VaultException {
    InputValidator.requireNonEmpty(prefix);
    SecretKey sessionKey = requireKey();
    try {
      return records.countMatching(prefix);
    } finally {
      destroyKey(sessionKey);
    }
  }

  public boolean delete(String key) throws VaultException {
    InputValidator.requireNonEmpty(key);
    SecretKey sessionKey = requireKey();
    try {
      return records.deleteFile(key);
    } finally {
      destroyKey(sessionKey);
    }
  }

  public int deleteAllMatching(String prefix) throws VaultException {
    InputValidator.requireNonEmpty(prefix);
    SecretKey sessionKey = requireKey();
    try {
      return records.deleteMatching(prefix);
    } finally {
      destroyKey(sessionKey);
    }
  }

  /**
   * records.requireEmpty runs first, so if it throws, the stored credentials and the open session
   * are left untouched.
   */
  public void reset() throws VaultException {
    SecretKey sessionKey = requireKey();
    try {
      records.requireEmpty();
      secureStorage.clear();
      session.closeSession();
    } finally {
      destroyKey(sessionKey);
    }
  }

  public byte[] readEntry(String key) throws VaultException {
    InputValidator.requireNonEmpty(key);
    SecretKey sessionKey = requireKey();
    try {
      return records.readFile(sessionKey, key);
    } finally {
      destroyKey(sessionKey);
    }
  }

  public List<VaultEntry> listEntriesFor(String prefix) throws VaultException {
    InputValidator.requireNonEmpty(prefix);
    SecretKey sessionKey = requireKey();
    try {
      return records.readAllDecrypted(sessionKey, prefix);
    } finally {
      destroyKey(sessionKey);
    }
  }

  public List<String> listNames(String prefix) throws VaultException {
    InputValidator.requireNonEmpty(prefix);
    SecretKey sessionKey = requireKey();
    try {
      return records.listNames(prefix);
    } finally {
      destroyKey(sessionKey);
    }
  }

  /**
   * Needs no session, so the owner can be read while the vault is locked.
   */
  public String getOwner() {
    return secureStorage.getOwner();
  }

  /**
   * Key ownership works as in changePin: the new key is destroyed here only if initialize throws, and
   * otherwise by onPinResult.
   */
  public void initialize(String owner, String password, ResultCallback callback)
    throws VaultException {
    // Both inputs are checked before a data key is generated, so invalid input never creates a
    // key.
    InputValidator.requireNonEmpty(owner);
    InputValidator.requireNonEmpty(password);
    SecretKey newSessionKey = keyProvider.generateDataKey();
    try {
      secureStorage.initialize(
        newSessionKey,
        owner,
        password,
        (result, error) -> onPinResult(callback, newSessionKey, (Boolean) result, error));
    } catch (Exception e) {
      destroyKey(newSessionKey);
      throw e;
    }
  }

  /**
   * The key is fetched only to test whether it exists, and is destroyed at once.
   */
  public boolean isUnlocked() throws VaultException {
    SecretKey sessionKey = session.getSessionKey();
    if (sessionKey == null) {
      return false;
    }
    destroyKey(sessionKey);
    return true;
  }

  public void lockSession() throws VaultException {
    session.closeSession();
  }

  public void storeEntry(String key, byte[] data) throws VaultException {
    InputValidator.requireNonEmpty(key);
    InputValidator.requireNonNull(data);
    SecretKey sessionKey = requireKey();
    try {
      records.writeFile(sessionKey, key, data);
    } finally {
      destroyKey(sessionKey);
    }
  }

  public void unlockWithPassword(String password) throws VaultException {
    InputValidator.requireNonEmpty(password);
    // Runs before key derivation, so an already open session is reported without deriving a
    // password key.
    ensureLocked();
    // The derived key is used only to open the session and is destroyed right after, whether or
    // not openSession succeeds.
    SecretKey sessionKey = secureStorage.derivePasswordKey(password);
    try {
      session.openSession(sessionKey);
    } finally {
      destroyKey(sessionKey);
    }
  }

  public void unlockWithPin(ResultCallback callback) throws VaultException {
    ensureLocked();
    // No key exists here yet. The key delivered to the callback is opened and destroyed in
    // onKeyResult.
    secureStorage.getPinKey((result, error) -> onKeyResult(callback, (SecretKey) result, error));
  }
}
