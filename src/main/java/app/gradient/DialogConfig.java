package app.gradient;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

/**
 * Remembers the last configuration and tells whether a new one changes what the dialog's views
 * were built from. Rotation is handled by the service itself.
 */
public class DialogConfig {

    private final Configuration config;

    public DialogConfig(Configuration config) {
        // Copied so that later updateFrom calls leave the caller's configuration untouched.
        this.config = new Configuration(config);
    }

    public boolean update(Configuration newConfig) {
        int diff = config.updateFrom(newConfig);
        // Orientation and screen size are not in the mask, so a rotation alone returns false.
        return (diff & (ActivityInfo.CONFIG_LOCALE | ActivityInfo.CONFIG_FONT_SCALE
                | ActivityInfo.CONFIG_UI_MODE | ActivityInfo.CONFIG_DENSITY
                | ActivityInfo.CONFIG_ASSETS_PATHS)) != 0;
    }
}
