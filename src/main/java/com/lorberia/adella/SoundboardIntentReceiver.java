/*
 * A broadcast receiver whose onReceive does no work, so each delivered intent is dropped.
 */
package com.lorberia.adella;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {

    // Intentionally does nothing.
    @Override public void onReceive(Context context, Intent intent) {
    }
}
