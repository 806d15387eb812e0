/*
 * Drives MainActivity under Robolectric for the tests and for the Start player. It registers a
 * contacts provider stub, builds the activity, and takes the bridge's androidBridge JavaScript
 * interface so that calls can be posted as the page would post them. Answers are read back from
 * the last JavaScript the WebView evaluated, after every looper has drained. lastAnswer keeps one
 * answer from being reported twice. The user side acts on the live activity: typing into the PIN
 * dialog, answering permission requests, setting the keyguard's secure flag, and rotating, which
 * swaps in the recreated activity.
 */
package org.quasato.dhp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.quasato.dhp.stubs.ContactsProviderStub;

/**
 * The host's part: starts MainActivity under Robolectric and acts as the page (calls through the
 * bridge) and as the user (PIN dialog, permission answers, the device's lock screen).
 */
public class AppHost {
  /**
   * Every answer to the page is a call of this function with one JSON object, so json strips this
   * prefix and the closing parenthesis.
   */
  private static final String ANSWER_PREFIX = "window.Capacitor.fromNative(";

  public final ActivityController<MainActivity> controller;
  public MainActivity activity;
  private final WebView webView;
  private final MessageHandler messageHandler;
  private String lastAnswer;
  /**
   * Increments with each call, so every call carries a new callbackId and every answer script
   * differs from the one before.
   */
  private int callbackId;

  public AppHost() {
    // Registered before the activity starts, so the contacts plugin queries the stub from its very
    // first call.
    Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    webView = activity.getBridge().getWebView();
    messageHandler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
  }

  /** Runs every looper until none has work left: plugin calls run on their own thread. */
  public static void idle() {
    boolean busy = true;
    while (busy) {
      busy = false;
      for (Looper looper : ShadowLooper.getAllLoopers()) {
        if (!shadowOf(looper).isIdle()) {
          // Running one looper can post work to another, so the outer loop repeats until a full
          // pass finds every looper idle.
          shadowOf(looper).idle();
          busy = true;
        }
      }
    }
  }

  /** Sends a call as the page does; returns the answer the page gets, or null while it waits. */
  public String call(String pluginId, String methodName, String options) throws JSONException {
    JSONObject message = new JSONObject()
        .put("callbackId", String.valueOf(++callbackId))
        .put("pluginId", pluginId)
        .put("methodName", methodName)
        .put("options", new JSONObject(options));
    messageHandler.postMessage(message.toString());
    return answer();
  }

  /** The answer that reached the page since the last one, or null. */
  public String answer() {
    idle();
    String script = shadowOf(webView).getLastEvaluatedJavascript();
    // Only the newest evaluated script is examined. A script equal to the last reported answer, or
    // one that isn't an answer, counts as nothing new.
    if (script == null || script.equals(lastAnswer) || !script.startsWith(ANSWER_PREFIX)) {
      return null;
    }
    lastAnswer = script;
    return script;
  }

  /** An answer's object: callbackId, success, and data or error. */
  public static JSONObject json(String answer) throws JSONException {
    // For fromNative({...}), the substring drops the prefix and the final ')' and leaves just the
    // object.
    return new JSONObject(answer.substring(ANSWER_PREFIX.length(), answer.length() - 1));
  }

  /** The shown PIN dialog's view, or null. */
  public View pinDialog() {
    idle();
    Fragment dialog = activity.getSupportFragmentManager()
        .findFragmentByTag("org.quasato.dhp.dv.PinDialogFragment");
    // A fragment that is found but not added counts as no dialog.
    return dialog != null && dialog.isAdded() ? dialog.getView() : null;
  }

  public void pin(String digits) {
    // Each call fills the input and presses confirm once, so enrolment takes two calls: one for
    // the PIN and one for its confirmation.
    View dialog = pinDialog();
    ((EditText) dialog.findViewById(R.id.pinInput)).setText(digits);
    dialog.findViewById(R.id.confirmButton).performClick();
  }

  public void pinCancel() {
    pinDialog().findViewById(R.id.cancelButton).performClick();
  }

  /** Turns the device: the system recreates the activity, its bridge and its fragments. */
  public void rotate() {
    Configuration landscape = new Configuration(activity.getResources().getConfiguration());
    landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
    // configurationChange recreates the activity, so later steps must use the new one kept here.
    activity = controller.configurationChange(landscape).get();
  }

  public void screenLock(boolean secure) {
    shadowOf(activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(secure);
  }

  /** Answers the permission request that the app made last. */
  public void permission(boolean grant) {
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    if (grant) {
      // Grants go to the application first, so the app's own permission checks see them. The
      // activity then gets the result callback as the system would deliver it.
      shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
    }
    int[] results = new int[request.requestedPermissions.length];
    Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    // A denial fills every result with PERMISSION_DENIED.
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
  }

  /** Adds a row on the device, as another app would: columns and values from a JSON object. */
  public void insert(String uri, String row) throws JSONException {
    JSONObject columns = new JSONObject(row);
    ContentValues values = new ContentValues();
    for (Iterator<String> names = columns.keys(); names.hasNext(); ) {
      String name = names.next();
      // Every value is stored as a string, so a JSON number 1 is inserted as "1".
      values.put(name, columns.get(name).toString());
    }
    activity.getContentResolver().insert(Uri.parse(uri), values);
  }

  /** The actions of the activities that the app started since the last look. */
  public List<String> startedActions() {
    List<String> actions = new ArrayList<>();
    // getNextStartedActivity removes each intent it returns, so each action is reported only once.
    for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
      actions.add(intent.getAction());
    }
    return actions;
  }
}
