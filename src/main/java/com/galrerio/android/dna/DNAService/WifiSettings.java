/*
 * Opens the system Wi-Fi settings screen as soon as it is created. Each time the user comes back,
 * it checks connectivity: with a network it finishes, without one it shows a long toast and opens
 * the settings screen again, repeating until a network is connected.
 */
package com.galrerio.android.dna.DNAService;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import com.galrerio.android.dna.App;
import com.galrerio.android.dna.R;
import com.galrerio.android.dna.util.NetworkUtils;

public class WifiSettings extends Activity
{
	@Override
	protected void onActivityResult(int requestcode, int resultCode, Intent data)
	{
		super.onActivityResult(requestcode, resultCode, data);

		// Request code 126 ties this result to the settings launches. The result code is ignored,
		// because only the current network state decides what happens next.
		if (requestcode == 126)
		{
			if (!NetworkUtils.isNetworkConnected())
			{
				// USER HASNT NETWORKED..
				String errorString = this.getString(R.string.toast_wifi_not_enabled_error_1) + " " +
						this.getString(R.string.oem_dna) + " " +
						this.getString(R.string.toast_wifi_not_enabled_error_2);


				Toast.makeText(App.applicationContext, errorString, Toast.LENGTH_LONG).show();

				startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 126);
			}
			else
			{
				finish();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		final Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);

		startActivityForResult(intent, 126);

	}
}
