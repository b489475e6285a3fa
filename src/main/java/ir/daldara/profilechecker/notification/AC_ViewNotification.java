/*
 * Full-screen activity for a notification. onCreate builds the window, a WebView with JavaScript
 * on and a button that opens a fixed site, and onResume fills the title, description and action
 * button. The values are fetched with sf.SettingManager_ReadString under ntitle, nmessage, nlink
 * and nlinktext on every resume, so returning to the activity shows their current values.
 */
package ir.daldara.profilechecker.notification;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import ir.daldara.profilechecker.R;

public class AC_ViewNotification extends Activity {

	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, because Android rejects window
		// features requested after content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.ac_viewnotification);
		
		// Requires the launching intent to carry extras; otherwise getExtras() is null and this
		// line throws.
		String notificationID = this.getIntent().getExtras().getString("id");
		
		Log.d("new id is===", notificationID);

		// JavaScript is enabled, but this class loads no page into the WebView.
		WebView web = (WebView) findViewById(R.id.webView1);
		web.getSettings().setJavaScriptEnabled(true);
		
		Button refresh = (Button) findViewById(R.id.button1);
		refresh.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the fixed address in whichever app handles ACTION_VIEW for it.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://developer.example"));
				startActivity(intent);
				
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();

		String notificationID = this.getIntent().getExtras().getString("id");

		String Title = sf.SettingManager_ReadString(AC_ViewNotification.this, "ntitle");
		String Description = sf.SettingManager_ReadString(AC_ViewNotification.this,  "nmessage");
		
		final String link = sf.SettingManager_ReadString(AC_ViewNotification.this,  "nlink");
		String linktext = sf.SettingManager_ReadString(AC_ViewNotification.this,  "nlinktext");

		((TextView) findViewById(R.id.acViewNotification_txt_Title)).setText(Title);
		((TextView) findViewById(R.id.acViewNotification_txt_Description))
				.setText(Html.fromHtml(Description));
		// Same rule as the dialog variant: a non-empty link and a link text other than null after
		// trim and lowercase.
		if(link.length() > 0 && !linktext.toLowerCase().trim().equals("null")) {
			((Button) findViewById(R.id.acViewNotification_btn_ViewButton)).setText(linktext);
			((Button) findViewById(R.id.acViewNotification_btn_ViewButton)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					sf.OpenUrl(AC_ViewNotification.this,link);
				}
			});
		}
		else
		{
			((Button) findViewById(R.id.acViewNotification_btn_ViewButton)).setVisibility(View.GONE);
		}
		
		sf.cancelNotification(AC_ViewNotification.this, config.NOTIFICATIONID_WEBSITENOTIFICATION);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
}
