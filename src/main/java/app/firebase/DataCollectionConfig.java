/*
 * Keeps one on/off flag for data collection. At construction it is seeded from a per-key
 * SharedPreferences override if one exists, otherwise from the app manifest's meta-data, and
 * otherwise it defaults to true. setDataCollectionEnabled writes or clears the override,
 * recomputes the effective value and hands it to setEnabledAndNotify. That method publishes a b_2
 * event through the injected c_2 only when the flag really changes. All reads and writes of the
 * flag go through methods synchronized on the same instance.
 */
package app.firebase;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import lc.b_2;

import wc.a_2;
import wc.c_2;

/**
 * Firebase data collection setting holder.
 */
public class DataCollectionConfig {
    /**
     * Context returned by createStorageContext; both the preferences and the manifest lookup go
     * through it.
     */
    private final Context appContext;
    private final SharedPreferences prefs;
    private final c_2 eventPublisher;

    private boolean dataCollectionEnabled;

    public DataCollectionConfig(Context context, String persistenceKey, c_2 eventPublisher) {
        this.appContext = createStorageContext(context);
        // The file name joins a fixed prefix with persistenceKey, so each key keeps a separate
        // override; mode 0 is private to the app.
        this.prefs = appContext.getSharedPreferences(
                "com.google.firebase.common.prefs:" + persistenceKey,
                0);
        this.eventPublisher = eventPublisher;
        // Read once here; later changes arrive only through setDataCollectionEnabled, which keeps
        // the field and the stored value in step.
        this.dataCollectionEnabled = readPersistedEnabled();
    }

    private static Context createStorageContext(Context context) {
        return androidx.core.content.a_2.b(context);
    }

    private boolean readPersistedEnabled() {
        // A stored override wins over the manifest; the true default in getBoolean is never used
        // because contains was checked first.
        if (prefs.contains("firebase_data_collection_default_enabled")) {
            return prefs.getBoolean("firebase_data_collection_default_enabled", true);
        }
        return readManifestEnabled();
    }

    private boolean readManifestEnabled() {
        try {
            PackageManager packageManager = appContext.getPackageManager();
            if (packageManager != null) {
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
                if (applicationInfo != null && applicationInfo.metaData != null) {
                    if (applicationInfo.metaData.containsKey("firebase_data_collection_default_enabled")) {
                        return applicationInfo.metaData.getBoolean("firebase_data_collection_default_enabled");
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // Reached when there is no package manager, no meta-data, no such key or a failed package
        // lookup, so collection defaults to enabled.
        return true;
    }

    private synchronized void setEnabledAndNotify(boolean isEnabled) {
        // Only a real change updates the field and publishes, so setting the same value twice
        // sends one event.
        if (dataCollectionEnabled != isEnabled) {
            dataCollectionEnabled = isEnabled;
            eventPublisher.c(new a_2<>(
                    b_2.class,
                    new b_2(isEnabled)));
        }
    }

    /**
     * Returns current data collection state.
     */
    public synchronized boolean isDataCollectionEnabled() {
        return dataCollectionEnabled;
    }

    /**
     * Sets data collection state override. Passing null clears the override and restores manifest/default value.
     */
    public synchronized void setDataCollectionEnabled(Boolean value) {
        boolean newValue;
        if (value == null) {
            // Removing the key makes later instances fall back to the manifest as well, matching
            // the value recomputed on the next line.
            prefs.edit().remove("firebase_data_collection_default_enabled").apply();
            newValue = readManifestEnabled();
        } else {
            newValue = Boolean.TRUE.equals(value);
            prefs.edit().putBoolean("firebase_data_collection_default_enabled", newValue).apply();
        }
        // Runs while this object's lock is held; setEnabledAndNotify locks the same object, which
        // Java allows to re-enter.
        setEnabledAndNotify(newValue);
    }
}
