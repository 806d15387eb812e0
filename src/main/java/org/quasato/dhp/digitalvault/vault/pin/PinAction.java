/*
 * Selects the PIN flow that PinViewModel runs and how its steps advance.
 */
package org.quasato.dhp.digitalvault.vault.pin;

enum PinAction {
  ENROLL,
  CHANGE,
  VERIFY;
}
