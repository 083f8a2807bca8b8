/*
 * Receives the broadcasts fired by the notification's buttons and body and relays them as local
 * broadcasts: ADB_TOGGLE_ACTION becomes ADB_TOGGLE and EXIT_ACTION becomes ADB_EXIT, which
 * MainActivity handles while its receiver is registered. Other actions are ignored, and the id
 * extra is only stored.
 */
package dz.android.wifi.adb;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class NotificationBroadcastReceiver extends BroadcastReceiver
{
    private int notification_id;

    public void onReceive(Context context, Intent intent)
    {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(intent.hasExtra("id"))
        {
            notification_id =intent.getExtras().getInt("id");
        }
        if(intent.getAction().equals("ADB_TOGGLE_ACTION"))
        {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ADB_TOGGLE"));
        }
        else if(intent.getAction().equals("EXIT_ACTION"))
        {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ADB_EXIT"));
        }
    }
}
