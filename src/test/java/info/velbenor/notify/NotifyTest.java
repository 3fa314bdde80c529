/*
 * Checks Notify under Robolectric: one test covers the posted notification and its fields. Two
 * tests cover the delayed path, where the intent sent by startService() is run through a
 * hand-built NotifyIntentService and its worker looper is idled on the test thread. setUp builds
 * the Unity activity first because Notify reaches Android through UnityPlayer.currentActivity.
 */
package info.velbenor.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NotifyTest
{
    private Activity activity;
    private Notify notify;

    @Before
    public void setUp()
    {
        // The Unity activity sets UnityPlayer.currentActivity when created.
        activity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
        notify = new Notify();
        notify.setTicker("ticker");
        notify.setContentTitle("title");
        notify.setContentText("text");
    }

    /**
     * Reads every notification posted so far from the shadow NotificationManager; it is empty
     * until something is posted.
     */
    private List<Notification> posted()
    {
        NotificationManager manager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    /** Starts the service that Notify.startService() asked for, as Android would; returns the looper of its work. */
    private Looper startRequestedService()
    {
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(NotifyIntentService.class.getName(), started.getComponent().getClassName());
        // startCommand runs onStartCommand, which sets shouldContinue back to true and queues the
        // intent. Nothing runs until the service's looper is idled.
        NotifyIntentService service = Robolectric.buildService(NotifyIntentService.class, started).create().startCommand(0, 1).get();
        // mServiceLooper is IntentService's own worker looper; idling it runs onHandleIntent, with
        // its sleep, on the calling thread.
        return ReflectionHelpers.getField(service, "mServiceLooper");
    }

    @Test
    public void sendNotificationPostsTheSettingsWithTheAppIcon()
    {
        notify.sendNotification();

        List<Notification> notifications = posted();
        assertEquals(1, notifications.size());
        Notification n = notifications.get(0);
        assertEquals("ticker", n.tickerText.toString());
        assertEquals("title", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("text", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        int appIcon = activity.getApplicationInfo().icon;
        // The icon must be non-zero, or the next equality would pass even with no icon set.
        assertNotEquals(0, appIcon);
        assertEquals(appIcon, n.icon);
        assertNotNull(n.getLargeIcon());
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS, n.defaults);
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // The tap intent must open the Unity activity, so tapping the notification brings the game
        // back.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(UnityPlayerNativeActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void startServicePostsTheNotificationAfterTheDelay()
    {
        notify.setDelaySecond(0.2f);
        notify.startService();

        // Idling blocks through the 200 ms sleep, so at least 200 ms must have passed when the
        // post is seen.
        long start = System.currentTimeMillis();
        shadowOf(startRequestedService()).idle();

        assertTrue(System.currentTimeMillis() - start >= 200);
        assertEquals(1, posted().size());
        assertEquals("title", posted().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void stopServiceDuringTheDelayPostsNothingAndTheNextStartPostsAgain()
    {
        notify.setDelaySecond(0.2f);
        notify.startService();
        Looper work = startRequestedService();
        // Cleared after the intent was queued but before its sleep ends, so onHandleIntent finds
        // shouldContinue false and posts nothing.
        notify.stopService();
        shadowOf(work).idle();
        assertEquals(0, posted().size());

        // The next start's onStartCommand sets the flag back to true, so this run posts.
        notify.startService();
        shadowOf(startRequestedService()).idle();
        assertEquals(1, posted().size());
    }
}
