/*
 * Downloads map tiles over HTTP for subclasses that build a URL per tile and layer, keeps them in
 * a disk cache, and decodes them into pooled bitmaps. loadTileData first asks TileCacheManager for
 * a cached copy. On a miss it either downloads one layer (raw bytes are saved to the cache file
 * and then decoded) or draws further layers over layer 0 and saves the result once. It reports 0
 * for loaded, 1 for a permanent failure and 2 for try again later; the download methods use -1 to
 * mark a transient failure. A static connect timeout, shared by all loaders, grows after socket
 * timeouts and falls back after many successful requests.
 */
package com.norrelia.mytrails.loader;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;

import com.norrelia.mytrails.MyTrailsApp;
import com.norrelia.mytrails.manager.TileCacheManager;
import com.norrelia.mytrails.model.TileKey;
import com.norrelia.mytrails.util.AppUtil;
import com.norrelia.mytrails.util.Logger;
import com.norrelia.mytrails.util.PoolableBitmap;
import com.norrelia.mytrails.util.PoolableBitmapOptions;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

public abstract class WebLoader extends TileLoader {
	
	/**
	 * Connect timeout in milliseconds, shared by every WebLoader; at 5000 the base client is used
	 * unchanged.
	 */
	private static int timeoutMs = 5000;
	/**
	 * Requests made through getHttpClient since the last connection timeout.
	 */
	private static int requestCount = 0;
	/**
	 * Values other than 1 route loadTileData to loadMultiLayerBitmap, which fetches layers 0 to
	 * layerCount-1.
	 */
	public int layerCount = 1;
	/**
	 * Consecutive transient failures: the first ten return 2 (retry), later ones return 1 until a
	 * tile loads with code 200.
	 */
	int errorCount = 0;
	/**
	 * Uptime of the last logged error response, used to rate-limit handleErrorCode.
	 */
	long lastErrorTime = 0;
	String cookieInitUrl = null;
	String contentTypeOverride = null;
	/**
	 * Written by the cookie thread started in initForRendering and read by addRequestHeaders on
	 * download threads.
	 */
	String cookie = null;
	boolean cookieInitStarted = false;

	String referer;
	String userAgent;
	String copyright;
	String legendUrl;
	
	/**
	 * Example: the timeout goes 5000 → 10000 on the first timeout and stops rising at 25000; the
	 * count is reset so the longer timeout lasts for another 1000 requests.
	 */
	public static void onConnectionTimeout() {
		requestCount = 0;
		if (timeoutMs < 25000)
			timeoutMs += 5000;
		Logger.debug("MyTrails", "WebLoader: onConnectionTimeout " + timeoutMs);
	}
  
	@Override
	public void initForRendering(int displayWidth, int displayHeight, GLSurfaceView glSurfaceView) {
		super.initForRendering(displayWidth, displayHeight, glSurfaceView);

		// The cookie is fetched on its own thread and at most once per loader, so tiles requested
		// before it arrives are sent without a cookie.
		if (cookieInitUrl != null && !cookieInitStarted) {
			cookieInitStarted = true;
			new Thread() {
				public void run() {
					Response response = null;
					try {
						Logger.debug("MyTrails", "WebLoader: initForRendering trying to get a cookie");
						OkHttpClient hc = MyTrailsApp.getBaseHttpClient();
						Request.Builder request = new Request.Builder();
						request.url(cookieInitUrl);
						response = hc.newCall(request.build()).execute();
						cookie = response.header("Set-Cookie");
						Logger.debug("MyTrails", "WebLoader: initForRendering got cookie: " + cookie);
					} catch(Throwable t) {
						Logger.errorWithThrowable("MyTrails", "WebLoader: initForRendering", t);
					} finally {
						// response is still null if execute threw.
						AppUtil.closeQuietly(response);
					}
				}
			}.start();
		}
	}
	
  @Override
  public int loadTileData(TileKey key, PoolableBitmap pb) {
		TileCacheManager tc = TileCacheManager.instance;
		// The tile is retried once the cache manager exists.
		if (tc == null)
			return 2; // not yet initialized

		boolean found = tc.loadTile(key, getLoaderId(), pb);
		if (found)
			return 0;

  	// The result of mkdirs is ignored; if the directory is missing, the write fails later inside
  	// the load methods, which handle it.
  	File cacheFile = TileCacheManager.cachedTileFile(key, getLoaderId());
  	File cacheDir = cacheFile.getParentFile();
  	//noinspection ResultOfMethodCallIgnored
  	cacheDir.mkdirs();

  	int ret;
		if (layerCount == 1)
			ret = loadSingleLayerBitmap(key, cacheFile, pb);
		else
			ret = loadMultiLayerBitmap(key, cacheFile, pb);

		// Only exactly 200 counts as success; any other HTTP code, or 1 for an out-of-range zoom
		// or a null URL, becomes a permanent failure.
		if (ret == 200) {
			errorCount = 0;
			return 0;
		} else if (ret == -1 && errorCount++ < 10) {
			Logger.debug("MyTrails", "WebLoader: loadBitmap failed but the failure will not be cached (transient error)");
			return 2;
		} else
			return 1;
  }
  
  public abstract String getUrl(TileKey key, int layer);
  
  /**
   * Example: after a timeout sets 10000 ms, requests 1 to 1000 get a rebuilt client with that
   * timeout, and request 1001 restores 5000 and the base client.
   */
  public OkHttpClient getHttpClient() {
		requestCount++;
		if (timeoutMs != 5000 && requestCount > 1000) // if we've been over 1000 requests since last timeout, reset the timeout
			timeoutMs = 5000;
		if (timeoutMs == 5000)
			return MyTrailsApp.getBaseHttpClient();
		else {
			OkHttpClient.Builder ohcb = MyTrailsApp.getBaseHttpClient().newBuilder();
			ohcb.connectTimeout(timeoutMs, TimeUnit.MILLISECONDS);
			return ohcb.build();
		}
  }
  
  public String getContentTypeOverride(){
  	return contentTypeOverride;
  }
	
	public void handleErrorCode(Response response) {
		// body.string() reads the whole body, so the logged text is only available once.
		if (SystemClock.uptimeMillis() - lastErrorTime > 60000) { // log no more than once a minute
			lastErrorTime = SystemClock.uptimeMillis();
			ResponseBody body = response.body();
			if (body != null) {
				try {
					Logger.warning("MyTrails", "WebLoader: handleErrorCode error: " + body.string());
				} catch (IOException e) {
					Logger.errorWithThrowable("MyTrails", "WebLoader: ", e);
				}
			} else
				Logger.warning("MyTrails", "WebLoader: handleErrorCode empty response");
			AppUtil.logConnectionDetails(this);
		}
	}
  
	/**
	 * The return value depends only on layer 0; failed upper layers are skipped and the tile is
	 * still drawn and cached without them.
	 */
	public int loadMultiLayerBitmap(TileKey key, File cacheFile, PoolableBitmap pb) {
		int ret;

	  ret = loadOneLayerBitmap(key, 0, pb);
	  if (ret == 200) {
	    // A Canvas needs a mutable bitmap, so a decoded immutable tile is copied.
	    if (!pb.bitmap.isMutable()) {
	      // To be able to call canvas.drawBitmap
				Bitmap.Config config = pb.bitmap.getConfig();
		  		if (config == null) // this is just to be safe; it shouldn't ever be null
		  			config = Bitmap.Config.ARGB_8888; // the default and the highest quality
	      pb.bitmap = pb.bitmap.copy(config, true);
	    }
	    android.graphics.Canvas canvas = new android.graphics.Canvas(pb.bitmap);
	    android.graphics.Paint paint = new android.graphics.Paint();
		
			// One pooled bitmap is reused for every upper layer, since each decode reuses its
			// memory through setInBitmap.
			PoolableBitmap pbDownload = bitmapPool.acquire();
	    for(int i = 1; i < layerCount; i++) {
				int ret2 = loadOneLayerBitmap(key, i, pbDownload);
				if (ret2 == 200) {
	        // Layers are drawn at the origin without scaling and in index order, so later layers
	        // cover earlier ones.
	        canvas.drawBitmap(pbDownload.bitmap, 0, 0, paint);
	      }
	    }
	    bitmapPool.release(pbDownload);
			
	    // write to cache after all layers so that only one file is written
	    if(cacheFile != null) {
	    	FileOutputStream out = null;
	    	try {
	    		out = new FileOutputStream(cacheFile);
	    		// JPEG stores no alpha, so the cache holds the flattened composite.
	    		pb.bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
	    		out.flush();
					TileCacheManager tc2 = TileCacheManager.instance;
					// The tile is queued only after the file has been written.
					if (tc2 != null)
						tc2.queueAdd(key, getLoaderId());
	    	} catch (IOException e) {
	  			Logger.warningWithThrowable("MyTrails", "WebLoader: loadMultiLayerBitmap couldn't write to cache directory", e);
	    	} finally {
	    		AppUtil.closeQuietly(out);
	    	}
	    } 
	  }
	  return ret;
	}
	
	/**
	 * Makes skip advance by the full count unless the stream ends, for use while BitmapFactory
	 * decodes a network stream.
	 */
	static class SkipFullyInputStream extends FilterInputStream {
	    SkipFullyInputStream(InputStream in) {
	        super(in);
	    }

	    @Override
	    public long skip(long n) throws IOException {
	        long amt = 0;
	        while (amt < n) {
	            // The inner stream may skip fewer bytes than asked, or none before EOF; example:
	            // for skip(100) with in.skip returning 0 and read returning a byte, the loop
	            // counts 1 and asks for 99 more.
	            long ret = in.skip(n - amt);
	            if (ret == 0) {
	                // nothing skipped: read one byte to tell EOF apart
	                if (read() == -1) {
	                    return amt;
	                } else {
	                    ret = 1;
	                }
	            }
	            amt += ret;
	        }
	        return amt;
	    }
	}

	/**
	 * Downloads and decodes one layer into pb without touching the disk cache. Returns 1 for
	 * out-of-range zoom or a null URL, -1 for an unparsable URL, a failed decode or any exception,
	 * and otherwise the HTTP code.
	 */
	private int loadOneLayerBitmap(TileKey key, int layer, PoolableBitmap pb) {
  	if (key.zoom > getMaxZoom() || key.zoom < getMinZoom())
  		return 1;
  	
  	String url = getUrl(key, layer);
  	if (url == null)
  		return 1;
  	
		if (MyTrailsApp.debuggable)
			Logger.debug("MyTrails", "WebLoader: loadOneLayerBitmap downloading " + key + " - " + url + " - " + layer);

		HttpUrl httpUrl = HttpUrl.parse(url);
		if (httpUrl == null) {
			Logger.debug("MyTrails", "WebLoader: loadSingleLayerBitmap invalid URL " + url);
			return -1;
		}
		Request.Builder request = new Request.Builder();
		request.url(httpUrl);

		Response response = null;
  	InputStream responseStream = null;
  	PoolableBitmapOptions options = null;
		try {
			addRequestHeaders(request);
			response = getHttpClient().newCall(request.build()).execute();

			if (response.isSuccessful()) {
        responseStream = response.body().byteStream();

        options = bufferPool.acquire();
				// Lets the decoder reuse the memory of pb's current bitmap.
				options.setInBitmap(pb.bitmap);

        pb.bitmap = BitmapFactory.decodeStream(new SkipFullyInputStream(responseStream), null, options);
        if (pb.bitmap == null) { // how bad can you mangle an image?
					Logger.warning("MyTrails", "WebLoader: loadOneLayerBitmap decode failed " + url);
          // The finally block still releases the response, the stream and the options.
          return -1; // tell the caller to pick up the pieces
        }
        return response.code();
			} else {
				Logger.debug("MyTrails", "WebLoader: loadOneLayerBitmap got HTTP error: " + response.code() + " for layer " + layer + " of " + url);
				handleErrorCode(response);
				return response.code();
			}
  	} catch (SocketTimeoutException e) {
  		Logger.warningWithThrowable("MyTrails", "WebLoader: loadOneLayerBitmap timeout " + url, e);
			// Raises the shared timeout; execution falls through to return -1 (transient).
			onConnectionTimeout();
  	} catch (Throwable t) {
  		Logger.debugWithThrowable("MyTrails", "WebLoader: loadOneLayerBitmap loadBitmap failed " + url, t);
  	} finally {
			AppUtil.closeQuietly(response);
  		AppUtil.closeQuietly(responseStream);
    	if (options != null)
    		bufferPool.release(options);
    }

    return -1;
	}
	
	/**
	 * On success the raw response bytes are written to cacheFile and the bitmap is decoded from
	 * that file, so the cache holds exactly what the server sent. Return codes follow
	 * loadOneLayerBitmap.
	 */
	int loadSingleLayerBitmap(TileKey key, File cacheFile, PoolableBitmap pb) {
		
		if (key.zoom > getMaxZoom() || key.zoom < getMinZoom())
			return 1;
		
		String url = getUrl(key, 0);
		if (url == null)
			return 1;
		
		if (MyTrailsApp.debuggable)
			Logger.debug("MyTrails", "WebLoader: loadSingleLayerBitmap downloading " + key + " - " + url);

		HttpUrl httpUrl = HttpUrl.parse(url);
		if (httpUrl == null) {
			Logger.debug("MyTrails", "WebLoader: loadSingleLayerBitmap invalid URL " + url);
			return -1;
		}
		Request.Builder request = new Request.Builder();
		request.url(httpUrl);

		Response response = null;
		
		PoolableBitmapOptions options = bufferPool.acquire();
		InputStream responseStream = null;
		try {
			addRequestHeaders(request);
			response = getHttpClient().newCall(request.build()).execute();

			if (response.isSuccessful()) {
        responseStream = response.body().byteStream();
        if(cacheFile != null) {
          FileOutputStream out = null;
          try {
              out = new FileOutputStream(cacheFile);
              byte[] buffer = new byte[2048];
              int c;
              while ((c = responseStream.read(buffer)) != -1)
                  out.write(buffer, 0, c);
              out.flush();
              out.close();

              options.setInBitmap(pb.bitmap);
              pb.bitmap = BitmapFactory.decodeFile(cacheFile.toString(), options);
          } catch (IOException e) {
              // A non-null out means the file was opened and the response stream was partly read,
              // so the error is rethrown and ends in -1.
              if (out != null) {
                  // the stream may be partly consumed, so it cannot be decoded here
                  AppUtil.closeQuietly(out);
                  throw e;
              }
              // Only the FileOutputStream constructor failed here, so nothing has been read yet
              // and the stream can still be decoded directly.
              Logger.warningWithThrowable("MyTrails", "WebLoader: loadSingleLayerBitmap couldn't write to cache directory", e);
							options.setInBitmap(pb.bitmap);
							pb.bitmap = BitmapFactory.decodeStream(new SkipFullyInputStream(responseStream), null, options);
              cacheFile = null; // the file wasn't written, so it must not be queued in the cache
          }
        } else {
					options.setInBitmap(pb.bitmap);
					pb.bitmap = BitmapFactory.decodeStream(new SkipFullyInputStream(responseStream), null, options);
        }
        // A failed decode falls through to return -1 after the finally block.
        if (pb.bitmap != null) {
        	TileCacheManager tc2 = TileCacheManager.instance;
        	if (tc2 != null)
          	if (cacheFile != null)
          		tc2.queueAdd(key, getLoaderId());
          return response.code();
        }
        Logger.warning("MyTrails", "WebLoader: loadSingleLayerBitmap decode failed " + url);
			} else {
				Logger.debug("MyTrails", "WebLoader: loadSingleLayerBitmap got HTTP error: " + url + " - " + response.code());
				handleErrorCode(response);
				return response.code();
			}
		} catch (SocketTimeoutException e) {
			Logger.warningWithThrowable("MyTrails", "WebLoader: loadSingleLayerBitmap timeout " + url, e);
			onConnectionTimeout();
		} catch (Throwable t) {
			Logger.debugWithThrowable("MyTrails", "WebLoader: loadSingleLayerBitmap loadBitmap failed " + url, t);
	  } finally {
			AppUtil.closeQuietly(response);
	  	AppUtil.closeQuietly(responseStream);
    	if (options != null)
    		bufferPool.release(options);
	  }
	  
	  return -1;
	}
	
	@Override
	public String getLabel(Context context) {
		if (copyright != null)
			return copyright;
		else
			return super.getLabel(context);
	}
	
	/**
	 * Each header is set only when its value is non-null; cookie stays null until the cookie
	 * thread stores one.
	 */
	public void addRequestHeaders(Request.Builder request) {
		if(referer != null)
			request.header("Referer", referer);
		if(userAgent != null)
			request.header("User-Agent", userAgent);
		if(cookie != null)
			request.header("Cookie", cookie);
	}

	@Override
	public String getSubtitle() {
		if (legendUrl != null)
			return legendUrl;
		else
			return super.getSubtitle();
	}

	@Override
	public void loadParams(ContentValues cv) {
		referer = LoaderBase.getStringValue(cv, "referer", null);
		// Empty referer and user agent become null so no empty header is sent; the other values
		// are kept as given.
		if (referer != null && referer.length() == 0)
			referer = null;
		userAgent = LoaderBase.getStringValue(cv, "userAgent", null);
		if (userAgent != null && userAgent.isEmpty())
			userAgent = null;
		copyright = LoaderBase.getStringValue(cv, "copyright", null);
		legendUrl = LoaderBase.getStringValue(cv, "legend_url", null);
		cookieInitUrl = LoaderBase.getStringValue(cv, "cookie_init", null);
		contentTypeOverride = LoaderBase.getStringValue(cv, "content_type_override", null);
		// The subclass's own parameters are read before super.loadParams runs.
		super.loadParams(cv);
	}
	
}
