package org.quasato.dhp.digitalvault.vault.pin;

/**
 * Steps of a PIN flow, all ending at COMPLETED.
 */
enum PinStep {
  VERIFICATION,
  NEW,
  CONFIRMATION,
  COMPLETED;
}
