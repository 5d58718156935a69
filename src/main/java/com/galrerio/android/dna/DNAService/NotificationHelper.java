/*
 * Builds and posts the app's notifications, with setupNotification choosing between two paths by
 * SDK level. From Android O on, it creates a low-importance channel with the caller's id and
 * builds a platform Notification. showNotification then either posts that notification or, once
 * per request, passes it to startForeground on the given service. Below O, configureBuilder fills
 * a NotificationCompat builder on a fixed channel id, and the result is posted through the
 * notification manager. The NotificationManager is a static field shared by every instance. The
 * foreground flag and service are reset on each setupNotification call, and the builder on each
 * pre-O call.
 */
package com.galrerio.android.dna.DNAService;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.galrerio.android.dna.R;
import com.galrerio.android.dna.util.Logger;

public class NotificationHelper
{
	/**
	 * Only the pre-O path uses this builder. createNotification replaces it on every call before
	 * configureBuilder fills it, and showBuilderNotification depends on it being set.
	 */
	private NotificationCompat.Builder builder;
	/**
	 * Filled lazily by initNotificationManager and createNotification. createNotificationChannel
	 * overwrites it every time it runs.
	 */
	private static NotificationManager notificationManager;
	/**
	 * A one-shot request: showNotification clears it just before calling startForeground, so only
	 * the first O+ post after setupNotification promotes the service.
	 */
	private boolean foreground = false;
	private Service service = null;

	/**
	 * Returns null below Android O. Its only caller, createOreoNotification, is reached only from
	 * the O+ branch of setupNotification, so in practice it gets a built Notification.
	 */
	private static Notification buildOreoNotification(Context context, String id, PendingIntent contentIntent, String contentTitle, String contentText, boolean ongoing)
	{
		Notification notification = null;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			Notification.Builder notificationBuilder = new Notification.Builder(context, id);
			notificationBuilder.setContentTitle(contentTitle)
					.setContentText(contentText)
					.setSmallIcon(R.drawable.dna_notification)
					.setCategory(Notification.CATEGORY_SERVICE)
					.setVisibility(Notification.VISIBILITY_PUBLIC)
					.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.dna_browser_icon))
					.setStyle(new Notification.BigTextStyle())
					.setContentIntent(contentIntent)
					.setOngoing(ongoing);
			notification = notificationBuilder.build();
		}

		return notification;
	}

	private void showBuilderNotification(int notificationId)
	{
		Logger.logDebug(NotificationHelper.class.getSimpleName(), "showNotification()");

		// With no manager the post is silently skipped. The builder must already have been created
		// by createNotification.
		if (notificationManager != null)
		{
			Notification notification = builder.build();
			notificationManager.notify(notificationId, notification);
		}
	}

	private void showNotification(Notification notification, int notificationId)
	{
		Logger.logDebug(NotificationHelper.class.getSimpleName(), "showNotification()");

		if (notificationManager != null)
		{
			// The service is promoted only when a foreground start was requested and a service was
			// supplied. Both branches are inside the manager null check, so without a manager even
			// startForeground is skipped.
			if (foreground && service != null)
			{
				foreground = false;
				service.startForeground(notificationId, notification);
			}
			else
			{
				notificationManager.notify(notificationId, notification);
			}
		}
	}

	private void initNotificationManager(Context context)
	{
		if (notificationManager == null)
		{
			notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		}
	}

	private void createNotification(Context context,
									 PendingIntent pendingIntent,
									 String contentTitle,
									 String contentText,
									 int notificationId,
									 boolean ongoing)
	{
		Logger.logDebug(NotificationHelper.class.getSimpleName(), "createNotification()");

		// This path runs only below O, where channels have no effect, so the fixed channel id here
		// stands in for the caller's notificationChannelID.
		builder = new NotificationCompat.Builder(context, "com.galrerio.android.dna.NOTIFICATION_CHANNEL_DEFAULT_ID");

		if (notificationManager == null)
		{
			notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		}

		configureBuilder(context, pendingIntent, contentTitle, contentText, ongoing);

		showBuilderNotification(notificationId);
	}

	private void createOreoNotification(Context context,
										PendingIntent contentIntent,
										String contentTitle,
										String contentText,
										String id,
										int notificationId,
										boolean ongoing)
	{
		Logger.logDebug(NotificationHelper.class.getSimpleName(), "createNotificationOreo()");

		createNotificationChannel(context, id);

		Notification notification = buildOreoNotification(context,
				id,
				contentIntent,
				contentTitle,
				contentText,
				ongoing);

		showNotification(notification, notificationId);
	}

	private void configureBuilder(Context context,
								  PendingIntent pendingIntent,
								  String contentTitle,
								  String contentText,
								  boolean ongoing)
	{
		Bitmap img = BitmapFactory.decodeResource(context.getResources(),
												  R.mipmap.dna_browser_icon);
		// The two branches differ only in the small icon: from Lollipop on, the dedicated
		// notification drawable; before it, the launcher mipmap. Every other builder setting is
		// the same.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			builder.setSmallIcon(R.drawable.dna_notification);
			builder.setCategory(Notification.CATEGORY_SERVICE);
			builder.setVisibility(Notification.VISIBILITY_PUBLIC);
			builder.setLargeIcon(img);
			builder.setContentTitle(contentTitle);
			builder.setContentText(contentText);
			builder.setTicker(contentText);
			builder.setContentIntent(pendingIntent);
			builder.setWhen(System.currentTimeMillis());
			builder.setOngoing(ongoing);
			builder.setShowWhen(true);
		}
		else
		{
			builder.setSmallIcon(R.mipmap.dna_browser_icon);
			builder.setCategory(Notification.CATEGORY_SERVICE);
			builder.setVisibility(Notification.VISIBILITY_PUBLIC);
			builder.setLargeIcon(img);
			builder.setContentTitle(contentTitle);
			builder.setTicker(contentText);
			builder.setContentText(contentText);
			builder.setWhen(System.currentTimeMillis());
			builder.setContentIntent(pendingIntent);
			builder.setOngoing(ongoing);
			builder.setShowWhen(true);
		}
	}

	private static void createNotificationChannel(Context context, String id)
	{
		// Fetches the manager unconditionally, replacing the shared static field even when it is
		// already set.
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			CharSequence name = "com.galrerio.android.dna.NOTIFICATION_CHANNEL_NAME";
			// IMPORTANCE_LOW posts without sound. Creating a channel whose id already exists does
			// not reset its user-changed settings, so calling this again with the same id leaves
			// the channel as it is. The name users see is this literal string.
			NotificationChannel notificationChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW);

			if (notificationManager != null)
			{
				notificationManager.createNotificationChannel(notificationChannel);
			}
		}
	}

	/**
	 * Stores the foreground request and target service, makes sure the manager exists, then picks
	 * the path by SDK level. Only the O+ path reads launchForeground and serviceToForeground.
	 * Example: on API 26 with launchForeground true and a service passed in, this call ends in
	 * service.startForeground(notificationID, notification).
	 */
	public void setupNotification(Context context,
								   PendingIntent intent,
								   String contentTitle,
								   String contentText,
								   String notificationChannelID,
								   int notificationID,
								   boolean ongoing,
								   boolean launchForeground,
								   Service serviceToForeground)
	{

		Logger.logDebug(NotificationHelper.class.getSimpleName(), "setupNotification()" + contentTitle + "\n" + contentText + "\n" + notificationChannelID + "\n" + notificationID);

		foreground = launchForeground;
		service = serviceToForeground;

		initNotificationManager(context);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			createOreoNotification(context, intent, contentTitle, contentText, notificationChannelID, notificationID, ongoing);
		}
		else
		{
			createNotification(context, intent, contentTitle, contentText, notificationID, ongoing);
		}
	}
}
