/*
 * Shows the page address passed in the "url" extra and, on Open, hands it to whichever app views
 * that URI; either button closes the screen.
 */
package jp.co.galsalia.WifiConnect;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Asks whether to open the page that a login reply names (Wi2 browserExternal notification).
 */
public class BrowserExternalActivity extends Activity implements View.OnClickListener {
	private String url = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browser_external);

		url = getIntent().getStringExtra("url");
		((TextView) findViewById(R.id.text)).setText(getString(R.string.browser_open, url));
		findViewById(R.id.open).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
	}

	public void onClick(View v) {
		if (v.getId() == R.id.open) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// FLAG_ACTIVITY_NEW_TASK starts the viewer in a task of its own rather than in this
			// screen's.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		// Runs for both buttons; on Open it runs after the viewer has been started.
		finish();
	}
}
