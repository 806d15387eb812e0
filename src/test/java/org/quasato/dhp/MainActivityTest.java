/*
 * Checks that the activity starts a bridge with both the Contacts and DigitalVault plugins, and
 * that a getCapabilities call from the page gets a successful answer that reports support.
 */
package org.quasato.dhp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void startsTheBridgeWithBothPluginsThatAnswerThePage() throws Exception {
    AppHost host = new AppHost();
    assertNotNull(host.activity.getBridge().getPlugin("Contacts"));
    assertNotNull(host.activity.getBridge().getPlugin("DigitalVault"));

    // getCapabilities answers without waiting, so call already returns the answer.
    JSONObject answer = AppHost.json(host.call("DigitalVault", "getCapabilities", "{}"));
    assertTrue(answer.getBoolean("success"));
    assertTrue(answer.getJSONObject("data").getBoolean("supported"));
  }
}
