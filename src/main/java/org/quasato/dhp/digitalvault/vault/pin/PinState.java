/*
 * Wraps a Bundle that holds a PIN flow's action, step and error string resource, plus the title,
 * subtitle and button string resources, so the whole state can be put into a saved-state bundle.
 * PinStateBuilder derives the three text resources from the step alone. Its copy constructor
 * carries over only the action, step and error, so the texts are recomputed on every build.
 */
package org.quasato.dhp.digitalvault.vault.pin;

import android.os.Bundle;

import java.util.Objects;

import org.quasato.dhp.R;

class PinState {

  private final Bundle bundle;

  public PinState(Bundle bundle) {
    this.bundle = bundle;
  }

  public PinAction getAction() {
    // Throws NullPointerException when the bundle has no action.
    return Objects.requireNonNull((PinAction) bundle.getSerializable("action"));
  }

  public Bundle getBundle() {
    return bundle;
  }

  public int getError() {
    // 0 means no error. getInt also returns 0 when the key is absent.
    return bundle.getInt("error");
  }

  public int getPositiveButton() {
    return bundle.getInt("positive-button");
  }

  public PinStep getStep() {
    return Objects.requireNonNull((PinStep) bundle.getSerializable("step"));
  }

  public int getSubtitle() {
    return bundle.getInt("subtitle");
  }

  public int getTitle() {
    return bundle.getInt("title");
  }


  public static class PinStateBuilder {
    private PinAction action;

    /**
     * 0 is the "no error" value that clearError restores.
     */
    private int error = 0;
    private PinStep step;

    public PinStateBuilder() {}

    public PinStateBuilder(PinState pinViewState) {
      this.action = pinViewState.getAction();
      this.step = pinViewState.getStep();
      this.error = pinViewState.getError();
    }

    public PinStateBuilder clearError() {
      return setError(0);
    }

    public PinState build() {
      Bundle bundle = new Bundle();
      bundle.putSerializable("action", action);
      bundle.putSerializable("step", step);
      bundle.putInt("error", error);
      // The step must be set, since switching on a null enum throws NullPointerException. For
      // example, VERIFICATION yields pinTitle, verificationSubtitle and confirmButtonText.
      switch (step) {
        case NEW:
          bundle.putInt("title", R.string.pinTitle);
          bundle.putInt("subtitle", R.string.newPinSubtitle);
          bundle.putInt("positive-button", R.string.newPinButtonText);
          break;
        case VERIFICATION:
          bundle.putInt("title", R.string.pinTitle);
          bundle.putInt("subtitle", R.string.verificationSubtitle);
          bundle.putInt("positive-button", R.string.confirmButtonText);
          break;
        case CONFIRMATION:
          bundle.putInt("title", R.string.pinTitle);
          bundle.putInt("subtitle", R.string.confirmationSubtitle);
          bundle.putInt("positive-button", R.string.confirmButtonText);
          break;
        case COMPLETED:
          // The COMPLETED step uses completedText for all three texts.
          bundle.putInt("title", R.string.completedText);
          bundle.putInt("subtitle", R.string.completedText);
          bundle.putInt("positive-button", R.string.completedText);
          break;
      }
      return new PinState(bundle);
    }

    public PinStateBuilder setAction(PinAction action) {
      this.action = action;
      return this;
    }

    public PinStateBuilder setError(int error) {
      this.error = error;
      return this;
    }

    public PinStateBuilder setStep(PinStep step) {
      this.step = step;
      return this;
    }
  }
}
