/*
 * Reacts to connectivity broadcasts. When sf.hasConnection reports a connection, it fires the
 * InternetConnection hook, schedules the poll alarm if its interval has passed, and requests new
 * notifications at once.
 */
package ir.daldara.profilechecker.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NetworkStateChanged extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        Log.d("NEYWORK STATE CHANGE", "Internet State Changed");
        // Any exception thrown by these calls is caught and ignored, so a bad stored value cannot
        // fail the broadcast.
        try {
            boolean isInternetConnected = sf.hasConnection(context);
            if (isInternetConnected == true) {
                Log.d("NEYWORK STATE CHANGE", "Internet Is Connected");
                InternetConnection.onInternetConnected(context);
                AndroidAppRequestManager.SetAlarmManager(context);

                AndroidAppRequestManager.GetNewNotification(context);
            }
        } catch (Exception e) {

        }
    }
}
