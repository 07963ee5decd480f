/*
 * Receives broadcasts and ignores them, because onReceive has an empty body.
 */
package me.mivador.video.polymerization.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AdReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

    }
}
