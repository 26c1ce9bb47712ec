/*
 * Receives raw NMEA sentences from the platform GPS status callback and passes the geoid
 * separation from each GGA sentence that carries one to the TrackerGps given at construction.
 */
package com.norrelia.mytrails.util;

import android.location.GpsStatus;
import android.util.Log;

import com.norrelia.mytrails.TrackerGps;

public class NmeaListenerEclair implements GpsStatus.NmeaListener {
	public static final String TAG = "NmeaListenerEclair: ";
	TrackerGps listener;
	public NmeaListenerEclair(TrackerGps listener) {
			this.listener = listener;
	}
	@Override
	public void onNmeaReceived(long timestamp, String nmea) {
		// Parse failures and other exceptions are logged rather than thrown back into the location
		// callback.
		try {
			if (nmea.startsWith("$GPGGA")) {
				// ss[0] is the "$GPGGA" tag, so reading index 11 needs at least 12 fields. split
				// drops trailing empty fields, so shorter arrays do occur.
				String[] ss = nmea.split(",");
				
				// Field 11 of a GGA sentence is the geoid separation
				if ((ss.length >= 12) && (ss[11].length() != 0)) {
					Log.d("MyTrails", TAG + "onNmeaReceived " + nmea);
					listener.setGeoidSeparation(Float.parseFloat(ss[11])); 		
				}					
			}
		} catch (Exception e) {
			Log.e("MyTrails", TAG, e);
		}
	}
}
