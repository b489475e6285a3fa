/*
 * Checks what the app does at start under Robolectric, which creates G as the application. The
 * start should reset the last-alarm setting to "0", schedule an alarm aimed at AlarmReceiver,
 * fetch the website notification from the test server, post it, and store its id as last seen,
 * then start NotificationServices. The server file is written once before the class runs, so the
 * single entry is in place when the start's request arrives.
 */
package ir.daldara.profilechecker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import ir.daldara.profilechecker.notification.AlarmReceiver;
import ir.daldara.profilechecker.notification.config;
import ir.daldara.profilechecker.notification.sf;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(TestRunner.class)
public class AppStartTest {

    @BeforeClass
    public static void serve() throws Exception {
        TestServer.start();
        // The server answers the lastid query with the first entry whose id is above it, so this
        // single entry with id 7 is what the start's request gets, and 7 is later expected as the
        // stored last seen id.
        TestServer.write(TestServer.website, "[{\"id\":\"7\",\"title\":\"Hello\",\"message\":\"World\",\"link\":\"\","
                + "\"linktext\":\"null\",\"LargeIcon\":\"updates.example/icon.png\",\"SmallIcon\":\"notification0\","
                + "\"NotClear\":\"0\",\"DialogOrUrl\":\"0\",\"Activity\":\"1\",\"InterfaceAuto\":\"0\","
                + "\"IntentACTION\":\"0\",\"ColorBk\":\"#FFFFFF\",\"ColorFont\":\"#000000\"}]");
    }

    @AfterClass
    public static void stop() {
        TestServer.stop();
    }

    @Test
    public void startLoadsDefaultsArmsTheAlarmPostsTheNotificationAndStartsTheService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(G.class, app.getClass());
        // This runs before finishRequests, so it checks the start's own synchronous setup before
        // any answer is delivered.
        assertEquals("0", sf.SettingManager_ReadString(app, "lastalarm"));

        AlarmManager alarms = (AlarmManager) app.getSystemService(Application.ALARM_SERVICE);
        assertEquals(AlarmReceiver.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation)
                .getSavedIntent().getComponent().getClassName());

        // Waits for the start's request on AsyncTask's serial executor and delivers its result on
        // the main looper; before this the notification is not yet posted.
        TestServer.finishRequests();
        NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(config.NOTIFICATIONID_WEBSITENOTIFICATION);
        assertEquals("Hello", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("7", sf.SettingManager_ReadString(app, "lastnotificationsee"));

        assertEquals(NotificationServices.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
