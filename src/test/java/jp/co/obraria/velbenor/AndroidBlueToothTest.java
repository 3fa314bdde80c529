/*
 * Drives the Bluetooth plug-in's singleton under Robolectric through each step: start, turn-on
 * request, discovery, scan-mode changes, client connect, server accept, framed sending and
 * receiving, and StopSearch. The plug-in's answers to the game arrive through the UnityPlayer
 * stub, which logs them under the "Unity" tag, so each check reads that log. Every thread the
 * plug-in starts is gathered in threads and ended in tearDown.
 */
package jp.co.obraria.velbenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jp.co.obraria.velbenor.android.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AndroidBlueToothTest
{
    /**
     * The game object every UnitySendMessage is addressed to; a log line reads
     * "BtObject.method(message)".
     */
    private static final String GAME = "BtObject";
    /**
     * The name start() gives the adapter: "MNGK", then the StartBlueTooth values from "u1" to "5",
     * joined by commas. The game object, the int 1 and "t6" are not part of it.
     */
    private static final String BT_NAME = "MNGK,u1,m2,3,Taro,4,hi,5";

    private MainActivity activity;
    private AndroidBlueTooth bt;
    private BluetoothAdapter adapter;
    private final List<Thread> threads = new ArrayList<>();

    @Before
    public void setUp()
    {
        // The game's activity sets UnityPlayer.currentActivity; the singleton and its activity are made anew.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The activity and the singleton are static, so both are replaced before each test.
        // Otherwise GetInstance() would return the previous test's object with its threads and
        // found devices.
        ReflectionHelpers.setStaticField(AndroidBlueTooth.class, "mActivity", activity);
        bt = AndroidBlueTooth.mAndroidBlueTooth = new AndroidBlueTooth();
        adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.setName("MyPhone");
        // The adapter is on unless a test turns it off itself.
        shadowOf(adapter).setEnabled(true);
    }

    @After
    public void tearDown() throws InterruptedException
    {
        for (Thread thread : threads)
        {
            // mServerThread stays null when start fails (no adapter, or a refused turn-on), so
            // null entries are skipped.
            if (thread == null)
            {
                continue;
            }
            thread.interrupt();
            // The join has a time limit, so a thread that ignores the interrupt cannot hang the
            // suite.
            thread.join(5000);
        }
    }

    private void start()
    {
        AndroidBlueTooth.GetInstance().StartBlueTooth(GAME, 1, "u1", "m2", "3", "Taro", "4", "hi", "5", "t6");
        // The server thread is recorded at once, because StopSearch later sets mServerThread to
        // null.
        threads.add(bt.mServerThread);
    }

    private List<String> unityMessages()
    {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
        {
            messages.add(item.msg);
        }
        return messages;
    }

    private void broadcast(Intent intent)
    {
        activity.sendBroadcast(intent);
        // Idling the main looper lets the plug-in's receivers handle the broadcast before this
        // method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private BluetoothDevice found(String address, String name)
    {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // ACTION_FOUND with the device as extra is what the plug-in's discovery receiver reacts
        // to.
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        return device;
    }

    /** A phone connects to the server thread; returns this side's socket once the server took it. */
    private BluetoothSocket incomingConnection() throws InterruptedException
    {
        Thread server = bt.mServerThread;
        // servSock is the server thread's private listening socket.
        BluetoothServerSocket serverSocket = ReflectionHelpers.getField(server, "servSock");
        // deviceConnected makes the server's pending accept return and yields the socket for this
        // side of the link.
        BluetoothSocket socket = shadowOf(serverSocket).deviceConnected(adapter.getRemoteDevice("00:11:22:33:44:55"));
        // The server thread ends once it has taken one connection, so joining it waits until
        // mReadWriteThread is set.
        server.join(5000);
        threads.add(bt.mReadWriteThread);
        return socket;
    }

    private String written(BluetoothSocket socket) throws Exception
    {
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        // Draining all available bytes means each call returns only what was written since the
        // previous call.
        return new String(sink.readNBytes(sink.available()), StandardCharsets.UTF_8);
    }

    @Test
    public void startWithTheAdapterOnRenamesItListensAndDiscovers()
    {
        start();

        assertEquals(BT_NAME, adapter.getName());
        assertTrue(adapter.isDiscovering());
        assertTrue(bt.mServerThread.isAlive());
        assertNotNull(ReflectionHelpers.getField(bt.mServerThread, "servSock"));
        // The adapter is not discoverable by default, so start asks for discoverable mode through
        // an activity.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(unityMessages().contains(GAME + ".BluetoothMessage(BT Device Status: Enabled.)"));
    }

    @Test
    public void startAsksForNoDiscoverableModeThatTheAdapterAlreadyHas()
    {
        // Already discoverable, so no request activity is started, yet discovery still begins.
        shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        start();

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(adapter.isDiscovering());
    }

    @Test
    public void startWithoutAnAdapterReportsBtNoSupport()
    {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        start();

        // Exactly one message: without an adapter, nothing else is reported or started.
        assertEquals(List.of(GAME + ".BluetoothMessage(BtNoSupport)"), unityMessages());
        assertNull(bt.mServerThread);
    }

    @Test
    public void startWithTheAdapterOffAsksToTurnItOnAndTheAnswerIsHandedOn()
    {
        shadowOf(adapter).setEnabled(false);
        start();

        assertTrue(unityMessages().contains(GAME + ".BluetoothMessage(BtOff)"));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // The adapter still has its own name; the shake name is set only once the adapter is on.
        assertEquals("MyPhone", adapter.getName());

        // The adapter is turned on before the result arrives, as Android's prompt would do.
        // MainActivity.onActivityResult then hands RESULT_OK to the plug-in, which carries on with
        // the start.
        shadowOf(adapter).setEnabled(true);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        // The server thread exists only from this point, so it is recorded here.
        threads.add(bt.mServerThread);

        assertTrue(unityMessages().contains(GAME + ".BluetoothMessage(BT Device has been turned on.)"));
        assertEquals(BT_NAME, adapter.getName());
        assertTrue(adapter.isDiscovering());
    }

    @Test
    public void aCancelledTurnOnRequestReportsTheDeviceDisabled()
    {
        shadowOf(adapter).setEnabled(false);
        start();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();

        // A refused turn-on leaves no server thread and no discovery running.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);

        assertTrue(unityMessages().contains(GAME + ".BluetoothMessage(BT Device is disabled.)"));
        assertNull(bt.mServerThread);
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void discoveryListsEachShakeDeviceOnceAndReportsTheSearch()
    {
        start();
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        found("00:00:00:00:00:01", "MNGK,u9,m1,1,Hana,2,yo,3");
        // The same address is reported twice but must be listed once.
        found("00:00:00:00:00:01", "MNGK,u9,m1,1,Hana,2,yo,3");
        // A name without the "MNGK" prefix, and a null name on the next line, are both skipped.
        found("00:00:00:00:00:02", "OtherPhone");
        found("00:00:00:00:00:03", null);
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

        List<String> messages = unityMessages();
        int on = messages.indexOf(GAME + ".BluetoothMessage(SearchOn)");
        int device = messages.indexOf(GAME + ".addBTDevice(MNGK,u9,m1,1,Hana,2,yo,3)");
        int off = messages.indexOf(GAME + ".BluetoothMessage(SearchOff)");
        // The device's name is passed to addBTDevice unchanged, between SearchOn and SearchOff.
        assertTrue(0 <= on && on < device && device < off);
        assertEquals(device, messages.lastIndexOf(GAME + ".addBTDevice(MNGK,u9,m1,1,Hana,2,yo,3)"));
        assertEquals(1, messages.stream().filter(m -> m.contains(".addBTDevice(")).count());
    }

    @Test
    public void scanModeChangesPutBackTheOwnNameOrTheShakeName()
    {
        start();

        broadcast(new Intent(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.SCAN_MODE_CONNECTABLE));
        assertEquals("MyPhone", adapter.getName());

        broadcast(new Intent(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE));
        assertEquals(BT_NAME, adapter.getName());
    }

    @Test
    public void connectRequestConnectsToTheFoundDevice() throws InterruptedException
    {
        start();
        found("00:00:00:00:00:01", "MNGK,u9,m1,1,Hana,2,yo,3");

        // Index 0 is the only device listed by found above.
        bt.ConnectRequest(0);
        Thread client = bt.mClientThread;
        threads.add(client);
        // The client thread ends once it has connected and handed the socket on, so
        // mReadWriteThread is set after the join.
        client.join(5000);
        threads.add(bt.mReadWriteThread);

        List<String> messages = unityMessages();
        int connect = messages.indexOf(GAME + ".BluetoothMessage(isConnect)");
        // isConnect must come before ConnectFriend; discovery is cancelled before connecting.
        assertTrue(0 <= connect && connect < messages.indexOf(GAME + ".BluetoothMessage(ConnectFriend)"));
        assertTrue(bt.isClient);
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void aConnectionThatKeepsFailingIsReportedToTheGame() throws Exception
    {
        start();
        BluetoothDevice device = found("00:00:00:00:00:01", "MNGK,u9,m1,1,Hana,2,yo,3");
        // Robolectric hands out one socket for the device; closed, it cannot connect.
        device.createRfcommSocketToServiceRecord(UUID.randomUUID()).close();

        bt.ConnectRequest(0);
        Thread client = bt.mClientThread;
        threads.add(client);
        // This join waits longer than the others, giving the client thread time to give up before
        // ConnectFailed is checked.
        client.join(15000);

        assertTrue(unityMessages().contains(GAME + ".BluetoothMessage(ConnectFailed)"));
        // A failed connect leaves isClient false.
        assertFalse(bt.isClient);
    }

    @Implements(BluetoothAdapter.class)
    public static class ShadowAdapterThatCannotListen extends ShadowBluetoothAdapter
    {
        @Implementation
        protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException
        {
            throw new IOException("listen failed");
        }
    }

    /**
     * Socket creation always throws here, so ConnectRequest fails before any connect attempt.
     */
    @Implements(BluetoothDevice.class)
    public static class ShadowDeviceWithoutSockets extends ShadowBluetoothDevice
    {
        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException
        {
            throw new IOException("no socket");
        }
    }

    @Test
    @Config(shadows = {ShadowAdapterThatCannotListen.class, ShadowDeviceWithoutSockets.class})
    public void socketsThatCannotBeOpenedEndTheirThreadsAndStopSearchStillWorks() throws Exception
    {
        start();
        // The server thread ends by itself once listening fails.
        bt.mServerThread.join(5000);
        found("00:00:00:00:00:01", "MNGK,u9,m1,1,Hana,2,yo,3");
        bt.ConnectRequest(0);
        bt.mClientThread.join(5000);

        assertTrue(unityMessages().contains(GAME + ".BluetoothMessage(ConnectFailed)"));
        // StopSearch must still put back the adapter's own name when neither socket was ever
        // opened.
        bt.StopSearch();
        assertEquals("MyPhone", adapter.getName());
    }

    @Test
    public void anIncomingConnectionIsTakenByTheServer() throws InterruptedException
    {
        start();
        incomingConnection();

        assertTrue(unityMessages().contains(GAME + ".BluetoothMessage(isConnect)"));
        // The accepted side is marked as server, and the read/write thread keeps running.
        assertTrue(bt.isServer);
        assertTrue(bt.mReadWriteThread.isAlive());
    }

    @Test
    public void eachSendWritesItsCommandAndLinesThenTheEndMark() throws Exception
    {
        start();
        BluetoothSocket socket = incomingConnection();

        // Every packet is its lines, each ending in "\n", then the "<!MSG>" end mark. SendData
        // sends the text alone; the other senders start with a command such as "SSGI".
        bt.SendData("hello");
        assertEquals("hello\n<!MSG>", written(socket));
        bt.SendShakeGachaInvite();
        // The invites carry the eight StartBlueTooth values from "u1" to "t6", in order.
        assertEquals("SSGI\nu1\nm2\n3\nTaro\n4\nhi\n5\nt6\n<!MSG>", written(socket));
        bt.SendShakeTradeInvite();
        assertEquals("SSTI\nu1\nm2\n3\nTaro\n4\nhi\n5\nt6\n<!MSG>", written(socket));
        bt.SendShakeFriendInvite();
        assertEquals("SSFI\nu1\nm2\n3\nTaro\n4\nhi\n5\nt6\n<!MSG>", written(socket));
        bt.SendTradeMonster("monster");
        assertEquals("TMNS\nmonster\n<!MSG>", written(socket));
        bt.SendStartTradeConnect();
        assertEquals("SSTC\n<!MSG>", written(socket));
        bt.SendStartTradeSuccess("trade1");
        assertEquals("SSTS\ntrade1\n<!MSG>", written(socket));
        bt.SendErrorMessage("E01");
        assertEquals("SEM\nE01\n<!MSG>", written(socket));
    }

    @Test
    public void receivedPacketsReachTheUnityMethodThatTheirCommandNames() throws Exception
    {
        start();
        BluetoothSocket socket = incomingConnection();
        // in is the read/write thread's input stream; its available count shows when the reader
        // has consumed the fed bytes.
        AndroidBlueTooth.ReadWriteModel reader = bt.mReadWriteThread;
        OutputStream feeder = shadowOf(socket).getInputStreamFeeder();

        // two packets in one read
        feeder.write("SSGI\nu9\n<!MSG>TMNS\nmonster\n<!MSG>".getBytes(StandardCharsets.UTF_8));
        // one packet split over two reads
        feeder.write("SSTS\ntra".getBytes(StandardCharsets.UTF_8));
        long deadline = System.currentTimeMillis() + 5000;
        // The loop waits until the reader has taken the first bytes, so the rest arrives as a
        // separate read. The split "SSTS" packet must then be joined across two reads.
        while (reader.in.available() > 0 && System.currentTimeMillis() < deadline)
        {
            Thread.sleep(10);
        }
        feeder.write("de1\n<!MSG>SEM\nE01\n<!MSG>".getBytes(StandardCharsets.UTF_8));
        // Closing the feeder ends the input stream, which lets the reader thread end so it can be
        // joined.
        feeder.close();
        reader.join(5000);

        List<String> messages = unityMessages();
        // Each packet goes to the method its command names, with the text up to the end mark as
        // message. SEM instead reports the fixed text "RecvErrorMessage". The last four messages
        // are compared because start and connect logged earlier ones.
        assertEquals(List.of(
                GAME + ".ShakeGachaPartnerData(SSGI\nu9\n)",
                GAME + ".RecvShakeTradeMonsterData(TMNS\nmonster\n)",
                GAME + ".RecvStartTradeSuccess(SSTS\ntrade1\n)",
                GAME + ".BluetoothMessage(RecvErrorMessage)"),
                messages.subList(messages.size() - 4, messages.size()));
    }

    @Test
    public void stopSearchPutsBackTheOwnNameAndEndsTheConnection() throws Exception
    {
        start();
        incomingConnection();
        Thread reader = bt.mReadWriteThread;

        // StopSearch closes the connection, ends the reader, puts back the own name and sets both
        // thread fields to null.
        bt.StopSearch();
        reader.join(5000);

        assertFalse(reader.isAlive());
        assertEquals("MyPhone", adapter.getName());
        assertNull(bt.mServerThread);
        assertNull(bt.mReadWriteThread);
    }
}
