/*
 * Starts a PIN dialog flow from an activity. Each public entry point builds a starting PinState:
 * VERIFY starts at VERIFICATION, while CHANGE and ENROLL start at NEW. showPinDialog passes that
 * state and the listener to the activity-scoped PinViewModel, then shows the one dialog fragment
 * registered under a fixed tag. The listener receives the entered PIN when the flow completes, or
 * null when the user cancels.
 */
package org.quasato.dhp.digitalvault.vault.pin;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

import com.getcapacitor.Logger;

public abstract class PinAuthenticator {

  /**
   * Receives the confirmed or entered PIN on completion, or null when the dialog is cancelled.
   */
  public interface PinCompletionListener {
    void onPinEntered(char[] pin);
  }

  public static void verifyPin(
    AppCompatActivity activity, PinCompletionListener completionListener) {
    PinState pinViewState = new PinState.PinStateBuilder()
      .setAction(PinAction.VERIFY)
      .setStep(PinStep.VERIFICATION)
      .build();
    showPinDialog(
      activity.getSupportFragmentManager(), activity, pinViewState, completionListener);
  }

  public static void changePin(
    AppCompatActivity activity, PinCompletionListener completionListener) {
    PinState pinViewState = new PinState.PinStateBuilder()
      .setAction(PinAction.CHANGE)
      .setStep(PinStep.NEW)
      .build();
    showPinDialog(
      activity.getSupportFragmentManager(), activity, pinViewState, completionListener);
  }

  public static void enrollPin(
    AppCompatActivity activity, PinCompletionListener completionListener) {
    PinState pinViewState = new PinState.PinStateBuilder()
      .setAction(PinAction.ENROLL)
      .setStep(PinStep.NEW)
      .build();
    showPinDialog(
      activity.getSupportFragmentManager(), activity, pinViewState, completionListener);
  }

  /**
   * Refuses to start when there is no fragment manager or its state is already saved, because
   * showing a dialog after onSaveInstanceState throws IllegalStateException. In both refusal cases
   * the error is only logged and the listener is not called.
   */
  private static void showPinDialog(
    FragmentManager fragmentManager,
    ViewModelStoreOwner viewModelStoreOwner,
    PinState pinViewState,
    PinCompletionListener completionListener) {
    String logMessage = null;
    if (fragmentManager == null) {
      logMessage = "Unable to start authentication. Client fragment manager was null.";
    } else if (fragmentManager.isStateSaved()) {
      logMessage = "Unable to start authentication. Called after onSaveInstanceState().";
    } else {
      PinViewModelFactory pinViewModelFactory = new PinViewModelFactory();
      // Scoped to the activity, the same scope the fragment uses, so both share one model and the
      // state set by start.
      PinViewModel viewModel = new ViewModelProvider(viewModelStoreOwner, pinViewModelFactory)
        .get(PinViewModel.class);
      viewModel.start(pinViewState, completionListener);
      // Reuses a dialog already registered under the tag and shows it only if it isn't added yet,
      // so repeated calls don't stack dialogs. A repeated call still restarts the flow in the
      // shared model.
      PinDialogFragment pinDialogFragment = (
        (PinDialogFragment) fragmentManager.findFragmentByTag("org.quasato.dhp.dv.PinDialogFragment")
      );
      if (pinDialogFragment == null) {
        pinDialogFragment = PinDialogFragment.newInstance(pinViewModelFactory);
      }
      if (!pinDialogFragment.isAdded()) {
        pinDialogFragment.show(fragmentManager, "org.quasato.dhp.dv.PinDialogFragment");
      }
    }
    if (logMessage != null) {
      Logger.error("DigitalVaultPlugin", logMessage, null);
    }
  }
}
