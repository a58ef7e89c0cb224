/*
 * Receives broadcasts but does nothing with them, because onReceive has an empty body.
 */
package dk.gartania.madplan.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SyncReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
    }
}
