package com.norrelia.mytrails.loader;

import android.opengl.GLSurfaceView;

import com.norrelia.mytrails.MyTrailsApp;
import com.norrelia.mytrails.model.BasicLocation;
import com.norrelia.mytrails.model.TileKey;
import com.norrelia.mytrails.util.AppUtil;
import com.norrelia.mytrails.util.Logger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSource;

/**
 * The tile base URL is not fixed. It is read once from a remote script and kept in a static shared
 * by all instances.
 */
public class MyTopoLoader extends WebLoader {
	public static volatile String baseUrl;
	public static boolean initStarted;
	
	@Override
	public void initForRendering(int screenWidth, int screenHeight, GLSurfaceView view) {
		super.initForRendering(screenWidth, screenHeight, view);
		// initStarted keeps later calls from starting another fetch while one runs. A fetch that
		// finds no base URL clears it, so the next call tries again.
		if (baseUrl == null && !initStarted) {
			initStarted = true;
			Thread thread = new Thread() {
				@Override
				public void run() {
					Response response = null;
					try {
						OkHttpClient client = MyTrailsApp.getBaseHttpClient();
	        			Request.Builder request = new Request.Builder();
	        			request.url("http://www.mytopo.com/google/mytopo.js");
						response = client.newCall(request.build()).execute();
						BufferedSource source = response.body().source();
						String line;
						while ((line = source.readUtf8Line()) != null) {
							if (line.startsWith("tileMytopo.myBaseURL")) {
								// The URL is the text between the first and last single quote on
								// that line.
								baseUrl = line.substring(line.indexOf("'") + 1, line.lastIndexOf("'"));
								Logger.debug("MyTrails", "MyTopoLoader: Found baseUrl: " + baseUrl);
								break;
							}
						}
					} catch (Throwable tr) {
						Logger.errorWithThrowable("MyTrails", "MyTopoLoader: initForRendering", tr);
					} finally {
						AppUtil.closeQuietly(response);
					}
					// This notifies even after a failure, so a waiting getUrl wakes at once
					// instead of running out its timeout.
					synchronized (MyTopoLoader.class) {
						if (baseUrl == null)
							initStarted = false;
						MyTopoLoader.class.notifyAll();
					}
				}
			};
			thread.start();
		}
	}

	@Override
	public String getUrl(TileKey tk, int loaderCode) {
		// Wait for the base URL
		if (baseUrl == null) {
			synchronized (MyTopoLoader.class) {
				try {
					Logger.debug("MyTrails", "MyTopoLoader: getUrl WAIT START");
					// While a fetch runs, it waits at most 10 seconds and is woken early when the
					// fetch thread finishes.
					if (baseUrl == null && initStarted) {
						MyTopoLoader.class.wait(10 * 1000);
					}
					Logger.debug("MyTrails", "MyTopoLoader: getUrl WAIT END");
				} catch (InterruptedException e) {
					Logger.errorWithThrowable("MyTrails", "MyTopoLoader: getUrl interrupted", e);
				}
			}
		}
		// Without a base URL there is no tile URL.
		return baseUrl == null ? null : baseUrl + tk.zoom + "/" + tk.x + "/" + tk.y + ".jpg";
	}

	@Override
	public BasicLocation getDefaultCenter() {
		return new BasicLocation(38.897621, -77.036551);
	}

	@Override
	public int getMaxZoom() {
		return 16;
	}

	@Override
	public int getMinZoom() {
		return 6;
	}
}
