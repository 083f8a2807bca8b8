/*
 * Turns ADB over TCP on or off and reports the result. Start, Stop and Verify each run a shell
 * command on a new thread through SuperUser.RunExecCmd, then post a message to a shared handler.
 * That handler sets started and sends a local START_COMPLETE or STOP_COMPLETE. set must be called
 * before any result arrives, because the broadcast is sent through that context.
 */
package dz.android.wifi.adb;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

public class adb
{
    private static final int STOP_COMPLETE = 0;
    private static final int START_COMPLETE = 1;
    private static Context mContext=null;
    public static boolean started=false;
    public static void set(Context c)
    {
        mContext=c;
    }
    /**
     * Created with no Looper argument, so it binds to the thread that first loads this class;
     * MainActivity first touches adb from onCreate on the main thread, so messages and started
     * updates happen there.
     */
    private static Handler handler = new Handler()
    {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what)
                {
                    case STOP_COMPLETE:
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("STOP_COMPLETE"));
                        adb.started=false;
                        break;
                    case START_COMPLETE:
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("START_COMPLETE"));
                        adb.started=true;
                        break;
                }
            }
        };

    public static void Start()
    {
        Thread backgroundThread = new Thread()
        {
            @Override
            public void run()
            {
                StringBuilder RunExecCMD = new StringBuilder();
                // Setting port 5555 and restarting adbd makes it listen on TCP; Stop sets -1
                // instead, which returns adbd to USB only.
                RunExecCMD.append("setprop service.adb.tcp.port 5555 ").append(";\n")
                        .append("stop adbd ").append(";\n")
                        .append("start adbd ");
                SuperUser.RunExecCmd(RunExecCMD,true);
                Message msg = Message.obtain();
                msg.what = START_COMPLETE;
                handler.sendMessage(msg);
            }
        };
        backgroundThread.start();
    }

    public static Thread Stop()
    {
        Thread backgroundThread = new Thread()
        {
            public void run()
            {
                StringBuilder RunExecCMD = new StringBuilder();
                RunExecCMD.append("setprop service.adb.tcp.port -1 ").append(";\n")
                        .append("stop adbd ").append(";\n")
                        .append("start adbd ");
                SuperUser.RunExecCmd(RunExecCMD,true);
                Message msg = Message.obtain();
                msg.what = STOP_COMPLETE;
                handler.sendMessage(msg);
            }
        };
        backgroundThread.start();
        // Returned so a caller can join until the command has run, as the exit path in
        // MainActivity does.
        return backgroundThread;
    }
    public static void Verify()
    {
        Thread backgroundThread = new Thread()
        {
            public void run()
            {
                String response;
                StringBuilder RunExecCMD = new StringBuilder();
                RunExecCMD.append("getprop service.adb.tcp.port");
                response = SuperUser.RunExecCmd(RunExecCMD,false);
                // Any value other than -1 or blank counts as started; for example, an output of
                // 5555 with a newline trims to 5555. An unset property reads as blank and counts
                // as stopped.
                if (!response.trim().equals("-1") && !response.trim().isEmpty())
                {
                    Message msg = Message.obtain();
                    msg.what = START_COMPLETE;
                    handler.sendMessage(msg);
                }
                else
                {
                    Message msg = Message.obtain();
                    msg.what = STOP_COMPLETE;
                    handler.sendMessage(msg);
                }
            }
        };
        backgroundThread.start();
    }
}
