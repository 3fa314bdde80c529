/*
 * Posts a notification after a delay, off the main thread. onStartCommand re-arms the shared flag
 * and queues the intent for IntentService's worker thread. onHandleIntent sleeps there, then posts
 * through a new Notify, which reads the settings stored earlier through another instance.
 */
package info.velbenor.notify;

import android.app.IntentService;
import android.content.Intent;

/**
 * Waits Notify.getDelaySecond() seconds in the background, then sends the notification with the
 * shared settings, unless Notify.stopService() cleared shouldContinue in the meantime.
 */
public class NotifyIntentService extends IntentService
{
    /**
     * Volatile because Notify.stopService() writes it on the caller's thread, while the worker
     * thread reads it after its sleep.
     */
    static volatile boolean shouldContinue = true;

    public NotifyIntentService()
    {
        super("NotifyIntentService");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A new start undoes an earlier stopService().
        shouldContinue = true;
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        try
        {
            // The delay is a float of seconds: 0.2 times 1000 is cast to a 200 ms sleep.
            Thread.sleep((long)(Notify.getDelaySecond() * 1000));
        }
        catch (InterruptedException e)
        {
            return;
        }

        if (shouldContinue)
        {
            new Notify().sendNotification();
        }
    }
}
