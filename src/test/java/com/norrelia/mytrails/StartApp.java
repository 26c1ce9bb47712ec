package com.norrelia.mytrails;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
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

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): does the host's part under Robolectric. Starts the app as Android
 * would (the manifest's Application, then the launcher activity, or the component, action, data URI
 * and extras given as system properties), brings it to resumed, runs the optional steps, prints what
 * the screen shows and writes a screenshot to target/screen.png (or under -Dbuild.dir).
 *
 * <pre>mvn -q test -Dtest=StartApp [-Dstart.component=.TrackOrganizer] [-Dstart.action=...]
 *     [-Dstart.data=uri] [-Dstart.extras=name=value,name=i:1,name=b:true,name=ia:1|2]
 *     [-Dstart.steps=menu:id_name;click:id_name_or_text;text:id_name=value;back]</pre>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent intent = buildIntent();
        System.out.println("START " + intent);
        Activity activity = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
        idle();
        String steps = System.getProperty("start.steps", "");
        for (String step : steps.split(";")) {
            if (step.trim().length() > 0) {
                activity = runStep(activity, step.trim());
                idle();
            }
        }
        print(activity);
        screenshot(activity);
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
        for (String extra : System.getProperty("start.extras", "").split(",")) {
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
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id",
                RuntimeEnvironment.getApplication().getPackageName());
    }

    /** Runs one step; a step that starts another activity continues in that one. */
    private static Activity runStep(Activity activity, String step) {
        System.out.println("STEP " + step);
        String kind = step.substring(0, step.indexOf(':') < 0 ? step.length() : step.indexOf(':'));
        String arg = step.indexOf(':') < 0 ? "" : step.substring(step.indexOf(':') + 1);
        if (kind.equals("menu")) {
            Menu menu = Shadows.shadowOf(activity).getOptionsMenu();
            MenuItem item = menu == null ? null : menu.findItem(id(arg));
            if (item != null)
                activity.onOptionsItemSelected(item);
            else
                Shadows.shadowOf(activity).clickMenuItem(id(arg));
        } else if (kind.equals("click")) {
            View view = activity.findViewById(id(arg));
            if (view == null)
                view = findByText(activity.getWindow().getDecorView(), arg);
            if (view == null)
                throw new IllegalStateException("no view " + arg);
            view.performClick();
        } else if (kind.equals("text")) {
            int eq = arg.indexOf('=');
            ((EditText) activity.findViewById(id(arg.substring(0, eq)))).setText(arg.substring(eq + 1));
        } else if (kind.equals("back")) {
            activity.onBackPressed();
        }
        idle();
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            System.out.println("STARTED " + next);
            try {
                activity = Robolectric.buildActivity(activityClass(next), next).setup().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return activity;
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
        System.out.println("SCREEN " + activity.getClass().getName() + " title=\"" + title + "\"");
        dump(activity.getWindow().getDecorView(), "  ");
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
