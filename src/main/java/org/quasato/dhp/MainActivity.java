/*
 * Hosts the app in a Capacitor bridge activity and registers the digital vault and contacts
 * plugins before the base onCreate runs.
 */
package org.quasato.dhp;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import org.quasato.dhp.contacts.ContactsPlugin;
import org.quasato.dhp.digitalvault.DigitalVaultPlugin;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(DigitalVaultPlugin.class);
        registerPlugin(ContactsPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
