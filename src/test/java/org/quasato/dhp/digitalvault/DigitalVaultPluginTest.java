/*
 * Exercises the DigitalVault plugin through AppHost, playing both the page and the user. It covers
 * setup with PIN enrolment, unlocking by password or PIN, record storage, credential changes,
 * erase, and the PIN dialog's rules and lifecycle. Each test starts a fresh app with a secure lock
 * screen. A call that waits on a PIN dialog returns null from call, and its answer is read with
 * answer once the PIN has been entered.
 */
package org.quasato.dhp.digitalvault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.provider.Settings;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quasato.dhp.AppHost;
import org.quasato.dhp.MainActivity;
import org.quasato.dhp.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DigitalVaultPluginTest {
  private AppHost host;

  @Before
  public void startApp() {
    host = new AppHost();
    // Without a secure lock screen, vault calls fail with SCREEN_LOCK_NOT_ENABLED, as
    // vaultCallsNeedASecureLockScreen shows.
    host.screenLock(true);
  }

  private JSONObject call(String method, String options) throws Exception {
    String answer = host.call("DigitalVault", method, options);
    // Null means the call is still waiting, as on a PIN dialog.
    return answer == null ? null : AppHost.json(answer);
  }

  private JSONObject answer() throws Exception {
    return AppHost.json(host.answer());
  }

  private static String errorCode(JSONObject answer) throws Exception {
    // The answer's text serves as the assertion message, so a failure shows the whole answer.
    assertFalse(answer.toString(), answer.getBoolean("success"));
    return answer.getJSONObject("error").getString("code");
  }

  private static JSONObject data(JSONObject answer) throws Exception {
    assertTrue(answer.toString(), answer.getBoolean("success"));
    return answer.getJSONObject("data");
  }

  private void setUpVault() throws Exception {
    // initialize waits for enrolment, which takes the PIN twice; a result of true means the
    // credentials were stored.
    assertNull(call("initialize", "{\"owner\": \"ada\", \"password\": \"secret\"}"));
    host.pin("123456");
    host.pin("123456");
    assertTrue(data(answer()).getBoolean("result"));
  }

  private String pinError() {
    TextView error = host.pinDialog().findViewById(R.id.errorText);
    return error.getText().toString();
  }

  @Test
  public void capabilitiesAndScreenLockSetup() throws Exception {
    host.screenLock(false);
    JSONObject capabilities = data(call("getCapabilities", "{}"));
    assertFalse(capabilities.getBoolean("screenLockEnabled"));
    // promptScreenLockSetup answers success and starts the security settings activity.
    assertTrue(call("promptScreenLockSetup", "{}").getBoolean("success"));
    assertEquals(List.of(Settings.ACTION_SECURITY_SETTINGS), host.startedActions());
  }

  @Test
  public void setUpWithPinEnrolmentThenStatus() throws Exception {
    assertFalse(data(call("getStatus", "{}")).getBoolean("initialized"));
    setUpVault();
    JSONObject status = data(call("getStatus", "{}"));
    assertTrue(status.getBoolean("initialized"));
    assertEquals("ada", status.getString("owner"));
    // Setup leaves the vault unlocked without a separate unlock call.
    assertTrue(status.getBoolean("unlocked"));
  }

  @Test
  public void unlockWithPasswordOrPinAndLock() throws Exception {
    setUpVault();
    // Unlocking a vault that is already open is an error, not a no-op.
    assertEquals("VAULT_ALREADY_UNLOCKED", errorCode(call("unlockWithPassword", "{\"password\": \"secret\"}")));
    call("lock", "{}");
    assertFalse(data(call("getStatus", "{}")).getBoolean("unlocked"));

    assertTrue(call("unlockWithPassword", "{\"password\": \"secret\"}").getBoolean("success"));
    assertTrue(data(call("getStatus", "{}")).getBoolean("unlocked"));
    call("lock", "{}");

    // Unlocking by PIN waits for a single PIN entry, unlike enrolment.
    assertNull(call("unlockWithPin", "{}"));
    host.pin("123456");
    assertTrue(data(answer()).getBoolean("result"));
    assertTrue(data(call("getStatus", "{}")).getBoolean("unlocked"));
  }

  @Test
  public void recordsAreStoredEncryptedAndMatchedByKeyPrefix() throws Exception {
    setUpVault();
    call("store", "{\"key\": \"notes/1\", \"content\": {\"text\": \"first\"}}");
    call("store", "{\"key\": \"notes/2\", \"content\": {\"text\": \"second\"}}");
    call("store", "{\"key\": \"todo/1\", \"content\": {\"text\": \"third\"}}");

    assertEquals("first", data(call("fetch", "{\"key\": \"notes/1\"}")).getString("text"));
    // A missing key still succeeds, but with no data field.
    assertFalse(call("fetch", "{\"key\": \"notes/9\"}").has("data"));
    // Returns the decoded JSON content, sorted by key; the JSON output escapes each slash.
    assertEquals("[{\"key\":\"notes\\/1\",\"content\":{\"text\":\"first\"}},"
        + "{\"key\":\"notes\\/2\",\"content\":{\"text\":\"second\"}}]",
        data(call("fetchAllMatching", "{\"keyPattern\": \"notes/\"}")).getJSONArray("result").toString());
    // The prefix notes, without its slash, still matches only the two notes keys.
    assertEquals("[\"notes\\/1\",\"notes\\/2\"]",
        data(call("fetchAllMatchingKeys", "{\"keyPattern\": \"notes\"}")).getJSONArray("result").toString());
    assertEquals(1, data(call("countAllMatching", "{\"keyPattern\": \"todo\"}")).getInt("result"));
    // An empty pattern is rejected instead of matching everything.
    assertEquals("INVALID_INPUT", errorCode(call("countAllMatching", "{\"keyPattern\": \"\"}")));

    File[] files = new File(host.activity.getFilesDir(), "vault-records").listFiles();
    assertEquals(3, files.length);
    for (File file : files) {
      // Reads the file as ISO-8859-1 so that each byte maps to one char and the search sees the
      // raw file. Neither the field name nor the value may appear in it.
      String stored = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
      assertFalse(stored, stored.contains("text") || stored.contains("first"));
    }

    assertTrue(data(call("delete", "{\"key\": \"todo/1\"}")).getBoolean("result"));
    // Deleting the same key a second time reports false.
    assertFalse(data(call("delete", "{\"key\": \"todo/1\"}")).getBoolean("result"));
    assertEquals(2, data(call("deleteAllMatching", "{\"keyPattern\": \"notes/\"}")).getInt("result"));
    // The prefix n would match the notes keys, so a count of zero shows that the bulk delete
    // removed them.
    assertEquals(0, data(call("countAllMatching", "{\"keyPattern\": \"n\"}")).getInt("result"));
  }

  @Test
  public void changedPasswordAndPinReplaceTheOldOnes() throws Exception {
    setUpVault();
    // changePassword answers at once, while changePin waits for the new PIN and its confirmation.
    assertTrue(call("changePassword", "{\"password\": \"new secret\"}").getBoolean("success"));
    assertNull(call("changePin", "{}"));
    host.pin("654321");
    host.pin("654321");
    assertTrue(data(answer()).getBoolean("result"));
    call("lock", "{}");

    // The old password and the old PIN each fail with their own error code.
    assertEquals("WRONG_PASSWORD", errorCode(call("unlockWithPassword", "{\"password\": \"secret\"}")));
    assertTrue(call("unlockWithPassword", "{\"password\": \"new secret\"}").getBoolean("success"));
    call("lock", "{}");

    call("unlockWithPin", "{}");
    host.pin("123456");
    assertEquals("WRONG_PIN", errorCode(answer()));
    call("unlockWithPin", "{}");
    host.pin("654321");
    assertTrue(data(answer()).getBoolean("result"));
  }

  @Test
  public void eraseRemovesRecordsCredentialsAndSession() throws Exception {
    setUpVault();
    call("store", "{\"key\": \"notes/1\", \"content\": {\"text\": \"first\"}}");
    assertTrue(call("erase", "{}").getBoolean("success"));

    JSONObject status = data(call("getStatus", "{}"));
    assertFalse(status.getBoolean("initialized"));
    assertFalse(status.getBoolean("unlocked"));
    // The records directory still exists but holds no files.
    assertEquals(0, new File(host.activity.getFilesDir(), "vault-records").listFiles().length);
    // With the credentials gone, a password unlock reports VAULT_NOT_INITIALIZED instead of
    // WRONG_PASSWORD.
    assertEquals("VAULT_NOT_INITIALIZED", errorCode(call("unlockWithPassword", "{\"password\": \"secret\"}")));
  }

  @Test
  public void vaultCallsNeedASecureLockScreen() throws Exception {
    host.screenLock(false);
    // Even with empty options, each method reports SCREEN_LOCK_NOT_ENABLED.
    for (String method : new String[] {"getStatus", "initialize", "unlockWithPin", "store", "erase"}) {
      assertEquals("SCREEN_LOCK_NOT_ENABLED", errorCode(call(method, "{}")));
    }
  }

  @Test
  public void recordCallsOfALockedVaultReject() throws Exception {
    setUpVault();
    call("lock", "{}");
    for (String method : new String[] {"store", "fetch", "fetchAllMatching", "countAllMatching", "delete"}) {
      assertEquals("VAULT_IS_LOCKED",
          errorCode(call(method, "{\"key\": \"k\", \"keyPattern\": \"k\", \"content\": {}}")));
    }
    assertEquals("VAULT_IS_LOCKED", errorCode(call("changePassword", "{\"password\": \"other\"}")));
  }

  @Test
  public void cancelledPinDialogAnswersFalse() throws Exception {
    call("initialize", "{\"owner\": \"ada\", \"password\": \"secret\"}");
    // Cancelling enrolment answers false and leaves the vault uninitialized.
    host.pinCancel();
    assertFalse(data(answer()).getBoolean("result"));
    assertFalse(data(call("getStatus", "{}")).getBoolean("initialized"));

    setUpVault();
    call("lock", "{}");
    call("unlockWithPin", "{}");
    host.pinCancel();
    assertFalse(data(answer()).getBoolean("result"));
    assertFalse(data(call("getStatus", "{}")).getBoolean("unlocked"));
  }

  @Test
  public void pinDialogKeepsItsRules() throws Exception {
    call("initialize", "{\"owner\": \"ada\", \"password\": \"secret\"}");
    host.pin("12345");
    // A short PIN keeps the dialog open, shows an error and sends no answer.
    assertEquals("The PIN must be exactly six digits", pinError());
    host.pin("123456");
    host.pin("654321");
    // After a mismatch the dialog stays open, and the next entry is compared with the first PIN,
    // 123456, which then completes enrolment.
    assertEquals("The PINs do not match", pinError());
    assertNull(host.answer());
    host.pin("123456");
    assertTrue(data(answer()).getBoolean("result"));

    call("lock", "{}");
    call("unlockWithPin", "{}");
    host.pin("");
    // The unlock dialog rejects an empty entry with its own message.
    assertEquals("Enter your PIN", pinError());
    host.pin("123456");
    assertTrue(data(answer()).getBoolean("result"));
  }

  @Test
  public void pinDialogOutlivesBackgroundRotationAndProcessEnd() throws Exception {
    setUpVault();
    call("lock", "{}");
    call("unlockWithPin", "{}");
    // Going to the background and back, with state saved, leaves the dialog usable.
    host.controller.pause().stop().saveInstanceState(new Bundle()).restart().resume();
    host.pin("123456");
    assertTrue(data(answer()).getBoolean("result"));
    InputMethodManager keyboard = host.activity.getSystemService(InputMethodManager.class);
    // The keyboard is hidden once the dialog completes.
    assertFalse(shadowOf(keyboard).isSoftInputVisible());

    call("lock", "{}");
    call("unlockWithPin", "{}");
    Bundle saved = new Bundle();
    host.controller.pause().stop().saveInstanceState(saved);
    // A second activity built from the saved state stands in for the process coming back, and it
    // holds no fragments.
    MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
    AppHost.idle();
    assertTrue(restarted.getSupportFragmentManager().getFragments().isEmpty());

    // The original activity resumes and rotates; the dialog survives the recreation, takes the
    // PIN, and is gone afterwards.
    host.controller.restart().resume();
    host.rotate();
    host.pin("123456");
    assertNull(host.pinDialog());
  }
}
