/*
 * Shows a purchase screen for one item id taken from the launching intent and walks the user from
 * choosing an item to the subclass's completePurchase. onCreate picks one of three layouts by item
 * id: an empty id gives a retry screen, "pro.pe" gives an upgrade screen with a feature list, and
 * any other id gives a table of buy buttons built from resource arrays named after the id. Every
 * buy click goes through beginPurchase, which may first open the account screen with request code
 * 10; onActivityResult then resumes the held item. Static helpers build the launch intent for
 * whichever concrete subclass is on the classpath. Shared preferences keep dismissed message flags
 * and the serial/parallel radio choice between visits.
 */
package com.norrelia.mytrails.iap;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.norrelia.mytrails.Help;
import com.norrelia.mytrails.MyTrailsApp;
import com.norrelia.mytrails.R;
import com.norrelia.mytrails.account.NorreliaAccount;
import com.norrelia.mytrails.model.Analytics;
import com.norrelia.mytrails.util.AppUtil;
import com.norrelia.mytrails.util.Logger;

/**
 * Subclasses supply only completePurchase, the step that actually buys; this class decides when
 * that step is reached and keeps the user interface in step with the purchase callbacks.
 */
public abstract class PurchaseActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Both message views stay null when the current layout has no such view, and every later use
     * checks for that.
     */
    protected View directPurchaseMessageView;
    protected View vatMessageView;
    private SharedPreferences prefs;
    /**
     * Limits the account prompt in beginPurchase to one showing per activity instance.
     */
    private boolean accountPromptShown = false;
    /**
     * Read from the "item_id" extra; an empty string selects retry mode, "pro.pe" selects the
     * upgrade screen, and any other value selects the subscription table.
     */
    public String itemId;
    /**
     * When set, onCreate looks for a "substitution_" string for the current item and uses it as
     * the intro text.
     */
    public String originalItemId;
    public abstract void completePurchase(String itemId);

    /**
     * Builds resource names from the prefix and the item id, so an item id "m_online" reads the
     * arrays subscription_names_m_online, subscription_descriptions_m_online and
     * subscription_prices_m_online. Returns true when it added any rows. If there is no names
     * array, it falls back to a single "subscription_message_" string. If that is also missing, it
     * adds nothing and returns false.
     */
    private boolean addSubscriptionRows(TableLayout table, TableLayout.LayoutParams tlp, String itemId, String heading, String subtitle, int layoutId) {
        int itemsId = getResources().getIdentifier("subscription_names_" + itemId, "array", getPackageName());
        // getIdentifier returns 0 when no resource of that name and type exists.
        if (itemsId == 0) {
            int messageId = getResources().getIdentifier("subscription_message_" + itemId, "string", getPackageName());
            if (messageId == 0) return false;
            String message = getResources().getString(messageId);

            // Span 3 makes the single cell stretch across the three columns that purchase rows
            // use.
            TableRow.LayoutParams trlp_span3 = new TableRow.LayoutParams();
            trlp_span3.span = 3;

            if (heading != null) {
                TableRow datarow = new TableRow(this);
                TextView cell = new TextView(this, null, android.R.attr.listSeparatorTextViewStyle);
                cell.setText(heading);
                datarow.addView(cell, trlp_span3);
                table.addView(datarow, tlp);
            }

            TableRow datarow = new TableRow(this);
            TextView cell = new TextView(this);
            cell.setText(message);
            datarow.addView(cell, trlp_span3);
            table.addView(datarow, tlp);
            return true;
        }
        // The three arrays are matched by index, so descriptions and prices need at least as many
        // entries as names.
        String[] itemNames = getResources().getStringArray(itemsId);
        int descriptionsId = getResources().getIdentifier("subscription_descriptions_" + itemId, "array", getPackageName());
        String[] itemDescriptions = getResources().getStringArray(descriptionsId);
        int pricesId = getResources().getIdentifier("subscription_prices_" + itemId, "array", getPackageName());
        String[] itemPrices = getResources().getStringArray(pricesId);

        // An empty names array adds nothing, not even the heading, and returns false.
        if (itemNames.length > 0) {
            TableRow.LayoutParams tp_span3 = new TableRow.LayoutParams();
            tp_span3.span = 3;
            if (heading != null) {
                TableRow datarow = new TableRow(this);
                TextView cell = new TextView(this, null, android.R.attr.listSeparatorTextViewStyle);
                cell.setText(heading);
                datarow.addView(cell, tp_span3);
                table.addView(datarow, tlp);
            }

            if (subtitle != null) {
                TableRow datarow = new TableRow(this);
                TextView cell = new TextView(this);
                cell.setText(subtitle);
                datarow.addView(cell, tp_span3);
                table.addView(datarow, tlp);
            }

            // A zero layoutId means no extra layout; every caller here passes 0.
            if (layoutId != 0) {
                View v = getLayoutInflater().inflate(layoutId, null);
                table.addView(v, tlp);
            }

            for (int i = 0; i < itemNames.length; i++) {
                // Inflated against the table for its layout params but not attached, because the
                // row is added explicitly below with tlp.
                TableRow datarow = (TableRow) getLayoutInflater().inflate(R.layout.norrelia_purchase_item, table, false);
                TextView cell = (TextView) datarow.findViewById(R.id.description);
                cell.setText(itemDescriptions[i]);
                Button b = (Button) datarow.findViewById(R.id.buy);
                b.setText(getString(R.string.buy1, itemPrices[i]));
                // The tag carries the item name to onClick, which treats any tagged view as a buy
                // button and purchases exactly that tag.
                b.setTag(itemNames[i]);
                b.setOnClickListener(this);
                table.addView(datarow, tlp);
            }
            return true;
        }
        return false;
    }

    // Prefers the Google implementation, then Amazon, then NoIap when neither is present in the build
    public static Intent createPurchaseIntent(Activity parent, String itemId, String title, boolean immediate, String originalItemId) {
        Class<?> purchaseClass = null;
        try {
            // Classes are looked up by name, so a build may leave out either one. For this first
            // lookup any Throwable, not just a missing class, is logged and the code falls through
            // to the next candidate.
            purchaseClass = Class.forName("com.norrelia.mytrails.iap.GoogleIap");
        } catch (Throwable ignore) {
            Logger.errorWithThrowable("MyTrails", "NorreliaSubscriptionPurchase: startPurchase", ignore);
        }

        if (purchaseClass == null) {
            try {
                purchaseClass = Class.forName("com.norrelia.mytrails.iap.AmazonIap");
            } catch (ClassNotFoundException ignore) {
                Logger.warning("MyTrails", "NorreliaSubscriptionPurchase: No suitable IAP implementation");
                // NoIap is used only when both named classes fail to load.
                purchaseClass = NoIap.class;
            }
        }

        // These four extras are read back by onCreate ("item_id", "item_id_orig", "title") and by
        // onCreate and onIapReady ("immediate").
        return new Intent(parent, purchaseClass).putExtra("item_id", itemId).putExtra("item_id_orig", originalItemId).putExtra("title", title).putExtra("immediate", immediate);
    }

    public static void launchPurchase(Activity parent, String itemId) {
        // Plain launch: no title, not immediate and no original item.
        launchPurchaseForResult(parent, itemId, null, false, null);
    }

    public static void launchPurchaseWithTitle(Activity parent, String itemId, String title, boolean immediate) {
        launchPurchaseForResult(parent, itemId, title, immediate, null);
    }

    public static void launchPurchaseForResult(Activity parent, String itemId, String title, boolean immediate, String originalItemId) {
        Intent i;

        i = createPurchaseIntent(parent, itemId, title, immediate, originalItemId);
        // Request code 11 reports back to the parent activity's onActivityResult, not to the
        // handler here, which only handles 10.
        parent.startActivityForResult(i, 11);
    }

    @SuppressWarnings("UnusedDeclaration")
    protected void onIapReady() {
        Logger.debug("MyTrails", "NorreliaSubscriptionPurchase: onIapReady");
        // In immediate mode the choice screen has no buy listeners, so this call is the only way
        // the intent's item gets purchased.
        if (getIntent().getBooleanExtra("immediate", false)) {
            beginPurchase(itemId);
        }
    }

    public void onNoOutstandingPurchase() {
        Logger.debug("MyTrails", "NorreliaSubscriptionPurchase: onNoOutstandingPurchase");
        // Status text changes only in retry mode (empty item id). It is posted with runOnUiThread
        // so the view is touched on the UI thread whichever thread calls this.
        if ("".equals(itemId)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TextView status = (TextView) findViewById(R.id.status);
                    status.setText(R.string.buy_retry_not_found);
                }
            });
        }

    }

    public void onPurchaseSuccessful() {
        Logger.debug("MyTrails", "NorreliaSubscriptionPurchase: onPurchaseSuccessful");
        // The upgrade item and retry mode both trigger a license recheck after a purchase
        // succeeds.
        if ("pro.pe".equals(itemId) || "".equals(itemId)) {
            MyTrailsApp.getInstance().recheckLicense();
        }
        if ("".equals(itemId)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TextView status = (TextView) findViewById(R.id.status);
                    status.setText(R.string.buy_retry_success);
                }
            });
        }

    }

    public void onRetryingPurchase() {
        Logger.debug("MyTrails", "NorreliaSubscriptionPurchase: onRetryingPurchase");
        if ("".equals(itemId)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TextView status = (TextView) findViewById(R.id.status);
                    status.setText(R.string.buy_retry_found);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Logger.debug("MyTrails", "NorreliaSubscriptionPurchase: onActivityResult " + requestCode + " - " + resultCode);
        switch (requestCode) {
            default:
                super.onActivityResult(requestCode, resultCode, intent);
                break;
            case 10:
                // Returning from the account screen: resume the purchase that was put on hold
                if (resultCode == RESULT_OK) {
                    // For the upgrade item the license is checked again first, because the sign-in
                    // may have turned up an existing license. The buy button is disabled while the
                    // check runs.
                    if ("pro.pe".equals(itemId)) {
                        if (MyTrailsApp.getEdition() == MyTrailsApp.Edition.licensed) {
                            findViewById(R.id.buy).setEnabled(false);
                            Toast.makeText(this, R.string.pro_upgrade_already_pro, Toast.LENGTH_LONG).show();
                        } else {
                            findViewById(R.id.buy).setEnabled(false);
                            Toast.makeText(this, R.string.prefs_edition_checking, Toast.LENGTH_SHORT).show();
                            // The callback hops back to the UI thread. If the user is now pro, the
                            // button stays disabled and the held item is dropped without buying.
                            // Otherwise the button is re-enabled and the held purchase completes.
                            MyTrailsApp.getInstance().checkLicense(new Runnable() {
                                @Override
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (MyTrailsApp.isPro()) {
                                                Toast.makeText(PurchaseActivity.this, R.string.pro_upgrade_already_pro, Toast.LENGTH_LONG).show();
                                            } else {
                                                findViewById(R.id.buy).setEnabled(true);
                                                if (pendingItemId != null){
                                                    completePurchase(pendingItemId);
                                                    // Cleared after use so a later return from the
                                                    // account screen cannot buy the same item again.
                                                    pendingItemId=null;
                                                }
                                            }
                                        }
                                    });
                                }
                            }, false);
                        }
                    } else {
                        if (pendingItemId != null){
                            completePurchase(pendingItemId);
                            pendingItemId=null;
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        Logger.debug("MyTrails", "NorreliaSubscriptionPurchase: onClick "+v.getTag());
        if (v.getTag() != null) {
            beginPurchase((String) v.getTag());
        } else if (v.getId() == R.id.norrelia_account) {
            
            // Opening the account screen from this button holds no item. An OK result therefore
            // buys something only if an earlier prompt left pendingItemId set.
            startActivityForResult(new Intent(this, NorreliaAccount.class).putExtra("return_on_login", true), 10);
        } else if (v.getId() == R.id.close) {
            finish();
        } else if (v.getId() == R.id.help) {
            startActivity(new Intent(this, Help.class).putExtra("url", AppUtil.toFrenchUrl("https://www.outdoor-maps.example/category/faq/purchases/?template=simple")));
            // The purchase screen closes as soon as the help page is opened.
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        itemId = getIntent().getStringExtra("item_id");
        originalItemId = getIntent().getStringExtra("item_id_orig");
        Analytics.logItemEvent("purchase_considered", itemId);

        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        if ("".equals(itemId)) {
            setContentView(R.layout.retry_purchase);
        } else if ("pro.pe".equals(itemId)) {
            setContentView(R.layout.pro_upgrade);
        } else {
            setContentView(R.layout.norrelia_purchase);
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Immediate mode changes only the intro text and wires no account, close, help or row
        // listeners. The purchase starts from onIapReady instead.
        if (getIntent().getBooleanExtra("immediate", false)) {
            TextView introTextView = (TextView) findViewById(R.id.purchase_intro);
            introTextView.setText(R.string.purchase_intro_direct);
        } else {
            findViewById(R.id.norrelia_account).setOnClickListener(this);

            if ("".equals(itemId)) {
                findViewById(R.id.close).setOnClickListener(this);
                findViewById(R.id.help).setOnClickListener(this);
                setTitle(R.string.prefs_retry_purchase);
            } else if ("pro.pe".equals(itemId)) {
                setTitle(R.string.pro_upgrade_title);
                StringBuilder msg = new StringBuilder();
                // Collects pro_upgrade_feature_1, _2, … up to the first missing index, then always
                // adds pro_upgrade_feature_99 last. If features 1 to 3 exist, the list shows four
                // bullets.
                for (int i = 1;; i++) {
                    int id = getResources().getIdentifier("pro_upgrade_feature_" + i, "string", getPackageName());
                    if (id == 0) break;
                    msg.append("\u2022 ").append(getString(id)).append("\n");
                }
                msg.append("\u2022 ").append(getString(R.string.pro_upgrade_feature_99)).append("\n");
                TextView tv = (TextView)findViewById(R.id.features);
                tv.setText(msg.toString());
                tv.setVisibility(View.VISIBLE);

                final Button buy = (Button) findViewById(R.id.buy);
                // Tagging the button with the item id routes its click through onClick into
                // beginPurchase.
                buy.setTag(itemId);
                buy.setOnClickListener(this);

                findViewById(R.id.close).setOnClickListener(this);
            } else {
                String title = getIntent().getStringExtra("title");
                if (title != null) {
                    setTitle(title);
                }

                if (originalItemId != null) {
                    int sub_msg = getResources().getIdentifier("substitution_" + itemId, "string", getPackageName());
                    if (sub_msg != 0) {
                        TextView introTextView = (TextView) findViewById(R.id.purchase_intro);
                        introTextView.setText(sub_msg);
                    }
                }

                TableLayout table = (TableLayout) findViewById(R.id.table);
                TableLayout.LayoutParams tlp = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);

                // Ends up true if any of the four groups added rows. With item id "m", the groups
                // are m, m_online, m_offline and m_combo. Because |= does not short-circuit, all
                // four calls run and every group that exists is shown. If none exist, the empty
                // view is made visible.
                boolean have_offline = false;

                have_offline |= addSubscriptionRows(table, tlp, itemId, null, getString(R.string.purchase_subtitle), 0);
                have_offline |= addSubscriptionRows(table, tlp, itemId + "_online", getString(R.string.online), getString(R.string.purchase_online_subtitle), 0);
                have_offline |= addSubscriptionRows(table, tlp, itemId + "_offline", getString(R.string.offline), getString(R.string.purchase_offline_subtitle), 0);
                have_offline |= addSubscriptionRows(table, tlp, itemId + "_combo", getString(R.string.combo), getString(R.string.purchase_combo_subtitle), 0);

                if (!have_offline) {
                    findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
                }

                // Restores the saved serial/parallel choice; onStop writes it back.
                RadioGroup parallelRadio = (RadioGroup) findViewById(R.id.serial_parallel);
                if (parallelRadio != null) {
                    parallelRadio.check(prefs.getBoolean("offline_allotment_parallel", false) ? R.id.parallel : R.id.serial);
                }
            }
        }

        // Dismissing either message stores a flag so it stays hidden on later visits. Tapping the
        // message body opens the web shop page filtered by the current item id.
        directPurchaseMessageView = findViewById(R.id.direct_purchase_message);
        if (directPurchaseMessageView != null) {
            findViewById(R.id.close_direct_purchase_message).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    directPurchaseMessageView.setVisibility(View.GONE);
                    prefs.edit().putBoolean("never_show_direct_purchase_message", true).apply();
                }
            });
            directPurchaseMessageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtil.startActivityOrUrl(PurchaseActivity.this, "http://maps.shop-vendor.example/buy.jsp?product_id_re=" + itemId + "*", null);
                }
            });

            // Hiding happens after the listeners are attached, so a hidden view keeps its
            // handlers.
            if (prefs.getBoolean("never_show_direct_purchase_message", false)) {
                directPurchaseMessageView.setVisibility(View.GONE);
            }
        }

        vatMessageView = findViewById(R.id.vat_message);
        if (vatMessageView != null) {
            findViewById(R.id.close_vat_message).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    vatMessageView.setVisibility(View.GONE);
                    prefs.edit().putBoolean("never_show_vat_message", true).apply();
                }
            });
            vatMessageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtil.startActivityOrUrl(PurchaseActivity.this, "http://maps.shop-vendor.example/buy.jsp?product_id_re=" + itemId + "*&message_id=vat.message", null);
                }
            });

            if (prefs.getBoolean("never_show_vat_message", false)) {
                vatMessageView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        switch (id) {
            default:
                return super.onCreateDialog(id, args);
            case 123:
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.no_iap_title)
                    .setMessage(R.string.no_iap_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.no_iap_go, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            AppUtil.startActivityOrUrl(PurchaseActivity.this, "http://maps.shop-vendor.example/buy.jsp?product_id_re=" + itemId + "*", null);
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    })
                    .create();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.debug("MyTrails", "NorreliaSubscriptionPurchase: onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu);
        // Adds the help entry for premium maps on top of whatever the superclass menu holds.
        MyTrailsApp.addHelpMenuItem(this, menu, R.string.help_premium_maps);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs in onResume, so the account button disappears as soon as a user id is stored,
        // including after returning from the account screen.
        if ("pro.pe".equals(itemId) && prefs.contains("norrelia_user_id")) {
            findViewById(R.id.norrelia_account).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // findViewById returns null when the current layout has no parallel button, and then
        // nothing is saved.
        RadioButton parallelRadio = (RadioButton) findViewById(R.id.parallel);
        if (parallelRadio != null) {
            prefs.edit().putBoolean("offline_allotment_parallel", parallelRadio.isChecked()).apply();
        }
    }

    /**
     * Holds the item waiting for the account screen result; null means nothing is waiting.
     */
    String pendingItemId = null;
    // Asks once for an account before purchasing; the item is kept until the account screen returns
    public void beginPurchase(String itemId) {
        // A stored norrelia_user_id skips the prompt entirely. Once the prompt has been shown,
        // later clicks buy directly even if the user never signed in.
        if (!prefs.contains("norrelia_user_id") && !accountPromptShown) {
            pendingItemId = itemId;
            accountPromptShown = true;
            startActivityForResult(new Intent(this, NorreliaAccount.class).putExtra("message", R.string.create_norrelia_account).putExtra("return_on_login", true), 10);
        } else {
            completePurchase(itemId);
        }
    }
}
