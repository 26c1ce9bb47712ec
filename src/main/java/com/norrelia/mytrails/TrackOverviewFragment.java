/*
 * Shows one track as four tabbed pages (graphs, stats, details and map) in a ViewPager, keyed by
 * the track id stored in this fragment's arguments. The adapter builds each page and copies this
 * fragment's arguments into it. handle() merges new arguments here and forwards them to the pages
 * that already exist. Selecting a page calls refresh on it if it implements PageRefreshListener.
 * The selected page is saved to shared preferences on stop and used as the start page when no
 * current_page argument is present.
 */
package com.norrelia.mytrails;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.norrelia.mytrails.model.TouchResult;
import com.norrelia.mytrails.uiutil.BundleCallback;
import com.norrelia.mytrails.util.Logger;
import com.google.android.material.tabs.TabLayout;

public class TrackOverviewFragment extends Fragment implements BundleCallback{

	ViewPager viewPager;
	public SharedPreferences preferences;

	/**
	 * A currentPage of -1 stores page 2, the details page, so instances built here always carry
	 * current_page and open on it rather than on the saved preference.
	 */
	public static TrackOverviewFragment newTrackInstance(int trackId, int currentPage, TouchResult touchResult) {
		Logger.debug("MyTrails","TrackOverviewFragment: newTrackInstance "+trackId) ;
		TrackOverviewFragment f = new TrackOverviewFragment();
		
		Bundle args = new Bundle();
		args.putInt("trackId", trackId);
		args.putParcelable("touchResult", touchResult);
		if (currentPage != -1) {
			args.putInt("current_page", currentPage);
		} else args.putInt("current_page", 2);
		f.setArguments(args);
		
		return f;
	}

	/**
	 * Needs onCreateView to have run first, since viewPager is only assigned there.
	 */
	public int getCurrentPage() {
		return viewPager.getCurrentItem();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.debug("MyTrails", "TrackOverviewFragment: onCreateView "+container);

		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

		View v = inflater.inflate(R.layout.track_overview,container,false);

		viewPager = (ViewPager) v.findViewById(R.id.pager);
		viewPager.setAdapter(new TrackPagerAdapter(getChildFragmentManager()));
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				Logger.debug("MyTrails", "TrackOverviewFragment: onPageSelected "+position);
				// Null when the selected page has not been instantiated yet, in which case nothing
				// is refreshed.
				Fragment track = getPageFragment(position);
				if (track != null) {
					if (track instanceof PageRefreshListener) {
						((PageRefreshListener)track).refresh(null, inflater);
					}
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			@Override
			public void onPageScrollStateChanged(int state) {}
		});

		// Only on first creation; after a restore the ViewPager keeps its own restored position.
		if (savedInstanceState == null) {
			if (getArguments() != null && getArguments().containsKey("current_page")) {
				viewPager.setCurrentItem(getArguments().getInt("current_page", 2));
			}	else viewPager.setCurrentItem(preferences.getInt("track_details_default_page", 2));
		}

		TabLayout tabLayout = (TabLayout) v.findViewById(R.id.tab_layout);
		tabLayout.setupWithViewPager(viewPager);

		return v;
	}

	@Override
	public void onStop() {
		super.onStop();
		// Lets a later instance created without a current_page argument reopen on the page the
		// user last viewed.
		preferences.edit().putInt("track_details_default_page", getCurrentPage()).apply();
	}

	
	// Pages added by the pager adapter are tagged "android:switcher:<pager id>:<position>"
	public Fragment getPageFragment(int position) {
		// Only finds pages the adapter has already created, so callers must handle null.
		return getChildFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":" + position);
	}
	
	
	public class TrackPagerAdapter extends FragmentPagerAdapter
	{
		
		public TrackPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
			case 0: return getString(R.string.graphs_label);
			case 1: return getString(R.string.stats_label);
			case 2: return getString(R.string.details_label);
			case 3: return getString(R.string.map);
			default: return null;
			}
		}
		
		@Override
		public Fragment getItem(int position) {
			Logger.debug("MyTrails", "TrackOverviewFragment: getItem "+position);
			Fragment f = null;
			switch (position) {
				// The flag tells each page whether it is the visible one when created; opening on
				// page 3 gives the map true and the graphs false.
				case 0: f = GraphsFragment.newInstance(getTrackId(), viewPager.getCurrentItem() == 0); break;
				case 1:
					f = StatsFragment.forTrack(getTrackId(), viewPager.getCurrentItem() == 1); break;
				case 2: f = TrackDetailsFragment.newInstance(getTrackId()); break;
				case 3: f = MapFragment.newSingleTrackInstance(getTrackId(), viewPager.getCurrentItem() == 3); break;
			}
			
			// Copies trackId, touchResult and current_page onto the page's own arguments, so the
			// page's factory must have set a bundle.
			if (f != null && getArguments() != null) f.getArguments().putAll(getArguments());

			return f;
		}
		
		@Override
		public int getCount() {
			return 4;
		}
	}
	
	public int getTrackId() {
		// Returns -1 when there are no arguments or no trackId.
		if (getArguments() == null) return -1;
		else return getArguments().getInt("trackId", -1);
	}

	@Override
	public void handle(Bundle bundle) {
		// Merging here means pages built later by getItem also receive the new values; the loop
		// then updates the pages that already exist.
		getArguments().putAll(bundle);

		for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
			Fragment f = getPageFragment(i);
			if (f instanceof BundleCallback) {
				((BundleCallback)f).handle(bundle);
			}
		}
	}

	public interface PageRefreshListener {
		void refresh(FrameLayout v, LayoutInflater inflater);
	}
}
