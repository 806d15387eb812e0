package org.quasato.dhp.digitalvault.vault.pin;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.g0_2;

/**
 * Builds a PinViewModel for any class it can be assigned to; any other class throws.
 */
class PinViewModelFactory implements ViewModelProvider.Factory {
  @Override
  public ViewModel create(Class modelClass) {
    if (modelClass.isAssignableFrom(PinViewModel.class)) {
      return new PinViewModel();
    }
    throw new IllegalArgumentException("Unknown PinViewModel class");
  }

  @Override
  public ViewModel b(Class modelClass, ViewModelProvider.a_2 extras) {
    return g0_2.b(this, modelClass, extras);
  }
}
