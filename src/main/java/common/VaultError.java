/*
 * The code field of each constant equals its name, so the string sent to JavaScript always matches
 * the constant.
 */
package common;

/**
 * The error codes that the vault reports to JavaScript; each code is the value's name.
 */
public enum VaultError {
  SCREEN_LOCK_NOT_ENABLED,
  VAULT_ALREADY_UNLOCKED,
  VAULT_IS_LOCKED,
  VAULT_NOT_INITIALIZED,
  INVALID_INPUT,
  WRONG_PASSWORD,
  WRONG_PIN,
  UNKNOWN;

  public final String code = name();
}
