/*
 * Forwards every broadcast it receives, context and intent unchanged, to Updater.onInstallResult.
 */
package com.ralvilia.projetor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent i) {
        Updater.onInstallResult(c, i);
    }
}
