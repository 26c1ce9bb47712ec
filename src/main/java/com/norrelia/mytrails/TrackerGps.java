/*
 * Runs GPS tracking on Android by combining GPS and network location, barometric altitude, ambient
 * temperature, a magnetic compass and NMEA geoid heights, and feeds everything into the
 * TrackerService base class. setLocationUpdates starts and stops location, sensor listeners and a
 * repeating watchdog. The watchdog raises a "GPS failed" notification when no fix or status
 * arrives in time. Readings from the pressure and temperature sensors are written as extras on
 * lastLocation, and altitudeFromPressure turns pressure into altimeter values against a reference
 * set by calibrateAltitude. Fields such as quickStartFlag, lastLocationTime and lastGpsStatusTime
 * are shared between the sensor callbacks, the handler runnables and a background calibration
 * thread.
 */
package com.norrelia.mytrails;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.norrelia.mytrails.model.Waypoint;
import com.norrelia.mytrails.search.GoogleApi;
import com.norrelia.mytrails.util.AppUtil;
import com.norrelia.mytrails.util.Logger;
import com.norrelia.mytrails.util.MovingAverage;
import com.norrelia.mytrails.util.Preference2;
import com.norrelia.mytrails.util.UnitConversion;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the GPS LocationListener, as a listener for preference changes and as the GPS status
 * listener for the service, so one instance is registered and removed with the LocationManager
 * under its own identity.
 */
public class TrackerGps extends TrackerService
		implements LocationListener, SharedPreferences.OnSharedPreferenceChangeListener, GpsStatus.Listener {

	/**
	 * Period of the watchdog and the age after which a fix counts as stale; setLocationUpdates
	 * raises it to at least temporalResolution.
	 */
	public int locationTimeoutMs = 15000;
	/**
	 * Maximum time, counted from the last non-AVAILABLE provider status, before the watchdog
	 * reports GPS failure.
	 */
	public int gpsFixTimeoutMs = 60000;
	/**
	 * Maximum time without any location, counted from the start of location updates or the last
	 * fix, before the watchdog reports GPS failure.
	 */
	public int gpsStartTimeoutMs = 3 * 60000;

	/**
	 * Minimum time in ms and distance in m between GPS updates once quick start is off, read from
	 * preferences; both are 0 when tracker optimization is disabled.
	 */
	protected int temporalResolution;
	protected int spatialResolution;

	private LocationManager locationManager;

	// Compass related
	private float compassHeading;
	/**
	 * When true, updateCompassHeading subtracts the magnetic declination from geomagneticField,
	 * which gives a heading relative to true north.
	 */
	boolean correctDeclination;

	/**
	 * Holds either an OnNmeaMessageListener (API 24+) or a legacy GpsStatus.NmeaListener, so it is
	 * typed Object and cast at each use; it is null while no NMEA listener is registered.
	 */
	public Object nmeaListener;

	boolean compassEnabled = false;
	/**
	 * Null means GPS updates have not been requested since the last stop, so the next
	 * setGpsQuickStart call always re-requests; true means 0 ms/0 m updates, false means the
	 * configured resolution.
	 */
	Boolean quickStartFlag = null;
	// Smoothing compass heading
	MovingAverage headingFilter = null;
	/**
	 * Low-pass weight taken from a percentage preference; 1.0 means raw sensor values are copied
	 * unchanged.
	 */
	float filterAlpha = 1.0f;
	/**
	 * Created once from the first fix that has altitude and then reused for the declination
	 * correction.
	 */
	GeomagneticField geomagneticField = null;
	boolean reverseCompass = false;

	/**
	 * Last state applied by setLocationUpdates; a call with the same state does nothing unless
	 * forced.
	 */
	boolean locationRequested = false;

	/**
	 * Repeating runnable posted on handler while location is requested; it is removed and set to
	 * null when updates stop.
	 */
	Runnable resolutionWatchdog = null;

	/**
	 * One-shot network listener: it forwards the first network fix to the main onLocationChanged
	 * and then unregisters itself, which gives a coarse position quickly while GPS starts up.
	 */
	LocationListener networkLocationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			Logger.debug("MyTrails", "TrackerGps: Network positioning " + AppUtil.describeLocation(location));
			TrackerGps.this.onLocationChanged(location);
			try {
				locationManager.removeUpdates(networkLocationListener);
			} catch (SecurityException e) {
				Logger.errorWithThrowable("MyTrails", "TrackerGps: Network listener", e);
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	/**
	 * Set once a GGA sentence has supplied a geoid height; isGeoidStale returns it.
	 */
	public boolean geoidFromNmea = false;

	public Sensor pressureSensor, temperatureSensor;

	private SensorEventListener pressureListener = null;
	private SensorEventListener temperatureListener = null;

	/**
	 * Pressure at the calibration point; 0 means the altimeter is not calibrated, and this value
	 * is what isAltimeterCalibrated tests.
	 */
	float referencePressure = 0;
	int referenceAltitude = 0;
	/**
	 * Elevation looked up by the calibration thread; Short.MIN_VALUE means the lookup failed or
	 * has not finished.
	 */
	public short defaultReferenceAltitude = Short.MIN_VALUE;
	/**
	 * Position of the last calibration; pressure readings within 20000 of it (as measured by
	 * haversineDistance) during calibrationUntil skip the online recalibration.
	 */
	Location calibrationLocation = null;
	/**
	 * Until this time a calibration near the calibration location is kept
	 */
	long calibrationUntil = 0L;
	/**
	 * Temperature in °C used by altitudeFromPressure; Integer.MIN_VALUE means unknown, and 25 is
	 * then used instead.
	 */
	int localTemperature = Integer.MIN_VALUE;
	/**
	 * Time of the next calibration check
	 */
	long calibrationCheckUntil = 0L;
	/**
	 * lastGpsStatusTime is Long.MAX_VALUE while no failure status is pending, so the watchdog
	 * difference "now - lastGpsStatusTime" stays negative; lastLocationTime is reset whenever a
	 * fix arrives or updates start.
	 */
	public long lastGpsStatusTime = Long.MAX_VALUE, lastLocationTime = Long.MIN_VALUE;
	/**
	 * Keeps the watchdog from posting the failure notification again until
	 * cancelGpsFailedNotification clears it.
	 */
	boolean gpsFailedShown = false;
	/**
	 * Reused by onGpsStatusChanged as the object to refill, and read by countUsedSatellites.
	 */
	GpsStatus gpsStatus = null;

	private SensorManager sensorManager = null;


	/**
	 * Accelerometer listener; each of its events also recomputes the heading, while magnetometer
	 * events only update magneticValues.
	 */
	private SensorEventListener compassListener = new SensorEventListener() {

		@Override
		public void onSensorChanged(SensorEvent event) {
			if (filterAlpha == 1.0f)
				copyValues(event.values, accelerometerValues);
			else
				lowPassFilter(event.values, accelerometerValues, filterAlpha);
			updateCompassHeading();
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	private SensorEventListener magneticListener = new SensorEventListener() {

		@Override
		public void onSensorChanged(SensorEvent event) {
			if (filterAlpha == 1.0f)
				copyValues(event.values, magneticValues);
			else
				lowPassFilter(event.values, magneticValues, filterAlpha);
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	/**
	 * Latest filtered sensor vectors; updateCompassHeading reads both, and the rotation and angle
	 * arrays are reused on every event to avoid allocation.
	 */
	private final float[] accelerometerValues = new float[3];
	private final float[] magneticValues = new float[3];

	private final float[] rotationMatrix = new float[9];
	private final float[] remappedRotationMatrix = new float[9];

	private final float[] orientationAngles = new float[3];

	/**
	 * Exponential smoothing in place: each output moves by alpha times its distance to the input.
	 * Example: output 10, input 20, alpha 0.2 gives 12. A null output returns the input unchanged.
	 */
	public static float[] lowPassFilter(float[] input, float[] output, float alpha) {
		if (output == null) return input;

		for (int i = 0; i < input.length; i++) {
			output[i] += alpha * (input[i] - output[i]);
		}
		return output;
	}

	@Override
	public void setupPlatform() {
		Logger.info("MyTrails", "TrackerGps: onCreateTracker");

		// Both managers must be set before onTrackerStarted, which queries the GPS provider
		// through locationManager.
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

		// Sets trackerEnabled from the presence of a GPS provider; setLocationUpdates returns
		// early when it is false.
		onTrackerStarted();

		loadCompassSettings();
		correctDeclination = prefs.getBoolean("correct_declination", true);
		reverseCompass = prefs.getBoolean("reverse_compass", false);

		// The base class runs last, after the compass settings and the flags are loaded.
		super.setupPlatform();
	}

	@Override
	public void teardownPlatform() {
		super.teardownPlatform();

		// Stops the compass sensors and all location and sensor listeners before the notifications
		// are cleared.
		onKeepAliveChanged(false);
		setLocationUpdates(false, false);

		cancelGpsFailedNotification();
		cancelCalibrateNotification();
	}

	@Override
	public boolean isAltimeterCalibrated() {
		// Zero doubles as the "not calibrated" marker, because calibrateAltitude stores a
		// reference only when the pressure reading is nonzero.
		return referencePressure != 0;
	}

	@Override
	public boolean hasPressureSensor() {
		return pressureSensor != null;
	}

	/**
	 * True only while the compass listeners are registered; getHeadingNumber relies on this to
	 * decide whether a heading exists.
	 */
	@Override
	public boolean isRecordingAllowed() {
		return compassEnabled;
	}

	@Override
	public synchronized void onKeepAliveChanged(boolean enabled) {
		super.onKeepAliveChanged(enabled);
		Logger.debug("MyTrails", "TrackerGps: onNeedCompass " + enabled);

		// With the compass force-disabled, broadcasting is turned off and no sensors are
		// registered, whatever the value of enabled.
		if (prefs.getBoolean("force_disable_compass", false)) {
			setBroadcastEnabled(false);
			Logger.debug("MyTrails", "TrackerGps: Force disable compass");
			return;
		}

		// Registers only on the transition from off to on, so repeated calls do not register the
		// listeners twice.
		if (enabled && !compassEnabled) {
			compassEnabled = true;

			if (sensorManager != null) {
				Sensor magneticField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
				Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

				// Some magnetic sensors report a maximum range not above their resolution
				if (magneticField != null) {
					// A magnetic sensor whose maximum range does not exceed its resolution is
					// treated as absent unless the user sets override_bad_mag_sensor.
					if (magneticField.getMaximumRange() <= magneticField.getResolution()) {
						Logger.info("MyTrails", "TrackerGps: onNeedCompass: Magnetic sensor max range: " + magneticField.getMaximumRange() + " resolution: " + magneticField.getResolution());
						if (prefs.getBoolean("override_bad_mag_sensor", false)) {
							Logger.debug("MyTrails", "TrackerGps: onNeedCompass: override");
						} else {
							magneticField = null;
						}
					}
				}

				// Both sensors are required, because getRotationMatrix needs gravity and field
				// vectors; without them broadcasting is turned off, but compassEnabled stays true.
				if (magneticField != null && accelerometer != null) {
					Logger.info("MyTrails", "TrackerGps: Compass is available: " + magneticField.getName() + " - " + accelerometer.getName());
					sensorManager.registerListener(compassListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
					sensorManager.registerListener(magneticListener, magneticField, SensorManager.SENSOR_DELAY_UI);
				} else {
					setBroadcastEnabled(false);
					Logger.info("MyTrails", "TrackerGps: Compass is not available");
				}
			}
		} else if (!enabled && compassEnabled) {
			// Listeners are unregistered and compassEnabled cleared only while broadcastEnabled is
			// true.
			if (broadcastEnabled) {
				sensorManager.unregisterListener(compassListener);
				sensorManager.unregisterListener(magneticListener);
				compassEnabled = false;
			}
		}
		Logger.debug("MyTrails", "TrackerGps: Done onNeedCompass");
	}

	@Override
	public synchronized void setLocationUpdates(boolean enabled, boolean force) {
		Logger.debug("MyTrails", "TrackerGps: onNeedLocation " + enabled);
		// A device without a GPS provider never starts or stops updates here.
		if (!trackerEnabled)
			return;
		try {
			// force lets onSharedPreferenceChanged restart updates that are already running so new
			// settings apply.
			if (enabled != locationRequested || force) {
				if (!enabled) {
					if (locationManager != null) {
						// Clearing the flag makes the next setGpsQuickStart(true) re-request GPS
						// updates even though the flag was already true.
						quickStartFlag = null;
						stopLocationListening();
						// The watchdog is removed here, so no failure notification fires after
						// location stops.
						locationManager.removeGpsStatusListener(this);
						if (resolutionWatchdog != null) {
							handler.removeCallbacks(resolutionWatchdog);
							resolutionWatchdog = null;
						}
						if (pressureListener != null) {
							sensorManager.unregisterListener(pressureListener);
							pressureListener = null;
						}
						if (temperatureListener != null) {
							sensorManager.unregisterListener(temperatureListener);
							temperatureListener = null;
						}

						cancelCalibrateNotification();
					}
				} else {
					Logger.debug("MyTrails", "TrackerGps: onNeedLocation requesting updates");
					// Resolutions are stored as strings, so a value that is not numeric throws
					// NumberFormatException out of this method.
					temporalResolution = Integer.parseInt(prefs.getString("temporal_resolution", "1000"));
					spatialResolution = Integer.parseInt(prefs.getString("spatial_resolution", "5"));
					if (!prefs.getBoolean("tracker_optimization", true)) {
						temporalResolution = 0;
						spatialResolution = 0;
					}

					// Example: a temporal resolution of 30000 ms raises the 15000 ms timeout to
					// 30000, so the watchdog does not call fixes stale between two expected
					// updates.
					if (locationTimeoutMs < temporalResolution)
						locationTimeoutMs = temporalResolution;
					Logger.debug("MyTrails", "TrackerGps: onNeedLocation resolution: " + temporalResolution + "ms " + spatialResolution + "m");

					// Intervals above one second set a showDialog preference unless the user has
					// turned that prompt off.
					if (temporalResolution > 1000 && !prefs.getBoolean("never_temporal_resolution_dialog", false))
						prefs.edit().putInt("showDialog", 44).apply();

					// Starts GPS with 0 ms/0 m for a fast first fix; if this or the status
					// listener fails, the tracker is disabled and locationRequested keeps its old
					// value.
					try {
						setGpsQuickStart(true);
						locationManager.addGpsStatusListener(this);
					} catch (Exception e) {
						Logger.errorWithThrowable("MyTrails", "TrackerGps: onNeedLocation", e);
						trackerEnabled = false;
						return;
					}

					// The last known fixes are read first so the map gets a position before any
					// new fix arrives.
					Location lastGpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					Location lastNetworkLocation = null;
					if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
						// Requested with 0 ms/0 m because the listener removes itself after its
						// first fix.
						locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkLocationListener);
						lastNetworkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					}
					// Registers the NMEA listener that supplies the geoid height; the return value
					// is not needed here.
					if (prefs.getBoolean("gps_correct_altitude", true)) {
						isGeoidStale();
					}

					// Broadcasts whichever last known fix is newer. Example: a GPS fix at time
					// 1000 and a network fix at 2000 gives the network fix; if only one exists,
					// that one is used.
					if (lastGpsLocation == null && lastNetworkLocation != null)
						broadcastLocation(lastNetworkLocation, false);
					else if (lastGpsLocation != null && lastNetworkLocation == null)
						broadcastLocation(lastGpsLocation, false);
					else if (lastGpsLocation != null) {
						if (lastGpsLocation.getTime() < lastNetworkLocation.getTime())
							broadcastLocation(lastNetworkLocation, false);
						else
							broadcastLocation(lastGpsLocation, false);
					}

					// Any earlier listeners are dropped first so a forced restart never leaves two
					// listeners on one sensor.
					if (pressureListener != null) {
						sensorManager.unregisterListener(pressureListener);
						pressureListener = null;
					}

					if (temperatureListener != null) {
						sensorManager.unregisterListener(temperatureListener);
						temperatureListener = null;
					}


					pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
					Logger.info("MyTrails", "TrackerGps: Pressure sensor: " + pressureSensor);
					// The pressure listener is needed for raw pressure logging or for the
					// altimeter; altimeter is on by default.
					if (pressureSensor != null && (prefs.getBoolean("pressure", false) || prefs.getBoolean("altimeter", true))) {
						pressureListener = new PressureSensorListener("pressure", temporalResolution, prefs.getBoolean("altimeter", true));
						// temporalResolution is in ms, so multiplying by 1000 gives the sampling
						// period in microseconds that registerListener expects.
						sensorManager.registerListener(pressureListener, pressureSensor, temporalResolution * 1000);
					}

					temperatureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
					Logger.info("MyTrails", "TrackerGps: Temperature sensor: " + temperatureSensor);
					if (temperatureSensor != null && prefs.getBoolean("temperature", false)) {
						temperatureListener = new SensorLogger("temperature", temporalResolution);
						sensorManager.registerListener(temperatureListener, temperatureSensor, temporalResolution * 1000);
					}


					// The start counts as the last location time, so the 3-minute start timeout
					// runs from here.
					lastLocationTime = SystemClock.uptimeMillis();
					resolutionWatchdog = new Runnable() {
						@Override
						public void run() {
							// A stale last fix makes the base class treat the tracker as stopped,
							// and onTrackerStopped then restarts quick start.
							if (lastLocation != null && AppUtil.isLocationStale(lastLocation, locationTimeoutMs)) {
								onTrackerStopped();
							}

							// Fires when no fix has come within gpsStartTimeoutMs, or when a
							// non-AVAILABLE status is older than gpsFixTimeoutMs; while
							// lastGpsStatusTime is Long.MAX_VALUE the second difference is
							// negative.
							if (SystemClock.uptimeMillis() - lastLocationTime > gpsStartTimeoutMs ||
									SystemClock.uptimeMillis() - lastGpsStatusTime > gpsFixTimeoutMs) {
								// The notification is shown once until a fix or an AVAILABLE
								// status cancels it, and never when the user turned GPS warnings
								// off.
								if (!gpsFailedShown && !prefs.getBoolean("gps_no_warning", false)) {
									Logger.debug("MyTrails", "TrackerGps: GPS missing: " +
											(SystemClock.uptimeMillis() - lastLocationTime) / 1000 +
											"s since last location - " +
											(SystemClock.uptimeMillis() - lastGpsStatusTime) / 1000 +
											" since GPS was reported not functional");

									// Tapping the notification opens the Help activity on a page
									// about tracks that stop recording.
									CharSequence text = getText(R.string.gps_failed);

									// The PendingIntent to launch our activity if the user selects this notification
									PendingIntent contentIntent = PendingIntent.getActivity(TrackerGps.this, R.string.gps_failed,
											new Intent(TrackerGps.this, Help.class).putExtra("url",
													AppUtil.toFrenchUrl("https://www.hikingapp.example/why-does-my-phone-sometime-stop-recording-the-track/?template=simple")),
											0);

									// Uses the high-priority tracking channel with vibration so
									// the failure reaches the user while the screen is off.
									NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), MyTrailsApp.ChannelType.tracking_high.name());
									notificationBuilder.setOngoing(false);
									notificationBuilder.setAutoCancel(true);
									notificationBuilder.setVibrate(new long[]{1000});
									notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
									notificationBuilder.setUsesChronometer(true);
									notificationBuilder.setSmallIcon(android.R.drawable.stat_notify_error);
									notificationBuilder.setTicker(text);
									notificationBuilder.setContentTitle(text);
									notificationBuilder.setContentText(getText(R.string.gps_failed_content));
									notificationBuilder.setContentIntent(contentIntent);
									try {
										// gpsFailedShown is set only when notify succeeds, so a
										// failed attempt is retried on the next watchdog run.
										notificationManager.notify(R.string.gps_failed, notificationBuilder.build());

										gpsFailedShown = true;
									} catch (Exception e) {
										Logger.errorWithThrowable("MyTrails", "TrackerGps: ", e);
									}

									// The last fix gets an accuracy of 61, just above the 60 m
									// limit that onLocationChanged uses to leave quick start.
									if (lastLocation != null)
										lastLocation.setAccuracy(61);
								}
							}
							// Re-posts itself, so the check repeats every locationTimeoutMs until
							// removeCallbacks runs on stop.
							handler.postDelayed(this, locationTimeoutMs);
						}
					};
					handler.postDelayed(resolutionWatchdog, locationTimeoutMs);
				}
				// Reached only if no early return happened; a SecurityException skips it, so the
				// next call retries.
				locationRequested = enabled;
			}
		} catch (SecurityException se) {
			Logger.errorWithThrowable("MyTrails", "TrackerGps: onNeedLocation", se);
		}
	}

	@Override
	public void setGeoidHeight(float geoidHeight, Location location) {
		if (trackerDebug)
			Logger.debug("MyTrails", "TrackerGps: setGeoidHeight " + location + " - " + AppUtil.describeLocation(lastLocation));
		// A null location falls back to lastLocation; with neither, the height is dropped and the
		// NMEA listener stays registered to try again.
		if (location != null || lastLocation != null) {
			super.setGeoidHeight(geoidHeight, location == null ? lastLocation : location);

			// Unregister the NMEA listener once a geoid height is known
			if (nmeaListener != null) {
				if (trackerDebug)
					Logger.debug("MyTrails", "TrackerGps: remove nmeaListener");
				// Removal must use the same API family as registration in isGeoidStale; before API
				// 24 the legacy method is called by reflection.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					locationManager.removeNmeaListener((OnNmeaMessageListener) nmeaListener);
				} else {
					try {
						Method removeNmeaListener = LocationManager.class.getMethod("removeNmeaListener", new Class[]{GpsStatus.NmeaListener.class});
						removeNmeaListener.invoke(locationManager, nmeaListener);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Cleared even if reflection failed, so a later isGeoidStale registers a fresh
				// listener.
				nmeaListener = null;
			}
		}
	}

	@Override
	public boolean isGeoidStale() {
		if (trackerDebug)
			Logger.debug("MyTrails", "TrackerGps: updateGeoidHeight " + nmeaListener + " - " + geoidFromNmea);
		// Registers at most one NMEA listener at a time; it stays until setGeoidHeight receives a
		// height.
		if (nmeaListener == null) {
			if (trackerDebug)
				Logger.debug("MyTrails", "TrackerGps: updateGeoidHeight starting nmeaListener");
			// API 24+ uses OnNmeaMessageListener; older releases use GpsStatus.NmeaListener, whose
			// argument order differs, and both forward to handleNmeaSentence.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				nmeaListener = new OnNmeaMessageListener() {
					@Override
					public void onNmeaMessage(String message, long timestamp) {
						handleNmeaSentence(timestamp, message);
					}
				};
			} else {
				nmeaListener = new GpsStatus.NmeaListener() {
					@Override
					public void onNmeaReceived(long timestamp, String nmea) {
						handleNmeaSentence(timestamp, nmea);
					}
				};
			}
			// Failures are only logged, so nmeaListener can be non-null while nothing is
			// registered, and no second attempt happens until setGeoidHeight clears it.
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					locationManager.addNmeaListener((OnNmeaMessageListener) nmeaListener);
				} else {
					Method addNmeaListener = LocationManager.class.getMethod("addNmeaListener", new Class[]{GpsStatus.NmeaListener.class});
					addNmeaListener.invoke(locationManager, nmeaListener);
				}
			} catch (SecurityException e) {
				Logger.errorWithThrowable("MyTrails", "TrackerGps: updateGeoidHeight", e);
			} catch (Exception e) {
				Logger.errorWithThrowable("MyTrails", "TrackerGps: updateGeoidHeight", e);
			}
		}
		// Reports whether a geoid height has already come from NMEA, not whether one is on its
		// way.
		return geoidFromNmea;
	}

	@Override
	public boolean isReadingTemperature() {
		return temperatureListener != null;
	}

	@Override
	public boolean hasTemperatureSensor() {
		// Reports whether a sensor was found, not whether it is being read; isReadingTemperature
		// covers that.
		boolean onWatch = temperatureSensor != null;
		return onWatch;
	}

	/**
	 * Checks whether a GPS provider exists and updates the GPS state accordingly
	 */
	@Override
	public void onTrackerStarted() {
		// getProvider may throw on some devices, so every Throwable is caught and the provider
		// stays null.
		LocationProvider provider = null;
		try {
			provider = locationManager.getProvider(LocationManager.GPS_PROVIDER);
			Logger.debug("MyTrails", "TrackerGps: onCreateTracker GPS provider: " + provider + (provider == null ? "" : " - " + provider.getName() + " - " + provider.supportsAltitude()));
		} catch (Throwable e) {
			Logger.warningWithThrowable("MyTrails", "TrackerGps: onCreateTracker", e);
		}
		boolean hasProvider = provider != null;
		trackerEnabled = hasProvider;

		// The GPS state is pushed when there is no provider or when it was not yet enabled, so an
		// enabled state is not reset on each start.
		if (!trackerEnabled || !gpsEnabled) {
			setGpsEnabled(hasProvider);
		}
	}

	@Override
	public void onTrackerStopped() {
		super.onTrackerStopped();

		// Goes back to 0 ms/0 m updates so the next fix comes as fast as possible.
		setGpsQuickStart(true);

		// Try forcing new update
		if (locationManager != null) {
			try {
				Location lastKnownGpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				// A last known fix no older than locationTimeoutMs is fed in at once instead of
				// waiting for the receiver.
				if (lastKnownGpsLocation != null &&
						!AppUtil.isLocationStale(lastKnownGpsLocation, locationTimeoutMs))
					onLocationChanged(lastKnownGpsLocation);
			} catch (SecurityException se) {
				Logger.errorWithThrowable("MyTrails", "TrackerGps: forceLocationUpdate", se);
			}
		}
	}

	/**
	 * Converts pressure to an altitude relative to the calibration point with the barometric
	 * formula, using the calibrated temperature or 25 °C. Example: reference 1013 hPa, reading
	 * 1000 hPa, 25 °C gives (1013/1000)^0.19022 − 1 ≈ 0.00246, times 298.15/0.0065 ≈ 112, so
	 * referenceAltitude + 112.
	 */
	public int altitudeFromPressure(float pressure) {
		int temperature = localTemperature;
		if (temperature == Integer.MIN_VALUE)
			temperature = 25;

		// Barometric formula
		double lapseRate = 0.0065; // K/m
		// referencePressure must be nonzero for a meaningful result; callers check
		// isAltimeterCalibrated or referencePressure first.
		double pressureRatio = Math.pow(referencePressure / pressure, 0.19022256135940552) - 1.0;
		// The cast truncates toward zero, so 112.8 becomes 112.
		return referenceAltitude + (int) (pressureRatio * (temperature + 273.15) / lapseRate);
	}

	@Override
	@SuppressLint("MissingPermission")
	public void onGpsStatusChanged(int event) {
		// Passing the previous object lets the LocationManager refill it rather than allocate a
		// new GpsStatus on each event.
		gpsStatus = locationManager.getGpsStatus(gpsStatus);
	}

	@Override
	public void onLocationChanged(Location location) {
		// The declination is fixed from the first fix with altitude and is not recomputed when the
		// user moves.
		if (geomagneticField == null && location.hasAltitude()) {
			geomagneticField = new GeomagneticField((float) location.getLatitude(), (float) location.getLongitude(), (float) location.getAltitude(), System.currentTimeMillis());
			Logger.info("MyTrails", "TrackerGps: Magnetic declination: " + geomagneticField.getDeclination());
		}
		// Each fix resets the start timeout that the watchdog checks.
		lastLocationTime = SystemClock.uptimeMillis();
		if (gpsFailedShown) {
			cancelGpsFailedNotification();
		}

		setGpsEnabled(true);

		// Quick start ends with the first fix whose accuracy is 60 m or better, and GPS is then
		// re-requested with the configured resolution.
		if (quickStartFlag != null && quickStartFlag && location.hasAccuracy() && location.getAccuracy() <= 60)
			setGpsQuickStart(false);

		// Runs after the local state is updated, so the base class sees quick start and the
		// failure notification already settled.
		super.onLocationChanged(location);
	}

	@Override
	public void onProviderDisabled(String provider) {
		Logger.debug("MyTrails", "TrackerGps: onProviderDisabled");

		// Losing the provider ends the current track segment.
		setGpsEnabled(false);
		finishTrack();

		if (!prefs.getBoolean("gps_no_warning", false)) {
			// The toast is posted through handler rather than shown from inside the callback.
			handler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(TrackerGps.this, R.string.no_gps, Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
		Logger.debug("MyTrails", "TrackerGps: onProviderEnabled");
		setGpsEnabled(true);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Filter settings are reloaded as a pair, because loadCompassSettings builds a new moving
		// average and alpha together.
		if (key.equals("long_compass_filter1") || key.equals(Preference2.COMPASS_LOW_PASS_FILTER.key)) {
			loadCompassSettings();
		} else if (key.equals("correct_declination")) {
			correctDeclination = sharedPreferences.getBoolean("correct_declination", true);
		} else if (key.equals("reverse_compass")) {
			reverseCompass = sharedPreferences.getBoolean("reverse_compass", false);
		} else if (locationRequested && (key.equals("spatial_resolution") || key.equals("temporal_resolution") || key.equals("altimeter") || key.equals("pressure") || key.equals("temperature"))) {
			// Forced off then on, so resolution and sensor preferences take effect while location
			// is already running.
			setLocationUpdates(false, true);
			setLocationUpdates(true, true);
		}
		super.onSharedPreferenceChanged(sharedPreferences, key);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Logger.debug("MyTrails", "TrackerGps: onStatusChanged " + provider + " - " + status + " - " + AppUtil.describeBundle(extras));
		// Only non-AVAILABLE states start the fix timeout; AVAILABLE cancels the notification and
		// resets lastGpsStatusTime to Long.MAX_VALUE.
		if (status != LocationProvider.AVAILABLE) {
			Logger.debug("MyTrails", "TrackerGps: onStatusChanged " + provider + " - " + status + " - " + AppUtil.describeBundle(extras));
			lastGpsStatusTime = SystemClock.uptimeMillis();
		} else {
			cancelGpsFailedNotification();
		}
	}

	/**
	 * Sets the altimeter reference from the pressure stored on lastLocation and the given
	 * elevation and temperature, then backfills recorded points and adds a calibration waypoint.
	 * lastLocation and its extras must exist, otherwise this throws.
	 */
	public void calibrateAltitude(int elevation, int temperature) {
		referencePressure = lastLocation.getExtras().getFloat("pressure");
		// A zero pressure means no reading has reached lastLocation yet, so nothing changes.
		if (referencePressure != 0) {
			Logger.info("MyTrails", "TrackerGps: calibrateAltitude " + elevation + ", pressure " + referencePressure + ", temperature " + temperature);

			referenceAltitude = elevation;
			localTemperature = temperature;
			calibrationLocation = new Location(lastLocation);
			// Starts a 60-minute period during which PressureSensorListener skips recalibrating
			// near this spot, with a check every 5 minutes.
			calibrationUntil = SystemClock.elapsedRealtime() + 60 * DateUtils.MINUTE_IN_MILLIS;
			calibrationCheckUntil = SystemClock.elapsedRealtime() + 5 * DateUtils.MINUTE_IN_MILLIS;

			// The current fix gets the calibrated elevation at once instead of waiting for the
			// next pressure sample.
			lastLocation.getExtras().putFloat("altimeter", elevation);
			if (isRecording() && track.hasAltimeter()) {
				boolean retrace = false;
				// Walks backwards from the newest point and fills points that have pressure but no
				// altimeter value (Short.MIN_VALUE); it stops at the first point that has a value,
				// is a break, or has zero pressure.
				if (track.hasPressure()) {
					// Recalculate altimeter for the last track points that don't already have an altimeter value
					for (int i = track.size2() - 1; i >= 0; i--) {
						short pressure = (short) track.getPressure(i);
						if (track.getAltimeter(i) != Short.MIN_VALUE || track.isBreak(i) || pressure == 0) {
							Logger.debug("MyTrails", "TrackerGps: calibrateAltitude done from " + i + " to " + track.size2());
							break;
						}

						track.setAltimeter(i, (short) altitudeFromPressure(pressure));
						retrace = true;
					}
				}
				// Backfilled points are saved again; otherwise a jump of more than 10 m from the
				// last altimeter value in a track of more than 2 points ends the segment, so the
				// curve does not show a step.
				if (retrace) {
					Logger.debug("MyTrails", "TrackerGps: calibrateAltitude resave trace");
					archiveTrack();
				} else if (track.size2() > 2 && Math.abs(elevation - track.getAltimeter(track.size2() - 1)) > 10) {
					Logger.debug("MyTrails", "TrackerGps: calibrateAltitude inserting break");
					finishTrack();
				}

				// The -1 passed to Waypoint marks a new waypoint; its name carries the calibration
				// time and its description the elevation, pressure and temperature in the user's
				// units.
				Waypoint waypoint = new Waypoint(-1);
				waypoint.setLatitude(lastLocation.getLatitude());
				waypoint.setLongitude(lastLocation.getLongitude());
				waypoint.setAltitude(elevation);
				waypoint.setTime(System.currentTimeMillis());
				waypoint.setUseTrackColor(true);
				waypoint.setName(getString(R.string.calibration_name, DateUtils.formatDateTime(this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE)));
				waypoint.setDescription(getString(R.string.calibration_description,
						UnitConversion.formatAltitude(elevation, UnitConversion.Quantity.ALTITUDE.preferredUnit()) +
								UnitConversion.Quantity.ALTITUDE.preferredUnit().getLabel(this),
						UnitConversion.formatPressure(referencePressure, UnitConversion.Quantity.PRESSURE.preferredUnit()) +
								UnitConversion.Quantity.PRESSURE.preferredUnit().getLabel(this),
						UnitConversion.formatTemperature(localTemperature, UnitConversion.Quantity.TEMPERATURE.preferredUnit()) +
								UnitConversion.Quantity.TEMPERATURE.preferredUnit().getLabel(this)));
				waypoint.setPhotoCount(1);
				// The waypoint is saved only while a track with altimeter data is recording.
				trackManager.save(waypoint);

				Logger.debug("MyTrails", "TrackerGps: calibrateAltitude added waypoint " + waypoint);
			}
		} else {
			Logger.info("MyTrails", "TrackerGps: no reference pressure");
		}
	}

	/**
	 * Writes the first value of each sensor event into lastLocation's extras under the sensor
	 * name, with no more than one sample per interval.
	 */
	class SensorLogger implements SensorEventListener {
		String sensorName;
		int sensorIntervalUs;
		long lastSampleTime = 0L;

		/**
		 * The value passed in is temporalResolution in ms; onSensorChanged multiplies it by
		 * 1,000,000 so it compares with event timestamps in nanoseconds.
		 */
		SensorLogger(String name, int intervalS) {
			sensorName = name;
			sensorIntervalUs = intervalS;
		}

		/**
		 * Example: an interval of 1000 ms allows one sample per 1,000,000,000 ns of event time;
		 * the first event always passes because lastSampleTime starts at 0.
		 */
		@Override
		public void onSensorChanged(SensorEvent event) {
			// Implement a hard limit on how often any listener will be allowed to broadcast events
			if (lastSampleTime != 0L && event.timestamp - lastSampleTime < sensorIntervalUs * 1000000L)
				return;

			lastSampleTime = event.timestamp;
			if (trackerDebug)
				Logger.debug("MyTrails", "TrackerGps: onSensorChanged " + sensorName + ": " + event.values[0]);
			// Samples that arrive before any fix are dropped, because they are stored only on
			// lastLocation.
			if (lastLocation != null) {
				lastLocation.getExtras().putFloat(sensorName, event.values[0]);
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	}

	/**
	 * Adds optional smoothing to pressure samples, derives the altimeter value from them and
	 * schedules automatic or user-requested calibration.
	 */
	class PressureSensorListener extends SensorLogger {

		/**
		 * Average over 5 samples when the pressure_filter preference is on, which is the default.
		 */
		MovingAverage pressureFilter = null;

		boolean altimeterEnabled = false;

		PressureSensorListener(String name, int interval, boolean altimeterEnabled) {
			super(name, interval);

			this.altimeterEnabled = altimeterEnabled;
			if (prefs.getBoolean("pressure_filter", true)) {
				pressureFilter = new MovingAverage(5);
			}
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// Implement a hard limit on how often any listener will be allowed to broadcast events
			if (lastSampleTime != 0L && event.timestamp - lastSampleTime < sensorIntervalUs * 1000000L)
				return;

			// Rate limiting comes first so dropped events do not enter the average; the smoothed
			// value replaces the raw one before the superclass stores it.
			if (pressureFilter != null)
				event.values[0] = pressureFilter.addSample(event.values[0]);
			// The superclass repeats the rate check, which passes because lastSampleTime has not
			// changed since the check above.
			super.onSensorChanged(event);
			if (altimeterEnabled && lastLocation != null) {

				// Calibration and the altimeter value are computed only while the current fix has
				// a GPS altitude.
				if (lastLocation.hasAltitude()) {
					// Runs when either the 60-minute calibration period or the 5-minute check
					// period has ended.
					if (SystemClock.elapsedRealtime() > calibrationUntil || SystemClock.elapsedRealtime() > calibrationCheckUntil) {

						boolean calibrate = true;
						// Inside the calibration period only the check has expired; the next check
						// is set 5 minutes ahead, and recalibration is skipped while the user
						// stays within 20000 of the calibration point.
						if (calibrationLocation != null && SystemClock.elapsedRealtime() <= calibrationUntil) {
							calibrationCheckUntil = SystemClock.elapsedRealtime() + 5 * DateUtils.MINUTE_IN_MILLIS;
							if (UnitConversion.haversineDistance(calibrationLocation.getLatitude() * Math.PI / 180.0, calibrationLocation.getLongitude() * Math.PI / 180.0,
									lastLocation.getLatitude() * Math.PI / 180.0, lastLocation.getLongitude() * Math.PI / 180.0) < 20000)
								calibrate = false;
						}
						if (calibrate) {
							// Both periods are pushed forward before the thread starts, so later
							// samples do not start more lookups while this one is running.
							calibrationUntil = SystemClock.elapsedRealtime() + 60 * DateUtils.MINUTE_IN_MILLIS;
							calibrationCheckUntil = SystemClock.elapsedRealtime() + 5 * DateUtils.MINUTE_IN_MILLIS;

							// The network lookups run off the handler's thread, and the result is
							// posted back through handler.
							new Thread() {
								@Override
								public void run() {
									ResponseBody response = null;
									try {
										// Both values are reset to their "unknown" markers first,
										// so a failed lookup can be detected afterwards.
										localTemperature = Integer.MIN_VALUE;
										defaultReferenceAltitude = Short.MIN_VALUE;
										String wundergroundKey = prefs.getString("wunderground_key", "");
										if (wundergroundKey.length() == 0) wundergroundKey = "YOUR_WUNDERGROUND_API_KEY";
										// Locale.US keeps a dot as the decimal separator in the
										// coordinates, whatever the device locale.
										String url = String.format(Locale.US, "https://api.wunderground.com/api/" + wundergroundKey + "/conditions/q/%.5f,%.5f.json", lastLocation.getLatitude(), lastLocation.getLongitude());
										// The API key is left out of the log
										Logger.debug("MyTrails", "TrackerGps: Look up conditions " + url.replace(wundergroundKey, "***"));
										// A 5-second connect timeout on a copy of the shared
										// client bounds how long a slow server can block this
										// thread.
										OkHttpClient client = MyTrailsApp.getBaseHttpClient().newBuilder().connectTimeout(5, TimeUnit.SECONDS).build();
										Request request = new Request.Builder().url(url).build();
										response = client.newCall(request).execute().body();
										// A missing current_observation or temp_c throws, is
										// logged, and leaves localTemperature unknown.
										org.json.simple.JSONObject responseObject = (org.json.simple.JSONObject) new org.json.simple.parser.JSONParser().parse(response.charStream());
										Logger.debug("MyTrails", "TrackerGps: Conditions " + responseObject.toJSONString());
										org.json.simple.JSONObject current = (org.json.simple.JSONObject) responseObject.get("current_observation");
										localTemperature = ((Number) current.get("temp_c")).intValue();
										Logger.info("MyTrails", "TrackerGps: Local temperature " + localTemperature);
									} catch (Exception e) {
										Logger.errorWithThrowable("MyTrails", "TrackerGps: ", e);
									} finally {
										AppUtil.closeQuietly(response);
									}

									try {
										// The elevation lookup runs even if the weather lookup
										// failed.
										defaultReferenceAltitude = GoogleApi.getElevation(lastLocation.getLatitude(), lastLocation.getLongitude());
										Logger.info("MyTrails", "TrackerGps: Default reference altitude " + defaultReferenceAltitude);
									} catch (Exception e) {
										Logger.errorWithThrowable("MyTrails", "TrackerGps: ", e);
									}

									handler.post(new Runnable() {
										@Override
										public void run() {
											// With automatic calibration on, the values are
											// applied directly; otherwise the user gets a
											// notification that opens the main activity with a
											// calibrate action.
											if (prefs.getBoolean("altimeter_auto_calibrate", false)) {
												// Once calibrated, recalibration needs both the
												// elevation and the temperature; if either is
												// missing, the period is shortened to 5 minutes so
												// it is tried again soon.
												if (calibrationLocation != null && (defaultReferenceAltitude == Short.MIN_VALUE || localTemperature == Integer.MIN_VALUE)) {
													calibrationUntil = SystemClock.elapsedRealtime() + 5 * DateUtils.MINUTE_IN_MILLIS;
													Logger.debug("MyTrails", "TrackerGps: Missing reference data to recalibrate, skipping");
												} else if (defaultReferenceAltitude == Short.MIN_VALUE && !lastLocation.hasAltitude()) {
													// On a first calibration, the GPS altitude can stand
													// in for the missing elevation, but if that is
													// absent too the attempt is retried in 5 minutes.
													calibrationUntil = SystemClock.elapsedRealtime() + 5 * DateUtils.MINUTE_IN_MILLIS;
													Logger.debug("MyTrails", "TrackerGps: Missing reference altitude to recalibrate, skipping");
												} else {
													// Prefers the looked-up elevation over the GPS
													// altitude, and falls back to 25 °C for an unknown
													// temperature.
													int referenceAltitudeHere = defaultReferenceAltitude == Short.MIN_VALUE ? (int) lastLocation.getAltitude() : defaultReferenceAltitude;
													calibrateAltitude(referenceAltitudeHere, localTemperature == Integer.MIN_VALUE ? 25 : localTemperature);
												}
											} else {
												// The PendingIntent to launch our activity if the user selects this notification
												PendingIntent contentIntent = PendingIntent.getActivity(TrackerGps.this, R.string.calibrate_altimeter,
														new Intent(TrackerGps.this, MyTrails.class)
																.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
																.putExtra("action", "calibrate"),
														PendingIntent.FLAG_UPDATE_CURRENT);

												CharSequence text = getText(R.string.calibrate_altimeter);

												NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), MyTrailsApp.ChannelType.tracking_high.name());
												notificationBuilder.setOngoing(false);
												notificationBuilder.setAutoCancel(true);
												notificationBuilder.setVibrate(new long[]{1000});
												notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
												notificationBuilder.setUsesChronometer(true);
												notificationBuilder.setSmallIcon(R.drawable.ic_stat_calibrate);
												notificationBuilder.setTicker(text);
												notificationBuilder.setContentTitle(text);
												notificationBuilder.setContentText(getText(R.string.calibrate_altimeter_content));
												notificationBuilder.setContentIntent(contentIntent);
												try {
													// The notification id is the string resource id,
													// which lets cancelCalibrateNotification remove it.
													notificationManager.notify(R.string.calibrate_altimeter, notificationBuilder.build());
												} catch (Exception e) {
													Logger.errorWithThrowable("MyTrails", "TrackerGps: ", e);
												}
											}
										}
									});
								}
							}.start();
						}
					}
					// The altimeter extra is written only after a calibration, using the smoothed
					// pressure.
					if (referencePressure != 0) {
						lastLocation.getExtras().putFloat("altimeter", altitudeFromPressure(event.values[0]));
					}
				}
			}
		}
	}

	protected float[] copyValues(float[] input, float[] output) {
		for (int i = 0; i < input.length; i++) {
			output[i] = input[i];
		}
		return output;
	}

	/**
	 * Normalizes the heading to 0–359 degrees by adding a multiple of 360 before taking the
	 * remainder. Example: −30 gives 35970 % 360 = 330. Without an active compass it returns the
	 * byte 1.
	 */
	public Number getHeadingNumber() {
		if (isRecordingAllowed())
			return (getCompassHeading() + 360 * 100) % 360;
		return (byte) 1;
	}

	public int countUsedSatellites() {
		int number = -1;
		// Copies the field because onGpsStatusChanged may replace it while the satellites are
		// counted.
		GpsStatus temp = gpsStatus;
		if (temp != null) {
			number = 0;
			Iterable<GpsSatellite> satellites = temp.getSatellites();
			Iterator<GpsSatellite> satI = satellites.iterator();
			while (satI.hasNext()) {
				GpsSatellite gpss = satI.next();
				if (gpss.usedInFix()) {
					number++;
				}
			}
		}
		// Returns −1 when no status has arrived yet and 0 or more otherwise.
		return number;
	}

	public synchronized void loadCompassSettings() {
		// When long_compass_filter1 is missing, it is derived from the older boolean preference:
		// 15 when it was on or absent, 5 when off.
		if (!prefs.contains("long_compass_filter1"))
			prefs.edit().putString("long_compass_filter1", prefs.getBoolean("long_compass_filter", true) ? "15" : "5").apply();
		// A new moving average starts empty, so the smoothed heading restarts from the next
		// sample.
		headingFilter = new MovingAverage(Preference2.COMPASS_MOVING_AVERAGE.getInt2());
		// Example: a preference value of 30 gives alpha 0.3, and 100 gives 1.0, which copies raw
		// values.
		filterAlpha = Preference2.COMPASS_LOW_PASS_FILTER.getInt2() / 100F;
	}

	private synchronized void updateCompassHeading() {
		// Fails while the vectors are still zero or in free fall, and then the heading is left
		// unchanged.
		if (SensorManager.getRotationMatrix(rotationMatrix, null,
				accelerometerValues, magneticValues)) {

			int newHeading;
			// The screen rotation comes from the main activity and is 0 when it is not running;
			// rotations 0 and 2 remap the device Y axis to Z before the orientation is read.
			int orientation = MyTrails.getInstance() != null ? MyTrails.getInstance().orientation : 0;
			if (orientation != 0 && orientation != 2) {
				SensorManager.getOrientation(rotationMatrix, orientationAngles);
			} else {
				SensorManager.remapCoordinateSystem(rotationMatrix,
						SensorManager.AXIS_Y, SensorManager.AXIS_Z,
						remappedRotationMatrix);
				SensorManager.getOrientation(remappedRotationMatrix, orientationAngles);
			}

			// Radians to degrees
			newHeading = (int) (orientationAngles[0] * 57.29578F);
			// Adjusts the azimuth by ±90 degrees depending on the screen rotation, so the heading
			// follows the displayed orientation.
			if (orientation == 0)
				newHeading += 90;
			else if (orientation == 1 || orientation == 2)
				newHeading -= 90;
			else if (orientation == 3)
				newHeading += 90;

			if (correctDeclination && geomagneticField != null) {
				// Subtracts the declination of the first altitude fix, turning a magnetic bearing
				// into a true one.
				newHeading = (int) (newHeading - geomagneticField.getDeclination());
			}
			// Smooth the values
			if (headingFilter != null) {
				// Check so we don't have any wrap-around artifacts
				if (Math.abs(newHeading - compassHeading) > 180 && !headingFilter.isEmpty())
					newHeading += 360 * Math.round((compassHeading - newHeading) / 360F);
				// Moves the new value by a multiple of 360 toward the average before adding it.
				// Example: average 170 and new −175 differ by 345, and round(345/360) = 1 turns
				// −175 into 185, so the average does not swing through 0.
				compassHeading = headingFilter.addSample(newHeading);
			} else {
				compassHeading = newHeading;
			}

			// Sends the sign-adjusted heading, not the raw value, to notifyGeoidHeight.
			notifyGeoidHeight(getCompassHeading());

		}
	}

	private float getCompassHeading() {
		// Returns the negated heading unless reverse_compass is set.
		return reverseCompass ? compassHeading : -compassHeading;
	}

	/**
	 * Switches GPS between quick start (every fix, 0 ms/0 m) and the configured temporalResolution
	 * and spatialResolution; it acts only when the mode changes or quickStartFlag is null.
	 */
	protected void setGpsQuickStart(final boolean enable) {
		if (quickStartFlag == null || enable != quickStartFlag) {
			if (trackerDebug)
				Logger.debug("MyTrails", "TrackerGps: gpsQuickStart " + enable);

			quickStartFlag = enable;
			try {
				// Removes the current GPS request first, so only one request with the new
				// parameters remains.
				locationManager.removeUpdates(this);
			} catch (SecurityException e) {
				Logger.errorWithThrowable("MyTrails", "TrackerGps: gpsQuickStart", e);
			}

			// The new request is posted 500 ms later, and is dropped if the tracker was disabled
			// in the meantime.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!trackerEnabled)
						return;
					try {
						// The enable value is captured when the call is made, while the
						// resolutions are read when the runnable runs.
						locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, enable ? 0 : TrackerGps.this.temporalResolution,
								enable ? 0 : TrackerGps.this.spatialResolution, TrackerGps.this);
					} catch (SecurityException e) {
						Logger.errorWithThrowable("MyTrails", "TrackerGps: gpsQuickStart", e);
					}
				}
			}, 500);
		}
	}

	public void stopLocationListening() {
		locationManager.removeUpdates(this);
		// The one-shot network listener may already have removed itself; removing it again here
		// covers the case where no network fix arrived.
		if (networkLocationListener != null) {
			Logger.debug("MyTrails", "TrackerGps: onNeedLocation stopping network listener");
			locationManager.removeUpdates(networkLocationListener);
		}
	}

	/**
	 * Reads the geoid separation from GGA sentences: after a comma split, field 6 is the fix
	 * quality (0 means no fix) and field 11 the geoid height. Example: a sentence with 1 in field
	 * 6 and 47.2 in field 11 sets a geoid height of 47.2.
	 */
	public void handleNmeaSentence(long timestamp, String nmea) {
		try {
			if (nmea.startsWith("$GPGGA")) {
				String[] parts = nmea.split(",");
				// Sentences without a fix, too short, or with an empty field 11 are ignored; a
				// field that does not parse is caught and logged.
				if (parts.length >= 12 && parts[11].length() != 0 && !"0".equals(parts[6])) {
					Logger.debug("MyTrails", "TrackerGps: onNmeaReceived " + nmea);
					float geoidHeight = Float.parseFloat(parts[11]);
					if (trackerDebug)
						Logger.debug("MyTrails", "TrackerGps: setGeoidHeightFromNmea " + geoidHeight);
					geoidFromNmea = true;
					// Passes no location, so setGeoidHeight applies the height to lastLocation and
					// then removes this listener.
					setGeoidHeight(geoidHeight, null);
				}
			}
		} catch (Exception e) {
			Logger.errorWithThrowable("MyTrails", "TrackerGps: ", e);
		}
	}

	private void cancelGpsFailedNotification() {
		// Resets the fix timeout and the shown flag together, so the watchdog can notify again
		// after a later failure.
		lastGpsStatusTime = Long.MAX_VALUE;
		gpsFailedShown = false;

		try {
			notificationManager.cancel(R.string.gps_failed);
		} catch (Exception e) {
			Logger.errorWithThrowable("MyTrails", "TrackerGps: ", e);
		}
	}

	private void cancelCalibrateNotification() {
		try {
			notificationManager.cancel(R.string.calibrate_altimeter);
		} catch (Exception e) {
			Logger.errorWithThrowable("MyTrails", "TrackerGps: ", e);
		}
	}

	@Override
	public boolean hasPressureReading() {
		// True only when the pressure listener is registered and a nonzero pressure has been
		// stored on the current fix.
		return pressureListener != null && lastLocation != null && lastLocation.getExtras().getFloat("pressure") != 0;
	}
}
