/*
 * Tests NotificationServices' polling of the notification list. Each poll starts the service and
 * idles long enough for the first timed poll, then the test checks which list entries are posted,
 * the vibration, and that a connectivity broadcast adds no timer threads. It also checks that
 * tapping a notification opens ShowNotificationActivity with the entry's fields. A second test
 * checks that a missing list file, JSON that is not an array, and no connection post nothing. The
 * test server runs for the whole class, and setUp drains any request left over from the app's
 * start.
 */
package ir.daldara.profilechecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Vibrator;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(TestRunner.class)
public class NotificationListTest {
    private Application app;
    private NotificationManager manager;

    @BeforeClass
    public static void serve() throws Exception {
        TestServer.start();
    }

    @AfterClass
    public static void stop() {
        TestServer.stop();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        // Lets the start's website request finish before each test, so its answer cannot land in
        // the middle of one.
        TestServer.finishRequests();
    }

    private static String item(int id) {
        return "{\"notification_id\":" + id + ",\"notification_title\":\"Title " + id + "\",\"notification_desc\":\"<i>Desc</i>\","
                + "\"image_url\":\"https://notifications.example/icon.png\",\"notification_url\":\"http://notifications.example/" + id + "\","
                + "\"button_text\":\"Show\"}";
    }

    /**
     * Counts live threads named with the "Timer-" prefix that java.util.Timer gives its unnamed
     * threads, to show that a repeated connectivity broadcast starts no extra timer.
     */
    private static int timers() {
        int timers = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-")) {
                timers++;
            }
        }
        return timers;
    }

    private void poll() throws Exception {
        // Flags 0 and start id 1; the 1500 ms idle covers the first poll, which comes after one
        // second.
        Robolectric.buildService(NotificationServices.class).create().startCommand(0, 1);
        TestServer.idleFor(1500);
    }

    @Test
    public void eachNewNotificationIsPostedOnceAndItsTapShowsIt() throws Exception {
        TestServer.write(TestServer.list, "[" + item(11) + "," + item(12) + "]");
        poll();
        Notification n = shadowOf(manager).getNotification(11);
        assertEquals("Title 11", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(R.drawable.pen, n.getSmallIcon().getResId());
        assertNotNull(shadowOf(manager).getNotification(12));
        // The shadow records a single-duration vibration of 66 ms for list notifications, unlike
        // the pattern that sf.vibrate plays.
        assertEquals(66, shadowOf((Vibrator) app.getSystemService(Application.VIBRATOR_SERVICE)).getMilliseconds());

        // Clears the posted notifications so that only what the next poll posts is counted; the
        // list still holds 11 and 12 and adds 13.
        manager.cancelAll();
        TestServer.write(TestServer.list, "[" + item(11) + "," + item(12) + "," + item(13) + "]");
        // The connectivity broadcast triggers a poll without a new service start; the size check
        // below shows only 13 is posted, since 11 and 12 were already posted.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestServer.idleFor(1500);
        // The timer count after the first broadcast is the baseline, and the second broadcast must
        // not raise it.
        int timers = timers();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestServer.idleFor(1500);
        assertEquals(timers, timers());
        assertEquals(1, shadowOf(manager).size());
        // The tap PendingIntent's saved intent carries the extras that ShowNotificationActivity
        // reads.
        Intent tap = shadowOf(shadowOf(manager).getNotification(13).contentIntent).getSavedIntent();

        ShowNotificationActivity screen = Robolectric.buildActivity(ShowNotificationActivity.class, tap).setup().get();
        assertEquals("Title 13", ((TextView) screen.findViewById(R.id.textView3)).getText().toString());
        assertEquals("Desc", ((TextView) screen.findViewById(R.id.acViewNotification_txt_Description)).getText().toString());
        assertEquals("Show", ((TextView) screen.findViewById(R.id.action)).getText().toString());
        ImageView image = (ImageView) screen.findViewById(R.id.imageView2);
        // The image loads on a background thread, so this waits at most 100 × 50 ms = 5 s,
        // stopping as soon as a drawable is set.
        for (int i = 0; i < 100 && image.getDrawable() == null; i++) {
            TestServer.idleFor(50);
        }
        assertNotNull(image.getDrawable());
        screen.findViewById(R.id.action).performClick();
        assertEquals("http://notifications.example/13", shadowOf(app).getNextStartedActivity().getDataString());
        // With activity checking on, Robolectric throws ActivityNotFoundException for an intent
        // nothing resolves, so the next click checks that sf.OpenUrl catches it.
        shadowOf(app).checkActivities(true);
        screen.findViewById(R.id.action).performClick();
        screen.findViewById(R.id.close).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void httpErrorsBadJsonAndNoConnectionPostNothing() throws Exception {
        TestServer.write(TestServer.list, "[" + item(21) + "]");
        // The first poll posts 21 and marks it as seen; after cancelAll, the later polls must post
        // nothing, whether the list is missing, malformed, or offered with no connection.
        poll();
        manager.cancelAll();
        // A missing list file makes the server answer 404 with an empty body.
        TestServer.list.delete();
        poll();
        // An object where an array is expected.
        TestServer.write(TestServer.list, "{}");
        poll();
        TestServer.write(TestServer.list, "[" + item(21) + "," + item(22) + "]");
        // With no active network, even the new entry 22 is not posted.
        shadowOf((ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        poll();
        assertNull(shadowOf(manager).getNotification(22));
        assertEquals(0, shadowOf(manager).size());
    }
}
