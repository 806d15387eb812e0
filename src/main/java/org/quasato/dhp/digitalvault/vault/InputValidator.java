/*
 * Static checks that the vault operations run before doing any work. Null and the empty string
 * both fail with INVALID_INPUT, and the private constructor keeps the class from being
 * instantiated.
 */
package org.quasato.dhp.digitalvault.vault;

import common.VaultError;
import common.VaultException;

/**
 * Argument checks for the vault's public operations; a failure is an INVALID_INPUT VaultException.
 */
final class InputValidator {

  private InputValidator() {}

  static void requireNonEmpty(String value) throws VaultException {
    if (value == null || value.isEmpty()) {
      throw new VaultException(VaultError.INVALID_INPUT);
    }
  }

  static void requireNonNull(Object value) throws VaultException {
    if (value == null) {
      throw new VaultException(VaultError.INVALID_INPUT);
    }
  }
}
