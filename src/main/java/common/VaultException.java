/*
 * Wraps a VaultError in a checked exception. The one-argument constructor uses the error's code as
 * the message; the other takes any message and a cause.
 */
package common;

/**
 * A vault failure that carries the VaultError reported to the caller.
 */
public class VaultException extends Exception {
  private final VaultError error;

  public VaultException(VaultError error) {
    super(error.code);
    this.error = error;
  }

  public VaultException(String message, Exception cause, VaultError error) {
    super(message, cause);
    this.error = error;
  }

  public VaultError getError() {
    return error;
  }
}
