/*
 * Static helpers used by the notification code: string settings in the default shared preferences,
 * a connectivity check, the time in seconds, a one-shot vibration, opening a URL in another app,
 * and cancelling a posted notification. Each helper takes the Context it needs and keeps no state
 * of its own.
 */
package ir.daldara.profilechecker.notification;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;

public class sf {

    public static void SettingManager_WriteString(Context context, String key, String value) {
        // commit() writes synchronously, so a read made right after sees the new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }

    public static String SettingManager_ReadString(Context context, String key) {
        // A key never written reads as the empty string, not null.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
    }

    public static boolean hasConnection(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Gives false both when there is no active network at all and when one exists but is not
        // connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static long getUnixTime() {
        // Whole seconds, truncated; for example 12345678 ms gives 12345.
        return System.currentTimeMillis() / 1000;
    }

    public static void vibrate(Context context, int n) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Plays config's pattern once, since a repeat index of -1 means no repeat, as
        // WebsiteNotificationTest checks.
        vibrator.vibrate(config.WebsiteNotificationVibratePattern, -1);
    }

    public static void OpenUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets this start an activity from a context that is not an activity, such as a
        // receiver or the application.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void cancelNotification(Context context, int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(id);
    }
}
