/*
 * Runs the first-launch walkthrough as a four-page ViewPager: intro, an interactive main-screen
 * tour, initial settings, and account sign-in. Each page is a static Fragment; the settings page
 * saves its choices to default SharedPreferences when it stops. The account page can embed a
 * Google account fragment once GET_ACCOUNTS is granted. When the activity stops, it records the
 * launch so the walkthrough is marked done.
 */
package com.norrelia.mytrails.util;

import android.Manifest;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.norrelia.mytrails.MyTrailsApp;
import com.norrelia.mytrails.R;
import com.norrelia.mytrails.account.NorreliaAccount;
import com.norrelia.mytrails.manager.MapManager;
import com.norrelia.mytrails.uiutil.DialogHelper;

import java.util.Locale;

public class QuickStart extends AppCompatActivity {

    /**
     * Intro page; its skip button closes the whole walkthrough.
     */
    public static class IntroFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View survey = inflater.inflate(R.layout.quick_start_intro, container, false);

            survey.findViewById(R.id.skip).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });

            return survey;
        }
    }

    /**
     * Tour page: each child of the screenshot group is a hotspot that toggles a matching "_open"
     * panel, and at most one panel is shown at a time.
     */
    public static class MainScreenFragment extends Fragment implements View.OnClickListener {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View survey = inflater.inflate(R.layout.quick_start_main_screen, container, false);

            ViewGroup buttons = (ViewGroup) survey.findViewById(R.id.screenshot);
            for (int i=0 ; i<buttons.getChildCount() ; i++) {
                buttons.getChildAt(i).setOnClickListener(this);
            }

            return survey;
        }

        @Override
        public void onClick(View view) {
            @IdRes int resource = 0;
            ViewGroup parent = (ViewGroup) view.getParent();
            Resources res = getResources();
            // Derives the panel id from the clicked view's resource entry name: a hotspot named
            // "menu" opens the view whose id is "menu_open". The lookup returns 0 when no such id
            // exists.
            resource = res.getIdentifier(res.getResourceEntryName(view.getId()) + "_open", "id", getActivity().getPackageName());
            // Clicking the hotspot whose panel is already showing clears the target, so the step
            // below only closes it.
            if (resource != 0 && getActivity().findViewById(resource).getVisibility() == View.VISIBLE) {
                resource = 0;
            }
            // Hides every visible "_open" sibling in the hotspot's parent. Only panels inside that
            // parent are found, so a panel in any other group stays open.
            for (int i=0 ; i<parent.getChildCount() ; i++) {
                View child = parent.getChildAt(i);
                if (child.getVisibility() == View.VISIBLE && res.getResourceEntryName(child.getId()).endsWith("_open")) {
                    child.setVisibility(View.GONE);
                }
            }
            if (resource != 0) {
                View child = getActivity().findViewById(resource);
                child.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) child.getLayoutParams();
                // Z-order depends on which edge the panel is anchored to: with no bottom margin,
                // the hotspot is raised before the panel, so the panel covers it.
                if (params.bottomMargin == 0) {
                    // Expand at top, drop toolbar on top
                    parent.bringChildToFront(view);
                }
                parent.bringChildToFront(child);    // Drop expanded above
                // With no top margin, the hotspot is raised again after the panel, so it stays
                // above the expanded panel.
                if (params.topMargin == 0) {
                    // Expand at bottom, drop expanded above overlay toolbar
                    parent.bringChildToFront(view);
                }
            }
        }
    }

    /**
     * Settings page; checkbox states are read only in onStop, so changes apply when the user
     * leaves the page or the activity.
     */
    public static class SettingsFragment extends Fragment {

        private SharedPreferences preferences;
        private CheckBox loggingCheckBox;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View survey = inflater.inflate(R.layout.quick_start_settings, container, false);

            TextView mapsTextView = (TextView) survey.findViewById(R.id.maps_text);
            Locale current = Locale.getDefault();
            mapsTextView.setText(getString(R.string.qs_settings_maps_text, current.getDisplayCountry()));
            View.OnClickListener listener = v -> DialogHelper.createPrivacyDialog(requireActivity()).show();
            survey.findViewById(R.id.logging_text).setOnClickListener(listener);

            loggingCheckBox = (CheckBox) survey.findViewById(R.id.logging_mode);

            return survey;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

            // The preference stores the opposite of the checkbox. The default of true leaves
            // logging unchecked until the user opts in.
            loggingCheckBox.setChecked(!preferences.getBoolean("acra.disable", true));
        }

        @Override
        public void onStop() {
            super.onStop();
            Logger.debug("MyTrails", "QuickStart.Settings: onStop");
            // preferences is assigned in onActivityCreated, so this depends on that callback
            // having already run.
            if (((CheckBox)getView().findViewById(R.id.hide_other_countries)).isChecked()) {
                MapManager mapManager = MapManager.getInstance(getActivity().getApplicationContext());
                if (mapManager != null) {
                    mapManager.hideOtherCountries();
                }
            }
            // Saves basic mode directly and logging inverted into acra.disable, matching the read
            // in onActivityCreated.
            preferences.edit().putBoolean("basic_mode", ((CheckBox)getView().findViewById(R.id.basic_mode)).isChecked())
                    .putBoolean("acra.disable", !loggingCheckBox.isChecked()).apply();
        }

    }

    /**
     * Account page, offering sign-in through the app's own account screen or, when possible,
     * through an embedded Google account fragment.
     */
    public static class AccountFragment extends Fragment {

        private void tryGoogleAccount() {
            if (getActivity() == null) {
                Logger.debug("MyTrails", "QuickStart.Account: tryGoogleAccount no activity");
                return;
            }
            Class<?> clz = null;
            try {
                // The Google fragment is loaded by name. If the class is not present, the method
                // does nothing and the plain account button stays.
                clz = Class.forName("com.norrelia.mytrails.account.GoogleAccountFragment");
            } catch (ClassNotFoundException ignored) { }
            if (clz != null) {
                // Without GET_ACCOUNTS it asks once; when the system would show a rationale, which
                // means the user denied before, it does not ask again.
                if (androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {

                    // permission is missing
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.GET_ACCOUNTS)) {
                        // ... and did not deny before
                        requestPermissions(
                                new String[] { Manifest.permission.GET_ACCOUNTS },
                                1);
                    }

                } else {
                    try {
                        // Embeds the fragment only when at least one "com.google" account exists.
                        // The find check stops a second copy on later visits, and the text and
                        // button it replaces are hidden. Failures, including instantiation, are
                        // caught and logged.
                        if (AccountManager.get(getContext())
                                .getAccountsByType("com.google").length != 0) {
                            androidx.fragment.app.FragmentTransaction transaction =
                                    getChildFragmentManager().beginTransaction();
                            if (getChildFragmentManager().findFragmentById(R.id.account) == null)
                                transaction.add(R.id.account, (Fragment) clz.newInstance());
                            transaction.commit();
                            View parent = getView();
                            parent.findViewById(R.id.account_text).setVisibility(View.GONE);
                            parent.findViewById(R.id.account_button).setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        Logger.debugWithThrowable("MyTrails", "QuickStart.Account: tryGoogleAccount", e);
                    }
                }
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Logger.debug("MyTrails", "QuickStart.Account: onCreateView");
            // Sets a "simple" flag on the hosting activity's intent when this page's view is
            // built.
            getActivity().getIntent().putExtra("simple", true);
            View account = inflater.inflate(R.layout.quick_start_account, container, false);

            account.findViewById(R.id.start_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });

            account.findViewById(R.id.account_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes the walkthrough before opening the account screen, so going back does
                    // not return here.
                    getActivity().finish();
                    startActivity(new Intent(getActivity(), NorreliaAccount.class));
                }
            });

            DialogHelper.addSocialLinkListeners(getActivity(), account);

            return account;
        }

        /**
         * The pager reports page visibility here, so the account check runs each time this page
         * comes into view.
         */
        @Override
        public void setUserVisibleHint(boolean isVisibleToUser) {
            super.setUserVisibleHint(isVisibleToUser);
            if (isVisibleToUser) {
                tryGoogleAccount();
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

            // Code 1 matches the request in tryGoogleAccount; a grant retries the account lookup.
            if (requestCode == 1) {
                // Request for get account permission.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    tryGoogleAccount();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quick_start1);
        MyTrailsApp.getInstance().finishCreating();
        ViewPager pager = (ViewPager) super.findViewById(R.id.pager);

        // Page order is fixed by position. getCount limits positions to 0..3, so the null fallback
        // is not reached through this adapter.
        pager.setAdapter(new androidx.fragment.app.FragmentPagerAdapter(this.getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return new IntroFragment();
                    case 1:
                        return new MainScreenFragment();
                    case 2:
                        return new SettingsFragment();
                    case 3:
                        return new AccountFragment();
                }
                return null;
            }

            @Override
            public int getCount() {
                return 4;
            }
        });

    }

    @Override
    protected void onStop() {
        super.onStop();
        SharedPreferences preferences = PreferenceManager.
                getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = preferences.edit();
        // Copies a "version" extra from the launching intent into preferences only when present.
        if (getIntent() != null && getIntent().hasExtra("version")) {
            editor.putInt("version", getIntent().getIntExtra("version", 0));
        }
        // Clears firstLaunch2 on every stop, including when the user skips or finishes early.
        editor.putBoolean("firstLaunch2", false).apply();
    }

}
