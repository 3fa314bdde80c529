/*
 * Keeps the notification text and delay in static fields, so the values any instance sets are the
 * ones every later call reads. startService launches NotifyIntentService from Unity's current
 * activity, and stopService clears that service's static shouldContinue flag. sendNotification
 * builds a notification that reopens Unity's native activity, uses the app icon, and posts it
 * under a random id.
 */
package info.velbenor.notify;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.unity3d.player.UnityPlayer;

public class Notify
{
    /**
     * Static, so setters called on any instance feed sendNotification; they stay empty strings
     * until set.
     */
    static String ticker = "";
    static String contentTitle = "";
    static String contentText = "";
    /**
     * Delay in seconds, default 10; this class only stores it and returns it through
     * getDelaySecond.
     */
    static float delaySecond = 10f;

    public void setTicker(String ticker)
    {
        Notify.ticker = ticker;
    }

    public void setContentTitle(String contentTitle)
    {
        Notify.contentTitle = contentTitle;
    }

    public void setContentText(String contentText)
    {
        Notify.contentText = contentText;
    }

    public void setDelaySecond(float delaySecond)
    {
        Notify.delaySecond = delaySecond;
    }

    /**
     * Static, so the delay can be read without holding a Notify instance.
     */
    public static float getDelaySecond()
    {
        return delaySecond;
    }

    //バックグラウンドで起動するメソッド
    public void startService()
    {
        //UnityPlayerからActivityとコンテキストを取得する
        Activity activity = UnityPlayer.currentActivity;
        Context context = activity.getApplicationContext();

        Intent intent = new Intent(context, NotifyIntentService.class);

        activity.startService(intent);
    }

    //サービスを完全に終了させるメソッド
    public void stopService()
    {
        // Does not call Context.stopService; it only sets NotifyIntentService's static flag to
        // false.
        NotifyIntentService.shouldContinue = false;
    }

    //通知を送るメソッド
    public void sendNotification()
    {
        //UnityPlayerからActivityとコンテキストを取得する
        Activity activity = UnityPlayer.currentActivity;
        Context context = activity.getApplicationContext();

        //ClassLoaderからUnityPlayerNativeActivityを取得
        Class<?> cls = null;
        try
        {
            cls = activity.getClassLoader().loadClass("com.unity3d.player.UnityPlayerNativeActivity");
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
            // Without the activity class no content intent can be built, so no notification is
            // posted.
            return;
        }

        //通知番号を変更するのに必要
        int id = ((int)(Math.random()*10000)+1);

        //インテントフラグを設定する
        Intent notificationIntent = new Intent(context, cls);
        // Brings an existing instance of the activity to the front instead of stacking a new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        //通知タップ時にこのPendingIntentを介してActivityを起動する
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        //アイコンを取得するためのPackageManager
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;

        //ApplicationInfoを取得
        try
        {
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
            // If the package's own info can't be found, the notification is skipped.
            return;
        }

        // The app's own icon serves as both the small and the large icon.
        //アイコン
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), applicationInfo.icon);

        //ビルダーで通知の内容を設定する
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentIntent(contentIntent);
        builder.setTicker(ticker);
        builder.setSmallIcon(applicationInfo.icon);
        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);
        builder.setLargeIcon(largeIcon);
        builder.setWhen(System.currentTimeMillis());
        // The three defaults are combined with bitwise OR into one flag set.
        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        // Tapping the notification removes it.
        builder.setAutoCancel(true);

        //通知するためにNotificationManagerを取得する
        NotificationManager notificationManager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);

        //通知する
        notificationManager.notify(id, builder.build());
    }
}
