package com.norrelia.mytrails.gcm;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.norrelia.mytrails.MyTrailsApp;
import com.norrelia.mytrails.R;
import com.norrelia.mytrails.util.AppUtil;
import com.norrelia.mytrails.util.Logger;

public class GcmBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive (Context context, Intent intent)
	{
		Logger.debug ("MyTrails", "GcmBroadcastReceiver: onReceive " + AppUtil.describeIntent (intent));

		final Bundle extras = intent.getExtras ();
		final GcmHelper gcmHelper = GcmHelper.forContext (context);
		final String messageType = gcmHelper.getMessageType (intent);

		if (extras == null || extras.isEmpty ())
			Logger.debug ("MyTrails", "GcmBroadcastReceiver: onReceive no extras");
		else if ("send_error".equals (messageType))
			Logger.debug ("MyTrails", "GcmBroadcastReceiver: onReceive error");
		else
		{
			final NotificationManager nm = (NotificationManager) context.getSystemService (Context.NOTIFICATION_SERVICE);
			if ("deleted_messages".equals (messageType))
			{
				Logger.debug ("MyTrails", "GcmBroadcastReceiver: onReceive deleted");
				try
				{
					// Cancels the same id the message branch posts under, so whatever push
					// notification is showing is removed.
					nm.cancel (R.string.offliner_push_title);
				}
				catch (Exception ex)
				{
					Logger.errorWithThrowable ("MyTrails", "GcmBroadcastReceiver: ", ex);
				}
			}
			else if ("gcm".equals (messageType))
			{
				try
				{
					// An intent carrying suppress_gcm produces no notification, whatever its other
					// extras hold.
					if (intent.hasExtra ("suppress_gcm"))
					{
						Logger.debug ("MyTrails", "GcmBroadcastReceiver: Suppressing old push notification");
						// Skips setting the result code
						return;
					}
					else
					{
						final String uri = intent.getStringExtra ("uri");

						final Intent notificationIntent = new Intent (Intent.ACTION_VIEW, Uri.parse ("mytrails://" + uri)).setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
						// Uses the fixed request code with FLAG_UPDATE_CURRENT, so a matching
						// existing PendingIntent gets the new extras instead of keeping old ones.
						final PendingIntent contentIntent = PendingIntent.getActivity (context, R.string.offliner_push_title, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

						final CharSequence title = context.getText (R.string.offliner_push_title);
						final CharSequence text = context.getText (R.string.offliner_push_subtitle);

						// The channel id is the name of the remote ChannelType constant.
						final NotificationCompat.Builder builder = new NotificationCompat.Builder (context, MyTrailsApp.ChannelType.remote.name ());
						builder.setOngoing (false);
						builder.setAutoCancel (true);
						builder.setShowWhen (true);
						builder.setSmallIcon (R.drawable.ic_stat_download_done);
						builder.setTicker (title);
						builder.setContentTitle (title);
						builder.setContentText (text);
						builder.setContentIntent (contentIntent);

						nm.notify (R.string.offliner_push_title, builder.build ());
						Logger.debug ("MyTrails", "GcmBroadcastReceiver: onReceive displayed notification");
					}
				}
				catch (Exception ex)
				{
					// Any failure while building or posting is logged, and the result code below
					// is still set.
					Logger.errorWithThrowable ("MyTrails", "GcmBroadcastReceiver: onReceive failed to display notification", ex);
				}
			}
		}

		// Reached on every path except suppression, including no extras, send errors and caught
		// exceptions.
		setResultCode (Activity.RESULT_OK);
	}
}
