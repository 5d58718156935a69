/*
 * Shows one received message: onCreate reads the text, sender, icon code, timeout and notification
 * id from the launching intent's extras and fills the layout views. A timeout other than "0"
 * starts a countdown that closes the activity. Pressing Close or stopping the activity removes the
 * message notification: on Android O and later it deletes the message channel, on older versions
 * it cancels the notification by id. onResume and onStop keep a preference flag that records
 * whether the dialog is showing, and onConfigurationChanged sizes the window to 90% of the display
 * width read in onCreate.
 */
package com.galrerio.android.dna.Messaging;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrerio.android.dna.App;
import com.galrerio.android.dna.R;
import com.galrerio.android.dna.util.AppPreferences;

import java.text.DateFormat;
import java.util.Date;

//Displays a received message to the user in a dialog
public class DisplayMessage extends Activity
{

	TextView messageTextView;
	TextView messageFromView;
	ImageView messageIconView;
	TextView messageHeaderView;
	Button closeButton;
	/**
	 * All five are read from intent extras in onCreate; messageTimeOut is a count of seconds
	 * written as a decimal string, where "0" means no timeout.
	 */
	String messageText, messageFrom, messageIconType, messageTimeOut, messageNotificationId;
	DisplayMetrics metrics;
	private int dialogWidth;
	/**
	 * Parsed from the "messageNotificationID" extra; stays 0 when that extra is absent.
	 */
	int notifId;

	NotificationManager notificationManager;

	@Override
	protected void onNewIntent(Intent intent) {
		messageTextView.setText(intent.getStringExtra("messageText"));
		messageFromView.setText(getString(R.string.message_dialog_from) + " " + intent.getStringExtra("messageFrom") + " (" + DateFormat.getDateTimeInstance().format(new Date()) + ")");
	}

	public CountDownTimer timer = null;
	/**
	 * The timeout is parsed with Integer.valueOf, so a non-numeric string throws
	 * NumberFormatException; for example "30" gives a 30000 ms countdown that ticks each second
	 * and does nothing per tick. When it finishes, deleteNotification true cancels notification
	 * notifId, fetching the manager if it is not yet set; false finishes the activity. The only
	 * call in this file passes false and null, so the countdown closes the dialog.
	 */
	public void startTimeout(String timeout, final boolean deleteNotification, final Integer notifId) {
		timer = new CountDownTimer(Integer.valueOf(timeout)*1000, 1000) {
			public void onTick(long millisUntilFinished) {
			}

			public void onFinish() {

				if (deleteNotification == true) {
					if (notificationManager == null) {
						notificationManager = (NotificationManager) App.applicationContext.getSystemService(NOTIFICATION_SERVICE);
					}
					if (notifId != null) {
						notificationManager.cancel(notifId);
					}
				} else {
					finish();
				}
			}
		};

		timer.start();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// metrics is assigned in onCreate, so this relies on onCreate having run first.
		dialogWidth = (int) (metrics.widthPixels * 0.9);  /*DISPLAY WIDTH*/
		getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView (R.layout.message_layout);
		
		Intent intent = getIntent();
		messageText = intent.getStringExtra("messageText");
		messageFrom = intent.getStringExtra("messageFrom");
		messageIconType = intent.getStringExtra("messageIconType");
		messageTimeOut = intent.getStringExtra("messageTimeOut");
		// The key must match the one MessageNotifier writes, including the capitalised "ID".
		messageNotificationId = intent.getStringExtra("messageNotificationID");

		if (messageNotificationId != null) {
			// A non-numeric id throws NumberFormatException here.
			notifId = Integer.valueOf(messageNotificationId);
		}

		messageTextView = findViewById(R.id.messageText);
		messageFromView = findViewById(R.id.messageFrom);
		messageIconView = findViewById(R.id.messageIcon);
		messageHeaderView = findViewById(R.id.messageHeader);
		messageHeaderView.setText(getResources().getString(R.string.company_name) + 
				" " + getResources().getString(R.string.oem_dna) + " " 
				+ getString(R.string.message));

		closeButton = findViewById(R.id.closeMessageDialog);

		if (timer != null) {
			timer.cancel();
		}
		
		// messageIconType must not be null. The codes "32", "48" and "64" select the question,
		// exclamation and info icons; any other code gets the generic message icon.
		if (messageIconType.equals("32")) {
			messageIconView.setImageResource(R.mipmap.question);
		}
		else if (messageIconType.equals("48")) {
			messageIconView.setImageResource(R.mipmap.exclamation);
		}
		else if (messageIconType.equals("64")) {
			messageIconView.setImageResource(R.mipmap.info);
		}	
		else {
			messageIconView.setImageResource(R.mipmap.message);
		}	

		// A null timeout throws here; "0" skips the countdown, so the dialog stays open until it
		// is closed.
		if (!messageTimeOut.equals("0")) {
			startTimeout(messageTimeOut, false, null);
		}

		messageTextView.setText(messageText);		
		messageFromView.setText(getString(R.string.message_dialog_from) + " " + messageFrom + " (" + DateFormat.getDateTimeInstance().format(new Date()) + ")");	

		notificationManager = (NotificationManager)App.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);

		closeButton.setOnClickListener (new View.OnClickListener () 
		{
			@Override
			public void onClick (View v) 
			{
				// The channel id matches the one MessageNotifier passes to NotificationHelper.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					notificationManager.deleteNotificationChannel("com.galrerio.android.dna.NOTIFICATION_CHANNEL_MESSAGE_ID");
				}else{
					notificationManager.cancel(notifId);
				}

				// Stops a pending countdown so its onFinish does not run after the dialog has been
				// closed.
				if (timer != null) {
					timer.cancel();
				}
				finish();
			}	
		});
        
        // Kept for onConfigurationChanged, which recomputes the width from it.
        metrics = getResources().getDisplayMetrics();
        dialogWidth = (int) (metrics.widthPixels * 0.9);  /*DISPLAY WIDTH*/
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		// Set on every resume and cleared in onStop, so the flag is true only while the dialog is
		// in the foreground.
		AppPreferences.setMessageDialogVisible(true);
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();

		// Repeats the Close button's cleanup, so the notification is also removed when the dialog
		// is left without pressing Close.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationManager.deleteNotificationChannel("com.galrerio.android.dna.NOTIFICATION_CHANNEL_MESSAGE_ID");
		}else{
			notificationManager.cancel(notifId);
		}

		AppPreferences.setMessageDialogVisible(false);
	}
}
