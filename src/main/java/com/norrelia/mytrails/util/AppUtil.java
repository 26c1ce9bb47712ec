/*
 * Static helpers for an Android app, covering debug text for framework objects, HTTP fetches,
 * process restart, small window and dialog tweaks, and HTML diagnostic dumps. The describe methods
 * call each other: describeActionMode calls describeMenu, which calls describeMenuItem, which
 * calls describeIntent, which calls describeBundle, which calls describeObject, which calls the
 * array helpers and recurses into nested object arrays. Each network helper builds its requests on
 * MyTrailsApp's base OkHttp client, sometimes with tighter timeouts, and releases responses
 * through closeQuietly. The only static state is the accent-stripping pattern, which is set once
 * when the class loads.
 */
package com.norrelia.mytrails.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Patterns;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.preference.Preference;

import com.norrelia.mytrails.MyTrailsApp;
import com.norrelia.mytrails.R;
import com.norrelia.mytrails.compat.DocumentFileUtil;
import com.norrelia.mytrails.loader.WebLoader;

import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.ByteString;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Holds only static members; nothing here needs an instance, and no state beyond diacriticsPattern
 * survives between calls.
 */
public class AppUtil {
	/**
	 * Set in the static initializer below and only read afterwards, so stripAccents can share it
	 * across threads without locking.
	 */
	private static Pattern diacriticsPattern;
	
	static {
		// Removes just the combining marks that NFD splits off, so the base letters survive: "é"
		// becomes "e" plus a mark, and only the mark is removed.
		try {
			diacriticsPattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
		}
		catch (Exception e) {
			// The fallback removes every non-ASCII character rather than only marks, so a letter
			// such as "ß" that has no decomposition is lost instead of kept.
			diacriticsPattern = Pattern.compile("[^\\p{ASCII}]");
			Logger.error("MyTrails", "Util: InCombiningDiacriticalMarks is not supported", e);
		}
	}

	/**
	 * Sends one GET to a fixed public test URL and logs the response body at warning level. With a
	 * loader, that loader's client and extra headers are used; with null, the plain base client is
	 * used.
	 */
	public static void logConnectionDetails(WebLoader webLoader) {
		Response response = null;
		try {
			Request.Builder requestBuilder = new Request.Builder();
			requestBuilder.url("http://httpbin.org/get");

			if (webLoader != null) {
				webLoader.addRequestHeaders(requestBuilder);
				response = webLoader.getHttpClient().newCall(requestBuilder.build()).execute();
			}
			else {
				response = MyTrailsApp.getBaseHttpClient().newCall(requestBuilder.build()).execute();
			}

			ResponseBody body = response.body();
			// string() reads the whole body into memory; a missing body is logged as "null" rather
			// than failing.
			Logger.warning("MyTrails", "Util: logConnectionDetails httpbin: " + (body == null ? "null" : body.string()));
		} catch (Exception e) {
			Logger.debug("MyTrails", "Util: logConnectionDetails httpbin " + e);
		}
		finally {
			// Runs on success and on failure alike, so the connection is released even when
			// execute or string() throws; closeQuietly accepts the null left by an early failure.
			closeQuietly(response);
		}
	}
	
	/**
	 * Decomposes to NFD, removes the marks matched by diacriticsPattern, then lowercases, so
	 * "Élan" becomes "elan". The result suits accent- and case-insensitive comparison, not
	 * display.
	 */
	public static String stripAccents(CharSequence input) {
		String result = Normalizer.normalize(input, Normalizer.Form.NFD);
		return diacriticsPattern.matcher(result).replaceAll("").toLowerCase();
	}

    public static String describeIntent(Intent intent) {
        if (intent == null) {
            return "null";
        }

        final StringBuilder b = new StringBuilder();
        b.append(intent.toString());
        b.append(" - extras: ");

        // Reading extras can throw while the bundle is unparcelled; the exception text is appended
        // so the description still comes back.
        try {
            b.append(describeBundle(intent.getExtras()));
        } catch (Exception e) {
            b.append(e.toString());
        }

        return b.toString();
    }

    public static String describeLocation(Location location) {
        if (location == null) {
            return "null";
        }
        Bundle extras = location.getExtras();
        if (extras != null) {
            int size = extras.size();
        }
        return location.toString();
    }

    /**
     * Describes the contents of a {@link Bundle}, listing each key and its value.
     *
     * @param bundle the {@link Bundle} to describe
     * @return A description of the {@link Bundle}
     */
    public static String describeBundle(Bundle bundle) {
        if (bundle == null) {
            return "null";
        }

        try {
            // Returning early here also protects the trim below, which assumes at least one
            // "key=value, " entry was appended.
            if (bundle.size() == 0) {
                return "Empty bundle";
            }

            StringBuilder b = new StringBuilder("Bundle[");
            for (String key : bundle.keySet()) {
                b.append(key);
                b.append("=");
                b.append(describeObject(bundle.get(key)));
                b.append(", ");
            }
            // Removes the trailing ", " after the last entry, so keys a=1 and b=2 give
            // "Bundle[a=1, b=2]". Entry order follows the bundle's key set iteration.
            b.setLength(b.length() - 2);
            b.append("]");

            return b.toString();
        } catch (Exception e) {
            return "Couldn't unparcel bundle " + e.toString();
        }
    }

    /**
     * Describes the contents of a {@link Menu}. See {@link #describeMenuItem(MenuItem)} for
     * information on what actually gets described of menu items.
     *
     * @param menu The {@link Menu} to describe
     * @return A description of the {@link Menu}
     */
    public static String describeMenu(Menu menu) {
        if (menu == null) {
            return "null";
        }

        StringBuilder b = new StringBuilder("Menu [");
        // Items are appended with no separator, so the description reads as one run of "MenuItem
        // ..." blocks inside the brackets.
        for (int i = 0; i < menu.size(); i++) {
            b.append(describeMenuItem(menu.getItem(i)));
        }
        b.append("]");

        return b.toString();
    }

    /**
     * Describes the contents of a {@link MenuItem}. Note that only the title, item id and
     * intent are described.
     *
     * @param item The {@link MenuItem} to describe
     * @return A description of the {@link MenuItem}
     */
    public static String describeMenuItem(MenuItem item) {
        if (item == null) {
            return "null";
        }

        StringBuilder b = new StringBuilder();

        b.append("MenuItem ");
        b.append(item.getTitle());
        b.append(" - ");
        b.append(item.getItemId());

        // The intent is described through describeIntent, so its extras are expanded as well.
        if (item.getIntent() != null) {
            b.append(" - ");
            b.append(describeIntent(item.getIntent()));
        }

        return b.toString();
    }

    /**
     * Describes the title, subtitle, menu and tag of an action mode.
     *
     * @param actionMode The action mode to describe
     * @return A description of the action mode
     */
    public static String describeActionMode(ActionMode actionMode) {
        if (actionMode == null) {
            return "null";
        }

        StringBuilder b = new StringBuilder();

        b.append("title: ");
        b.append(actionMode.getTitle());
        b.append(", subtitle: ");
        b.append(actionMode.getSubtitle());
        b.append(", menu: ");
        b.append(describeMenu(actionMode.getMenu()));
        b.append(", tag: ");
        // The tag can be any object, including an array, so it goes through describeObject rather
        // than plain string conversion.
        b.append(describeObject(actionMode.getTag()));

        return b.toString();
    }

    /**
     * Describes a document file by its class name and path.
     *
     * @param file The document file to describe
     * @return A description of the document file
     */
    public static String describeFile(DocumentFile file) {
        if (file == null) {
            return "null";
        }

        StringBuilder b = new StringBuilder();

        b.append(file.getClass().getSimpleName());
        b.append(" [");

        // The bracketed part comes from DocumentFileUtil; only the simple class name is added
        // here.
        b.append(DocumentFileUtil.describePath(file));
        b.append("]");

        return b.toString();
    }

    /**
     * Describes the key, title, summary and extras of a {@link Preference}.
     *
     * @param preference The {@link Preference} to describe
     * @return A description of the {@link Preference}
     */
    public static String describePreference(Preference preference) {
        if (preference == null) {
            return "null";
        }

        StringBuilder b = new StringBuilder();

        b.append("key: ");
        b.append(preference.getKey());
        b.append(", title: ");
        b.append(preference.getTitle());
        b.append(", summary: ");
        b.append(preference.getSummary());
        b.append(", extras: ");
        b.append(describeBundle(preference.getExtras()));

        return b.toString();
    }

    /**
     * Describes the contents of an {@link Object}. For arrays, prints all the elements in
     * the array and handles arrays within arrays. Otherwise it just uses {@link Object#toString()}.
     *
     * @param object The {@link Object} to describe
     * @return A description of the {@link Object}
     */
    public static String describeObject(Object object) {
        if (object == null) {
            return "null";
        } else if (object instanceof int[]) {
            return describeIntArray((int[]) object);
        } else if (object instanceof float[]) {
            return describeFloatArray((float[]) object);
        } else if (object instanceof long[]) {
            return describeLongArray((long[]) object);
        } else if (object instanceof double[]) {
            return describeDoubleArray((double[]) object);
        } else if (object instanceof char[]) {
            return describeCharArray((char[]) object);
        } else if (object instanceof boolean[]) {
            return describeBooleanArray((boolean[]) object);
        } else if (object instanceof short[]) {
            return describeShortArray((short[]) object);
        } else if (object instanceof Object[]) {
            return describeObjectArray((Object[]) object);
        } else {
            return object.toString();
        }
    }

    public static String describeCharArray(char [] array){
        return Arrays.toString (array);
    }

    public static String describeDoubleArray(double [] array){
        return Arrays.toString (array);
    }

    public static String describeFloatArray(float [] array){
        return Arrays.toString (array);
    }

    public static String describeIntArray(int [] array){
        return Arrays.toString (array);
    }

    public static String describeLongArray(long [] array){
        return Arrays.toString (array);
    }

    public static String describeObjectArray(Object [] array){
        if (array == null) {
            return "null";
        }

        if (array.length == 0) {
            return "[]";
        }

        // Estimate each string is around 7 characters long
        StringBuilder buffer = new StringBuilder(array.length * 7);
        buffer.append('[');
        // The first element is written before the loop so that ", " goes only between elements:
        // {1, {2, 3}} becomes "[1, [2, 3]]".
        buffer.append(describeObject(array[0]));
        for (int index = 1; index < array.length; index++) {
            buffer.append(", ");
            buffer.append(describeObject(array[index]));
        }
        buffer.append(']');
        return buffer.toString();
    }

    public static String describeShortArray(short [] array){
        return Arrays.toString (array);
    }

    public static String describeBooleanArray(boolean [] array){
        return Arrays.toString (array);
    }


	public static void killAppDelayed() {
		// Posting to the main handler lets the current main-thread work finish first; the process
		// is then killed about 500 ms later.
		MyTrailsApp.mainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}, 500);
	}
	
	/**
	 * Schedules the launcher activity 1 s ahead, then kills the process.
	 */
	public static void restartApp() {
		Context context = MyTrailsApp.getInstance();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent from this
		// call, so repeated restarts keep a single alarm.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The alarm is held by the system, not this process, so it still fires after the kill. The
		// kill comes at about 500 ms and the launch at 1000 ms, so the new start comes after the
		// process has ended.
		alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pendingIntent);
		killAppDelayed();
	}

	public static void setDialogPaddingAll(View view) {
		int padding = getDialogPreferredPadding(view);
		view.setPadding(padding, padding, padding, padding);
	}
	
	public static void setDialogPaddingTop(View view) {
		int padding = getDialogPreferredPadding(view);
		view.setPadding(0, padding, 0, 0);
	}	

    /**
     * Sets bits with OR or clears them with AND NOT, leaving every other flag unchanged; the
     * change takes effect only when setAttributes hands the params back to the window.
     */
    public static void setWindowFlag(Activity activity, final int bits, boolean on) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        if (on) {
            lp.flags |= bits;
        } else {
            lp.flags &= ~bits;
        }
        window.setAttributes(lp);
    }

	/**
	 * Hashes the DER bytes of the signing certificate and returns 40 lowercase hex characters for
	 * the 20-byte digest, or null when the digest algorithm is unavailable.
	 */
	private static String signatureSha1(Signature signature) {
		byte[] der = signature.toByteArray();
		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("SHA1");
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
		digest.update(der);
		ByteString byteString = ByteString.of(digest.digest());
		return byteString.hex().toLowerCase();
	}	
	
	public static void startActivityOrUrl(Context context, String url, String intentPackage) {
		startActivityOrUrlForResult(context, url, intentPackage, -1);
	}
	
	/**
	 * A requestCode of -1 means no result is wanted. Results can only be requested from an
	 * Activity, so any other context, or -1, starts a plain activity in a new task, which a
	 * non-Activity context requires.
	 */
	public static void startActivityOrUrlForResult(Context context, String url, String intentPackage, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.setPackage(intentPackage);
		Activity parentActivity = context instanceof Activity ? (Activity)context : null;
		// The new-task flag is added only on the plain-start path, matching the branch chosen in
		// the try block below.
		if (requestCode == -1 || parentActivity == null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			if (requestCode != -1 && parentActivity != null) {
				parentActivity.startActivityForResult(intent, requestCode);
			}
			else {
				context.startActivity(intent);
			}
		} catch (Exception e) {
			Logger.debugWithThrowable("MyTrails", "Util: startActivityOrUrl no suitable app", e);
			// The first attempt is limited to intentPackage. Clearing the package lets the system
			// pick any app that handles the URI, and the same start mode is used for the retry.
			intent.setPackage(null);
			try {
				if (requestCode != -1 && parentActivity != null) {
					parentActivity.startActivityForResult(intent, requestCode);
				}
				else {
					context.startActivity(intent);
				}
			} catch (Exception e1) {
				Logger.error("MyTrails", "Util: startActivityOrUrl no suitable app 1", e1);
				// This is reached only when both the targeted and the open attempts fail; the user
				// sees a toast and nothing is thrown to the caller.
				Toast.makeText(context, R.string.no_suitable_app, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Resolves the theme's action bar size attribute and converts it to pixels; if the theme lacks
	 * the attribute, the result is 0.
	 */
	public static int getActionBarSize(Context context) {
		int[] attrs = new int[]{R.attr.actionBarSize};
		final TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(attrs);
		final int actionBarSize = (int) styledAttributes.getDimension(0, 0);
		// The TypedArray must be recycled after its value is read; the value is copied into a
		// local first.
		styledAttributes.recycle();
		return actionBarSize;
	}

	/**
	 * Unlike startActivityOrUrl, this has no fallback and no new-task flag, so any failure to
	 * start the activity reaches the caller.
	 */
	public static void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		context.startActivity(intent);
	}
	
	public static void fillEmailAutoComplete(Context context, AutoCompleteTextView emailView) {
		ArrayAdapter<String> adapter = getEmailAddressAdapter(context);
		if (adapter != null) {
			emailView.setAdapter(adapter);
			// With exactly one matching account, the field is filled in directly; with several,
			// they are only offered as suggestions. A null adapter leaves the view unchanged.
			if (adapter.getCount() == 1) {
				emailView.setText(adapter.getItem(0));
			}
		}
	}
	
	/**
	 * Replaces only the first occurrence of secret: for "a?k=XYZ&b=XYZ" with secret "XYZ", the
	 * result is "a?k=***&b=XYZ". A URL that does not contain the secret is returned unchanged.
	 */
	public static String maskSecret(String url, String secret) {
		// Debuggable builds log the full URL, secret included.
		if (MyTrailsApp.debuggable) {
			return url;
		}
		
		int secretOffset = url.indexOf(secret);
		return secretOffset == -1 ? url : url.substring(0, secretOffset) + "***" + url.substring(secretOffset + secret.length());
	}

	public static void clearErrorLater(final EditText view) {
		// Deferring through the view's message queue clears the error after the current UI pass
		// has run, not immediately.
		view.post(new Runnable() {
			@Override
			public void run() {
				view.setError(null);
			}
		});
	}

	/**
	 * Null is a no-op. Runtime exceptions from close are rethrown, and only checked exceptions are
	 * ignored.
	 */
	public static void closeCursor(Cursor cursor) {
		if (cursor != null) {
			try {
				cursor.close();
			} catch (RuntimeException re) {
				throw re;
			} catch (Exception e) {
				// ignore
			}
		}
	}

	/**
	 * Same rule as closeCursor for any Closeable: null is ignored, checked exceptions are ignored,
	 * and runtime exceptions propagate.
	 */
	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (RuntimeException re) {
				throw re;
			} catch (Exception e) {
				// ignore
			}
		}
	}

	public static boolean isBatteryOptimizationEnabled() {
		// Battery optimization, and the exemption query, exist only from API 23, so older systems
		// report false.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return false;
		}
		else {
			PowerManager powerManager = (PowerManager) MyTrailsApp.getInstance().getSystemService(Context.POWER_SERVICE);
			// True when the app is not on the system's list of apps exempt from battery
			// optimization.
			return !powerManager.isIgnoringBatteryOptimizations(MyTrailsApp.getInstance().getPackageName());
		}
	}

	/**
	 * Appends an HTML heading and a table with one row per remaining cursor row. The cursor is
	 * read from its current position onward and closed here, so the caller must not use it
	 * afterwards.
	 */
	public static void dumpCursor(Cursor cursor, String title, StringBuilder result) {
		Logger.debug("MyTrails", "Util: dumpCursor " + title);
	    result.append("<h1>");
	    result.append(title);
	    result.append("</h1>");
	    result.append("<table><tr>");
	    for (String columnName : cursor.getColumnNames()) {
		    result.append("<th>");
	    	result.append(columnName);
		    result.append("</th>");
	    }
	    result.append("</tr>");
	    while (cursor.moveToNext()) {
	    	result.append("<tr>");
	    	for (int i = 0; i < cursor.getColumnCount(); i++) {
	    		String value = cursor.getString(i);
	    		// A SQL NULL becomes an empty cell. Cell values are HTML-encoded, while the title
	    		// and column names are inserted as given.
	    		if (value == null) {
	    			value = "";
	    		}
	    		result.append("<td>");
	    		result.append(TextUtils.htmlEncode(value));
		    	result.append("</td>");
	    	}
	    	result.append("</tr>");
	    }
	    result.append("</table>");
	    cursor.close();		
	}

	public static void dumpSharedPreferences(StringBuilder result, SharedPreferences prefs, String title) {
		Logger.debug("MyTrails", "Util: dumpSharedPreferences " + title);
	    result.append("<h1>");
	    result.append(title);
	    result.append("</h1>");
	    result.append("<table><tr>");
	    result.append("<th>Name</th><th>Value</th></tr>");
		// getAll returns a map with no defined order, so rows can appear in any order. Values are
		// converted with toString through append, and a null value prints "null".
		Map<String, ?> settings = prefs.getAll();
		for (String key : settings.keySet()) {
			result.append("<tr><td>");
	    	result.append(key);
	    	result.append("</td>");
	    	result.append("<td>");
	    	result.append(settings.get(key));
	    	result.append("</td>");
	    	result.append("</tr>");
	    }
	    result.append("</table>");
	}

	/**
	 * color is a color resource id, not a color value. The fill shows only in the activated state,
	 * for example on a selected list row.
	 */
	public static Drawable createActivatedDrawable(Context context, int color) {
		ColorDrawable colorDrawable = new ColorDrawable(ContextCompat.getColor(context, color));
		StateListDrawable stateListDrawable = new StateListDrawable();
		stateListDrawable.addState(new int[] { android.R.attr.state_activated }, colorDrawable);
		// A StateListDrawable uses the first state that matches, so this wildcard entry must stay
		// last; it gives every other state no drawable.
		stateListDrawable.addState(StateSet.WILD_CARD, null);
		return stateListDrawable;
	}

	/**
	 * Resolves the theme's dialog padding attribute, following references, and converts it to
	 * pixels truncated to int; 24dp at density 2.0 gives 48.
	 */
	public static int getDialogPreferredPadding(View dialog) {
		TypedValue value = new TypedValue();
		dialog.getContext().getTheme().resolveAttribute(R.attr.dialogPreferredPadding, value, true);
		int padding = (int)value.getDimension(dialog.getContext().getResources().getDisplayMetrics());
		return padding;
	}
	
	/**
	 * Callback for fetchUrlAsync. It is called on OkHttp's background thread, not the main thread,
	 * and only when a response arrives.
	 */
	public interface StringCallback {
		void onResponse(String responseText);
	}

	public static ArrayAdapter<String> getEmailAddressAdapter(Context context) {
		try {
			Account[] accounts = AccountManager.get(context).getAccounts();
			// The set drops accounts that share the same address name. Only account names that
			// match the email pattern are kept, and the adapter order is whatever the set yields.
			HashSet<String> emailAddresses = new HashSet<>();
			for (Account account : accounts) {
				if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
					emailAddresses.add(account.name);
				}
			}
            String[] addresses = emailAddresses.toArray(new String[emailAddresses.size()]);
			ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_dropdown_item_1line, addresses);
			return adapter;
		} catch (Exception e) {
			Logger.error("MyTrails", "Util: getEmailAddressAdapter", e);
		}

		// Any failure reading accounts is logged and gives null, which fillEmailAutoComplete
		// treats as having nothing to fill.
		return null;
	}

	public static int getFreeSpace(String path) {
		long freeSpace;
		try {
			StatFs fs = new StatFs(path);
			// Free bytes are divided by 1000, not 1024: 2,000,000 available blocks of 4096 bytes
			// give 8,192,000 kB.
			freeSpace = ((long)fs.getAvailableBlocks() * (long)fs.getBlockSize()) / 1000; // in kB

		} catch (Exception e) {
			Logger.error("MyTrails", "Util: getFreeSpace " + path, e);
			// On failure, callers get 1000 kB instead of an exception.
			return 1000; // 1MB
		}

		return (int) freeSpace;
	}

	/**
	 * Plain GET through the base client with request and result logging; returns null on any
	 * failure.
	 */
	public static JSONObject fetchUrl(String url, String tag) {
		return fetchAndParse(url, tag, null, true);
	}

	public static JSONObject fetchAndParse(String url, String tag, String params, boolean parseJson) {
		Response response = null;
		try {
			// parseJson only gates the debug logging; the body is parsed the same way either way.
			// params, when given, is sent as the form body of a POST.
			if (parseJson) {
				Logger.debug("MyTrails", "Util: " + tag + " " + url);
			}
			OkHttpClient httpClient = MyTrailsApp.getBaseHttpClient();
			Request.Builder builder = new Request.Builder();
			builder.url(url);
			if (params != null)
				builder.post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), params));
		    response = httpClient.newCall(builder.build()).execute();
			if (response.isSuccessful()) {
				// The body must be a JSON object. A top-level array or invalid JSON throws or
				// casts wrongly, is caught below, and gives null.
				JSONObject result = (JSONObject) JSONValue.parse(response.body().charStream());
				if (parseJson) {
					Logger.debug("MyTrails", "Util: " + tag + " " + result);
				}
				return result;
			}
			else {
				Logger.debug("MyTrails", "Util: " + tag + " response code " + response.code());
			}
		}
		catch (Throwable t) {
			Logger.error("MyTrails", "Util: " + tag, t);
		}
		finally {
			// Also runs after the successful return above, so the response is closed once its body
			// has been parsed.
			closeQuietly(response);
		}

		return null;
	}

	public static int getCpuCount() {
		try {
			// Matches the per-CPU device directories
			class CpuDirFilter implements FileFilter {
				/**
				 * Matches "cpu" followed by one or more digits, such as cpu0 or cpu12.
				 */
				Pattern pattern = Pattern.compile("cpu[0-9]+");

				@Override
				public boolean accept(File file) {
					return pattern.matcher(file.getName()).matches();
				}
			}
			// Get directory containing CPU info
			File dir = new File("/sys/devices/system/cpu/");
			// Filter to only list the devices we care about
			File[] files = dir.listFiles(new CpuDirFilter());

			// matches() needs the whole name to fit, so "cpufreq" and "cpuidle" are excluded, and
			// cpu0 to cpu7 count as 8.
			return files.length;
		}
		catch (Exception e) {
			// A missing or unreadable directory makes listFiles return null, and reading its
			// length then throws, so the count falls back to 1.
			return 1;
		}
	}

	/**
	 * Returns the lowercase hex SHA-1 of the first signing certificate, or null if the package is
	 * unknown or has no certificate.
	 */
	public static String getPackageSignature(final PackageManager pm, String packageName) {
		try {
			final PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			if (packageInfo == null
					|| packageInfo.signatures == null
					|| packageInfo.signatures.length == 0
					|| packageInfo.signatures[0] == null) {
				return null;
			}
			return signatureSha1(packageInfo.signatures[0]);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static Intent getMarketIntentForApp(Context context) {
		return getMarketIntent(context.getPackageName());
	}

	public static Intent getMarketIntent(String packageName) {
		final String googlePlayStoreUrl = "market://details?id=" + packageName;
		// The new-task flag allows this intent to be started from a context that is not an
		// Activity.
		return new Intent(Intent.ACTION_VIEW, Uri.parse(googlePlayStoreUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	/**
	 * Returns the body text of a GET that identifies the app by its package name and the SHA-1 of
	 * its signing certificate. Every failure, a non-success status included, reaches the caller as
	 * an IOException with the cause attached.
	 */
	public static String downloadText(URL url) throws IOException {
		ResponseBody body = null;

		try {
			String packageName = MyTrailsApp.getInstance().getPackageName();
			String signature = getPackageSignature(MyTrailsApp.getInstance().getPackageManager(), packageName);
			// newBuilder keeps the base client's shared settings and changes only this client's
			// timeouts: 5 s to connect and 60 s between reads.
			OkHttpClient.Builder builder = MyTrailsApp.getBaseHttpClient().newBuilder();
			builder.connectTimeout(5, TimeUnit.SECONDS);
			builder.readTimeout(60, TimeUnit.SECONDS);
			OkHttpClient httpClient = builder.build();
			Request.Builder requestBuilder = new Request.Builder();
			requestBuilder.url(url);
			requestBuilder.addHeader("X-Android-Package", packageName);
			requestBuilder.addHeader("X-Android-Cert", signature);
			Request request = requestBuilder.build();
			Response response = httpClient.newCall(request).execute();
			if (response.isSuccessful()) {
				body = response.body();
				// string() reads the whole body before the finally block closes it.
				return body.string();
			}
			else {
				// The response is closed here because body is still null on this path, so the
				// finally block would not release it.
				closeQuietly(response);
				throw new IOException("Server error for " + url + ": " + response.message());
			}
		}
		catch (Exception e) {
			// This also catches the server-error IOException thrown just above and wraps it again,
			// so the caller's message is always "failed to load" and the detail is in the cause.
			throw new IOException("URL " + url + " failed to load", e);
		}
		finally {
			closeQuietly(body);
		}
	}

    /**
     * Returns at once; the request runs on OkHttp's dispatcher with the same timeouts as
     * downloadText.
     */
    public static void fetchUrlAsync(HttpUrl url, final StringCallback callback) {
		OkHttpClient.Builder builder = MyTrailsApp.getBaseHttpClient().newBuilder();
		builder.connectTimeout(5, TimeUnit.SECONDS);
		builder.readTimeout(60, TimeUnit.SECONDS);
		OkHttpClient httpClient = builder.build();
		Request.Builder requestBuilder = new Request.Builder();
		requestBuilder.url(url);
		Request request = requestBuilder.build();
		httpClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				ResponseBody body = response.body();
				// The body is read whatever the status code, so an error page's text also reaches
				// the callback.
				callback.onResponse(body.string());
				closeQuietly(body);
			}

			@Override
			public void onFailure(Call call, IOException e) {
				// On a network failure the callback is not called; the error is only logged.
				Logger.error("MyTrailsApp: ", "Log1: Async exception", e);
			}
		});
	}

	/**
	 * Linear search that returns the index of the first equal entry, or -1. searchedString must
	 * not be null, while null entries in the array are allowed.
	 */
	public static int indexOfString(String searchedString, String[] strings) {
		for (int i = 0; i < strings.length; i++) {
			if (searchedString.equals(strings[i])) {
				return i;
			}
		}

		return -1;
	}

	public static boolean isLocationStale(final Location location, long timeMillis) {
		if (Build.VERSION.SDK_INT >= 17) {
			// Uses the monotonic elapsed-time clock, which wall-clock changes do not affect;
			// timeMillis is converted to nanoseconds, so 30000 ms becomes 30,000,000,000 ns.
			return (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) > timeMillis * 1000000L;
		}
		else {
			// Below API 17 there is no elapsed-time stamp on a fix, so wall-clock time is
			// compared, and a changed system clock can skew the result.
			return (System.currentTimeMillis() - location.getTime()) > timeMillis;
		}
	}

	/**
	 * True only when the build fingerprint is exactly "robolectric", as under the Robolectric test
	 * runtime.
	 */
	public static boolean isRobolectric() {
		return "robolectric".equals(Build.FINGERPRINT);
	}

	/**
	 * Changes a URL only when it starts with the site prefix and the default locale's language is
	 * "fr"; any other URL is returned unchanged.
	 */
	public static String toFrenchUrl(String url) {
		String result = url;
		if (url.startsWith("https://www.hikeapp.example/")
				&& "fr".equals(Locale.getDefault().getLanguage())) {
			// Transform /tag/tracks -> /fr/tag/tracks-fr
			String path = url.substring("https://www.hikeapp.example/".length());
			// group(1) captures the tag up to the next slash and group(2) the rest, so
			// "tag/tracks/page2" yields "tracks" and "/page2".
			Matcher matcher = Pattern.compile("tag/([^/]*)(.*)").matcher(path);
			if (matcher.matches()) {
				// Adds "-fr" to the tag segment only, keeping the rest: "tag/tracks/page2" becomes
				// "fr/tag/tracks-fr/page2" after the prefix.
				String tag = "tag/" + matcher.group(1) + "-fr" + matcher.group(2);
				result = "https://www.hikeapp.example/fr/" + tag;
			}
			else {
				// Paths that do not start with "tag/" just get the "fr/" segment, so "about"
				// becomes "fr/about".
				result = "https://www.hikeapp.example/fr/" + path;
			}
		}
		return result;
	}


	/**
	 * Package-private shortcut that runs the connection check with the base client and no loader
	 * headers.
	 */
	static void logDefaultConnectionDetails() {
		logConnectionDetails(null);
	}

}
