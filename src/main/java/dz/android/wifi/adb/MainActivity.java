/*
 * Main screen of a Wi-Fi ADB toggle: a button starts or stops ADB over TCP through the adb helper,
 * and the status text, the ongoing notification and the copyable connect command are redrawn when
 * the helper's completion broadcasts come back. Control runs from a click or a notification action
 * to adb.Start or adb.Stop on a background thread, then to adb's handler, then to a local
 * START_COMPLETE or STOP_COMPLETE, and finally to broadcastReceiver here, which updates the views
 * and calls showNotification. The notification and orientation settings are kept through values,
 * which, like adb, must be given a context before use; onCreate and onResume set both. adb_cmd is
 * shared by the address text view, the notification text and the clipboard copy.
 */
package dz.android.wifi.adb;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.NotificationCompat;
import android.text.ClipboardManager;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends AppCompatActivity
{
    private NotificationManager notificationManager;
    /**
     * Recreated after each notify, because addAction appends and a reused builder would stack the
     * action buttons of earlier notifications.
     */
    private NotificationCompat.Builder builder;

    /**
     * The same id is passed to notify, used as the request code of both PendingIntents and sent as
     * their id extra.
     */
    private static final int notification_id = 101;
    private ImageButton btn_toggle;
    /**
     * Flipped by the toggle click and set by the completion broadcasts; the branches in this class
     * read adb.started instead.
     */
    private boolean adb_state =false;
    private TextView txt_connection_status;
    private TextView txt_ip;
    private TextView txt_adb;
    /**
     * Connect command built by update_ip from the current Wi-Fi address; it is shown on screen,
     * used as the notification text and copied to the clipboard.
     */
    private String adb_cmd;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // All four actions go to the same receiver: START_COMPLETE and STOP_COMPLETE come from
        // adb's handler, and ADB_TOGGLE and ADB_EXIT come from NotificationBroadcastReceiver.
        localBroadcastManager.registerReceiver(broadcastReceiver, new IntentFilter("START_COMPLETE"));
        localBroadcastManager.registerReceiver(broadcastReceiver, new IntentFilter("STOP_COMPLETE"));
        localBroadcastManager.registerReceiver(broadcastReceiver, new IntentFilter("ADB_TOGGLE"));
        localBroadcastManager.registerReceiver(broadcastReceiver, new IntentFilter("ADB_EXIT"));

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        builder =new NotificationCompat.Builder(this);
        btn_toggle=(ImageButton)findViewById(R.id.btn_toggle);
        ImageButton btn_settings=(ImageButton)findViewById(R.id.btn_settings);
        txt_connection_status=(TextView)findViewById(R.id.txt_connection_status);
        txt_ip=(TextView)findViewById(R.id.txt_ip);
        txt_adb=(TextView)findViewById(R.id.txt_adb);
        Typeface tf = Typeface.createFromAsset(getAssets(), "font/AGA-Rasheeq-Bold.ttf");
        txt_adb.setTypeface(tf);

        // adb.started still holds its default or last value here; the result of Verify later
        // reaches update_ip again through the completion broadcast.
        update_ip();
        // adb needs a context before Verify, because its handler sends the broadcasts through that
        // context.
        adb.set(getApplicationContext());
        adb.Verify();
        // values needs a context before the orientation read below, or the resource lookup has no
        // context to use.
        values.set(getApplicationContext());
        // Only a stored or default true leaves rotation free; any other value locks the screen to
        // portrait.
        if(!values.getBoolean("LANDSCAPE_ORIENTATION", R.string.LANDSCAPE_ORIENTATION))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }//else - Auto rotation
        btn_toggle.setOnClickListener(new View.OnClickListener()
        {
             @Override
             public void onClick(View v)
                {
                    adb_state=!adb_state;
                    // The branch follows adb.started, which changes only after the background
                    // command finishes and its message is handled.
                    if(adb.started)
                    {
                            txt_connection_status.setTextColor(getResources().getColor(R.color.colorText));
                            txt_connection_status.setText(R.string.adb_disconnecting);
                            adb.Stop();
                            // Redraws the notification at once with the old state; the completion
                            // broadcast redraws it again with the new one.
                            updateNotification();
                    }
                    else
                    {
                            txt_connection_status.setTextColor(getResources().getColor(R.color.colorText));
                        txt_connection_status.setText(R.string.adb_connecting);
                            adb.Start();
                            updateNotification();
                    }
                }
        });
        btn_settings.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    ShowSettings();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Posts the notification when SHOW_NOTIFICATION is true and removes it otherwise; adb.started
     * picks the ticker and the first action, and adb_cmd supplies the text.
     */
    public void showNotification()
    {
        if(values.getBoolean("SHOW_NOTIFICATION", R.string.SHOW_NOTIFICATION))
        {
            builder.setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("ADB WI-FI")
                    .setContentText(adb_cmd)
                    .setWhen(System.currentTimeMillis())
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setOngoing(true);
            if (adb.started)
            {
                builder.setTicker("ADB_WIFI# CONNECTED");
            }
            else
            {
                builder.setTicker("ADB_WIFI# DISCONNECTED");
            }
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
            {
                builder.setPriority(Notification.PRIORITY_HIGH);
            }
            // Both PendingIntents share the request code but differ in action, so the system keeps
            // them as two separate intents; FLAG_UPDATE_CURRENT refreshes the id extra on reuse.
            Intent adb_toogle = new Intent();
            adb_toogle.putExtra("id", notification_id);
            adb_toogle.setAction("ADB_TOGGLE_ACTION");
            PendingIntent toggleIntent = PendingIntent.getBroadcast(this, notification_id, adb_toogle, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent adb_close = new Intent();
            adb_close.putExtra("id", notification_id);
            adb_close.setAction("EXIT_ACTION");
            PendingIntent closeIntent = PendingIntent.getBroadcast(this, notification_id, adb_close, PendingIntent.FLAG_UPDATE_CURRENT);

            if (adb.started)
            {
                builder.addAction(R.mipmap.notification_adb_on, "CONNECTED", toggleIntent);
            }
            else
            {
                builder.addAction(R.mipmap.notification_adb_off, "CONNECT", toggleIntent);
            }
            builder.addAction(R.mipmap.exit, "EXIT", closeIntent);
            // Tapping the notification body sends the same toggle broadcast as the first action
            // button.
            builder.setContentIntent(toggleIntent);
            Notification adb_notification = builder.build();
            adb_notification.flags|= Notification.FLAG_ONGOING_EVENT;
            adb_notification.flags|= Notification.FLAG_AUTO_CANCEL;
            // Replaces the DEFAULT_ALL set on the builder, so the posted notification keeps only
            // the lights default.
            adb_notification.defaults=Notification.DEFAULT_LIGHTS;
            notificationManager.notify(notification_id, adb_notification);
            builder =new NotificationCompat.Builder(this);
        }
        else
        {
            hideNotification();
        }
    }
    public void updateNotification()
    {
        showNotification();
    }
    public void hideNotification()
    {
        this.notificationManager.cancelAll();
    }
    /**
     * Opens a dialog whose two switches write straight to values and take effect at once; BACK
     * only dismisses it, and nothing is rolled back.
     */
    public void ShowSettings()
    {
        AlertDialog.Builder popDialog = new  AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService( LAYOUT_INFLATER_SERVICE );
        View Viewlayout = inflater.inflate(R.layout.activity_settings, (ViewGroup) findViewById(R.id.layout_settings));
        popDialog.setIcon(R.mipmap.settings);
        popDialog.setTitle("SETTINGS");
        popDialog.setView(Viewlayout);
        //initialize
        Switch switch_show_notification=(Switch)Viewlayout.findViewById(R.id.switch_show_notification);
        Switch switch_orientation=(Switch)Viewlayout.findViewById(R.id.switch_orientation);
        // The switches get their values before any listener is attached, so setting them here does
        // not rewrite the settings or post a notification.
        switch_show_notification.setChecked(values.getBoolean("SHOW_NOTIFICATION", R.string.SHOW_NOTIFICATION));
        switch_orientation.setChecked(values.getBoolean("LANDSCAPE_ORIENTATION", R.string.LANDSCAPE_ORIENTATION));

        switch_show_notification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if(isChecked)
                {
                    values.setBoolean("SHOW_NOTIFICATION", true);
                    showNotification();
                }
                else
                {
                    values.setBoolean("SHOW_NOTIFICATION", false);
                    hideNotification();
                }
            }
        });
        switch_orientation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Checked gives UNSPECIFIED, so the system decides rotation rather than forcing
                // landscape; unchecked locks portrait, matching the check in onCreate.
                if(isChecked)
                {
                    values.setBoolean("LANDSCAPE_ORIENTATION", true);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                }
                else
                {
                    values.setBoolean("LANDSCAPE_ORIENTATION", false);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
        });

        popDialog.setPositiveButton("BACK",
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog,int which)
                    {
                        dialog.dismiss();
                    }
                });
        AlertDialog settings=popDialog.create();
        settings.show();
        //set positive button color
        Button positive=settings.getButton(AlertDialog.BUTTON_POSITIVE);
        positive.setTextColor(Color.GREEN);
    }
    /**
     * LocalBroadcastManager delivers on the main thread after adb's handler has already updated
     * adb.started, so update_ip and showNotification see the new state on the completion actions.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            switch (intent.getAction())
            {
                case "START_COMPLETE":
                    adb_state = true;
                    btn_toggle.setBackgroundResource(R.drawable.background_adb_to_off);
                    btn_toggle.setImageResource(R.mipmap.on);
                    txt_connection_status.setText(R.string.adb_connected);
                    txt_connection_status.setTextColor(getResources().getColor(R.color.colorOn));
                    update_ip();
                    txt_adb.setTextColor(getResources().getColor(R.color.colorOn));
                    showNotification();
                    break;
                case "STOP_COMPLETE":
                    adb_state = false;
                    btn_toggle.setBackgroundResource(R.drawable.background_adb_to_on);
                    btn_toggle.setImageResource(R.mipmap.off);
                    txt_connection_status.setText(R.string.adb_disconnected);
                    txt_connection_status.setTextColor(getResources().getColor(R.color.colorRed));
                    update_ip();
                    txt_adb.setTextColor(getResources().getColor(R.color.colorText));
                    showNotification();
                    break;
                case "ADB_TOGGLE":
                    // Same toggle as the on-screen button, but it leaves the status text and
                    // adb_state unchanged.
                    if(adb.started)
                    {
                        adb.Stop();
                        updateNotification();
                    }
                    else
                    {
                        adb.Start();
                        updateNotification();
                    }
                    break;
                case "ADB_EXIT":
                    if (adb.started)
                    {
                        try
                        {
                            // join blocks until the stop command has run, so the TCP port is reset
                            // before the process ends below; the STOP_COMPLETE message it posts is
                            // not handled, because the process exits first.
                            adb.Stop().join();
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    // The notification is removed before System.exit, because exit ends the
                    // process immediately.
                    hideNotification();
                    try
                    {
                        finish();
                        System.exit(0);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };
    /**
     * Copies adb_cmd to the clipboard and confirms with a toast.
     */
    public void onClick(View v)
    {
        // Before Honeycomb only the android.text clipboard exists, so each branch uses a different
        // manager.
        if(Build.VERSION.SDK_INT< Build.VERSION_CODES.HONEYCOMB)
        {
            ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
            clipboard.setText(adb_cmd);
        }
        else
        {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Copied Text", adb_cmd);
            clipboard.setPrimaryClip(clip);
        }
        Toast.makeText(getApplicationContext(), "copied to clipboard", Toast.LENGTH_SHORT).show();
    }
    private void update_ip()
    {
        WifiManager wm = (WifiManager) this.getSystemService(WIFI_SERVICE);
        // getIpAddress packs the IPv4 address as a little-endian int, and formatIpAddress turns it
        // into dotted form; with no Wi-Fi connection the int is 0, giving 0.0.0.0.
        String ip = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
        adb_cmd=getString(R.string.adb_cmd,ip);
        txt_ip.setText(adb_cmd);
        // When started, the text is green and underlined; otherwise it is plain and struck
        // through. Each branch clears the other flag first, so both never show together.
        if (adb.started)
        {
            txt_ip.setTextColor(getResources().getColor(R.color.colorGreen));
            txt_ip.setPaintFlags(txt_ip.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
            txt_ip.setPaintFlags(txt_ip.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }
        else
        {
            txt_ip.setTextColor(getResources().getColor(R.color.colorText));
            txt_ip.setPaintFlags(txt_ip.getPaintFlags() & (~ Paint.UNDERLINE_TEXT_FLAG));
            txt_ip.setPaintFlags(txt_ip.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
    }
    /**
     * The contexts are set again and Verify re-reads the port, so a change made while the screen
     * was hidden reaches the views through the completion broadcast.
     */
    protected void onResume()
    {
        super.onResume();
        adb.set(getApplicationContext());
        adb.Verify();
        values.set(getApplicationContext());
        update_ip();
    }
    protected void onPause()
    {
        super.onPause();
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // One call removes all four registrations of this receiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        // Closing the screen turns ADB over TCP off if it is on; the stop thread keeps running
        // after this method returns.
        if (adb.started)
        {
            adb.Stop();
        }
        hideNotification();
    }
}
