/*
 * Fills the stubbed contacts data table with rows of several MIME types, then checks what
 * getContacts answers when permission is granted and when it is denied. The rows are spread over
 * two contact IDs and inserted out of order, and they include a note row that the answer leaves
 * out.
 */
package org.quasato.dhp.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quasato.dhp.AppHost;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactsPluginTest {
  private static final String DATA = "content://com.android.contacts/data";
  private AppHost host;

  @Before
  public void addTwoContacts() throws Exception {
    host = new AppHost();
    host.insert(DATA, "{\"contact_id\": 1, \"mimetype\": \"vnd.android.cursor.item/name\","
        + " \"data2\": \"Ada\", \"data3\": \"Lovelace\"}");
    host.insert(DATA, "{\"contact_id\": 1, \"mimetype\": \"vnd.android.cursor.item/email_v2\","
        + " \"data1\": \"ada@home.example\", \"data2\": 1}");
    host.insert(DATA, "{\"contact_id\": 2, \"mimetype\": \"vnd.android.cursor.item/phone_v2\","
        + " \"data1\": \"555 0100\", \"data2\": 1}");
    host.insert(DATA, "{\"contact_id\": 1, \"mimetype\": \"vnd.android.cursor.item/email_v2\","
        + " \"data1\": \"ada@work.example\", \"data2\": 2}");
    host.insert(DATA, "{\"contact_id\": 1, \"mimetype\": \"vnd.android.cursor.item/phone_v2\","
        + " \"data1\": \"555 0199\", \"data2\": 2}");
    host.insert(DATA, "{\"contact_id\": 2, \"mimetype\": \"vnd.android.cursor.item/note\","
        + " \"data1\": \"not read\"}");
  }

  @Test
  public void grantedPermissionListsTheContactsWithLabels() throws Exception {
    // The call waits on the permission request, so its answer only arrives after host.permission.
    host.call("Contacts", "getContacts", "{}");
    host.permission(true);
    JSONObject answer = AppHost.json(host.answer());
    // The expected answer groups rows by contact, keeps the emails in insert order, and labels
    // phone type 1 Home and 2 Mobile and email type 1 Home and 2 Work. It gives no name fields to
    // the second contact, which has no name row.
    assertEquals("[{\"phoneNumbers\":[{\"label\":\"Mobile\",\"value\":\"555 0199\"}],"
        + "\"emailAddresses\":[{\"label\":\"Home\",\"value\":\"ada@home.example\"},"
        + "{\"label\":\"Work\",\"value\":\"ada@work.example\"}],"
        + "\"givenName\":\"Ada\",\"familyName\":\"Lovelace\"},"
        + "{\"phoneNumbers\":[{\"label\":\"Home\",\"value\":\"555 0100\"}],\"emailAddresses\":[]}]",
        answer.getJSONObject("data").getJSONArray("contacts").toString());
  }

  @Test
  public void deniedPermissionRejects() throws Exception {
    host.call("Contacts", "getContacts", "{}");
    host.permission(false);
    // A denial answers with success false instead of an empty list.
    assertFalse(AppHost.json(host.answer()).getBoolean("success"));
  }
}
