/*
 * Sets up process-wide state at app start and turns the shared notification list into system
 * notifications. onCreate fills the static context, preferences and vibrator before starting
 * NotificationServices, so later WebService callbacks find them set. WebService.parseJson fills
 * notifications and sendNotification reads it. The ID keys written here are what parseJson checks
 * to skip items that were already shown.
 */
package ir.daldara.profilechecker;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.Html;

import com.onesignal.OneSignal;

import ir.daldara.profilechecker.notification.AndroidAppRequestManager;

import java.io.File;
import java.util.ArrayList;

public class G extends Application {

    public static Context context;
    public static Vibrator vibrator;
    public static SharedPreferences preferences;
    /**
     * Handler() binds to the looper of the thread that loads G; WebService posts its parse and
     * listener callbacks here.
     */
    public static Handler handler = new Handler();
    public static ArrayList<StructNotification> notifications = new ArrayList<>();
    public static final String DIR_SDCARD = Environment.getExternalStorageDirectory().getAbsolutePath();
    public static final String DIR_APP = DIR_SDCARD + "/example";

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // With readAgain false, defaults from R.xml.internal are applied only if they were never
        // applied before, so values the user changed survive.
        PreferenceManager.setDefaultValues(this, R.xml.internal, false);
        AndroidAppRequestManager.GetNewNotification(G.this);
        AndroidAppRequestManager.SetAlarmManager(G.this);
        startService(new Intent(this, NotificationServices.class));
        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init();

        // An existing entry at DIR_APP is deleted before mkdirs recreates the directory path.
        File file = new File(DIR_APP);
        if (file.exists()) {
            file.delete();
        }
        file.mkdirs();
    }

    public static void sendNotification(int smallIconId, Context context) {

        for (StructNotification notificate : G.notifications) {
            Intent intent = new Intent(context, ShowNotificationActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("TITLE", notificate.title);
            intent.putExtra("DESC", notificate.desc);
            intent.putExtra("IMAGE_URL", notificate.imageUrl);
            intent.putExtra("NOTI_URL", notificate.url);
            intent.putExtra("BTN_TEXT", notificate.buttonText);

            // The notification id is the request code, so each item gets its own PendingIntent
            // with its own extras instead of sharing one that differs only in extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, notificate.id, intent, 0);

            Notification notification = new NotificationCompat.Builder(context)
                    .setContentTitle(Html.fromHtml(notificate.title))
                    .setContentText(Html.fromHtml(notificate.desc))
                    .setSmallIcon(smallIconId)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(false)
                    .build();

            NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

            // Posting again with the same id replaces the earlier notification of that id.
            manager.notify(notificate.id, notification);

            // Remember the id so the same notification is not shown again
            SharedPreferences.Editor editor = preferences.edit();
            // Key and value are both the id, e.g. id 42 stores ID42 = 42, which parseJson later
            // compares against.
            editor.putInt("ID" + notificate.id, notificate.id);
            editor.commit();
        }

    }

}
