/*
 * Gives JavaScript a getContacts method that asks for the read-contacts permission and, once it is
 * granted, returns the name parts, email addresses and phone numbers of each contact that has such
 * rows. getContacts saves the call and requests the permission. handleRequestPermissionsResult
 * takes the saved call back, rejects it if any result is denied, and otherwise hands it to
 * fetchContacts. fetchContacts runs a single query over the contacts data table and folds its rows
 * into one object per contact id. Email and phone rows share buildLabelValueObject, with a
 * LabelFormatter lambda choosing the type-specific label text.
 */
package org.quasato.dhp.contacts;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Logger;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;

@NativePlugin(name = "Contacts", requestCodes = ContactsPlugin.UQ_REQ_CONTACTS)
public class ContactsPlugin extends Plugin {
    /**
     * Request code for the permission prompt; handleRequestPermissionsResult compares against it
     * before fetching, and the annotation declares it for the plugin.
     */
    public static final int UQ_REQ_CONTACTS = 42423;

    /**
     * Builds {label, value} from the current email or phone row: DATA2 holds the type code, DATA3
     * the custom label and DATA1 the address or number; the formatter turns the code, or the
     * custom label, into display text.
     */
    private JSObject buildLabelValueObject(Cursor cursor, LabelFormatter labelFormatter) {
        var label = cursor.getString(cursor.getColumnIndex(Data.DATA3));
        var labelCode = cursor.getInt(cursor.getColumnIndex(Data.DATA2));
        var labelText = labelFormatter.format(getContext().getResources(), labelCode, label).toString();
        var result = new JSObject();
        result.put("label", labelText);
        result.put("value", cursor.getString(cursor.getColumnIndex(Data.DATA1)));
        return result;
    }

    /**
     * Runs only after the permission check; resolves with {contacts: [...]}, or rejects once if
     * the query or cursor fails.
     */
    void fetchContacts(PluginCall call) {
        var mimeTypes = new String[] {
                StructuredName.CONTENT_ITEM_TYPE,
                Email.CONTENT_ITEM_TYPE,
                Phone.CONTENT_ITEM_TYPE,
        };

        // Objects appear in the order their contact id is first met in the cursor.
        var contacts = new JSArray();
        var resolver = getContext().getContentResolver();
        // The array is passed as selection arguments for the three placeholders, so only name,
        // email and phone rows come back. Any exception ends the scan and rejects the call.
        try (var cursor = resolver.query(Data.CONTENT_URI, null, Data.MIMETYPE + " in (?, ?, ?)", mimeTypes, null)) {
            if (cursor != null && cursor.getCount() > 0) {
                // Rows are not sorted (the sort order is null), so one contact's rows may be
                // interleaved with others; the map finds the object already made for an id.
                var contactsById = new HashMap<String, JSObject>();
                while (cursor.moveToNext()) {
                    var id = cursor.getString(cursor.getColumnIndex(Data.CONTACT_ID));
                    var contact = contactsById.get(id);
                    if (contact == null) {
                        contact = new JSObject();
                        // Both arrays exist from the start, so a contact with no email or phone
                        // still carries empty lists and the casts below find an array.
                        contact.put("phoneNumbers", new JSArray());
                        contact.put("emailAddresses", new JSArray());

                        // The first row of a new id creates its object and records it in both the
                        // result array and the map.
                        contacts.put(contact);
                        contactsById.put(id, contact);
                    }

                    var mimeType = cursor.getString(cursor.getColumnIndex(Data.MIMETYPE));
                    // A JSONException on one row is logged and that row skipped; the scan goes on.
                    try {
                        switch (mimeType) {
                            case StructuredName.CONTENT_ITEM_TYPE:
                                // If a contact has several name rows, the last one read sets these
                                // fields.
                                contact.put("givenName",
                                        cursor.getString(cursor.getColumnIndex(StructuredName.GIVEN_NAME)));
                                contact.put("familyName",
                                        cursor.getString(cursor.getColumnIndex(StructuredName.FAMILY_NAME)));
                                contact.put("middleName",
                                        cursor.getString(cursor.getColumnIndex(StructuredName.MIDDLE_NAME)));
                                contact.put("namePrefix",
                                        cursor.getString(cursor.getColumnIndex(StructuredName.PREFIX)));
                                contact.put("nameSuffix",
                                        cursor.getString(cursor.getColumnIndex(StructuredName.SUFFIX)));
                                break;

                            case Email.CONTENT_ITEM_TYPE:
                                // Reads back the array placed when the contact was first created.
                                var emails = (JSArray) contact.get("emailAddresses");
                                var mail = buildLabelValueObject(cursor,
                                        (resources, labelCode, defaultLabel) -> Email.getTypeLabel(resources,
                                                labelCode, defaultLabel));
                                emails.put(mail);
                                break;

                            case Phone.CONTENT_ITEM_TYPE:
                                var phones = (JSArray) contact.get("phoneNumbers");
                                var phone = buildLabelValueObject(cursor,
                                        (resources, labelCode, defaultLabel) -> Phone.getTypeLabel(resources,
                                                labelCode, defaultLabel));
                                phones.put(phone);
                                break;

                            default:
                                // Logged only; the contact object made for this row stays in the
                                // result.
                                Logger.error("Unrecognized mime type " + mimeType);
                        }
                    } catch (JSONException e) {
                        Logger.error(Arrays.toString(e.getStackTrace()));
                    }
                }
            } else {
                // A null cursor or zero rows still resolves, with an empty contacts array.
                Logger.debug("Empty contacts list.");
            }

        } catch (Exception e) {
            // Any failure during the query or scan discards the partial result and rejects the
            // call.
            Logger.error(Arrays.toString(e.getStackTrace()));
            call.reject("Unable to read contacts.", e);
            return;
        }
        var result = new JSObject();
        result.put("contacts", contacts);
        call.success(result);
    }

    @PluginMethod
    public void getContacts(PluginCall call) {
        // Saved so handleRequestPermissionsResult can answer it once the permission result
        // arrives.
        saveCall(call);
        pluginRequestPermission(Manifest.permission.READ_CONTACTS, UQ_REQ_CONTACTS);
    }

    @Override
    protected void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.handleRequestPermissionsResult(requestCode, permissions, grantResults);

        // With no saved call there is nothing to answer, so the result is only logged.
        var call = getSavedCall();
        if (call == null) {
            Logger.debug("Permission result has no assigned plugin call.");
            return;
        }

        // Check if all permissions are granted
        for (var permission : grantResults) {
            if (permission == PackageManager.PERMISSION_DENIED) {
                call.reject("Permission denied for contacts access.");
                return;
            }
        }

        // For any other request code the saved call is left unanswered.
        if (requestCode == UQ_REQ_CONTACTS) {
            fetchContacts(call);
        }
    }

    /**
     * Lets buildLabelValueObject serve both Email and Phone by wrapping their static getTypeLabel
     * methods.
     */
    private interface LabelFormatter {
        CharSequence format(Resources resources, int labelCode, CharSequence defaultLabel);
    }
}
