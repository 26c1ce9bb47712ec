/*
 * Builds tile request URLs for several Google tile sources chosen by the inherited type value,
 * plus each type's zoom limits, default center and layer count. For types 1 and 6 (earth version)
 * and type 2 (terrain and road versions), initForRendering starts a background lookup at most once
 * per group. The lookup scrapes a version number from a web page into static fields shared by all
 * instances, then calls notifyAll on GoogleLoader.class. While the needed version is still
 * missing, getUrl waits on that same monitor for up to 10 s. It then builds the URL with a
 * round-robin server index.
 */
package com.norrelia.mytrails.loader;

import android.content.ContentValues;
import android.opengl.GLSurfaceView;

import com.norrelia.mytrails.MyTrailsApp;
import com.norrelia.mytrails.R;
import com.norrelia.mytrails.model.BasicLocation;
import com.norrelia.mytrails.model.TileKey;
import com.norrelia.mytrails.util.AppUtil;
import com.norrelia.mytrails.util.Logger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GoogleLoader extends TypeLoader {
	/**
	 * These defaults go into URLs until a lookup succeeds. Because they are static, a found value
	 * serves every instance. The Found and LookupStarted flags are never cleared, so each lookup
	 * group runs at most once per process.
	 */
	static int earthVersion = 802;
	static boolean earthVersionFound = false;
	static boolean earthLookupStarted = false;
	static int terrainVersion = 427;
	static int roadVersion = 427000000;
	static boolean terrainVersionFound = false;
	static boolean terrainLookupStarted = false;

	/**
	 * Read once when the class loads, so a later change of the device locale does not reach the hl
	 * parameter.
	 */
	static String systemLanguage = Locale.getDefault().getLanguage();

	/**
	 * Per-instance position in the server rotation; subclasses can change serverStep and
	 * serverCount to alter the sequence.
	 */
	private int serverCounter = 0;

	protected int serverStep = 1;
	protected int serverCount = 4;

	@Override
	public void initForRendering(int mapAreaWidth, int mapAreaHeight, GLSurfaceView view) {
		super.initForRendering(mapAreaWidth, mapAreaHeight, view);
		// && binds tighter than ||, so this reads: (type 1 or 6 with no earth version and no earth
		// lookup yet) or (type 2 with the same for terrain); no other type starts a lookup. The
		// started flag is set before the thread runs, so a second call cannot launch a duplicate
		// lookup.
		if ((type == 1 || type == 6) && !earthVersionFound && !earthLookupStarted || type == 2 && !terrainVersionFound && !terrainLookupStarted) {
			if (type == 1 || type == 6) {
				earthLookupStarted = true;
			} else {
				terrainLookupStarted = true;
			}
			// Scrapes the current tile versions from a Google Maps page, then wakes up waiting getUrl calls
			new Thread() {
				@Override
				public void run() {
					if (type == 1 || type == 6) {

						if (!earthVersionFound) {
							Response response = null;
							try {
								Logger.debug("MyTrails", "GoogleLoader: initForRendering trying to determine GoogleEarth version");
								Pattern pattern = Pattern.compile("\"//khms?\\d\\.google\\.com/kh/v\\\\u003d(\\d*)\"");
								OkHttpClient client = MyTrailsApp.getBaseHttpClient();
								Request.Builder req = new Request.Builder();
								req.url("https://www.google.com/maps?ll=45.639733,5.154073&spn=0.168148,0.154324&t=h&z=13&vpsrc=0&output=classic");
								response = client.newCall(req.build()).execute();
								okio.BufferedSource bs = response.body().source();
								String line;
								while ((line = bs.readUtf8Line()) != null) {
									Matcher matcher = pattern.matcher(line);
									if (matcher.find()) {
										// (\d*) may capture nothing, in which case parseInt
										// throws, the catch below logs it and the default version
										// stays in place.
										earthVersion = Integer.parseInt(matcher.group(1));
										earthVersionFound = true;
										Logger.debug("MyTrails", "GoogleLoader: initForRendering found earthVersion: " + earthVersion);
										break;
									}
								}
								if (!earthVersionFound) {
									Logger.error("MyTrails", "GoogleLoader: initForRendering failed to find earthVersion");
								}
							} catch (Throwable e) {
								Logger.errorWithThrowable("MyTrails", "GoogleLoader: initForRendering", e);
							} finally {
								AppUtil.closeQuietly(response);
							}
						}

					} else if (type == 2) {

						if (!terrainVersionFound) {
							Response response = null;
							try {
								Logger.debug("MyTrails", "GoogleLoader: initForRendering trying to determine Google terrain version");
								// Only group 1, the ep number, is used; the hex v value in group 2
								// is ignored.
								Pattern pattern = Pattern.compile("\"https://www.google.com/maps/vt/sxforms\\?ep\\\\u003d(\\d*)\\\\u0026v\\\\u003d([0123456789abcdef]*)\"");
								OkHttpClient client = MyTrailsApp.getBaseHttpClient();
								Request.Builder req = new Request.Builder();
								req.url("https://www.google.com/maps/@/data=!5m1!1e4?dg=dbrw&amp;newdg=1");
								response = client.newCall(req.build()).execute();
								okio.BufferedSource bs = response.body().source();
								String line;
								while ((line = bs.readUtf8Line()) != null) {
									Matcher matcher = pattern.matcher(line);
									if (matcher.find()) {
										terrainVersion = Integer.parseInt(matcher.group(1));
										// The road version is derived from the terrain version,
										// e.g. 427 becomes 427000000, the same relation as the
										// defaults.
										roadVersion = terrainVersion * 1000000;
										terrainVersionFound = true;
										Logger.debug("MyTrails", "GoogleLoader: initForRendering found terrainVersion: " + terrainVersion + " roadVersion: " + roadVersion);
										break;
									}
								}
								if (!terrainVersionFound) {
									Logger.error("MyTrails", "GoogleLoader: initForRendering failed to find terrainVersion");
								}
							} catch (Throwable e) {
								Logger.errorWithThrowable("MyTrails", "GoogleLoader: initForRendering", e);
							} finally {
								AppUtil.closeQuietly(response);
							}
						}
					}

					// Runs whether or not a version was found, so callers blocked in getUrl are
					// also released on failure and continue with the defaults.
					synchronized (GoogleLoader.class) {
						GoogleLoader.class.notifyAll();
					}

				}
			}.start();
		}
	}

	/**
	 * The version this map type uses has not been found yet.
	 */
	private boolean versionPending() {
		return (type == 1 || type == 6) && !earthVersionFound || type == 2 && !terrainVersionFound;
	}

	@Override
	public String getUrl(TileKey key, int tileIndex) {
		// Waits up to 10 s for the lookup and then continues with whatever version is stored. An
		// interrupt just ends the wait. The versions are checked again under the lock, so a
		// notifyAll sent before the wait began is not missed.
		if (versionPending()) {
			synchronized (GoogleLoader.class) {
				try {
					if (versionPending())
						GoogleLoader.class.wait(10000);
				} catch (InterruptedException e) {
				}
			}
		}

		StringBuilder sb = new StringBuilder("http://");

		// For type 1 with earthVersion 802, server counter 0 and key x=3, y=5, zoom 4, the result
		// uses host khm0 with path kh/v=802 and ends in x=3&y=5&z=4.
		switch (type) {
		case 0:
			sb.append("mt").append(nextServerIndex()).append(".google.com/vt/").append("hl=").append(systemLanguage).append("&x=");
			break;

		case 1:
			sb.append("khm").append(nextServerIndex()).append(".google.com/kh/v=").append(earthVersion).append("&x=");
			break;

		case 2:
			sb.append("mt").append(nextServerIndex()).append(".google.com/vt/lyrs=t@")
			.append(terrainVersion).append(",r@").append(roadVersion).append("&hl=").append(systemLanguage).append("&x=");
			break;

		case 3:
			sb.append("gt").append(nextServerIndex()).append(".google.com/mt/n=404&v=gwm.1479&x=");
			break;

		case 4:
			sb.append("mt").append(nextServerIndex()).append(".google.cn/vt/lyrs=m@146000000&hl=zh-CN&gl=cn&x=");
			break;

		case 5:
			sb.append("mt").append(nextServerIndex()).append(".gmaptiles.co.kr/mt/&x=");
			break;

		case 6:
			// Type 6 has two layers (see loadParams): tileIndex 0 uses the earth-version server,
			// and any other index uses the lyrs=h layer; each call advances the server rotation.
			if (tileIndex == 0) {
				sb.append("khm").append(nextServerIndex()).append(".google.com/kh/v=").append(earthVersion).append("&x=");
			} else {
				sb.append("mt").append(nextServerIndex()).append(".google.com/vt/lyrs=h").append("&hl=")
				.append(systemLanguage).append("&x=");
			}
			break;
		}
		sb.append(key.x).append("&y=").append(key.y).append("&z=").append(key.zoom);

		return sb.toString();
	}

	@Override
	public BasicLocation getDefaultCenter() {
		// Types 3, 4 and 5 have fixed centers; every other type uses the parent's.
		switch (type) {
		default:
			return super.getDefaultCenter();

		case 4:
			return new BasicLocation(39.906, 116.411); // Beijing

		case 5:
			return new BasicLocation(37.562, 126.974); // Seoul

		case 3:
			return new BasicLocation(36.80021, 10.18613);
		}
	}

	@Override
	public int getNameResId() {
		return R.string.google_copyright;
	}

	// Round-robins over the tile server index
	protected int nextServerIndex() {
		// Returns the current index, then advances by serverStep modulo serverCount. With step 1
		// and count 4, successive calls give 0, 1, 2, 3, 0; with step 2 they give 0, 2, 0, 2.
		int ret = serverCounter;
		serverCounter = (serverCounter += serverStep) % serverCount;
		return ret;
	}

	@Override
	public boolean isAvailable() {
		return false;
    }

	@Override
	public int getMaxZoom() {
		switch (type) {
		case 1:
			return 20;

		case 2:
			return 15;

		case 3:
			return 17;

		case 5:
			return 18;

		default:
			return 19;
		}
	}

	@Override
	public int getMinZoom() {
		switch (type) {
		case 3:
			return 1;

		case 5:
			return 2;

		default:
			return 0;
		}
	}

	@Override
	public void loadParams(ContentValues mMapValues) {
		super.loadParams(mMapValues);
		// Type 6 stacks two layers, matching the two tile sources getUrl picks between by
		// tileIndex; all other types use one.
		if (type == 6) {
			layerCount = 2;
		} else {
			layerCount = 1;
		}
	}
}
