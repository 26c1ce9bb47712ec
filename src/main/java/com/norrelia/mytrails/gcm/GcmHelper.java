package com.norrelia.mytrails.gcm;

import android.content.Context;
import android.content.Intent;

/**
 * Reads the message type of a received push intent.
 */
public class GcmHelper {

	public static GcmHelper forContext(Context context) {
		return new GcmHelper();
	}

	/**
	 * @return the "message_type" extra ("send_error", "deleted_messages"), or "gcm" for a plain
	 *         message, which carries none.
	 */
	public String getMessageType(Intent intent) {
		String messageType = intent.getStringExtra("message_type");
		return messageType != null ? messageType : "gcm";
	}
}
