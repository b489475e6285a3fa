/*
 * Holds a static callback that NetworkStateChanged invokes when the connection comes up.
 */
package ir.daldara.profilechecker.notification;

import android.content.Context;

public class InternetConnection {

    public static void onInternetConnected(Context context) {
    }


}
