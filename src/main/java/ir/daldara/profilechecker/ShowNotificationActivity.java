/*
 * Shows one notification's details in a dialog layout, filled from the starting intent's extras.
 * The title and description are rendered from HTML, and the image is fetched on a background
 * thread, then set on the main thread through G.handler. The action button opens the NOTI_URL
 * extra and the close button finishes the activity. The URL and the image address are read once in
 * onCreate and captured by the listeners.
 */
package ir.daldara.profilechecker;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ir.daldara.profilechecker.notification.AndroidAppRequestManager;
import ir.daldara.profilechecker.notification.sf;

public class ShowNotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notifi_dialog);

        // The activity must be started with extras holding TITLE, DESC, IMAGE_URL, NOTI_URL and
        // BTN_TEXT, as the tap intent tested in NotificationListTest does.
        Bundle extras = getIntent().getExtras();
        final String imageUrl = extras.getString("IMAGE_URL");
        final String url = extras.getString("NOTI_URL");

        ((TextView) findViewById(R.id.textView3)).setText(Html.fromHtml(extras.getString("TITLE")));
        ((TextView) findViewById(R.id.acViewNotification_txt_Description)).setText(Html.fromHtml(extras.getString("DESC")));

        final ImageView img = (ImageView) findViewById(R.id.imageView2);
        // The fetch runs off the main thread because Android forbids network calls there, while
        // views may only be touched on the main thread, hence the post through G.handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = AndroidAppRequestManager.getBitmapFromURL(imageUrl);
                G.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        img.setImageBitmap(bitmap);
                    }
                });
            }
        }).start();

        Button action = (Button) findViewById(R.id.action);
        action.setText(extras.getString("BTN_TEXT"));
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // sf.OpenUrl logs, rather than throws, when no app can open the URL, so a second
                // tap with activity checking on does not crash the screen.
                sf.OpenUrl(ShowNotificationActivity.this, url);
            }
        });

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
