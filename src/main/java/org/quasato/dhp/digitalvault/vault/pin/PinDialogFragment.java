/*
 * Shows the PIN entry dialog and relays user actions to the activity-scoped PinViewModel. Confirm
 * submits the trimmed input. Cancel, the back press and cancelling the dialog all end the flow
 * with completed set to true. Each state the model posts redraws the title, subtitle, button label
 * and error text. The dialog dismisses itself on a COMPLETED state, when the completed flag turns
 * true, or when it starts with no state in the model.
 */
package org.quasato.dhp.digitalvault.vault.pin;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import java.util.Objects;

import org.quasato.dhp.R;

public class PinDialogFragment extends DialogFragment {

  /**
   * Bundle key under which onSaveInstanceState stores the current state's bundle.
   */
  private static final String STATE_KEY = "PIN_VIEW_STATE";

  private Button cancelButton;
  private Button confirmButton;
  private TextView errorView;
  private InputMethodManager inputMethodManager;
  private EditText pinField;
  private TextView subtitleView;
  private TextView titleView;
  private PinViewModel viewModel;
  private PinViewModelFactory viewModelFactory = new PinViewModelFactory();

  private void bindViews(View view) {
    titleView = view.findViewById(R.id.title);
    subtitleView = view.findViewById(R.id.subtitle);
    confirmButton = view.findViewById(R.id.confirmButton);
    cancelButton = view.findViewById(R.id.cancelButton);
    pinField = view.findViewById(R.id.pinInput);
    errorView = view.findViewById(R.id.errorText);
  }

  private void cancelAuthentication() {
    // Passing true posts completed as true, which makes onCompletedChanged dismiss the dialog, and
    // also hands null to the listener.
    viewModel.cancel(true);
  }

  /**
   * The factory lives only in a field, not in the arguments; an instance that the system recreates
   * makes its own.
   */
  public static PinDialogFragment newInstance(PinViewModelFactory viewModelFactory) {
    PinDialogFragment fragment = new PinDialogFragment();
    fragment.viewModelFactory = viewModelFactory;
    return fragment;
  }

  private void observeViewModel() {
    // Observers are bound to the view lifecycle, so they stop when the dialog's view is destroyed.
    viewModel = new ViewModelProvider(requireActivity(), viewModelFactory).get(PinViewModel.class);
    viewModel.getStateLiveData().observe(getViewLifecycleOwner(), v -> onStateChanged(v));
    viewModel
      .getCompletedLiveData()
      .observe(getViewLifecycleOwner(), v -> onCompletedChanged(v));
    confirmButton.setOnClickListener(view -> onConfirmClick(view));
    cancelButton.setOnClickListener(view -> onCancelClick(view));
  }

  /**
   * Called from the anonymous back-press callback, which has no direct access to the private
   * cancel method.
   */
  static void onBackCancel(PinDialogFragment fragment) {
    fragment.cancelAuthentication();
  }

  private void onCancelClick(View view) {
    cancelAuthentication();
  }

  /**
   * A true value dismisses the dialog, then cancel(false) resets the flag without notifying the
   * listener. A false value toggles the soft keyboard instead.
   */
  private void onCompletedChanged(Boolean completed) {
    if (completed) {
      dismissAllowingStateLoss();
      viewModel.cancel(false);
    } else if (inputMethodManager != null) {
      inputMethodManager.toggleSoftInput(0, 0);
    }
  }

  private void onConfirmClick(View view) {
    submitPin();
  }

  /**
   * A COMPLETED state dismisses the dialog, but the fields below are still updated from it. The
   * input field is cleared on every state.
   */
  private void onStateChanged(PinState pinViewState) {
    if (pinViewState == null) {
      return;
    }
    if (pinViewState.getStep() == PinStep.COMPLETED) {
      if (inputMethodManager != null) {
        inputMethodManager.toggleSoftInput(0, 0);
      }
      dismiss();
    }
    titleView.setText(pinViewState.getTitle());
    subtitleView.setText(pinViewState.getSubtitle());
    confirmButton.setText(pinViewState.getPositiveButton());
    pinField.setText(null);
    errorView.setText(resolveString(pinViewState.getError()));
    // An error of 0 means no error: resolveString returns null and the view is hidden.
    errorView.setVisibility(
      (pinViewState.getError() == 0)
      ? View.GONE
      : View.VISIBLE);
  }

  /**
   * Uses this fragment as the lifecycle owner, so the callback is removed when the fragment is
   * destroyed. Because it is enabled from the start, it takes over the activity's back handling
   * while the fragment is alive.
   */
  private void registerBackHandler() {
    requireActivity()
      .getOnBackPressedDispatcher()
      .addCallback(
        this,
        new OnBackPressedCallback(true) {
          @Override
          public void handleOnBackPressed() {
            onBackCancel(PinDialogFragment.this);
          }
        });
  }

  private String resolveString(int resId) {
    // 0 is the value PinState uses for "no error", so it maps to null text rather than a resource
    // lookup.
    return (resId == 0) ? null : Objects.requireNonNull(getContext()).getString(resId);
  }

  private void submitPin() {
    // Trimming drops surrounding whitespace, so " 123456 " is submitted as "123456".
    viewModel.onPinEntered(pinField.getText().toString().trim().toCharArray());
    pinField.setText(null);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    registerBackHandler();
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    super.onCancel(dialog);
    cancelAuthentication();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(
    LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.pin_dialog, container, false);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    PinState viewState = viewModel.getStateLiveData().getValue();
    if (viewState != null) {
      outState.putBundle(STATE_KEY, viewState.getBundle());
    }
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onStart() {
    super.onStart();
    Dialog dlg = getDialog();
    if (dlg == null) {
      return;
    }
    Window window = dlg.getWindow();
    if (window == null) {
      return;
    }
    // Full width, with height wrapped to content.
    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    bindViews(view);
    observeViewModel();
    // Restored after the process ended, the dialog has no flow left to show.
    if (viewModel.getStateLiveData().getValue() == null) {
      dismissAllowingStateLoss();
      return;
    }
    pinField.requestFocus();
    // The input manager is looked up once and kept for the keyboard toggles in the state and
    // completion handlers.
    if (inputMethodManager == null) {
      inputMethodManager =
        (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }
    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
  }
}
