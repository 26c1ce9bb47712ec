/*
 * Builds the app's shared click listeners and dialogs. The help listeners open HelpLite with the
 * clicked view's tag as the message. The AlertDialogs (what's new, privacy, temporal resolution
 * warning) are returned unshown for the caller to display. The two WebView dialogs share one
 * pattern: a WebViewClient sends links whose "template" query parameter is "simple" to an external
 * ACTION_VIEW activity and lets the WebView load any other link. They then scan the asset root for
 * a page in the default locale's language and fall back to the English asset. Button choices are
 * saved in the passed SharedPreferences or through Preference2.
 */
package com.norrelia.mytrails.uiutil;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import com.norrelia.mytrails.Help;
import com.norrelia.mytrails.HelpLite;
import com.norrelia.mytrails.R;
import com.norrelia.mytrails.util.AppUtil;
import com.norrelia.mytrails.util.Logger;
import com.norrelia.mytrails.util.Preference2;

import java.util.Arrays;
import java.util.Locale;

public class DialogHelper {

    /**
     * The view must contain both R.id.twitter and R.id.mytrails; if either is missing,
     * findViewById returns null and setting the listener throws. The Twitter link passes the app
     * package along with the URL to AppUtil.startActivityOrUrl, while the forum link goes to
     * AppUtil.openUrl.
     */
    public static void addSocialLinkListeners(final Context context, View view) {
        view.findViewById(R.id.twitter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtil.startActivityOrUrl(context, "https://www.twitter.com/mapsexample", "com.twitter.android");
            }
        });
        view.findViewById(R.id.mytrails).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtil.openUrl(context, "https://forum.maps.example");
            }
        });
    }

    /**
     * Opens the help with the view's tag as message when the view is clicked
     */
    public static void setHelpClickListener(final Context context, View v) {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v2) {
                // The tag is read from the clicked view when the click happens, so a tag changed
                // later changes the message. The tag must be a CharSequence or null, or the cast
                // throws ClassCastException.
                context.startActivity(new Intent(context, HelpLite.class).putExtra("message", (CharSequence) v2.getTag()));
            }
        });
    }

    /**
     * Opens the help with the view's tag as message when the view is clicked,
     * with an optional link to more information
     */
    public static void setHelpClickListenerWithUrl(final Context context, View v, final String url) {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v2) {
                Intent intent = new Intent(context, HelpLite.class).putExtra("message", (CharSequence) v2.getTag());
                // A null url adds no "more_info_url" extra, so the intent carries only the
                // message.
                if (url != null)
                    intent.putExtra("more_info_url", url);
                context.startActivity(intent);
            }
        });
    }

    /**
     * Create the "what's new" dialog box
     *
     * @return The dialog (not yet shown)
     */
    public static Dialog createVersionHistoryDialog(final Activity activity, final SharedPreferences prefs, final int newVersionNumber) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View view = activity.getLayoutInflater().inflate(R.layout.quick_start, null);
        final WebView help = view.findViewById(R.id.help);
        // Returning true consumes a link and opens it outside. Returning false lets the WebView
        // load it in place, which also happens when parsing fails.
        help.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    Uri uri = Uri.parse(url);
                    if ("simple".equals(uri.getQueryParameter("template"))) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        return true;
                    }
                } catch (Exception e) {
                    Logger.debugWithThrowable("MyTrails", "DialogHelper: Can't open link", e);
                }
                return false;
            }
        });
        // For example, with language "de" and an asset named "version_de.html" present, that page
        // is loaded; otherwise the English page stays.
        String version = "file:///android_asset/version.html"; //we default to English
        try { //we look for translated string file, if not present we load English
            // Lists the asset root only, so translated pages must sit at the top level of assets.
            String[] list = activity.getResources().getAssets().list("");
            Logger.debug("MyTrails", "DialogHelper: createVersionHistoryDialog " + Arrays.toString(list));
            for (String s : list) {
                // The match uses contains, but the loaded path is always rebuilt from the
                // language, not from the matched name.
                if (s.contains("version_" + Locale.getDefault().getLanguage() + ".html")) {
                    version = "file:///android_asset/version_" + Locale.getDefault().getLanguage() + ".html";
                    break;
                }
            }
        } catch (Throwable e) {
            // Any failure while listing is logged and leaves the English default in place.
            Logger.errorWithThrowable("MyTrails", "DialogHelper: createVersionHistoryDialog", e);
        }
        // A color of 0 makes the WebView background fully transparent.
        help.setBackgroundColor(0);
        help.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        help.loadUrl(version);

        // The quick_start layout is shared, and its hide_other_countries control has no use in
        // this dialog.
        view.findViewById(R.id.hide_other_countries).setVisibility(View.GONE);

        addSocialLinkListeners(activity, view);

        // Cancel, OK and Help each store newVersionNumber under "version", so the dialog is marked
        // as seen however it is dismissed. A value of -1 skips the write; for example, 42 writes
        // version=42, while -1 leaves the preference untouched.
        builder.setTitle(activity.getString(R.string.new_version_title, "2.1.11"))
                .setIcon(android.R.drawable.ic_dialog_info)
                .setView(view)
                .setCancelable(true)
                .setOnCancelListener(dialog -> {
                    if (newVersionNumber != -1)
                        prefs.edit().putInt("version", newVersionNumber).apply();
                })
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (newVersionNumber != -1)
                        prefs.edit().putInt("version", newVersionNumber).apply();
                })
                .setNegativeButton(R.string.help, (dialog, which) -> {
                    if (newVersionNumber != -1)
                        prefs.edit().putInt("version", newVersionNumber).apply();
                    // The Help activity is started after the version is recorded.
                    activity.startActivity(new Intent(activity, Help.class));
                });
        // create() builds the dialog without showing it; the caller must call show().
        return builder.create();
    }

    /**
     * Create the "accept privacy" dialog box
     *
     * @return The dialog (not yet shown)
     */
    public static Dialog createPrivacyDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View view = activity.getLayoutInflater().inflate(R.layout.privacy, null);
        final WebView help = view.findViewById(R.id.help);
        help.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    Uri uri = Uri.parse(url);
                    if ("simple".equals(uri.getQueryParameter("template"))) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        return true;
                    }
                } catch (Exception e) {
                    Logger.debugWithThrowable("MyTrails", "DialogHelper: Can't open link", e);
                }
                return false;
            }
        });
        // Same lookup as the version page: the "privacy_" file for the current language if
        // present, otherwise English.
        String version = "file:///android_asset/privacy.html"; //we default to English
        try { //we look for translated string file, if not present we load English
            String[] list = activity.getResources().getAssets().list("");
            Logger.debug("MyTrails", "DialogHelper: createPrivacyDialog " + Arrays.toString(list));
            for (String s : list) {
                if (s.contains("privacy_" + Locale.getDefault().getLanguage() + ".html")) {
                    version = "file:///android_asset/privacy_" + Locale.getDefault().getLanguage() + ".html";
                    break;
                }
            }
        } catch (Throwable e) {
            Logger.errorWithThrowable("MyTrails", "DialogHelper: createPrivacyDialog", e);
        }
        help.setBackgroundColor(0);
        help.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        help.loadUrl(version);

        // Accept sets ACCEPTED_PRIVACY to true and Close sets it to false. Cancelling with back or
        // an outside tap writes nothing and keeps the previous value, and so does the neutral
        // button, which only opens Help with the privacy URL as the "url" extra.
        builder.setTitle(activity.getString(R.string.prefs_privacy_summary))
                .setIcon(android.R.drawable.ic_dialog_info)
                .setView(view)
                .setCancelable(true)
                .setPositiveButton(R.string.accept, (dialog, which) -> Preference2.ACCEPTED_PRIVACY.setBoolean(true))
                .setNegativeButton(R.string.close, (dialog, which) -> Preference2.ACCEPTED_PRIVACY.setBoolean(false))
                .setNeutralButton(R.string.more_info, (dialog, which) -> activity.startActivity(new Intent(activity, Help.class).putExtra("url", AppUtil.toFrenchUrl("https://www.maps.example/support/privacy-policy/?template=simple"))));
        return builder.create();
    }

    /**
     * Create the temporal resolution warning dialog box
     *
     * @return The dialog (not yet shown)
     */
    public static Dialog createTemporalResolutionDialog(final Activity activity, final SharedPreferences prefs) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The dialog is not cancelable, so it can only be closed through one of its two buttons.
        // OK stores never_temporal_resolution_dialog=true; reset stores temporal_resolution as the
        // string "1000", not as an int, so readers must read it as a String.
        builder.setTitle(R.string.warning)
                .setMessage(R.string.prefs_temporal_resolution_warning)
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> prefs.edit().putBoolean("never_temporal_resolution_dialog", true).apply())
                .setNegativeButton(R.string.reset_now, (dialog, which) -> prefs.edit().putString("temporal_resolution", "1000").apply());
        return builder.create();
    }

}
