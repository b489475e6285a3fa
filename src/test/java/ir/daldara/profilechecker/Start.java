/*
 * Runs the app end to end against NotificationServer, using the files named by the website and
 * list system properties, which default to the stubs' JSON. It drives each service the app queued,
 * sends a boot and a connectivity broadcast, and fires every scheduled alarm, idling the main
 * looper between steps. Then it prints each active notification with what its tap opens, and each
 * activity that was started.
 */
package ir.daldara.profilechecker;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.service.notification.StatusBarNotification;

import com.sun.net.httpserver.HttpServer;

import example.NotificationServer;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

// The README's start, not one of the tests: does a phone's part for the app under Robolectric
// (Robolectric creates G from the manifest) and prints what the app posted and started.
@RunWith(TestRunner.class)
public class Start {
    /**
     * Kept so that stop() can shut the server down; stop(0) does not wait for open exchanges.
     */
    private static HttpServer server;

    @BeforeClass
    public static void serve() throws Exception {
        server = NotificationServer.start(new File(System.getProperty("website", "stubs/website.json")),
                new File(System.getProperty("list", "stubs/list.json")));
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Gives the start's request and the first list poll time to run.
        TestServer.idleFor(2000);
        Intent service;
        // Robolectric does not run started services by itself, so each queued intent is built into
        // the service class it names and given one start command. The loop also drains services
        // queued while it runs.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service)
                    .create().startCommand(0, 1);
        }
        // These broadcasts reach the app's receivers as the system's own boot and network-change
        // broadcasts would.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestServer.idleFor(2000);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE));
        // fireAlarm sends the alarm's PendingIntent, so the receiver runs as if the time had come.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarms.fireAlarm(alarm);
        }
        TestServer.idleFor(2000);

        for (StatusBarNotification posted : shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getActiveNotifications()) {
            Notification n = posted.getNotification();
            System.out.println("notification " + posted.getId() + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " | tap opens " + opens(shadowOf(n.contentIntent).getSavedIntent()));
        }
        Intent started;
        // Drains every activity started, such as auto-opened screens or opened links.
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("activity started: " + opens(started));
        }
    }

    private static String opens(Intent intent) {
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction() + " " + intent.getData()
                + (intent.getPackage() != null ? " in " + intent.getPackage() : "");
    }
}
