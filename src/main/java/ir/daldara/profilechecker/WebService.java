/*
 * Polls a URL on a timer and delivers the response on G.handler's thread. The setters return this
 * so calls chain, and connect must come after them because the timer period is read from interval
 * when it is scheduled. Each tick checks connectivity and fetches the body. It then posts a task
 * that first rebuilds G.notifications through parseJson and then hands the raw text to the
 * listener, so listener code sees the fresh list. Failures reach the listener only as OnFailed
 * messages.
 */
package ir.daldara.profilechecker;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebService {

    private String url;
    private long interval;
    private OnDataReceivedListener listener;
    /**
     * Connect timeout in milliseconds; no read timeout is set.
     */
    private int timeOut;
    /**
     * Assigned on the background thread readData starts, not on the caller's thread.
     */
    private Timer timer;

    public WebService listener(OnDataReceivedListener listener) {
        this.listener = listener;
        return this;
    }

    public WebService url(String url) {
        this.url = url;
        return this;
    }

    public WebService interval(long timerInterval) {
        this.interval = timerInterval;
        return this;
    }

    public WebService timeOut(int timeOut) {
        this.timeOut = timeOut;
        return this;
    }

    private void readData() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The first fetch runs 1000 ms after scheduling, then every interval ms at a fixed
                // rate; the Timer's own thread does the network work.
                timer = new Timer();
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            // checkConnectivity uses G.context, so G.onCreate must have run; with
                            // no active network the tick is skipped silently.
                            if (checkConnectivity()) {
                                URL myUrl = new URL(url);
                                final HttpURLConnection connection = (HttpURLConnection) myUrl.openConnection();
                                connection.setConnectTimeout(timeOut);
                                connection.setDoInput(true);
                                connection.connect();
                                int response = connection.getResponseCode();
                                // These five statuses end the tick with no listener call; other
                                // error statuses reach getInputStream, which throws and is
                                // reported as IO Exception.
                                if (response == HttpURLConnection.HTTP_BAD_REQUEST ||
                                        response == HttpURLConnection.HTTP_FORBIDDEN ||
                                        response == HttpURLConnection.HTTP_NOT_FOUND ||
                                        response == HttpURLConnection.HTTP_UNAUTHORIZED ||
                                        response == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                                    connection.disconnect();
                                } else {
                                    final String data = convertStreamToString(connection.getInputStream());
                                    if (listener != null) {
                                        G.handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // parseJson runs before the listener so
                                                // G.notifications is already rebuilt when
                                                // OnDataReceived sends notifications; the connection
                                                // is closed only after both.
                                                parseJson(data);
                                                listener.OnDataReceived(data);
                                                connection.disconnect();
                                            }
                                        });
                                    }
                                }
                            }
                        } catch (ClientProtocolException e) {
                            // ClientProtocolException extends IOException, so it has to be caught
                            // first to get its own message.
                            if (listener != null) {
                                G.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.OnFailed("Client Protocol Exception");
                                    }
                                });
                            }
                        } catch (final IOException e) {
                            if (listener != null) {
                                G.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.OnFailed("IO Exception");
                                    }
                                });
                            }
                        }
                    }
                }, 1000, interval);
            }
        });
        thread.start();
    }

    public void connect() {
        readData();
    }

    public void cancel() {
        if (timer != null) {
            timer.cancel();
        }
    }

    private void parseJson(String data) {
        // Null data, from a failed read, leaves the previous list untouched.
        if (data != null) {
            // The list is cleared before parsing; a JSONException midway keeps only the items
            // added before the bad element.
            G.notifications.clear();
            try {
                JSONArray jArray = new JSONArray(data);
                for (int i = 0; i < jArray.length(); i++) {
                    StructNotification notification = new StructNotification();
                    JSONObject obj = jArray.getJSONObject(i);
                    notification.id = obj.getInt("notification_id");
                    // An id already stored as ID<id> by G.sendNotification is skipped, e.g. id 7
                    // with ID7 = 7. Since the default is 0, an id of 0 always counts as shown.
                    if (notification.id == G.preferences.getInt("ID" + notification.id, 0)) {
                        Log.i("LOG", "Notification is Already Shown!");
                    } else {
                        notification.title = obj.getString("notification_title");
                        notification.desc = obj.getString("notification_desc");
                        notification.imageUrl = obj.getString("image_url");
                        notification.url = obj.getString("notification_url");
                        notification.buttonText = obj.getString("button_text");
                        G.notifications.add(notification);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private String convertStreamToString(InputStream inputStream) {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder sb = new StringBuilder();
        String line;

        try {
            while ((line = bufferedReader.readLine()) != null) {
                // readLine strips line terminators and nothing is added back, so lines are joined
                // with no separator.
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // The finally block still closes the reader before null is returned.
            return null;
        } finally {
            try {
                bufferedReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return sb.toString();
    }

    private boolean checkConnectivity() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                G.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // True only when an active network exists and reports itself connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Callbacks run on G.handler's thread, not on the timer thread.
     */
    public interface OnDataReceivedListener {
        public void OnDataReceived(String data);

        public void OnFailed(String message);
    }
}
