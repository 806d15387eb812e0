/*
 * Creates PinViewModel for ViewModelProvider. It accepts PinViewModel or any supertype and throws
 * IllegalArgumentException for other classes.
 */
package org.quasato.dhp.digitalvault.vault.pin;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

class PinViewModelFactory implements ViewModelProvider.Factory {
  @Override
  public ViewModel create(Class modelClass) {
    if (modelClass.isAssignableFrom(PinViewModel.class)) {
      return new PinViewModel();
    }
    throw new IllegalArgumentException("Unknown PinViewModel class");
  }
}
