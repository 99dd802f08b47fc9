/*
 * Receives a broadcast and takes no action, because onReceive's body is empty.
 */
package net.galrero.powernap.tasker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FireReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
