/*
 * Static settings for notification polling: the endpoint GetNewNotification queries, the alarm
 * interval, and the notification id shared by posted messages.
 */
package ir.daldara.profilechecker.notification;

import ir.daldara.profilechecker.R;

public class config {
    //vibrate
    protected static long[] WebsiteNotificationVibratePattern = {200, 100, 200, 100};

    //Curent App
    public static int NOTIFICATIONID_WEBSITENOTIFICATION = 100;


    //Website
    protected static int NewWebsiteNotificationIcon = R.drawable.notification0;
    public static String websiteurl = "https://updates.example/api.php";

    /**
     * In milliseconds: 2000000 is 2000 seconds, about 33 minutes.
     */
    public static long ALARMMANAGER_INTERVAL=2000000;

}
