package com.norrelia.mytrails;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.norrelia.mytrails.loader.TileLoader;
import com.norrelia.mytrails.model.BasicLocation;
import com.norrelia.mytrails.model.TileKey;
import com.norrelia.mytrails.model.Track;
import com.norrelia.mytrails.stubs.RecordingGL10;
import com.norrelia.mytrails.util.PixelBuffer;
import com.norrelia.mytrails.stubs.server.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.time.Instant;
import java.util.Locale;
import java.util.WeakHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The start command (README): does the host's part under Robolectric. Starts the app as Android
 * would (the manifest's Application, then the launcher activity, or the component, action, data URI
 * and extras given as system properties), brings it to resumed, runs the optional steps, prints what
 * the screen shows and writes a screenshot to target/screen.png (or under -Dbuild.dir).
 *
 * <pre>mvn -q test -Dtest=StartApp [-Dstart.component=.TrackOrganizer] [-Dstart.action=...]
 *     [-Dstart.data=uri] [-Dstart.extras=name=value,name=i:1,name=b:true,name=ia:1|2]
 *     [-Dstart.steps=menu:id_name;click:id_name_or_text;text:id_name=value;back;gps:file.gpx;notify:action title;import:file.gpx_or_uri;drawer:entry;longclick:id_or_text]
 *     [-Dstart.gpx=file.gpx] [-Dstart.fixinterval=ms] [-Dstart.servers=true] [-Dstart.prefs=name=value,name=b:false,name=i:1]</pre>
 * start.gpx grants location access and feeds the file's points as GPS fixes once the app is up (gps: does
 * so as a step); start.servers starts the stand-in servers; start.prefs sets default preferences before the
 * start; click and text also reach an open dialog.
 * Map views get frames drawn on the stand-in GL after each step (MAP lines); map steps, with x,y in the
 * view's pixels (a map without that id: the first map on screen): drag:map=dx,dy, fling:map=dx,dy, pinch:map=factor, swipe3:map=dy (three fingers),
 * tap:map=x,y, longpress:map=x,y; range:id=left,right sets a range bar's thumbs; -Dstart.wifi=true puts the device on Wi-Fi;
 * servers:off stops the stand-in servers; wait:ms lets background work run that long.
 * home: the user goes to the home screen (the activity pauses and
 * stops); widget: the launcher places the map widget there (256 x 256 dp); WIDGET lines follow.
 * open:.Component,extras opens an app screen with that intent; seed:... sets up accounts and topos of
 * the outside world (see seed); browser: the user logs in on the web page the app opened (Dropbox);
 * print prints the screen as it is then. broadcast:action,extras sends a broadcast to the receivers the manifest
 * declares for it; notify:title taps a notification's action, or the notification itself; search:text is what the
 * main map's search box sends; pref:name prints a preference. An intent to an open single-top screen (or with
 * FLAG_ACTIVITY_CLEAR_TOP to one in the stack) goes to that screen, as on a device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        warmNative();
        Intent intent = buildIntent();
        System.out.println("START " + intent);
        // Services the app binds are created and bound for real, as Android does (Robolectric's switch)
        if (System.getProperty("robolectric.bindRealServices") == null)
            System.setProperty("robolectric.bindRealServices", "true");
        if (Boolean.getBoolean("start.servers") && System.getProperty("mytrails.stub.url") == null)
            System.setProperty("mytrails.stub.url", (servers = StandInServer.start(0)).baseUrl());
        signPackage();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (String pref : System.getProperty("start.prefs", "").split(",")) {
            int eq = pref.indexOf('=');
            if (eq <= 0)
                continue;
            String name = pref.substring(0, eq), value = pref.substring(eq + 1);
            if (value.startsWith("i:"))
                editor.putInt(name, Integer.parseInt(value.substring(2)));
            else if (value.startsWith("b:"))
                editor.putBoolean(name, Boolean.parseBoolean(value.substring(2)));
            else
                editor.putString(name, value);
        }
        editor.commit();
        String gpx = System.getProperty("start.gpx", "");
        // A GPS feed stands for a device whose user allowed location access
        if (gpx.length() > 0)
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        hostBillingService();
        // The device's storage has room: 4 GB free (Robolectric's StatFs reports none)
        org.robolectric.shadows.ShadowStatFs.registerStats("/", 2097152, 1048576, 1048576);
        // -Dstart.wifi=true: the device is on Wi-Fi (offline map downloads wait for Wi-Fi by default)
        if (Boolean.getBoolean("start.wifi"))
            Shadows.shadowOf((android.net.ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                    android.net.ConnectivityManager.TYPE_WIFI, org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                            android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        // The host has no EGL: off-screen drawing (util/PixelBuffer) goes to the stand-in GL
        PixelBuffer.hostGl = new RecordingGL10().gl;
        Activity activity = launch(intent);
        idle();
        if (gpx.length() > 0)
            feedGpx(gpx);
        drawMaps(activity.getWindow().getDecorView());
        printMaps(activity.getWindow().getDecorView());
        printWidgets();
        String steps = System.getProperty("start.steps", "");
        for (String step : steps.split(";")) {
            if (step.trim().length() > 0) {
                activity = runStep(activity, step.trim());
                idle();
                drawMaps(activity.getWindow().getDecorView());
                printMaps(activity.getWindow().getDecorView());
                printWidgets();
            }
        }
        print(activity);
        screenshot(activity);
    }

    /** The stand-in servers that start.servers started (servers:off stops them: the device is offline). */
    static StandInServer servers;

    /** Gives the app the signing certificate that every installed app has (the host's package has none). */
    static void signPackage() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
                RuntimeEnvironment.getApplication().getPackageName()).signatures = new android.content.pm.Signature[] { new android.content.pm.Signature("3082") };
    }

    /**
     * Robolectric's native graphics look up java.nio classes once, on the thread that first needs them; a tile
     * loader thread doing it while the main thread draws has aborted the JVM ("JniConstants: Class not found").
     * Doing it first on the main thread avoids that.
     */
    static void warmNative() {
        android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888)
                .copyPixelsToBuffer(java.nio.ByteBuffer.allocateDirect(4));
    }

    /** Runs the main looper until it is idle, giving background threads time to post their results. */
    static void idle() {
        for (int i = 0; i < 20; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
            if (Shadows.shadowOf(Looper.getMainLooper()).isIdle() && i > 3)
                return;
        }
    }

    private static Intent buildIntent() {
        Intent intent;
        String component = System.getProperty("start.component", "");
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        if (component.length() > 0) {
            intent = new Intent().setComponent(new ComponentName(pkg, component.startsWith(".") ? pkg + component : component));
        } else {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
        }
        String action = System.getProperty("start.action", "");
        if (action.length() > 0)
            intent.setAction(action);
        String data = System.getProperty("start.data", "");
        if (data.length() > 0)
            intent.setData(Uri.parse(data));
        return putExtras(intent, System.getProperty("start.extras", ""));
    }

    /** Extras given as name=value, name=i:1, name=b:true, name=ia:1|2 (comma separated). */
    private static Intent putExtras(Intent intent, String extras) {
        for (String extra : extras.split(",")) {
            int eq = extra.indexOf('=');
            if (eq <= 0)
                continue;
            String name = extra.substring(0, eq), value = extra.substring(eq + 1);
            if (value.startsWith("i:"))
                intent.putExtra(name, Integer.parseInt(value.substring(2)));
            else if (value.startsWith("b:"))
                intent.putExtra(name, Boolean.parseBoolean(value.substring(2)));
            else if (value.startsWith("ia:")) {
                String[] parts = value.substring(3).split("\\|");
                int[] ints = new int[parts.length];
                for (int i = 0; i < parts.length; i++)
                    ints[i] = Integer.parseInt(parts[i]);
                intent.putExtra(name, ints);
            } else
                intent.putExtra(name, value);
        }
        return intent;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        if (intent.getComponent() == null) {
            PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
            ResolveInfo info = pm.resolveActivity(intent, 0);
            if (info == null)
                throw new IllegalStateException("no activity for " + intent);
            intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        }
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    private static int id(String name) {
        int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id",
                RuntimeEnvironment.getApplication().getPackageName());
        // 0 would find views that have no id (e.g. preference rows); NO_ID finds none
        return id != 0 ? id : View.NO_ID;
    }

    /** Runs one step; a step that starts another activity continues in that one. */
    static Activity runStep(Activity activity, String step) {
        System.out.println("STEP " + step);
        String kind = step.substring(0, step.indexOf(':') < 0 ? step.length() : step.indexOf(':'));
        String arg = step.indexOf(':') < 0 ? "" : step.substring(step.indexOf(':') + 1);
        if (kind.equals("menu")) {
            Menu menu = Shadows.shadowOf(activity).getOptionsMenu();
            MenuItem item = menu == null ? null : menu.findItem(id(arg));
            Menu actionMenu = item == null ? actionMenu(activity.getWindow().getDecorView(), id(arg)) : null;
            if (item != null)
                activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item);
            else if (actionMenu != null)
                actionMenu.performIdentifierAction(id(arg), 0);
            else
                Shadows.shadowOf(activity).clickMenuItem(id(arg));
        } else if (kind.equals("longclick")) {
            View view = activity.findViewById(id(arg));
            if (view == null)
                view = findByText(activity.getWindow().getDecorView(), arg);
            // A list row out of sight is scrolled into sight; a list row itself gets the press (its context menu)
            if (view == null && scrollToItem(activity.getWindow().getDecorView(), arg))
                view = findByText(activity.getWindow().getDecorView(), arg);
            while (view != null && !view.isLongClickable() && view.getParent() instanceof View && !(view.getParent() instanceof android.widget.AdapterView))
                view = (View) view.getParent();
            if (view == null)
                throw new IllegalStateException("no view " + arg);
            // A list row's press goes through its list, as a touch does (item long click, selection mode, context menu)
            if (view.getParent() instanceof android.widget.AbsListView) {
                android.widget.AbsListView list = (android.widget.AbsListView) view.getParent();
                int position = list.getPositionForView(view);
                ReflectionHelpers.callInstanceMethod(android.widget.AbsListView.class, list, "performLongPress", ReflectionHelpers.ClassParameter.from(View.class, view),
                        ReflectionHelpers.ClassParameter.from(int.class, position), ReflectionHelpers.ClassParameter.from(long.class, list.getItemIdAtPosition(position)));
            } else
                view.performLongClick();
        } else if (kind.equals("click")) {
            // An open dialog covers the screen: it gets the tap first
            View view = null;
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                view = dialog.findViewById(id(arg));
                if (view == null)
                    view = findByText(dialog.getWindow().getDecorView(), arg);
            }
            if (view == null)
                view = findShown(activity.getWindow().getDecorView(), id(arg));
            if (view == null)
                view = activity.findViewById(id(arg));
            if (view == null)
                view = findByText(activity.getWindow().getDecorView(), arg);
            if (view == null && clickListItem(activity.getWindow().getDecorView(), arg))
                return afterStep(activity);
            if (view == null)
                throw new IllegalStateException("no view " + arg);
            // A text inside a list row taps that row
            View row = view;
            while (!row.isClickable() && row.getParent() instanceof View && !(row.getParent() instanceof android.widget.AdapterView))
                row = (View) row.getParent();
            if (row.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
            } else
                (row.isClickable() ? row : view).performClick();
        } else if (kind.equals("text")) {
            int eq = arg.indexOf('=');
            // An open dialog's field first (it covers the screen)
            View edit = ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    ? ShadowDialog.getLatestDialog().findViewById(id(arg.substring(0, eq))) : null;
            if (edit == null)
                edit = activity.findViewById(id(arg.substring(0, eq)));
            ((EditText) edit).setText(arg.substring(eq + 1));
        } else if (kind.equals("back")) {
            activity.onBackPressed();
        } else if (kind.equals("gps")) {
            feedGpx(arg);
        } else if (kind.equals("notify")) {
            sendNotificationAction(arg);
        } else if (kind.equals("import")) {
            activity = importTrack(arg);
        } else if (kind.matches("drag|fling|pinch|swipe3|tap|longpress")) {
            int eq = arg.indexOf('=');
            View map = activity.findViewById(id(arg.substring(0, eq)));
            if (map == null)
                map = findMap(activity.getWindow().getDecorView());
            String[] values = arg.substring(eq + 1).split(",");
            float[] v = new float[values.length];
            for (int i = 0; i < v.length; i++)
                v[i] = Float.parseFloat(values[i]);
            gesture(map, kind, v);
        } else if (kind.equals("home")) {
            new android.app.Instrumentation().callActivityOnPause(activity);
            new android.app.Instrumentation().callActivityOnStop(activity);
        } else if (kind.equals("widget")) {
            addWidget();
        } else if (kind.equals("wait")) {
            // wait:ms gives background work (a download) time, with the main looper running
            for (long end = System.currentTimeMillis() + Long.parseLong(arg); System.currentTimeMillis() < end;)
                idle();
        } else if (kind.equals("servers") && arg.equals("off")) {
            try {
                servers.stop();
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        } else if (kind.equals("range")) {
            // range:id=left,right sets a range bar's thumbs to these values, as dragging them would
            int eq = arg.indexOf('=');
            String[] values = arg.substring(eq + 1).split(",");
            ((com.edmodo.rangebar.RangeBar) activity.findViewById(id(arg.substring(0, eq)))).setThumbValues(Integer.parseInt(values[0]), Integer.parseInt(values[1]));
        } else if (kind.equals("open")) {
            // open:.Component,extras: the intent another screen sends, e.g. the track list's upload and download menus (Pro)
            String[] parts = arg.split(",", 2);
            String pkg = RuntimeEnvironment.getApplication().getPackageName();
            activity.startActivity(putExtras(new Intent().setClassName(pkg, parts[0].startsWith(".") ? pkg + parts[0] : parts[0]), parts.length > 1 ? parts[1] : ""));
        } else if (kind.equals("print")) {
            print(activity);
        } else if (kind.equals("seed")) {
            seed(arg);
        } else if (kind.equals("browser")) {
            browser(activity);
        } else if (kind.equals("broadcast")) {
            // broadcast:action,extras: the system or another app (push service, store) sends it to the app; the receivers its manifest declares for it get it
            String[] parts = arg.split(",", 2);
            Context app = RuntimeEnvironment.getApplication();
            Intent broadcast = putExtras(new Intent(parts[0]).setPackage(app.getPackageName()), parts.length > 1 ? parts[1] : "");
            java.util.List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(broadcast, 0);
            if (receivers.isEmpty())
                System.out.println("BROADCAST " + broadcast + " " + broadcast.getExtras() + " to no receiver (none declared or enabled)");
            for (ResolveInfo receiver : receivers) {
                System.out.println("BROADCAST " + broadcast + " " + broadcast.getExtras() + " to " + receiver.activityInfo.name);
                app.sendBroadcast(new Intent(broadcast).setClassName(receiver.activityInfo.packageName, receiver.activityInfo.name));
            }
        } else if (kind.equals("search")) {
            // search:text: what the main map's search box sends on a device (MyTrails is its own searchable activity)
            activity.startActivity(new Intent(Intent.ACTION_SEARCH).setClass(activity, MyTrails.class).putExtra(android.app.SearchManager.QUERY, arg));
        } else if (kind.equals("pref")) {
            System.out.println("PREF " + arg + "=" + PreferenceManager.getDefaultSharedPreferences(activity).getAll().get(arg));
        } else if (kind.equals("drawer")) {
            android.widget.ListView drawer = (android.widget.ListView) activity.findViewById(id("drawer_list"));
            for (int i = 0; i < drawer.getCount(); i++)
                if (arg.equals(String.valueOf(drawer.getItemAtPosition(i))))
                    drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
        }
        return afterStep(activity);
    }

    /** The view with this id that is on screen (a layout may hold a hidden one of the same id). */
    private static View findShown(View view, int id) {
        if (id != View.NO_ID && view.getId() == id && view.isShown())
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findShown(((ViewGroup) view).getChildAt(i), id);
            if (found != null)
                return found;
        }
        return null;
    }

    /** The menu shown on screen (an action mode's bar) that has this item. */
    private static Menu actionMenu(View view, int itemId) {
        if (view instanceof androidx.appcompat.widget.ActionMenuView && view.isShown()
                && ((androidx.appcompat.widget.ActionMenuView) view).getMenu().findItem(itemId) != null)
            return ((androidx.appcompat.widget.ActionMenuView) view).getMenu();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Menu menu = actionMenu(((ViewGroup) view).getChildAt(i), itemId);
            if (menu != null)
                return menu;
        }
        return null;
    }

    /** Scrolls the list that has a row showing this text so that the row is in sight. */
    private static boolean scrollToItem(View view, String text) {
        if (view instanceof android.widget.AdapterView && view.isShown()) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view;
            for (int i = 0; i < list.getCount(); i++) {
                if (hasText(list.getAdapter().getView(i, null, list), text)) {
                    list.setSelection(i);
                    View root = view.getRootView();
                    root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
                    root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
                    return true;
                }
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (scrollToItem(((ViewGroup) view).getChildAt(i), text))
                return true;
        return false;
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (hasText(((ViewGroup) view).getChildAt(i), text))
                return true;
        return false;
    }

    /** Taps the list row (also one scrolled out of sight) that shows this text. */
    private static boolean clickListItem(View view, String text) {
        if (view instanceof android.widget.AdapterView && view.isShown()) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view;
            for (int i = 0; i < list.getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                if (row instanceof TextView && text.contentEquals(((TextView) row).getText())) {
                    list.performItemClick(row, i, list.getItemIdAtPosition(i));
                    return true;
                }
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (clickListItem(((ViewGroup) view).getChildAt(i), text))
                return true;
        return false;
    }

    private static Activity afterStep(Activity activity) {
        idle();
        // The last activity started (the host gives it first) is the one on top
        Intent next = null;
        for (Intent started = Shadows.shadowOf(activity).getNextStartedActivity(); started != null; started = Shadows.shadowOf(activity).getNextStartedActivity()) {
            if (started.getComponent() == null) {
                // A chooser carries the intent it offers (e.g. a shared file)
                Intent offered = started.getParcelableExtra(Intent.EXTRA_INTENT);
                System.out.println("SENT " + started.toUri(0) + (offered == null ? "" : " " + offered.toUri(0) + " stream=" + offered.getParcelableExtra(Intent.EXTRA_STREAM)));
            }
            else if (next == null)
                next = started;
        }
        Activity open = next == null || next.getComponent() == null ? null : openInstance(activity, next);
        if (open != null) {
            // As Android does: the activities above it finish (FLAG_ACTIVITY_CLEAR_TOP), it comes to the front and gets the intent
            System.out.println("NEW INTENT " + next + " to " + open.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(open)));
            java.util.List<Activity> above = new java.util.ArrayList<>();
            for (Activity a = activity; a != open; a = (Activity) callers.pop()[0])
                above.add(a);
            ActivityController<? extends Activity> controller = controllers.get(open), top = controllers.get(activity);
            if (top != null)
                top.pause();
            if (open != activity)
                controller.restart();
            controller.newIntent(next).resume();
            for (Activity a : above) {
                a.finish();
                if (controllers.containsKey(a))
                    (a == activity ? controllers.remove(a).stop() : controllers.remove(a)).destroy();
            }
            return afterStep(open);
        }
        if (next != null && next.getComponent() != null) {
            System.out.println("STARTED " + next);
            org.robolectric.shadows.ShadowActivity.IntentForResult forResult = Shadows.shadowOf(activity).peekNextStartedActivityForResult();
            if (!activity.isFinishing())
                callers.push(new Object[] { activity, forResult != null && forResult.requestCode >= 0 && forResult.intent.filterEquals(next) ? next : null });
            // The activity below is paused before the new one starts and stopped (or destroyed) after
            ActivityController<? extends Activity> below = controllers.get(activity);
            if (below != null)
                below.pause();
            try {
                activity = launch(next);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            if (below != null && below.get().isFinishing())
                controllers.remove(below.get()).stop().destroy();
            else if (below != null)
                below.stop();
            // It started another screen as it came up (it finished in onCreate, or sends the user to an account screen first): on to that
            Intent then = Shadows.shadowOf(activity).peekNextStartedActivity();
            if (then != null && then.getComponent() != null)
                return afterStep(activity);
        } else if (activity.isFinishing() && !callers.isEmpty()) {
            // Back in the activity that started this one, with the result it set
            Object[] caller = callers.pop();
            ActivityController<? extends Activity> finished = controllers.remove(activity);
            if (finished != null)
                finished.pause();
            if (controllers.get(caller[0]) != null)
                controllers.get(caller[0]).restart();
            if (caller[1] != null) {
                System.out.println("RESULT " + Shadows.shadowOf(activity).getResultCode() + " " + Shadows.shadowOf(activity).getResultIntent());
                Shadows.shadowOf((Activity) caller[0]).receiveResult((Intent) caller[1], Shadows.shadowOf(activity).getResultCode(),
                        Shadows.shadowOf(activity).getResultIntent());
            }
            activity = (Activity) caller[0];
            if (controllers.get(activity) != null)
                controllers.get(activity).resume();
            if (finished != null)
                finished.stop().destroy();
            idle();
        }
        return activity;
    }

    /**
     * The open activity that gets this intent (onNewIntent) instead of a new instance, as Android gives it: a single-top
     * one on top, or with FLAG_ACTIVITY_CLEAR_TOP the newest single-top one of its class in the stack.
     */
    private static Activity openInstance(Activity top, Intent intent) {
        boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        try {
            singleTop |= RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        java.util.List<Activity> stack = new java.util.ArrayList<>();
        if (!top.isFinishing())
            stack.add(top);
        for (Object[] caller : callers)
            stack.add((Activity) caller[0]);
        for (Activity a : stack) {
            if (singleTop && a.getClass().getName().equals(intent.getComponent().getClassName()) && controllers.containsKey(a))
                return a;
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0)
                return null;
        }
        return null;
    }

    /** Each activity started here with its controller, which runs its lifecycle as Android does. */
    private static final java.util.Map<Activity, ActivityController<? extends Activity>> controllers = new java.util.HashMap<>();

    static Activity launch(Intent intent) throws ClassNotFoundException {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(intent), intent).create();
        // One that finishes in onCreate (e.g. handing each of several tracks to its own screen) is destroyed without starting
        if (controller.get().isFinishing())
            return controller.destroy().get();
        controller.start().postCreate(null).resume().visible().topActivityResumed(true);
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** The activities below the current one, each with the intent it started. */
    private static final java.util.ArrayDeque<Object[]> callers = new java.util.ArrayDeque<>();

    /** The Dropbox account that the user logs in with in the browser (seed:dropbox). */
    private static com.norrelia.mytrails.stubs.server.DropboxStandIn.Account dropboxAccount;

    /**
     * What the outside world has that the app does not make (stand-in servers, device accounts):
     * seed:gpsies=user:password, seed:dropbox=Display Name, seed:utagawa=file.gpx (a topo),
     * seed:google=e-mail (a Google account on the device, with its token; accounts permission granted).
     */
    static void seed(String arg) {
        String kind = arg.substring(0, arg.indexOf('=')), value = arg.substring(arg.indexOf('=') + 1);
        try {
            if (kind.equals("gpsies")) {
                com.norrelia.mytrails.stubs.server.TrackStandIn.addGpsiesAccount(value.substring(0, value.indexOf(':')), value.substring(value.indexOf(':') + 1));
            } else if (kind.equals("dropbox")) {
                dropboxAccount = com.norrelia.mytrails.stubs.server.DropboxStandIn.addAccount(value);
            } else if (kind.equals("utagawa")) {
                String name = new File(value).getName().replaceFirst("\\.gpx$", "");
                com.norrelia.mytrails.stubs.server.TrackStandIn.addUtagawaTopo(name, "", java.nio.file.Files.readAllBytes(new File(value).toPath()));
            } else if (kind.equals("google")) {
                android.accounts.Account account = new android.accounts.Account(value, "com.google");
                android.accounts.AccountManager manager = android.accounts.AccountManager.get(RuntimeEnvironment.getApplication());
                Shadows.shadowOf(manager).addAccount(account);
                manager.setAuthToken(account, "oauth2:https://www.googleapis.com/auth/userinfo.profile",
                        com.norrelia.mytrails.stubs.server.GeoStandIn.addGoogleAccount(value, value.substring(0, value.indexOf('@'))));
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The user logs in on the web page that the activity opened (Dropbox's authorize page, as the
     * seed:dropbox account) and the browser hands the page's redirect back to the activity.
     */
    static void browser(Activity activity) {
        Uri page = Shadows.shadowOf(activity).getNextStartedActivity().getData();
        System.out.println("BROWSER " + page.buildUpon().clearQuery().build());
        controllers.get(activity).newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page.getQueryParameter("redirect_uri") + "#access_token="
                + dropboxAccount.accessToken + "&token_type=bearer&state=" + page.getQueryParameter("state") + "&uid=1")));
    }

    /**
     * Feeds the track points of a GPX file to the framework's GPS provider, as a GPS would: one fix
     * per interval (-Dstart.fixinterval ms, else the file's own spacing, else 1 s) of both the real and
     * the looper's clock, stamped with the current time, with speed and bearing from the previous point.
     */
    static void feedGpx(String path) {
        try {
            NodeList points = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path)).getElementsByTagName("trkpt");
            LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
            System.out.println("GPS " + points.getLength() + " fixes from " + path);
            Location previous = null;
            long previousTime = 0;
            for (int i = 0; i < points.getLength(); i++) {
                Element point = (Element) points.item(i);
                long time = point.getElementsByTagName("time").getLength() > 0
                        ? Instant.parse(point.getElementsByTagName("time").item(0).getTextContent().trim()).toEpochMilli() : 0;
                long interval = Long.getLong("start.fixinterval", previous != null && time > previousTime && previousTime > 0 ? time - previousTime : 1000);
                if (previous != null) {
                    Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(interval));
                    Thread.sleep(Math.max(0, previous.getTime() + interval - System.currentTimeMillis()));
                }
                Location location = new Location(LocationManager.GPS_PROVIDER);
                location.setLatitude(Double.parseDouble(point.getAttribute("lat")));
                location.setLongitude(Double.parseDouble(point.getAttribute("lon")));
                if (point.getElementsByTagName("ele").getLength() > 0)
                    location.setAltitude(Double.parseDouble(point.getElementsByTagName("ele").item(0).getTextContent().trim()));
                location.setAccuracy(5);
                location.setTime(System.currentTimeMillis());
                location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                if (previous != null) {
                    location.setSpeed(previous.distanceTo(location) * 1000f / interval);
                    location.setBearing(previous.bearingTo(location));
                }
                Shadows.shadowOf(locationManager).simulateLocation(location);
                idle();
                previous = location;
                previousTime = time;
            }
        } catch (Exception e) {
            throw new IllegalStateException("gps feed " + path, e);
        }
    }

    /**
     * The store's part: binding the in-app billing service reaches the billing stand-in (it answers
     * "not bought"). With -Dstart.nostore=true no store answers the bind.
     */
    static void hostBillingService() {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        if (Boolean.getBoolean("start.nostore"))
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(bind.getAction());
        else
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"),
                    new com.android.vending.billing.IInAppBillingService.Stub() {
                    });
    }

    /**
     * Another app (file manager, mail, browser) hands a GPX file path or a link to the app (VIEW), and
     * the activity the manifest names for it runs until it finishes.
     */
    static Activity importTrack(String uri) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(uri.startsWith("/") ? "file://" + uri : uri))
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Activities started before come below it
        while (Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null)
            ;
        try {
            Activity activity = launch(view);
            for (int i = 0; i < 40 && !activity.isFinishing(); i++)
                idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Taps the notification action of that title, or else the notification of that title itself, as the user would in the notification shade. */
    static void sendNotificationAction(String title) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : Shadows.shadowOf(manager).getAllNotifications()) {
            for (int i = 0; notification.actions != null && i < notification.actions.length; i++) {
                if (title.contentEquals(notification.actions[i].title)) {
                    try {
                        notification.actions[i].actionIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        throw new IllegalStateException(e);
                    }
                    return;
                }
            }
        }
        for (android.service.notification.StatusBarNotification shown : manager.getActiveNotifications()) {
            Notification notification = shown.getNotification();
            if (notification.contentIntent != null && title.contentEquals(notification.extras.getCharSequence(Notification.EXTRA_TITLE))) {
                // The system removes an auto-cancel notification when tapped, sends its intent and opens the app's screen that this resolves to
                if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0)
                    manager.cancel(shown.getTag(), shown.getId());
                Intent open = Shadows.shadowOf(notification.contentIntent).getSavedIntent();
                ResolveInfo screen = Shadows.shadowOf(notification.contentIntent).isActivity() && open.getComponent() == null
                        ? RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(open, 0) : null;
                try {
                    if (screen != null)
                        RuntimeEnvironment.getApplication().startActivity(new Intent(open).setClassName(screen.activityInfo.packageName, screen.activityInfo.name)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    else
                        notification.contentIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    throw new IllegalStateException(e);
                }
                return;
            }
        }
        throw new IllegalStateException("no notification or action " + title);
    }

    /** Renderer of each map view on screen and the stand-in GL it draws into (its surface). */
    static final WeakHashMap<MapRenderer, RecordingGL10> surfaces = new WeakHashMap<MapRenderer, RecordingGL10>();

    /**
     * The part of Android's GL thread for the map views (GLSurfaceView) on screen: gives each a
     * surface of its size on the stand-in GL and draws frames, a frame's time apart, until its tiles
     * are in (or 10 s passed) and no fling moves it.
     */
    static void drawMaps(View view) {
        if (view instanceof MapView && view.isShown() && view.getWidth() > 0) {
            MapRenderer renderer = ((MapView) view).getMapRenderer();
            RecordingGL10 gl = surfaces.get(renderer);
            if (gl == null) {
                surfaces.put(renderer, gl = new RecordingGL10());
                renderer.onSurfaceCreated(gl.gl, null);
                renderer.onSurfaceChanged(gl.gl, view.getWidth(), view.getHeight());
            }
            long end = System.currentTimeMillis() + 10000;
            do {
                renderer.onDrawFrame(gl.gl);
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return;
                }
            } while ((!renderer.isReady() || renderer.flingVx != 0 || renderer.flingVy != 0) && System.currentTimeMillis() < end);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                drawMaps(((ViewGroup) view).getChildAt(i));
    }

    /**
     * The launcher places the map widget on the home screen: Android binds an id, sends the update
     * and then the widget's size (options).
     */
    static void addWidget() {
        Context app = RuntimeEnvironment.getApplication();
        int id = Shadows.shadowOf(AppWidgetManager.getInstance(app)).createWidget(MapAppWidgetProvider.class, R.layout.appwidget);
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 256);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 256);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setClassName(app, MapAppWidgetProvider.class.getName())
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
        idle();
    }

    /** Prints what each home-screen widget shows, and what its renderer drew. */
    static void printWidgets() {
        Context app = RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        for (int id : manager.getAppWidgetIds(new ComponentName(app, MapAppWidgetProvider.class))) {
            View widget = Shadows.shadowOf(manager).getViewFor(id);
            android.widget.ImageView map = widget.findViewById(R.id.map_view);
            TextView message = widget.findViewById(R.id.message);
            StringBuilder line = new StringBuilder("WIDGET " + id);
            if (map.getVisibility() == View.VISIBLE && map.getDrawable() instanceof android.graphics.drawable.BitmapDrawable) {
                Bitmap bitmap = ((android.graphics.drawable.BitmapDrawable) map.getDrawable()).getBitmap();
                line.append(" map ").append(bitmap.getWidth()).append("x").append(bitmap.getHeight());
            }
            if (message.getVisibility() == View.VISIBLE)
                line.append(" message \"").append(message.getText()).append("\"");
            MapAppWidgetProvider.WidgetState state = MapAppWidgetProvider.caches.get(id);
            MapRenderer r = state == null ? null : state.renderer;
            if (r != null) {
                BasicLocation c = r.getCenter();
                line.append(String.format(Locale.US, " renderer: centre=%.5f,%.5f zoom=%d frames=%d tiles=%d", c.latitude, c.longitude,
                        r.getZoomLevel(), r.framesDrawn, r.visibleTiles.size()));
                for (Track t : r.visibleTracks())
                    line.append(" track ").append(t.getId()).append(" (").append(t.size2()).append(" points")
                            .append(r.trackRenders.containsKey(t.getId()) ? ", drawn)" : ")");
            }
            System.out.println(line);
        }
    }

    /** The first map view under this view (a map page's map has no id). */
    static MapView findMap(View view) {
        if (view instanceof MapView)
            return (MapView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            MapView map = findMap(((ViewGroup) view).getChildAt(i));
            if (map != null)
                return map;
        }
        return null;
    }

    /** Prints what each map on screen drew in its last frame. */
    static void printMaps(View view) {
        if (view instanceof MapView && view.isShown()) {
            MapRenderer r = ((MapView) view).getMapRenderer();
            TileLoader loader = r.tileLoader;
            int loaded = 0, failed = 0;
            for (TileKey key : r.visibleTiles)
                if (loader != null && loader.hasTexture(key))
                    loaded++;
                else if (loader != null && loader.isFailed(key))
                    failed++;
            BasicLocation c = r.getCenter();
            StringBuilder line = new StringBuilder(String.format(Locale.US, "MAP %s centre=%.5f,%.5f zoom=%d %dx%d loader=%s frames=%d tiles=%d loaded=%d failed=%d",
                    view.getId() == View.NO_ID ? "" : "#" + view.getResources().getResourceEntryName(view.getId()), c.latitude, c.longitude,
                    r.getZoomLevel(), r.width, r.height, loader == null ? null : loader.getName(), r.framesDrawn, r.visibleTiles.size(), loaded, failed));
            if (!r.visibleTiles.isEmpty()) {
                TileKey first = r.visibleTiles.get(0), last = r.visibleTiles.get(r.visibleTiles.size() - 1);
                line.append(String.format(" (%d/%d..%d/%d..%d)", first.zoom, first.x, last.x, first.y, last.y));
            }
            line.append(" colouring=").append(r.trackTypeName);
            for (Track t : r.visibleTracks()) {
                float[] at = t.size2() == 0 ? new float[2] : r.locationToScreen(new BasicLocation(t.getLatitude(t.size2() / 2), t.getLongitude(t.size2() / 2)));
                line.append(String.format(Locale.US, " track %d (%d points%s, middle at %.0f,%.0f)", t.getId(), t.size2(),
                        r.trackRenders.containsKey(t.getId()) ? ", drawn" : "", at[0], at[1]));
            }
            line.append(" waypoints=").append(r.waypoints.size()).append(" info=").append(r.infoText);
            System.out.println(line);
            LegendView legend = view.getContext() instanceof MyTrails ? ((MyTrails) view.getContext()).getLegendView() : null;
            if (legend != null)
                System.out.println("LEGEND " + (legend.isShown() ? "shown" : "hidden") + " scale of " + legend.trackType
                        + (legend.trackType != null && legend.trackType.hasCustomScale() ? " " + java.util.Arrays.toString(legend.trackType.getScale().getPositions()) : ""));
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printMaps(((ViewGroup) view).getChildAt(i));
    }

    /**
     * A finger gesture on the view, as the touch screen reports it (times on the looper's clock):
     * drag/fling dx,dy from the centre (fling lifts at speed), pinch factor (two fingers 200 px
     * apart), swipe3 dy (three fingers), tap x,y, longpress x,y.
     */
    static void gesture(View view, String kind, float... v) {
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        if (kind.equals("tap") || kind.equals("longpress")) {
            touch(view, down, MotionEvent.ACTION_DOWN, v[0], v[1]);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(kind.equals("tap") ? 50 : 1000));
            touch(view, down, MotionEvent.ACTION_UP, v[0], v[1]);
            // A single tap is known once no second one came.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return;
        }
        int fingers = kind.equals("pinch") ? 2 : kind.equals("swipe3") ? 3 : 1;
        float[] from = new float[2 * fingers], to = new float[2 * fingers];
        for (int i = 0; i < fingers; i++) {
            float offset = fingers == 1 ? 0 : (i - (fingers - 1) / 2f) * 200 / (fingers - 1);
            from[2 * i] = cx + offset;
            from[2 * i + 1] = cy;
            to[2 * i] = kind.equals("pinch") ? cx + offset * v[0] : kind.equals("swipe3") ? cx + offset : cx + v[0];
            to[2 * i + 1] = kind.equals("swipe3") ? cy + v[0] : kind.equals("pinch") ? cy : cy + v[1];
        }
        for (int n = 1; n <= fingers; n++)
            touch(view, down, n == 1 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_POINTER_DOWN | ((n - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                    java.util.Arrays.copyOf(from, 2 * n));
        float[] at = from.clone();
        for (int step = 1; step <= 10; step++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(kind.equals("fling") ? 10 : 30));
            for (int i = 0; i < at.length; i++)
                at[i] = from[i] + (to[i] - from[i]) * step / 10;
            touch(view, down, MotionEvent.ACTION_MOVE, at);
        }
        if (!kind.equals("fling")) {
            // The fingers rest before they lift, so no fling follows.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            touch(view, down, MotionEvent.ACTION_MOVE, at);
        }
        for (int n = fingers; n >= 1; n--)
            touch(view, down, n == 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_POINTER_UP | ((n - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                    java.util.Arrays.copyOf(at, 2 * n));
    }

    /** One touch event with a pointer at each x,y pair, sent to the view as the window would. */
    static void touch(View view, long downTime, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, count, properties, coords, 0, 0, 1, 1, 0, 0,
                android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static View findByText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findByText(group.getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private static void print(Activity activity) {
        CharSequence title = activity.getTitle();
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null
                && ((AppCompatActivity) activity).getSupportActionBar().getTitle() != null)
            title = ((AppCompatActivity) activity).getSupportActionBar().getTitle();
        System.out.println("SCREEN " + activity.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(activity)) + " title=\"" + title + "\"");
        dump(activity.getWindow().getDecorView(), "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("DIALOG " + dialog.getClass().getSimpleName());
            dump(dialog.getWindow().getDecorView(), "  ");
        }
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : Shadows.shadowOf(manager).getAllNotifications()) {
            StringBuilder actions = new StringBuilder();
            for (int i = 0; notification.actions != null && i < notification.actions.length; i++)
                actions.append(i == 0 ? "" : ", ").append(notification.actions[i].title);
            System.out.println("NOTIFICATION channel=" + notification.getChannelId() + " title=\"" + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + "\" text=\"" + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + "\" actions=[" + actions + "]");
        }
    }

    private static void dump(View view, String indent) {
        if (!view.isShown())
            return;
        String name = "";
        if (view.getId() != View.NO_ID) {
            try {
                name = " #" + view.getResources().getResourceEntryName(view.getId());
            } catch (Exception e) {
                name = "";
            }
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            String state = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? " [x]" : " [ ]") : "";
            if (text.length() > 0 || view.isClickable() || view instanceof EditText)
                System.out.println(indent + view.getClass().getSimpleName() + name + state + " \"" + text + "\"");
        } else if (view.isClickable() || view instanceof android.opengl.GLSurfaceView) {
            System.out.println(indent + view.getClass().getSimpleName() + name);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                dump(group.getChildAt(i), indent);
        }
    }

    private static void screenshot(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView().getRootView();
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("build.dir", "target"), "screen.png");
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("SCREENSHOT " + file.getAbsolutePath() + " " + w + "x" + h);
    }
}
