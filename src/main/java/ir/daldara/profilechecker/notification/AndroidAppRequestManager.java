/*
 * Polls a web endpoint for server-driven notifications and shows the result as a custom
 * notification, or by opening an activity or link directly. SetAlarmManager schedules a repeating
 * inexact broadcast to AlarmReceiver, and GetNewNotification starts a RequestTask whose URL
 * carries the last seen id from settings. RequestTask.doInBackground fetches the JSON and
 * downloads its large icon into the myBitmap field. onPostExecute then reads that field on the
 * main thread while it branches on DialogOrUrl, Activity, InterfaceAuto and IntentACTION. Each
 * shown message is written back to settings, and its id becomes the lastid of the next request.
 */
package ir.daldara.profilechecker.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.Log;
import android.widget.RemoteViews;

import ir.daldara.profilechecker.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class AndroidAppRequestManager {
    /**
     * Static copy of the last icon decoded by any RequestTask, set in doInBackground alongside
     * that task's own myBitmap, so the icon stays reachable after the task ends.
     */
    public static Bitmap myBitmap0;

    /**
     * Schedules the repeating poll alarm only when the stored lastalarm value is 0 or old enough.
     * lastalarm and sf.getUnixTime are compared in seconds and scaled by 1000 to meet
     * ALARMMANAGER_INTERVAL in milliseconds. With the interval 2000000, a value stored 1500 s ago
     * gives 1500000 and is skipped, while one stored 2000 s ago gives 2000000 and schedules.
     */
    public static void SetAlarmManager(Context context) {
        String storedalarmstring = sf.SettingManager_ReadString(context, "lastalarm");
        // The stored string must parse as a long; otherwise Long.valueOf throws
        // NumberFormatException, which propagates to the caller.
        long storedalarm = Long.valueOf(storedalarmstring);
        Log.d("Last Alarm", "" + storedalarm);
        long now_second = sf.getUnixTime();
        if (storedalarm == 0 || (now_second - storedalarm) * 1000 >= config.ALARMMANAGER_INTERVAL) {
            AlarmManager alarmMgr;
            alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, AlarmReceiver.class);
            // Request code 0 and no flags give an equal PendingIntent on each call, so
            // setInexactRepeating replaces the alarm already scheduled for it instead of adding a
            // second one.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            // The first trigger is now, then roughly every ALARMMANAGER_INTERVAL ms; RTC_WAKEUP
            // wakes the device, and inexact timing lets the system batch deliveries.
            alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), config.ALARMMANAGER_INTERVAL, alarmIntent);
            Log.d("ALARM MANAGER", "Alarm Mananger Seted");
        }
    }

    /**
     * Starts one asynchronous poll, and requests nothing when sf.hasConnection reports no
     * connection. The stored lastnotificationsee id is appended unencoded as the lastid query
     * parameter, so the server receives the id of the last message this client recorded.
     */
    public static void GetNewNotification(Context context) {
        if (sf.hasConnection(context) == false) {
            return;
        }
        String lastnotificationvisitstring = sf.SettingManager_ReadString(context, "lastnotificationsee");
        Log.d("NOTIFICCATION", "GET NEW NOTIFICATION: " + lastnotificationvisitstring);
        new RequestTask(context).execute(config.websiteurl + "?lastid=" + lastnotificationvisitstring);
    }


    /**
     * Downloads a notification description on a background thread and acts on it on the main
     * thread. The context must stay valid until onPostExecute runs, because every notification,
     * settings write and activity launch goes through it.
     */
    public static class RequestTask extends AsyncTask<String, String, String> {
        private Context context;
        /**
         * Set only in the DialogOrUrl 1 branch, according to IntentACTION, then either launched at
         * once or wrapped in a PendingIntent.
         */
        private Intent notificationIntent;
        Bitmap myBitmap_color;

        public RequestTask(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... uri) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse response;
            String responseString = null;
            try {
                // Only uri[0] is used. A ClientProtocolException or IOException here leaves
                // responseString null, which onPostExecute treats as nothing to show.
                response = httpclient.execute(new HttpGet(uri[0]));
                StatusLine statusLine = response.getStatusLine();
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    // responseString is set before the JSON parse and the icon download, so a
                    // later JSONException or IOException still returns the body; onPostExecute
                    // then runs with myBitmap left null.
                    responseString = out.toString();

                    JSONObject jObject = new JSONObject(out.toString());
                    Log.d("address", jObject.getString("LargeIcon"));

                    URL url = new URL("https://" + jObject.getString("LargeIcon"));
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    // decodeStream returns null if the bytes are not a decodable image, and that
                    // null then reaches setImageViewBitmap and setLargeIcon.
                    myBitmap = BitmapFactory.decodeStream(input);
                    myBitmap0 = myBitmap;


                    out.close();
                } else {
                    // On any non-200 status, the body is closed and the client's connections are
                    // shut down. The thrown IOException is caught below, so the task returns null.
                    response.getEntity().getContent().close();
                    httpclient.getConnectionManager().closeExpiredConnections();
                    httpclient.getConnectionManager().shutdown();
                    System.out.println("All Connections Closed ... ");
                    throw new IOException(statusLine.getReasonPhrase());
                }
            } catch (ClientProtocolException e) {
                //TODO Handle problems..
            } catch (IOException e) {
                //TODO Handle problems..
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return responseString;
        }

        /**
         * Written on the background thread and read in onPostExecute. AsyncTask runs onPostExecute
         * only after doInBackground finishes, so by then the icon is either decoded or null.
         */
        public Bitmap myBitmap;

        @Override
        protected void onPostExecute(String result) {
            // Defaults to false, and only NotClear equal to "1" turns it on; any other value
            // leaves it false. It feeds both setOngoing and setAutoCancel.
            boolean showClear = false;
            super.onPostExecute(result);
            // Null, empty, "{}" and the literal text null are all treated as no message: the
            // method returns before parsing and without touching settings.
            if (result == null) {
                return;
            }
            if (result.equalsIgnoreCase("")) {
                return;
            }
            if (result.equals("{}")) {
                return;
            }
            if (result.equals("null")) {
                return;
            }
            try {
                Log.d("webresult", result);
                JSONObject jObject = new JSONObject(result);

                int dialogorurl;
                RemoteViews myView;

                if (jObject.getString("NotClear").equals("0")) {
                    showClear = false;
                    Log.d("show clear", "false");
                }
                if (jObject.getString("NotClear").equals("1")) {
                    showClear = true;
                    Log.d("show clear", "true");
                }

                // DialogOrUrl must be a numeric string. 0 builds the custom layout and targets one
                // of two activities, and 1 opens the link from the response. Any other number
                // matches no case and shows nothing.
                dialogorurl = Integer.parseInt(jObject.getString("DialogOrUrl"));

                switch (dialogorurl) {
                    case 0:
                        myView = new RemoteViews(context.getPackageName(), R.layout.custom_notification);
                        // A 10x10 bitmap filled with ColorBk is set as image2. ColorBk and
                        // ColorFont must be strings that Color.parseColor accepts, such as #RRGGBB
                        // or #AARRGGBB.
                        Bitmap bmp3 = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
                        int c3 = Color.parseColor(jObject.getString("ColorBk"));
                        bmp3.eraseColor(c3);
                        myView.setImageViewBitmap(R.id.image2, bmp3);
                        myView.setImageViewBitmap(R.id.image, myBitmap);
                        int c = Color.parseColor(jObject.getString("ColorFont"));
                        myView.setTextColor(R.id.title, c);
                        myView.setTextViewText(R.id.title, jObject.getString("title"));
                        c = Color.parseColor(jObject.getString("ColorFont"));
                        myView.setTextColor(R.id.text, c);

                        // message is rendered as HTML in the view, while title is set as plain
                        // text.
                        myView.setTextViewText(R.id.text, Html.fromHtml(jObject.getString("message")));
                        // Activity picks the target screen: 0 opens AC_ViewNotification and 1
                        // opens AC2_ViewNotification. Any other value posts nothing and stores
                        // nothing.
                        int activitytointend = Integer.parseInt(jObject.getString("Activity"));

                        switch (activitytointend) {
                            case 0:
                                Intent myintent = new Intent(context, AC_ViewNotification.class);
                                myintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // InterfaceAuto "0" posts a notification that opens the activity
                                // on tap; any other value launches the activity at once and skips
                                // the notification. Only the notification path passes the two
                                // colors as extras.
                                if (jObject.getString("InterfaceAuto").equals("0")) {
                                    myintent.putExtra("id", jObject.getString("id"));
                                    myintent.putExtra("title", jObject.getString("title"));
                                    myintent.putExtra("message", jObject.getString("message"));
                                    myintent.putExtra("link", jObject.getString("link"));
                                    myintent.putExtra("linktext", jObject.getString("linktext"));
                                    myintent.putExtra("ColorFont", jObject.getString("ColorFont"));
                                    myintent.putExtra("ColorBk", jObject.getString("ColorBk"));

                                    PendingIntent pIntent = PendingIntent.getActivity(context, 0, myintent, Intent.FLAG_ACTIVITY_NEW_TASK);
                                    // Every branch that shows something keeps the shown title,
                                    // message, link and link text in settings under ntitle,
                                    // nmessage, nlink and nlinktext.
                                    sf.SettingManager_WriteString(context, "ntitle", jObject.getString("title"));
                                    sf.SettingManager_WriteString(context, "nmessage", jObject.getString("message"));
                                    sf.SettingManager_WriteString(context, "nlink", jObject.getString("link"));
                                    sf.SettingManager_WriteString(context, "nlinktext", jObject.getString("linktext"));
                                    Resources res = context.getResources();
                                    // SmallIcon names a drawable in this package; getIdentifier
                                    // returns 0 when no drawable has that name.
                                    int resou = res.getIdentifier(jObject.getString("SmallIcon"), "drawable", context.getPackageName());
                                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                                            .setContentTitle(jObject.getString("title"))
                                            .setContentText(Html.fromHtml(jObject.getString("message")))
                                            .setContent(myView)
                                            .setSmallIcon(resou)
                                            .setLargeIcon(myBitmap)
                                            .setContentIntent(pIntent)
                                            .setOngoing(showClear)
                                            .setAutoCancel(showClear);
                                    Notification n = builder.build();
                                    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                    // The fixed id NOTIFICATIONID_WEBSITENOTIFICATION makes each
                                    // new message replace the previous one instead of stacking.
                                    nm.notify(config.NOTIFICATIONID_WEBSITENOTIFICATION, n);
                                    // The id is recorded only after the notification is posted. A
                                    // failure earlier in the branch leaves the old id, so the next
                                    // poll asks again with it.
                                    sf.SettingManager_WriteString(context, "lastnotificationsee", "" + jObject.getString("id"));
                                } else {
                                    myintent.putExtra("id", jObject.getString("id"));
                                    myintent.putExtra("title", jObject.getString("title"));
                                    myintent.putExtra("message", jObject.getString("message"));
                                    myintent.putExtra("link", jObject.getString("link"));
                                    myintent.putExtra("linktext", jObject.getString("linktext"));
                                    sf.SettingManager_WriteString(context, "ntitle", jObject.getString("title"));
                                    sf.SettingManager_WriteString(context, "nmessage", jObject.getString("message"));
                                    sf.SettingManager_WriteString(context, "nlink", jObject.getString("link"));
                                    sf.SettingManager_WriteString(context, "nlinktext", jObject.getString("linktext"));
                                    sf.SettingManager_WriteString(context, "lastnotificationsee", "" + jObject.getString("id"));
                                    // Launching from a non-activity context relies on the
                                    // FLAG_ACTIVITY_NEW_TASK set above. An
                                    // ActivityNotFoundException is caught below, and the id stored
                                    // just before stays recorded.
                                    context.startActivity(myintent);
                                    myintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                }

                                break;
                            case 1:
                                // Same flow as case 0, with AC2_ViewNotification as the target.
                                Intent myintent2 = new Intent(context, AC2_ViewNotification.class);
                                myintent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                if (jObject.getString("InterfaceAuto").equals("0")) {
                                    myintent2.putExtra("id", jObject.getString("id"));
                                    myintent2.putExtra("title", jObject.getString("title"));
                                    myintent2.putExtra("message", jObject.getString("message"));
                                    myintent2.putExtra("link", jObject.getString("link"));
                                    myintent2.putExtra("linktext", jObject.getString("linktext"));
                                    myintent2.putExtra("ColorFont", jObject.getString("ColorFont"));
                                    myintent2.putExtra("ColorBk", jObject.getString("ColorBk"));

                                    PendingIntent pIntent = PendingIntent.getActivity(context, 0, myintent2, Intent.FLAG_ACTIVITY_NEW_TASK);
                                    sf.SettingManager_WriteString(context, "ntitle", jObject.getString("title"));
                                    sf.SettingManager_WriteString(context, "nmessage", jObject.getString("message"));
                                    sf.SettingManager_WriteString(context, "nlink", jObject.getString("link"));
                                    sf.SettingManager_WriteString(context, "nlinktext", jObject.getString("linktext"));
                                    Resources res = context.getResources();
                                    int resou = res.getIdentifier(jObject.getString("SmallIcon"), "drawable", context.getPackageName());
                                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                                            .setContentTitle(jObject.getString("title"))
                                            .setContentText(Html.fromHtml(jObject.getString("message")))
                                            .setContent(myView)
                                            .setSmallIcon(resou)
                                            .setLargeIcon(myBitmap)
                                            .setContentIntent(pIntent)
                                            .setOngoing(showClear)
                                            .setAutoCancel(showClear);
                                    Notification n = builder.build();
                                    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                    nm.notify(config.NOTIFICATIONID_WEBSITENOTIFICATION, n);
                                    sf.SettingManager_WriteString(context, "lastnotificationsee", "" + jObject.getString("id"));
                                } else {
                                    myintent2.putExtra("id", jObject.getString("id"));
                                    myintent2.putExtra("title", jObject.getString("title"));
                                    myintent2.putExtra("message", jObject.getString("message"));
                                    myintent2.putExtra("link", jObject.getString("link"));
                                    myintent2.putExtra("linktext", jObject.getString("linktext"));
                                    sf.SettingManager_WriteString(context, "ntitle", jObject.getString("title"));
                                    sf.SettingManager_WriteString(context, "nmessage", jObject.getString("message"));
                                    sf.SettingManager_WriteString(context, "nlink", jObject.getString("link"));
                                    sf.SettingManager_WriteString(context, "nlinktext", jObject.getString("linktext"));
                                    sf.SettingManager_WriteString(context, "lastnotificationsee", "" + jObject.getString("id"));
                                    context.startActivity(myintent2);
                                    myintent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                }
                                break;
                        }

                        break;
                    case 1:

                        // resou is used only by the notification built in the else branch below.
                        Resources res = context.getResources();
                        int resou = res.getIdentifier(jObject.getString("SmallIcon"), "drawable", context.getPackageName());

                        // With InterfaceAuto "0", the intent is a bare ACTION_VIEW whose data is
                        // set from link only when the notification is built below. IntentACTION 1
                        // also restricts it to one app's package, while 0 and 2 build the same
                        // intent.
                        if (jObject.getString("InterfaceAuto").equals("0")) {
                            if (jObject.getString("IntentACTION").equals("0")) {
                                notificationIntent = new Intent(Intent.ACTION_VIEW);
                            }
                            if (jObject.getString("IntentACTION").equals("1")) {
                                notificationIntent = new Intent(Intent.ACTION_VIEW);
                                notificationIntent.setPackage("com.farsitel.bazaar");
                            }
                            if (jObject.getString("IntentACTION").equals("2")) {
                                notificationIntent = new Intent(Intent.ACTION_VIEW);
                            }
                            Log.d("run", "1-0");
                        }

                        // With InterfaceAuto "1", the link opens right away. The intent carries
                        // link as its URI and FLAG_ACTIVITY_NEW_TASK, which startActivity needs
                        // from a non-activity context.
                        if (jObject.getString("InterfaceAuto").equals("1")) {
                            Log.d("run", "1-1");
                            if (jObject.getString("IntentACTION").equals("0")) {
                                notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(jObject.getString("link")));
                                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            }
                            if (jObject.getString("IntentACTION").equals("1")) {
                                notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(jObject.getString("link")));
                                notificationIntent.setPackage("com.farsitel.bazaar");
                                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            }
                            if (jObject.getString("IntentACTION").equals("2")) {
                                notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("" + jObject.getString("link")));
                                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            }
                            context.startActivity(notificationIntent);
                            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            Log.d("isrun", "true");


                            sf.SettingManager_WriteString(context, "ntitle", jObject.getString("title"));
                            sf.SettingManager_WriteString(context, "nmessage", jObject.getString("message"));
                            sf.SettingManager_WriteString(context, "nlink", jObject.getString("link"));
                            sf.SettingManager_WriteString(context, "nlinktext", jObject.getString("linktext"));
                            sf.SettingManager_WriteString(context, "lastnotificationsee", "" + jObject.getString("id"));
                            // sf.vibrate comes after the settings writes, so a failed launch,
                            // which throws before them, neither records the id nor vibrates.
                            sf.vibrate(context, 0);
                        } else {
                            // Reached for any InterfaceAuto other than "1". It builds the same
                            // custom layout as case 0, but the builder gets no large icon.
                            myView = new RemoteViews(context.getPackageName(), R.layout.custom_notification);

                            //Color
                            Bitmap bmp = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
                            c3 = Color.parseColor(jObject.getString("ColorBk"));
                            bmp.eraseColor(c3);
                            myView.setImageViewBitmap(R.id.image2, bmp);
                            myView.setImageViewBitmap(R.id.image, myBitmap);
                            c = Color.parseColor(jObject.getString("ColorFont"));
                            myView.setTextColor(R.id.title, c);
                            myView.setTextViewText(R.id.title, jObject.getString("title"));
                            c = Color.parseColor(jObject.getString("ColorFont"));
                            myView.setTextColor(R.id.text, c);

                            myView.setTextViewText(R.id.text, Html.fromHtml(jObject.getString("message")));

                            // The link is attached here, after the intent was chosen above, so a
                            // tap on the notification opens it.
                            notificationIntent.setData(Uri.parse("" + jObject.getString("link")));


                            PendingIntent pi = PendingIntent.getActivity(context, 0, notificationIntent, 0);
                            NotificationCompat.Builder noti = new NotificationCompat.Builder(context)
                                    .setTicker(jObject.getString("title"))
                                    .setSmallIcon(resou)
                                    .setContent(myView)
                                    .setContentTitle(jObject.getString("title"))
                                    .setContentText(Html.fromHtml(jObject.getString("message")))
                                    .setContentIntent(pi)
                                    .setOngoing(showClear)
                                    .setAutoCancel(showClear);
                            Notification n1 = noti.build();

                            NotificationManager nh = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                            // Posted under id 0, a separate slot from
                            // NOTIFICATIONID_WEBSITENOTIFICATION, so it replaces only an earlier
                            // link notification.
                            nh.notify(0, n1);

                            sf.SettingManager_WriteString(context, "ntitle", jObject.getString("title"));
                            sf.SettingManager_WriteString(context, "nmessage", jObject.getString("message"));
                            sf.SettingManager_WriteString(context, "nlink", jObject.getString("link"));
                            sf.SettingManager_WriteString(context, "nlinktext", jObject.getString("linktext"));
                            sf.SettingManager_WriteString(context, "lastnotificationsee", "" + jObject.getString("id"));
                            sf.vibrate(context, 0);
                        }

                        break;
                }

            } catch (JSONException e) {
                // Malformed JSON, a missing key, or no activity for the intent ends the method
                // here. Steps already taken, such as posted notifications or settings writes, are
                // not undone.
                e.printStackTrace();
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Downloads and decodes an image from a full URL on the calling thread, so it must not run on
     * the main thread. Returns null when the connection fails or the bytes are not an image.
     */
    public static Bitmap getBitmapFromURL(String strURL) {
        Bitmap myBitmap = null;
        try {
            URL url = new URL(strURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            myBitmap = BitmapFactory.decodeStream(input);
        } catch (IOException e) {
            e.printStackTrace();
            myBitmap = null;
        }
        return myBitmap;

    }

}
