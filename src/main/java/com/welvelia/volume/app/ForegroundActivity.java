/*
 * Publishes, while alive, a ForegroundActivityFinisher built on this activity in the static
 * activeRunnable, and clears it in onDestroy so callers then find null.
 */
package com.welvelia.volume.app;

import app.settings.support.ForegroundActivityFinisher;

import android.app.Activity;
import android.os.Bundle;

public class ForegroundActivity extends Activity {

    public static Runnable activeRunnable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activeRunnable = new ForegroundActivityFinisher(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        activeRunnable = null;
    }
}
