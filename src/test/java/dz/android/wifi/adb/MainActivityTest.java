/*
 * Drives the main screen through Robolectric and checks it against a set of adb properties kept as
 * one file each under a directory named by ANDROID_PROPERTIES. Each test first sets the port
 * property and a Wi-Fi address through launch, then acts on a button, notification action or
 * settings switch. It polls with await until the background result reaches the screen, then checks
 * the status text, properties and notification. After each test, close destroys the activity if
 * the test did not, and waits until adb.started is false, so the next test starts with adb off.
 */
package dz.android.wifi.adb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Paint;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.Switch;
import android.widget.TextView;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.Permission;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * Key of the adb TCP port property: "5555" in these tests means listening, and "-1" or an
     * unset property means off.
     */
    private static final String PORT = "service.adb.tcp.port";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * -1 means checkExit never ran, so the test fails if the app finished without calling
     * System.exit.
     */
    private int notifications_at_exit = -1;
    private String port_at_exit;

    // the stand-in phone's properties, as stubs/setprop stores them
    static File prop(String name)
    {
        return new File(System.getenv("ANDROID_PROPERTIES"), name);
    }

    static String getprop(String name) throws Exception
    {
        // A missing file reads as an empty string; trim drops the newline that setprop appends.
        return prop(name).exists() ? new String(Files.readAllBytes(prop(name).toPath())).trim() : "";
    }

    static void setprop(String name, String value) throws Exception
    {
        // mkdirs lets the first write succeed when the properties directory does not yet exist.
        prop(name).getParentFile().mkdirs();
        Files.write(prop(name).toPath(), (value + "\n").getBytes());
    }

    static void wifi(InetAddress ip)
    {
        // The app reads its address from WifiManager.getConnectionInfo, so this sets which address
        // appears in the "adb connect" command.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(ip);
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    // the state arrives from adb's background thread: run the main looper until it holds
    static void await(BooleanSupplier condition) throws Exception
    {
        // Polls up to 500 times, 20 ms apart, for about 10 seconds in all; idling the main looper
        // each round runs callbacks the background thread posted, without which the screen would
        // never update.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    // port null: the property was never set on this phone
    private void launch(String port, String status) throws Exception
    {
        // Deleting first keeps a port left by an earlier test from leaking in, so a null port
        // truly leaves the property unset.
        prop(PORT).delete();
        if (port != null)
        {
            setprop(PORT, port);
        }
        wifi(InetAddress.getByName("192.168.1.23"));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        awaitStatus(status);
    }

    private void awaitStatus(String status) throws Exception
    {
        await(() -> status.equals(text(R.id.txt_connection_status).getText().toString()));
    }

    private TextView text(int id)
    {
        return (TextView) activity.findViewById(id);
    }

    private NotificationManager notificationManager()
    {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Notification notification()
    {
        // The app posts its notification under id 101; this returns null once it is cancelled,
        // which the settings test relies on.
        return shadowOf(notificationManager()).getNotification(101);
    }

    @After
    public void close() throws Exception
    {
        // Tests that already destroyed the activity, such as the exit test, skip this so the
        // controller is not destroyed twice.
        if (!activity.isDestroyed())
        {
            controller.pause().stop().destroy();
        }
        await(() -> !adb.started);
    }

    @Test
    public void startShowsCommandStateAndNotification() throws Exception
    {
        // With the port already "5555", the first status read is Connected without any click.
        launch("5555", "Connected");
        assertEquals("adb connect 192.168.1.23:5555", text(R.id.txt_ip).getText().toString());
        assertTrue((text(R.id.txt_ip).getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals("ADB WI-FI", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("adb connect 192.168.1.23:5555", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void toggleTurnsAdbOnAndOff() throws Exception
    {
        launch(null, "Disconnected");
        activity.findViewById(R.id.btn_toggle).performClick();
        // "Connecting…" is shown synchronously on click, before the background work finishes and
        // the looper is idled.
        assertEquals("Connecting…", text(R.id.txt_connection_status).getText().toString());
        awaitStatus("Connected");
        // Turning on writes port 5555 and leaves the adbd service property at "running".
        assertEquals("5555", getprop(PORT));
        assertEquals("running", getprop("init.svc.adbd"));

        activity.findViewById(R.id.btn_toggle).performClick();
        awaitStatus("Disconnected");
        assertEquals("-1", getprop(PORT));
        assertTrue((text(R.id.txt_ip).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
    }

    @Test
    public void notificationActionAndTapToggleAdb() throws Exception
    {
        // "-1" is treated as disconnected, the same as an unset port.
        launch("-1", "Disconnected");
        assertEquals("CONNECT", notification().actions[0].title.toString());
        notification().actions[0].actionIntent.send();
        awaitStatus("Connected");
        assertEquals("5555", getprop(PORT));
        assertEquals("CONNECTED", notification().actions[0].title.toString());

        // Tapping the notification body toggles adb as well, here back off, and the action title
        // flips back to CONNECT.
        notification().contentIntent.send();
        awaitStatus("Disconnected");
        assertEquals("-1", getprop(PORT));
        assertEquals("CONNECT", notification().actions[0].title.toString());
    }

    @Test
    public void notificationExitTurnsAdbOffAndFinishes() throws Exception
    {
        launch("5555", "Connected");
        // The replacement manager allows every permission check, so only System.exit is
        // intercepted.
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager()
        {
            @Override
            public void checkPermission(Permission perm)
            {
            }

            @Override
            public void checkExit(int status)
            {
                // Records the notification count and port at the moment the app calls exit, then
                // throws so the test JVM keeps running; 0 and "-1" prove cleanup happened before
                // exit.
                notifications_at_exit = shadowOf(notificationManager()).size();
                try
                {
                    port_at_exit = getprop(PORT);
                }
                catch (Exception e)
                {
                    // left null, which the test reports
                }
                throw new SecurityException("exit " + status);
            }
        });
        try
        {
            assertEquals("EXIT", notification().actions[1].title.toString());
            notification().actions[1].actionIntent.send();
            await(() -> !adb.started);
        }
        finally
        {
            // Restored in finally so a failing assertion cannot leave the exit-blocking manager in
            // place for later tests.
            System.setSecurityManager(old);
        }
        assertEquals(0, notifications_at_exit);
        assertEquals("-1", port_at_exit);
        assertTrue(activity.isFinishing());
        assertEquals("-1", getprop(PORT));
    }

    @Test
    public void settingsSwitchesStoreAndApply() throws Exception
    {
        launch("-1", "Disconnected");
        activity.findViewById(R.id.btn_settings).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Switch show_notification = (Switch) dialog.findViewById(R.id.switch_show_notification);
        Switch orientation = (Switch) dialog.findViewById(R.id.switch_orientation);
        // Defaults: the notification switch is on and the orientation switch is off, which matches
        // the portrait lock seen at start.
        assertTrue(show_notification.isChecked());
        assertFalse(orientation.isChecked());

        // Each switch acts at once, before the dialog is confirmed: the notification is cancelled
        // and the orientation is unlocked.
        show_notification.performClick();
        assertNull(notification());
        orientation.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog dismissal is posted to the main looper, so it must be idled before isShowing
        // turns false.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        // A full destroy and relaunch shows that both switch values were stored, not only applied
        // to the old activity.
        controller.pause().stop().destroy();
        launch("-1", "Disconnected");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        activity.findViewById(R.id.btn_settings).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(((Switch) dialog.findViewById(R.id.switch_show_notification)).isChecked());
        assertTrue(((Switch) dialog.findViewById(R.id.switch_orientation)).isChecked());
    }

    @Test
    public void tapOnCommandCopiesIt() throws Exception
    {
        launch("-1", "Disconnected");
        text(R.id.txt_ip).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is the same "adb connect" command shown on screen.
        assertEquals("adb connect 192.168.1.23:5555", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("copied to clipboard", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resumeReadsStateAgainAndDestroyTurnsAdbOff() throws Exception
    {
        launch("-1", "Disconnected");
        // Both the port and the Wi-Fi address change while the activity is open, so only a fresh
        // read on resume can show the new values.
        setprop(PORT, "5555");
        wifi(InetAddress.getByName("192.168.1.24"));
        controller.pause().resume();
        awaitStatus("Connected");
        assertEquals("adb connect 192.168.1.24:5555", text(R.id.txt_ip).getText().toString());

        // Destroying the activity turns adb off, writing port "-1", and removes its notification.
        controller.pause().stop().destroy();
        await(() -> !adb.started);
        assertEquals("-1", getprop(PORT));
        assertEquals(0, shadowOf(notificationManager()).size());
    }
}
