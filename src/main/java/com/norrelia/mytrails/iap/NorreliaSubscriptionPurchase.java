/*
 * Shows the screen for buying a subscription or an upgrade and hands the actual purchase to a
 * store-specific subclass. createPurchaseIntent picks the subclass at runtime and passes the item
 * id, title and flags as extras. onCreate reads those extras and builds one of three screens: a
 * retry screen, an upgrade screen, or a table of buy buttons whose tags hold SKUs. Every purchase
 * click goes through purchaseItem, which may first open the account screen once and park the SKU
 * in pendingItem. onActivityResult then resumes the purchase through the abstract
 * completePurchase. Shared preferences hold the account id, the dismissed-banner flags and the
 * serial/parallel choice.
 */
package com.norrelia.mytrails.iap;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.norrelia.mytrails.Help;
import com.norrelia.mytrails.MyTrailsApp;
import com.norrelia.mytrails.R;
import com.norrelia.mytrails.account.NorreliaAccount;
import com.norrelia.mytrails.analytics.EventLogger;
import com.norrelia.mytrails.util.BundleFormatter;
import com.norrelia.mytrails.util.Log;

public abstract class NorreliaSubscriptionPurchase extends AppCompatActivity implements View.OnClickListener {

    /**
     * Assigned in onCreate and read by every click handler, onStop and onResume, so none of these
     * may run before onCreate.
     */
    private SharedPreferences prefs;
    /**
     * Makes the account screen appear at most once per activity instance; after that, purchaseItem
     * buys even without a stored account id.
     */
    private boolean accountPrompted = false;
    /**
     * SKU waiting while the account screen is open; onActivityResult consumes it and resets it to
     * null.
     */
    String pendingItem = null;
    protected View directPurchaseMessage;
    protected View vatMessage;
    /**
     * Both are copied from the intent extras in onCreate; a non-null itemIdOrig switches on the
     * substitution intro text.
     */
    public String itemId, itemIdOrig;

    public static void startPurchase(Activity activity, String subscription) {
        startPurchase(activity, subscription, null, false, null);
    }

    public static void startPurchase(Activity activity, String subscription, String productName, boolean immediate) {
        startPurchase(activity, subscription, productName, immediate, null);
    }

    public static void startPurchase(Activity activity, String subscription, String productName, boolean immediate, String substitutedFor) {
        // Request code 11 goes back to the calling activity, so its own onActivityResult receives
        // the outcome of the purchase screen.
        activity.startActivityForResult(createPurchaseIntent(activity, subscription, productName, immediate, substitutedFor), 11);
    }

    /**
     * Looks up two store classes by name in a fixed order, so the first one present in the build
     * wins; NoIap is used when neither loads.
     */
    public static Intent createPurchaseIntent(Activity activity, String subscription, String productName, boolean immediate, String substitutedFor) {

        // Use the first store implementation present in this build, falling back to NoIap
        Class<?> clz = null;
        Intent intent;
        // This lookup catches Throwable, so any loading error leaves clz null and moves on to the
        // second lookup.
        try {
            clz = Class.forName("com.norrelia.mytrails.iap.GoogleIap");
        }
        catch (Throwable t) {
            Log.debug("MyTrails", "NorreliaSubscriptionPurchase: startPurchase", t);
        }
        if (clz == null) {
            // Only ClassNotFoundException is caught here, and it is the only path that selects
            // NoIap.
            try {
                clz = Class.forName("com.norrelia.mytrails.iap.AmazonIap");
            }
            catch (ClassNotFoundException e) {
                Log.debug("MyTrails", "NorreliaSubscriptionPurchase: No suitable IAP implementation");
                clz = NoIap.class;
            }
        }
        // onCreate reads these keys back; onIapReady reads "immediate" again to decide whether to
        // buy without waiting for a click.
        intent = new Intent(activity, clz).putExtra("item_id", subscription).putExtra("item_id_orig", substitutedFor).putExtra("title", productName).putExtra("immediate", immediate);

        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getStringExtra returns null when the extra is absent; the "".equals and "pro.pe".equals
        // checks below treat null as the general subscription case.
        itemId = getIntent().getStringExtra("item_id");
        itemIdOrig = getIntent().getStringExtra("item_id_orig");
        EventLogger.logEvent("purchase_considered", itemId);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // An empty item id selects the retry layout, "pro.pe" selects the upgrade layout, and any
        // other value selects the subscription table.
        if ("".equals(itemId)) {
            setContentView(R.layout.retry_purchase);
        }
        else if ("pro.pe".equals(itemId))
            setContentView(R.layout.pro_upgrade);
        else
            setContentView(R.layout.norrelia_purchase);

        prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());

        // In immediate mode only the intro text changes and no listeners are wired, because
        // onIapReady starts the purchase itself.
        if (getIntent().getBooleanExtra("immediate", false)) {
            ((TextView) findViewById(R.id.purchase_intro)).setText(R.string.purchase_intro_direct);
        } else {
            // Wired in all three non-immediate layouts, so each of them must contain a view with
            // this id.
            findViewById(R.id.norrelia_account).setOnClickListener(this);

            if ("".equals(itemId)) {
                findViewById(R.id.close).setOnClickListener(this);
                findViewById(R.id.help).setOnClickListener(this);
                setTitle(R.string.prefs_retry_purchase);
            } else if ("pro.pe".equals(itemId)) {
                setTitle(R.string.pro_upgrade_title);
                StringBuilder featuresBuilder = new StringBuilder();
                // Counts upward from 1 until a resource is missing. For example, if features 1 to
                // 3 exist, i reaches 4, the id is 0 and the loop ends with three lines; feature 99
                // is then always appended last.
                int i = 0;
                while (true) {
                    int id = getResources().getIdentifier("pro_upgrade_feature_" + (++i), "string", getPackageName());
                    if (id == 0) {
                        break;
                    }
                    featuresBuilder.append((char) 8226).append(' ').append(getString(id)).append('\n');
                }
                featuresBuilder.append((char) 8226).append(' ').append(getString(R.string.pro_upgrade_feature_99)).append('\n');
                TextView featuresView = (TextView) findViewById(R.id.features);
                featuresView.setText(featuresBuilder.toString());
                featuresView.setVisibility(View.VISIBLE);

                Button button = (Button) findViewById(R.id.buy);
                // The tag makes onClick route this button through purchaseItem with "pro.pe" as
                // the SKU.
                button.setTag(itemId);
                button.setOnClickListener(this);
                findViewById(R.id.close).setOnClickListener(this);
            }
            else {
                String name = getIntent().getStringExtra("title");
                if (name != null)
                    setTitle(name);

                if (itemIdOrig != null) {
                    // The optional resource is named "substitution_" plus the item id; if no such
                    // string exists, the default intro text stays.
                    int id = getResources().getIdentifier("substitution_" + itemId, "string", getPackageName());
                    if (id != 0)
                        ((TextView) findViewById(R.id.purchase_intro)).setText(id);
                }

                TableLayout tableLayout = (TableLayout) findViewById(R.id.table);
                TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);

                // The results are OR-ed, so one non-empty group among the base id and the _online,
                // _offline and _combo variants is enough to keep the empty view hidden. Only the
                // base group gets no section title.
                boolean found = false;
                found |= addSubscriptionRows(tableLayout, layoutParams, itemId, null, getString(R.string.purchase_subtitle), 0);
                found |= addSubscriptionRows(tableLayout, layoutParams, itemId + "_online", getString(R.string.online), getString(R.string.purchase_online_subtitle), 0);
                found |= addSubscriptionRows(tableLayout, layoutParams, itemId + "_offline", getString(R.string.offline), getString(R.string.purchase_offline_subtitle), 0);
                found |= addSubscriptionRows(tableLayout, layoutParams, itemId + "_combo", getString(R.string.combo), getString(R.string.purchase_combo_subtitle), 0);

                if (!found) {
                    findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
                }

                RadioGroup radioGroup = (RadioGroup) findViewById(R.id.serial_parallel);
                // The radio group is optional in the layout; it starts on serial unless the saved
                // preference says parallel, and onStop writes the choice back.
                if (radioGroup != null) {
                    radioGroup.check(prefs.getBoolean("offline_allotment_parallel", false) ? R.id.parallel : R.id.serial);
                }
            }
        }

        directPurchaseMessage = findViewById(R.id.direct_purchase_message);
        // The banner is optional. Its close button hides it and stores a flag so later screens
        // start with it hidden. Tapping the banner opens the shop page, with the item id followed
        // by an asterisk as the product filter.
        if (directPurchaseMessage != null) {
            findViewById(R.id.close_direct_purchase_message).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    directPurchaseMessage.setVisibility(View.GONE);
                    prefs.edit().putBoolean("never_show_direct_purchase_message", true).apply();
                }
            });
            directPurchaseMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BundleFormatter.openUrl(NorreliaSubscriptionPurchase.this, "http://shop.example/buy.jsp?product_id_re=" + itemId + "*", null);
                }
            });
            if (prefs.getBoolean("never_show_direct_purchase_message", false))
                directPurchaseMessage.setVisibility(View.GONE);
        }
        vatMessage = findViewById(R.id.vat_message);
        // Same pattern as the direct-purchase banner, with its own dismissal flag; the link also
        // carries a message id parameter.
        if (vatMessage != null) {
            findViewById(R.id.close_vat_message).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    vatMessage.setVisibility(View.GONE);
                    prefs.edit().putBoolean("never_show_vat_message", true).apply();
                }
            });
            vatMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BundleFormatter.openUrl(NorreliaSubscriptionPurchase.this, "http://shop.example/buy.jsp?product_id_re=" + itemId + "*&message_id=vat.message", null);
                }
            });
            if (prefs.getBoolean("never_show_vat_message", false))
                vatMessage.setVisibility(View.GONE);
        }
    }

    /**
     * With "immediate" set, the purchase of itemId starts here without any click; otherwise
     * purchases wait for a buy button.
     */
    protected void onIapReady() {
        Log.info("MyTrails", "NorreliaSubscriptionPurchase: onIapReady");
        if (getIntent().getBooleanExtra("immediate", false)) {
            purchaseItem(itemId);
        }
    }

    public void onPurchaseSuccessful() {
        Log.info("MyTrails", "NorreliaSubscriptionPurchase: onPurchaseSuccessful");

        // The licence is refreshed only for the upgrade and retry items; the status text is set
        // only for retry, the only case with a status view.
        if ("pro.pe".equals(itemId) || "".equals(itemId))
            MyTrailsApp.getInstance().refreshLicense();

        if ("".equals(itemId)) {
            // Posted with runOnUiThread, so the view update runs on the UI thread whichever thread
            // calls this.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((TextView) findViewById(R.id.status)).setText(R.string.buy_retry_success);
                }
            });
        }
    }

    public void onRetryingPurchase() {
        Log.info("MyTrails", "NorreliaSubscriptionPurchase: onRetryingPurchase");

        // Like onPurchaseSuccessful, this changes the status text only on the retry screen; for
        // other items it only logs.
        if ("".equals(itemId)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((TextView) findViewById(R.id.status)).setText(R.string.buy_retry_found);
                }
            });
        }
    }

    public void onNoOutstandingPurchase() {
        Log.info("MyTrails", "NorreliaSubscriptionPurchase: onNoOutstandingPurchase");

        if ("".equals(itemId)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((TextView) findViewById(R.id.status)).setText(R.string.buy_retry_not_found);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.info("MyTrails", "NorreliaSubscriptionPurchase: onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu);
        // Adds a help entry for this screen; returning true makes the menu show.
        MyTrailsApp.addHelpMenuItem(this, menu, R.string.help_premium_maps);
        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // findViewById returns null when the current layout has no parallel button; only layouts
        // that have one save the preference.
        RadioButton radioButton = (RadioButton) findViewById(R.id.parallel);
        if (radioButton != null)
            prefs.edit().putBoolean("offline_allotment_parallel", radioButton.isChecked()).apply();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the upgrade screen the account button is hidden once an account id is stored, for
        // example after returning from the account screen.
        if ("pro.pe".equals(itemId) && prefs.contains("norrelia_user_id"))
            findViewById(R.id.norrelia_account).setVisibility(View.GONE);
    }

    /**
     * Adds the rows for one subscription group and returns true if it added anything. If there is
     * no name array for the id, a single message string is used instead; if there is neither,
     * nothing is added. For example, the id "x_online" looks for subscription_names_x_online
     * first, then subscription_message_x_online.
     */
    private boolean addSubscriptionRows(TableLayout tableLayout, TableLayout.LayoutParams layoutParams, String subscriptionId, String title, String subtitle, int layoutId) {
        boolean found = false;
        int idSubscriptions = getResources().getIdentifier("subscription_names_" + subscriptionId, "array", getPackageName());
        if (idSubscriptions == 0) {
            int idSubscriptionMessage = getResources().getIdentifier("subscription_message_" + subscriptionId, "string", getPackageName());
            if (idSubscriptionMessage != 0) {
                String message = getResources().getString(idSubscriptionMessage);
                found = true;
                TableRow.LayoutParams trlp = new TableRow.LayoutParams();
                // A span of 3 lets header and message rows stretch across the columns of the item
                // rows.
                trlp.span = 3;
                if (title != null) {
                    TableRow tableRow = new TableRow(this);
                    TextView textView = new TextView(this, null, android.R.attr.listSeparatorTextViewStyle);
                    textView.setText(title);
                    tableRow.addView(textView, trlp);
                    tableLayout.addView(tableRow, layoutParams);
                }
                TableRow tableRow = new TableRow(this);
                TextView textView = new TextView(this);
                textView.setText(message);
                tableRow.addView(textView, trlp);
                tableLayout.addView(tableRow, layoutParams);
            }
        } else {
            // The three arrays are parallel and indexed together; descriptions and prices need at
            // least as many entries as skus.
            String[] skus = getResources().getStringArray(idSubscriptions);
            int idDescriptions = getResources().getIdentifier("subscription_descriptions_" + subscriptionId, "array", getPackageName());
            String[] descriptions = getResources().getStringArray(idDescriptions);
            int idPrices = getResources().getIdentifier("subscription_prices_" + subscriptionId, "array", getPackageName());
            String[] prices = getResources().getStringArray(idPrices);

            // An empty name array adds no rows and returns false, the same as a group with no
            // resources at all.
            if (skus.length > 0) {
                found = true;
                TableRow.LayoutParams trlp = new TableRow.LayoutParams();
                trlp.span = 3;
                if (title != null) {
                    TableRow tableRow = new TableRow(this);
                    TextView textView = new TextView(this, null, android.R.attr.listSeparatorTextViewStyle);
                    textView.setText(title);
                    tableRow.addView(textView, trlp);
                    tableLayout.addView(tableRow, layoutParams);
                }
                if (subtitle != null) {
                    TableRow tableRow = new TableRow(this);
                    TextView textView = new TextView(this);
                    textView.setText(subtitle);
                    tableRow.addView(textView, trlp);
                    tableLayout.addView(tableRow, layoutParams);
                }
                if (layoutId != 0) {
                    tableLayout.addView(getLayoutInflater().inflate(layoutId, null), layoutParams);
                }
                for (int i = 0; i < skus.length; i++) {
                    // Each item row is inflated without being attached, then added with the shared
                    // layout params.
                    TableRow tableRow = (TableRow) getLayoutInflater().inflate(R.layout.norrelia_purchase_item, tableLayout, false);
                    TextView description = (TextView) tableRow.findViewById(R.id.description);
                    description.setText(descriptions[i]);
                    Button buyButton = (Button) tableRow.findViewById(R.id.buy);
                    // The price is inserted into the buy1 format string as the button label.
                    buyButton.setText(getString(R.string.buy1, prices[i]));
                    // The SKU stored as the tag is what onClick passes to purchaseItem.
                    buyButton.setTag(skus[i]);
                    buyButton.setOnClickListener(this);
                    tableLayout.addView(tableRow, layoutParams);
                }
            }
        }
        return found;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.info("MyTrails", "NorreliaSubscriptionPurchase: onActivityResult " + requestCode + " - " + resultCode);
        switch (requestCode) {
            // Request code 10 is used for both launches of the account screen: from purchaseItem
            // and from the account button.
            case 10:
                if (resultCode == Activity.RESULT_OK) {
                    if ("pro.pe".equals(itemId)) {
                        // If the licence is already in effect, the buy button is disabled and no
                        // pending purchase resumes. Otherwise the button stays disabled while a
                        // licence check runs, and its callback hops back to the UI thread.
                        if (MyTrailsApp.getLicenseState() == MyTrailsApp.LicenseState.licensed) {
                            findViewById(R.id.buy).setEnabled(false);
                            Toast.makeText(this, R.string.pro_upgrade_already_pro, Toast.LENGTH_LONG).show();
                        } else {
                            findViewById(R.id.buy).setEnabled(false);
                            Toast.makeText(this, R.string.prefs_edition_checking, Toast.LENGTH_SHORT).show();
                            MyTrailsApp.getInstance().checkLicense(new Runnable() {
                                @Override
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // If the check finds the app already pro, the button
                                            // stays disabled. Otherwise the button is re-enabled
                                            // and any parked SKU is bought.
                                            if (MyTrailsApp.isPro()) {
                                                Toast.makeText(NorreliaSubscriptionPurchase.this, R.string.pro_upgrade_already_pro, Toast.LENGTH_LONG).show();
                                            } else {
                                                findViewById(R.id.buy).setEnabled(true);
                                                if (pendingItem != null) {
                                                    completePurchase(pendingItem);
                                                    // Cleared after use so a later account result cannot
                                                    // start the same purchase again.
                                                    pendingItem = null;
                                                }
                                            }
                                        }
                                    });
                                }
                            }, false);
                        }
                    } else {
                        // For items other than the upgrade, the parked purchase resumes directly
                        // once the account screen returns OK.
                        if (pendingItem != null) {
                            completePurchase(pendingItem);
                            pendingItem = null;
                        }
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Store-specific step that actually buys the given SKU; called from purchaseItem and from
     * onActivityResult.
     */
    public abstract void completePurchase(String subscription);

    @Override
    public void onClick(View view) {
        Log.info("MyTrails", "NorreliaSubscriptionPurchase: onClick " + view.getTag());
        // A tag is checked before the view id, so any tagged view counts as a buy button; the
        // account, close and help views must carry no tag.
        if (view.getTag() != null) {
            purchaseItem((String) view.getTag());
        } else if (view.getId() == R.id.norrelia_account) {
            // When the account screen is opened from this button, pendingItem may be null, so an
            // OK result refreshes state without starting a purchase.
            startActivityForResult(new Intent(this, NorreliaAccount.class).putExtra("return_on_login", true), 10);
        } else if (view.getId() == R.id.close) {
            finish();
        } else if (view.getId() == R.id.help) {
            // Opens the help page and also closes this screen.
            startActivity(new Intent(this, Help.class).putExtra("url", BundleFormatter.prepareUrl("https://www.help.example/category/faq/purchases/?template=simple")));
            finish();
        }
    }

    public void purchaseItem(String tag) {
        // Ask for an account once before purchasing; the purchase resumes in onActivityResult
        if (prefs.contains("norrelia_user_id") || accountPrompted) {
            completePurchase(tag);
        } else {
            pendingItem = tag;
            accountPrompted = true;
            // The message extra is a string resource id passed as an int.
            startActivityForResult(new Intent(this, NorreliaAccount.class).putExtra("message", R.string.create_norrelia_account).putExtra("return_on_login", true), 10);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        switch (id) {
            // The dialog cannot be cancelled, so the user must choose a button: one opens the shop
            // page, the other just closes. Both buttons finish the activity.
            case 123:
                return new AlertDialog.Builder(this).setTitle(R.string.no_iap_title).setMessage(R.string.no_iap_message).setCancelable(false).setPositiveButton(R.string.no_iap_go, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BundleFormatter.openUrl(NorreliaSubscriptionPurchase.this, "http://shop.example/buy.jsp?product_id_re=" + itemId + "*", null);
                        finish();
                    }
                }).setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).create();
            default:
                return super.onCreateDialog(id, args);
        }
    }
}
