/*
 * Bridges JavaScript calls to a VaultManager that keeps JSON objects under string keys. Every
 * method that touches the vault first passes checkVaultNotSupported, which answers the call itself
 * when no manager could be created in load or the device has no secure lock screen. Content goes
 * in as UTF-8 JSON bytes via serialize and comes back through deserialize, which wraps parse
 * errors in a VaultException. Exceptions caught in method bodies and errors passed to completion
 * callbacks both go through handleError, which logs them and rejects with a VaultError code.
 * getCapabilities and promptScreenLockSetup skip the guard and work without a vault.
 */
package org.quasato.dhp.digitalvault;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Logger;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.quasato.dhp.digitalvault.vault.VaultManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import common.VaultError;
import common.VaultException;

@NativePlugin(name = "DigitalVault")
public class DigitalVaultPlugin extends Plugin {
    /**
     * Set in load; isDeviceSecure is asked again on each call, so a lock screen added later is
     * picked up.
     */
    private KeyguardManager keyguardManager;
    /**
     * Stays null if construction in load throws; the guard then answers calls as unavailable and
     * getCapabilities reports supported false.
     */
    private VaultManager vaultService;

    /**
     * Returns true after it has already answered the call, so callers must return at once without
     * using vaultService; the null check comes first, so a missing vault reports unavailable even
     * when no lock screen is set.
     */
    private boolean checkVaultNotSupported(PluginCall call) {
        if (vaultService == null) {
            call.unavailable();
            return true;
        }

        if (!keyguardManager.isDeviceSecure()) {
            // The cast selects the reject overload that takes a message, an error code and a
            // cause.
            call.reject("ScreenLock not set", VaultError.SCREEN_LOCK_NOT_ENABLED.code, (Exception) null);
            return true;
        }

        return false;
    }

    /**
     * The key is used only in the error message; bytes that do not parse as a JSON object fail
     * with the UNKNOWN code.
     */
    private JSObject deserialize(String key, byte[] data) throws VaultException {
        try {
            return new JSObject(new String(data, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new VaultException("Couldn't deserialize content for key " + key, e, VaultError.UNKNOWN);
        }
    }

    private void handleError(PluginCall call, Exception e) {
        // A VaultException supplies its own error code; any other exception, such as a null
        // pointer from missing input, maps to UNKNOWN.
        var errorCode = e instanceof VaultException vaultException ? vaultException.getError().code : VaultError.UNKNOWN.code;
        var message = e.getMessage();
        Logger.error("DigitalVaultPlugin", message, e);
        // The exception is only logged; JavaScript receives just the message and the code.
        call.reject(message, errorCode, (Exception) null);
    }

    /**
     * Inverse of deserialize; a null value throws here, and store then rejects through handleError
     * with UNKNOWN.
     */
    private byte[] serialize(JSONObject value) {
        return value.toString().getBytes(StandardCharsets.UTF_8);
    }

    @PluginMethod
    public void changePassword(PluginCall call) {
        if (checkVaultNotSupported(call)) return;

        var passphrase = call.getString("password");
        try {
            vaultService.changePassword(passphrase);
            call.resolve();
        } catch (Exception e) {
            handleError(call, e);
        }
    }

    @PluginMethod
    public void changePin(PluginCall call) {
        if (checkVaultNotSupported(call)) return;

        try {
            // Result and error arrive through the callback, which settles the call; the outer
            // catch covers only exceptions thrown directly by changePin.
            vaultService.changePin((result, error) -> {
                if (error != null) {
                    handleError(call, error);
                } else {
                    var callResult = new JSObject();
                    callResult.put("result", result);
                    call.resolve(callResult);
                }
            });
        } catch (Exception e) {
            handleError(call, e);
        }
    }

    @PluginMethod
    public void countAllMatching(PluginCall call) {
        if (checkVaultNotSupported(call)) return;

        var keyPattern = call.getString("keyPattern");
        try {
            // The pattern is passed through unchanged; its syntax is whatever VaultManager
            // accepts.
            var result = vaultService.getEntryCount(keyPattern);
            var callResult = new JSObject();
            callResult.put("result", result);
            call.resolve(callResult);
        } catch (Exception e) {
            handleError(call, e);
        }
    }

    @PluginMethod
    public void delete(PluginCall call) {
        if (checkVaultNotSupported(call)) return;

        var key = call.getString("key");
        try {
            // The manager's return value goes back to JavaScript as is under result.
            var result = vaultService.delete(key);
            var callResult = new JSObject();
            callResult.put("result", result);
            call.resolve(callResult);
        } catch (Exception e) {
            handleError(call, e);
        }
    }

    @PluginMethod
    public void deleteAllMatching(PluginCall call) {
        if (checkVaultNotSupported(call)) return;

        var keyPattern = call.getString("keyPattern");
        try {
            var result = vaultService.deleteAllMatching(keyPattern);
            var callResult = new JSObject();
            callResult.put("result", result);
            call.resolve(callResult);
        } catch (Exception e) {
            handleError(call, e);
        }
    }

    @PluginMethod
    public void erase(PluginCall call) {
        if (checkVaultNotSupported(call)) return;

        try {
            // Erasing maps to a reset of the manager.
            vaultService.reset();
            call.resolve();
        } catch (Exception e) {
            handleError(call, e);
        }
    }

    @PluginMethod
    public void fetch(PluginCall call) {
        if (checkVaultNotSupported(call)) return;

        var key = call.getString("key");
        try {
            var data = vaultService.readEntry(key);
            // A null entry skips deserialize and is passed to resolve as null, so a missing key
            // does not reject.
            var result = data != null ? deserialize(key, data) : null;
            call.resolve(result);
        } catch (Exception e) {
            handleError(call, e);
        }
    }

    @PluginMethod
    public void fetchAllMatching(PluginCall call) {
        if (checkVaultNotSupported(call)) return;

        var keyPattern = call.getString("keyPattern");
        try {
            // Result shape is {result: [{key, content}]}; one entry whose bytes fail to parse
            // rejects the whole call.
            var list = vaultService.listEntriesFor(keyPattern);
            var jsonList = new JSONArray();
            for (var entry : list) {
                var object = new JSONObject();
                // JSONObject.put can throw JSONException, which the catch below hands to
                // handleError.
                object.put("key", entry.getKey());
                object.put("content", deserialize(entry.getKey(), entry.getContent()));
                jsonList.put(object);
            }

            var callResult = new JSObject();
            callResult.put("result", jsonList);
            call.resolve(callResult);
        } catch (Exception e) {
            handleError(call, e);
        }
    }

    @PluginMethod
    public void fetchAllMatchingKeys(PluginCall call) {
        if (checkVaultNotSupported(call)) return;

        var keyPattern = call.getString("keyPattern");
        try {
            // Reads names only, so no content is parsed and bad entries cannot fail this call.
            var list = vaultService.listNames(keyPattern);
            var jsonList = new JSONArray();
            for (var entry : list) {
                jsonList.put(entry);
            }

            var callResult = new JSObject();
            callResult.put("result", jsonList);
            call.resolve(callResult);
        } catch (Exception e) {
            handleError(call, e);
        }
    }

    @PluginMethod
    public void getCapabilities(PluginCall call) {
        // No guard here, so callers can learn why the vault is unusable; pinChangePossible is
        // always reported as true.
        var isScreenLockSet = keyguardManager.isDeviceSecure();
        var result = new JSObject();
        result.put("supported", vaultService != null);
        result.put("screenLockEnabled", isScreenLockSet);
        result.put("pinChangePossible", true);
        call.resolve(result);
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        if (checkVaultNotSupported(call)) return;

        try {
            var owner = vaultService.getOwner();
            // A null owner means not initialized, and isUnlocked is then never asked; for example,
            // a null owner gives initialized false and unlocked false.
            var isUnlocked = owner != null && vaultService.isUnlocked();
            var result = new JSObject();
            result.put("initialized", owner != null);
            result.put("owner", owner);
            result.put("unlocked", isUnlocked);
            call.resolve(result);
        } catch (Exception e) {
            handleError(call, e);
        }
    }

    @PluginMethod
    public void initialize(PluginCall call) {
        if (checkVaultNotSupported(call)) return;

        var owner = call.getString("owner");
        var passphrase = call.getString("password");
        try {
            // Owner and password go to the manager; the outcome arrives through the callback as in
            // changePin.
            vaultService.initialize(owner, passphrase, (result, error) -> {
                if (error != null) {
                    handleError(call, error);
                } else {
                    var callResult = new JSObject();
                    callResult.put("result", result);
                    call.resolve(callResult);
                }
            });
        } catch (Exception e) {
            handleError(call, e);
        }
    }

    @Override
    public void load() {
        super.load();

        var context = getContext();
        // requireNonNull makes load fail at once if the keyguard service is missing, instead of
        // failing later in each call.
        keyguardManager = (KeyguardManager) Objects.requireNonNull(context.getSystemService(Context.KEYGUARD_SERVICE));
        // A manager is only built when none exists yet.
        if (vaultService == null) {
            try {
                vaultService = new VaultManager(getActivity());
            } catch (VaultException ex) {
                Logger.error("DigitalVaultPlugin", "Couldn't create VaultService", ex);
            }
        }
    }

    @PluginMethod
    public void lock(PluginCall call) {
        if (checkVaultNotSupported(call)) return;

        try {
            // Locking is delegated to the manager; errors reach JavaScript through handleError.
            vaultService.lockSession();
            call.resolve();
        } catch (Exception e) {
            handleError(call, e);
        }
    }

    @PluginMethod
    public void promptScreenLockSetup(PluginCall call) {
        // The settings screen is started on the UI thread.
        getActivity().runOnUiThread(
                () -> {
                    var intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                    getActivity().startActivity(intent);
                }
        );

        // Resolves right after posting, without waiting for the settings screen or its outcome;
        // callers can ask getCapabilities again to see whether a lock was set.
        call.resolve();
    }

    @PluginMethod
    public void store(PluginCall call) {
        if (checkVaultNotSupported(call)) return;

        var key = call.getString("key");
        // The content object is serialized before storing, so a missing content rejects before the
        // manager is called.
        var value = call.getObject("content");
        try {
            var data = serialize(value);
            vaultService.storeEntry(key, data);
            call.resolve();
        } catch (Exception e) {
            handleError(call, e);
        }
    }

    @PluginMethod
    public void unlockWithPassword(PluginCall call) {
        if (checkVaultNotSupported(call)) return;

        var passphrase = call.getString("password");
        try {
            // Any failure to unlock, such as a rejected password, is thrown by the manager and
            // reported with its code.
            vaultService.unlockWithPassword(passphrase);
            call.resolve();
        } catch (Exception e) {
            handleError(call, e);
        }
    }

    @PluginMethod
    public void unlockWithPin(PluginCall call) {
        if (checkVaultNotSupported(call)) return;

        try {
            // Reports through the callback, like changePin; the outer catch covers only exceptions
            // thrown directly.
            vaultService.unlockWithPin((result, error) -> {
                if (error != null) {
                    handleError(call, error);
                } else {
                    var callResult = new JSObject();
                    callResult.put("result", result);
                    call.resolve(callResult);
                }
            });
        } catch (Exception e) {
            handleError(call, e);
        }
    }
}
