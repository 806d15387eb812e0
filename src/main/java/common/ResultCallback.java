/*
 * Delivers a vault operation's later outcome in one call that carries either a result or an error.
 */
package common;

/**
 * Receives the outcome of a vault operation that finishes later, such as one that waits for a PIN
 * dialog: a result, or the error that ended it.
 */
public interface ResultCallback {
  void onResult(Object result, Exception error);
}
