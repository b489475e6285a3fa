/*
 * Tests the website notification path through AndroidAppRequestManager. A request asks the test
 * server for the first entry above the last seen id, and the tests check the posted notification,
 * which screen or link its tap opens, auto-opening, vibration, and the stored last id. They also
 * check the alarm and the boot and network receivers that trigger requests. Tests that need an
 * entry use ask, which writes the server file, sends the request and waits for the answer.
 * tearDown empties the file so that the next setUp's drain posts nothing.
 */
package ir.daldara.profilechecker.notification;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ir.daldara.profilechecker.R;
import ir.daldara.profilechecker.TestRunner;
import ir.daldara.profilechecker.TestServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(TestRunner.class)
public class WebsiteNotificationTest {
    /**
     * Expected as the data of both the opened link and the market intent.
     */
    private static final String LINK = "http://updates.example/profile";
    /**
     * All flags are "0" and the id is 1, above the "0" a fresh app stores as last seen; the HTML
     * message shows as "3 new".
     */
    private static final String BASE = "{\"id\":\"1\",\"title\":\"Visitors\",\"message\":\"<b>3</b> new\",\"link\":\"" + LINK + "\","
            + "\"linktext\":\"Open\",\"LargeIcon\":\"updates.example/icon.png\",\"SmallIcon\":\"notification0\",\"NotClear\":\"0\","
            + "\"DialogOrUrl\":\"0\",\"Activity\":\"0\",\"InterfaceAuto\":\"0\",\"IntentACTION\":\"0\",\"ColorBk\":\"#FFFFFF\",\"ColorFont\":\"#000000\"}";

    private Application app;
    private NotificationManager manager;
    private ShadowAlarmManager alarms;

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
        alarms = shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE));
        TestServer.finishRequests(); // the start's own request, answered {}
    }

    @After
    public void tearDown() throws Exception {
        // An empty array makes the server answer {} to the next test's start request.
        TestServer.write(TestServer.website, "[]");
    }

    // Serves one website notification, BASE with the given fields changed, and lets the app ask for it.
    private void ask(String... fields) throws Exception {
        JSONObject notification = new JSONObject(BASE);
        // Arguments are name/value pairs that replace BASE's fields; for example ask("id", "5",
        // "NotClear", "1") sets id to "5" and NotClear to "1".
        for (int i = 0; i < fields.length; i += 2) {
            notification.put(fields[i], fields[i + 1]);
        }
        TestServer.write(TestServer.website, "[" + notification + "]");
        // The request runs on AsyncTask's serial executor, and finishRequests waits for it and
        // delivers the answer.
        AndroidAppRequestManager.GetNewNotification(app);
        TestServer.finishRequests();
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void notificationOpensTheFullScreenWithWhatWasStored() throws Exception {
        // NotClear "1" makes the notification ongoing, and id 5 is stored as last seen.
        ask("id", "5", "NotClear", "1");
        Notification n = shadowOf(manager).getNotification(config.NOTIFICATIONID_WEBSITENOTIFICATION);
        assertEquals(R.layout.custom_notification, n.contentView.getLayoutId());
        assertEquals(R.drawable.notification0, n.getSmallIcon().getResId());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("5", sf.SettingManager_ReadString(app, "lastnotificationsee"));

        // Opening the screen from the tap intent cancels the notification, as the size of 0 shows,
        // and shows the stored title, stripped description and link text.
        AC_ViewNotification screen = Robolectric.buildActivity(AC_ViewNotification.class,
                shadowOf(n.contentIntent).getSavedIntent()).setup().get();
        assertEquals("Visitors", text(screen, R.id.acViewNotification_txt_Title));
        assertEquals("3 new", text(screen, R.id.acViewNotification_txt_Description));
        assertEquals("Open", text(screen, R.id.acViewNotification_btn_ViewButton));
        assertEquals(0, shadowOf(manager).size());
        screen.findViewById(R.id.acViewNotification_btn_ViewButton).performClick();
        assertEquals(LINK, shadowOf(app).getNextStartedActivity().getDataString());
        // button1 opens a fixed developer address, whatever the notification holds.
        screen.findViewById(R.id.button1).performClick();
        assertEquals("http://developer.example", shadowOf(app).getNextStartedActivity().getDataString());

        // The file is unchanged, so id 5 is no longer above the last seen 5, the server answers
        // {}, and nothing is posted.
        AndroidAppRequestManager.GetNewNotification(app);
        TestServer.finishRequests();
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void dialogShowsTheIconHidesANullLinkAndCloses() throws Exception {
        // Activity "1" picks the dialog screen, and linktext "null" hides its action button. The
        // icon comes from updates.example/icon.png, which the server serves from the icon copied
        // beside its file.
        ask("Activity", "1", "linktext", "null");
        Notification n = shadowOf(manager).getNotification(config.NOTIFICATIONID_WEBSITENOTIFICATION);
        AC2_ViewNotification dialog = Robolectric.buildActivity(AC2_ViewNotification.class,
                shadowOf(n.contentIntent).getSavedIntent()).setup().get();
        assertEquals("Visitors", text(dialog, R.id.textView3));
        assertNotNull(((ImageView) dialog.findViewById(R.id.imageView2)).getDrawable());
        assertEquals(View.GONE, dialog.findViewById(R.id.action).getVisibility());
        assertEquals(0, shadowOf(manager).size());
        dialog.findViewById(R.id.close).performClick();
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void interfaceAutoOpensAtOnceAndALinkNotificationOpensTheLink() throws Exception {
        // InterfaceAuto "1" starts the screen at once instead of waiting for a tap.
        ask("InterfaceAuto", "1");
        assertEquals(AC_ViewNotification.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The id is raised to 2 so that it is above the stored 1 and gets served.
        ask("id", "2", "Activity", "1", "InterfaceAuto", "1");
        assertEquals(AC2_ViewNotification.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // DialogOrUrl and IntentACTION both "1" open the link in the com.farsitel.bazaar package
        // and play config's vibration pattern once.
        ask("id", "3", "DialogOrUrl", "1", "InterfaceAuto", "1", "IntentACTION", "1");
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals("com.farsitel.bazaar", market.getPackage());
        assertEquals(LINK, market.getDataString());
        Vibrator vibrator = (Vibrator) app.getSystemService(Application.VIBRATOR_SERVICE);
        assertArrayEquals(config.WebsiteNotificationVibratePattern, shadowOf(vibrator).getPattern());
        assertEquals(-1, shadowOf(vibrator).getRepeat());
        // From here an intent that nothing resolves throws, so the id 5 request checks that
        // opening the market link with no app to take it does not fail the request.
        shadowOf(app).checkActivities(true);
        ask("id", "5", "DialogOrUrl", "1", "InterfaceAuto", "1", "IntentACTION", "1");

        // DialogOrUrl "1" without InterfaceAuto posts a notification whose tap is a plain
        // ACTION_VIEW of the link, with no screen between.
        ask("id", "4", "DialogOrUrl", "1");
        Intent tap = shadowOf(shadowOf(manager).getNotification(0).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals(LINK, tap.getDataString());
        assertEquals("4", sf.SettingManager_ReadString(app, "lastnotificationsee"));
        assertEquals(1, shadowOf(manager).size());
    }

    @Test
    public void emptyAnswersServerErrorsAndNoConnectionShowNothing() throws Exception {
        // Answers that a failed or empty request can give are fed straight to onPostExecute, and
        // none may post anything or throw.
        for (String answer : new String[] {null, "", "null"}) {
            new AndroidAppRequestManager.RequestTask(app).onPostExecute(answer);
        }
        // A body that is not JSON makes the server's lookup throw, so it answers 500 with an empty
        // body.
        TestServer.write(TestServer.website, "not json");
        AndroidAppRequestManager.GetNewNotification(app);
        TestServer.finishRequests();
        // With no active network, ask's request leads to nothing being posted.
        shadowOf((ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ask();
        assertEquals(0, shadowOf(manager).size());
        // The last seen id stays at its "0" default.
        assertEquals("0", sf.SettingManager_ReadString(app, "lastnotificationsee"));
    }

    @Test
    public void alarmIsArmedWhenNoneOrTooOld() throws Exception {
        // The start armed an alarm; getNextScheduledAlarm also removes it from the shadow, so the
        // peeks below see only alarms armed later.
        assertNotNull(alarms.getNextScheduledAlarm());
        // A last alarm time of now counts as recent, so SetAlarmManager arms nothing.
        sf.SettingManager_WriteString(app, "lastalarm", "" + sf.getUnixTime());
        AndroidAppRequestManager.SetAlarmManager(app);
        assertNull(alarms.peekNextScheduledAlarm());
        // The interval is in milliseconds and lastalarm is in seconds, hence the /1000; a time
        // exactly one interval old counts as too old and re-arms with that interval.
        sf.SettingManager_WriteString(app, "lastalarm", "" + (sf.getUnixTime() - config.ALARMMANAGER_INTERVAL / 1000));
        AndroidAppRequestManager.SetAlarmManager(app);
        assertEquals(config.ALARMMANAGER_INTERVAL, alarms.getNextScheduledAlarm().interval);
    }

    @Test
    public void alarmRecordsItsTimeAndAsks() throws Exception {
        long before = sf.getUnixTime();
        TestServer.write(TestServer.website, "[" + BASE + "]");
        // Firing the alarm runs its receiver, which records the time and asks the server.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        TestServer.finishRequests();
        assertTrue(Long.parseLong(sf.SettingManager_ReadString(app, "lastalarm")) >= before);
        assertNotNull(shadowOf(manager).getNotification(config.NOTIFICATIONID_WEBSITENOTIFICATION));
    }

    @Test
    public void bootResetsAndRearmsTheAlarm() {
        alarms.getNextScheduledAlarm();
        sf.SettingManager_WriteString(app, "lastalarm", "" + sf.getUnixTime());
        // The boot broadcast resets lastalarm to "0" and arms the alarm again, although the stored
        // time was recent.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", sf.SettingManager_ReadString(app, "lastalarm"));
        assertNotNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void networkChangeRearmsAndAsksOnlyWhenConnected() throws Exception {
        alarms.getNextScheduledAlarm();
        TestServer.write(TestServer.website, "[" + BASE + "]");
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the broadcast neither arms the alarm nor asks the server.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestServer.finishRequests();
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(0, shadowOf(manager).size());

        // Restores the saved network, so the second broadcast both re-arms and asks.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestServer.finishRequests();
        assertNotNull(alarms.peekNextScheduledAlarm());
        assertNotNull(shadowOf(manager).getNotification(config.NOTIFICATIONID_WEBSITENOTIFICATION));
        TestServer.idleFor(1500); // InternetReceiver's list poll, answered []
    }
}
