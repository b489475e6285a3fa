/*
 * On each alarm broadcast, stores sf.getUnixTime() under lastalarm and calls
 * AndroidAppRequestManager.GetNewNotification only when sf.hasConnection(context) returns true.
 */
package ir.daldara.profilechecker.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.d("DEBUG", "Alarm Received : " + sf.getUnixTime());
		sf.SettingManager_WriteString(context, "lastalarm", "" + sf.getUnixTime());
		if (sf.hasConnection(context)) {
			AndroidAppRequestManager.GetNewNotification(context);
		}
	}

}
