/*
 * Launches the main screen under a local host address as its Wi-Fi address and waits for the
 * connection status. It then prints what the screen shows: the adb label, status, command text and
 * every posted notification. The waiting and Wi-Fi helpers come from MainActivityTest.
 */
package dz.android.wifi.adb;

import static dz.android.wifi.adb.MainActivityTest.await;
import static dz.android.wifi.adb.MainActivityTest.wifi;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;
import java.net.InetAddress;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

// Starts the app in its host here (Robolectric), as the README says, and prints what its screen shows.
@RunWith(RobolectricTestRunner.class)
public class Launch
{
    @Test
    public void start() throws Exception
    {
        // The machine's own address is installed as the Wi-Fi connection info, so the command line
        // printed below shows a real local address.
        wifi(InetAddress.getLocalHost());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = (TextView) activity.findViewById(R.id.txt_connection_status);
        // The status text starts empty and is filled in from adb's background work, so printing
        // before it is non-empty would show nothing.
        await(() -> status.length() > 0);
        System.out.println("[" + ((TextView) activity.findViewById(R.id.txt_adb)).getText() + "] " + status.getText());
        System.out.println(((TextView) activity.findViewById(R.id.txt_ip)).getText());
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each notification is expected to carry at least two actions: the toggle action and the
        // exit action; one with fewer actions makes actions[1] throw.
        for (Notification notification : Shadows.shadowOf(notificationManager).getAllNotifications())
        {
            System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + " | " + notification.actions[0].title + " | " + notification.actions[1].title);
        }
    }
}
