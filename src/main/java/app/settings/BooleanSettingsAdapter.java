/*
 * Adapts a boolean setting by wrapping a BooleanPreference built from the given default value.
 */
package app.settings;

import app.preferences.BooleanPreference;

public class BooleanSettingsAdapter implements SettingsAdapter {

    private final BooleanPreference delegate;

    public BooleanSettingsAdapter(Boolean defaultValue) {
        delegate = new BooleanPreference(defaultValue);
    }
}
