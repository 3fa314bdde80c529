/*
 * Plays the game's side of one session in order and prints each step with the Unity messages it
 * caused. The steps are the user id, an immediate notification, a request for the delayed one, and
 * Bluetooth start. Then comes a found partner, connecting as client, sending an invite, receiving
 * one packet, and StopSearch. It asserts nothing. The later steps depend on the earlier ones: the
 * socket read back and the threads stopped at the end are those the connect step made.
 */
package jp.co.obraria.velbenor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import info.velbenor.notify.Notify;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import jp.co.obraria.app.android.lib.cybirdid.ObrariaCommonUserId;
import jp.co.obraria.velbenor.android.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: plays the Unity game's part, calling the plug-in as the game's C# scripts would, under
 * Robolectric, and prints what comes back. Not a test; run it with: mvn -B test -Dtest=UnityGameExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample
{
    /**
     * The index of the first "Unity" log entry not yet printed. It carries across show calls, so
     * each call prints only the new entries.
     */
    private int shown = 0;

    /** Prints the step and each UnitySendMessage that reached the game since the last step. */
    private void show(String step)
    {
        System.out.println("== " + step);
        List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("Unity");
        for (; shown < messages.size(); shown++)
        {
            // Newlines are escaped so a whole packet prints on one line.
            System.out.println("   UnitySendMessage " + messages.get(shown).msg.replace("\n", "\\n"));
        }
    }

    @Test
    public void play() throws Exception
    {
        // Android starts the game's activity, which sets UnityPlayer.currentActivity.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);

        show("ObrariaCommonUserId.get: " + ObrariaCommonUserId.get(activity));

        Notify notify = new Notify();
        notify.setTicker("A friend is waiting");
        notify.setContentTitle("Velbenor");
        notify.setContentText("Your stamina is full.");
        notify.sendNotification();
        NotificationManager manager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications())
        {
            show("Notify.sendNotification posted: " + n.tickerText + " / " + n.extras.get(Notification.EXTRA_TITLE)
                    + " / " + n.extras.get(Notification.EXTRA_TEXT));
        }
        // The 60 s service is only requested, not built, so the run never waits for the delay;
        // only the requested class name is printed.
        notify.setDelaySecond(60);
        notify.startService();
        show("Notify.startService started " + shadowOf(activity).getNextStartedService().getComponent().getClassName());

        AndroidBlueTooth bt = AndroidBlueTooth.GetInstance();
        // The adapter becomes "MNGK,1001,25,40,Taro,12,Hello,3": "MNGK", then the values from
        // "1001" to "3". The game object, the 1 and "1765000000" are left out.
        bt.StartBlueTooth("BluetoothManager", 1, "1001", "25", "40", "Taro", "12", "Hello", "3", "1765000000");
        show("StartBlueTooth: adapter named " + adapter.getName() + ", discovering " + adapter.isDiscovering());

        BluetoothDevice partner = adapter.getRemoteDevice("00:11:22:33:44:55");
        // The "MNGK" prefix is what gets the partner listed for ConnectRequest(0).
        shadowOf(partner).setName("MNGK,2002,31,50,Hana,15,Hi,2");
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, partner));
        // Idling the main looper lets the discovery receiver handle the broadcast before the step
        // is printed.
        shadowOf(Looper.getMainLooper()).idle();
        show("a shake phone was found");

        bt.ConnectRequest(0);
        bt.mClientThread.join(5000);
        show("ConnectRequest(0)");

        // clientSocket is the client thread's private socket; its shadow shows what was written
        // and can feed replies.
        BluetoothSocket socket = ReflectionHelpers.getField(bt.mClientThread, "clientSocket");
        bt.SendShakeGachaInvite();
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        String sent = new String(sink.readNBytes(sink.available()), StandardCharsets.UTF_8);
        show("SendShakeGachaInvite wrote: " + sent.replace("\n", "\\n"));

        int before = ShadowLog.getLogsForTag("Unity").size();
        shadowOf(socket).getInputStreamFeeder().write("SSTI\n2002\n31\n50\nHana\n15\nHi\n2\n1765000001\n<!MSG>".getBytes(StandardCharsets.UTF_8));
        // The reader runs on its own thread, so this waits up to 500 × 10 ms, that is 5 s, for a
        // new "Unity" message.
        for (int i = 0; i < 500 && ShadowLog.getLogsForTag("Unity").size() == before; i++)
        {
            Thread.sleep(10);
        }
        show("the partner's SSTI packet was received");

        Thread reader = bt.mReadWriteThread;
        // Both threads are taken before StopSearch, which sets the plug-in's thread fields to
        // null. The server thread is interrupted here as well.
        Thread server = bt.mServerThread;
        bt.StopSearch();
        reader.join(5000);
        server.interrupt();
        show("StopSearch: adapter named " + adapter.getName() + ", connection open " + reader.isAlive());
    }
}
