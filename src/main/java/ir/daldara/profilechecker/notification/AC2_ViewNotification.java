/*
 * Dialog-style activity that shows a notification's title, HTML description, image and optional
 * action button, then passes config.NOTIFICATIONID_WEBSITENOTIFICATION to sf.cancelNotification.
 * Text comes from sf.SettingManager_ReadString under the keys ntitle, nmessage, nlink and
 * nlinktext, and the image from AndroidAppRequestManager.myBitmap0. It therefore shows whatever
 * those hold when the activity is created.
 */
package ir.daldara.profilechecker.notification;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ir.daldara.profilechecker.R;

public class AC2_ViewNotification extends Activity {
    Typeface typeface;
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notifi_dialog);

        ImageView img_close = (ImageView) findViewById(R.id.close);
        img_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // getExtras() returns null when the launching intent carries no extras, and this call then
        // throws, so callers must supply extras.
        String notificationID = this.getIntent().getExtras().getString("id");

        String Title = sf.SettingManager_ReadString(AC2_ViewNotification.this, "ntitle");
        String Description = sf.SettingManager_ReadString(AC2_ViewNotification.this, "nmessage");

        final String link = sf.SettingManager_ReadString(AC2_ViewNotification.this, "nlink");
        String linktext = sf.SettingManager_ReadString(AC2_ViewNotification.this, "nlinktext");
        String ColorFont = this.getIntent().getExtras().getString("ColorFont");
        String ColorBk = this.getIntent().getExtras().getString("ColorBk");

        TextView txt_Title = (TextView) findViewById(R.id.textView3);
        txt_Title.setText(Title);

        TextView txt_Description = (TextView) findViewById(R.id.acViewNotification_txt_Description);
        // Html.fromHtml renders tags in the description, unlike the title, which is set as plain
        // text.
        txt_Description.setText(Html.fromHtml(Description));

        ImageView img = (ImageView) findViewById(R.id.imageView2);
        img.setImageBitmap(AndroidAppRequestManager.myBitmap0);

        // The button shows only for a non-empty link and a link text that is not null in any case
        // or spacing; for example " NULL " hides it.
        if (link.length() > 0 && !linktext.toLowerCase().trim().equals("null")) {
            ((Button) findViewById(R.id.action)).setText(linktext);
            ((Button) findViewById(R.id.action)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sf.OpenUrl(AC2_ViewNotification.this, link);
                }
            });
        } else {
            ((Button) findViewById(R.id.action)).setVisibility(View.GONE);
        }

        sf.cancelNotification(AC2_ViewNotification.this, config.NOTIFICATIONID_WEBSITENOTIFICATION);
    }

}
