/*
 * Runs the PIN flow state machine and keeps it across dialog recreation. start stores the listener
 * and posts the first state. Each onPinEntered computes the next state with nextState, posts it,
 * and on reaching COMPLETED hands the stored PIN to the listener. completedLiveData tells the
 * dialog to close, and cancel(true) also reports null to the listener. start must run before
 * onPinEntered, which needs a current state.
 */
package org.quasato.dhp.digitalvault.vault.pin;

import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.Arrays;
import java.util.Objects;

import org.quasato.dhp.R;

class PinViewModel extends ViewModel {

  private PinAuthenticator.PinCompletionListener completionListener;

  private final MutableLiveData<Boolean> completedLiveData = new MutableLiveData<>();

  /**
   * Holds the first entry made in NEW for comparison in CONFIRMATION, or the VERIFY entry. This
   * array is what the listener receives.
   */
  private char[] enteredPin;

  private final MutableLiveData<PinState> stateLiveData = new MutableLiveData<>();

  /**
   * Exactly six ASCII digits: "123456" passes, while "12345" and "12a456" fail.
   */
  private boolean isValidPin(final char[] pin) {
    if (pin.length != 6) {
      return false;
    }
    for (char digit : pin) {
      if (digit < '0' || digit > '9') {
        return false;
      }
    }
    return true;
  }

  private PinState nextState(final PinState state, final char[] pin) {
    PinAction action = state.getAction();
    PinStep step = state.getStep();
    switch (action) {
      case ENROLL:
      case CHANGE:
        switch (step) {
          case NEW:
            // An invalid entry keeps the NEW step and only sets the error. A valid one is stored
            // and moves the flow to CONFIRMATION.
            if (isValidPin(pin)) {
              enteredPin = pin;
              return new PinState.PinStateBuilder(state)
                .clearError()
                .setStep(PinStep.CONFIRMATION)
                .build();
            } else {
              return new PinState.PinStateBuilder(state)
                .setError(R.string.invalidPinError)
                .build();
            }

          case CONFIRMATION:
            // A mismatch keeps the step and the first PIN, so only the confirmation is retried.
            // For example, NEW "123456" followed by "123457" shows pinMismatchError, and a later
            // "123456" completes.
            if (Arrays.equals(pin, enteredPin)) {
            return new PinState.PinStateBuilder(state)
              .clearError()
              .setStep(PinStep.COMPLETED)
              .build();
            } else {
              return new PinState.PinStateBuilder(state)
                .setError(R.string.pinMismatchError)
                .build();
            }

          default:
            if (action == PinAction.ENROLL) {
              throw new IllegalStateException("Unexpected step during enrollment: " + step);
            } else if (action == PinAction.CHANGE) {
              throw new IllegalStateException("Unexpected step during passcode change: " + step);
            } else {
              throw new IllegalStateException("Unexpected step, action: " + action + ", change: " + step);
            }
        }
      case VERIFY:
        // Only emptiness is checked here. Any non-empty entry completes without a format check.
        if (pin.length == 0) {
          return new PinState.PinStateBuilder(state)
            .setError(R.string.emptyPinError)
            .build();
        }
        enteredPin = pin;
        return new PinState.PinStateBuilder(state)
          .clearError()
          .setStep(PinStep.COMPLETED)
          .build();
      default:
        throw new IllegalStateException("Unexpected action value: " + action);
    }
  }

  private static <T> void postValue(MutableLiveData<T> liveData, T value) {
    // On the main thread setValue updates at once, so the next getValue in onPinEntered sees the
    // new state. From other threads postValue delivers later on the main thread.
    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
      liveData.setValue(value);
    } else {
      liveData.postValue(value);
    }
  }

  public LiveData<Boolean> getCompletedLiveData() {
    return completedLiveData;
  }

  public LiveData<PinState> getStateLiveData() {
    return stateLiveData;
  }

  public void cancel(boolean completed) {
    postValue(completedLiveData, completed);
    // Only a cancellation that ends the flow notifies the listener, with null. cancel(false) just
    // resets the flag.
    if (completed) {
      completionListener.onPinEntered(null);
    }
  }

  public void onPinEntered(char[] pin) {
    // Throws NullPointerException if start hasn't posted a state yet.
    PinState viewState = Objects.requireNonNull(stateLiveData.getValue());
    PinState nextState = nextState(viewState, pin);
    postValue(stateLiveData, nextState);
    if (nextState.getStep() == PinStep.COMPLETED) {
      completionListener.onPinEntered(enteredPin);
    }
  }

  public void start(PinState pinViewState, PinAuthenticator.PinCompletionListener completionListener) {
    this.completionListener = completionListener;
    postValue(stateLiveData, pinViewState);
  }
}
