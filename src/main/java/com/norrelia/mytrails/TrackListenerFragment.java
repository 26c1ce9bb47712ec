/*
 * Base class for fragments that show one or more tracks as coloured checkboxes and react to track
 * changes. bindView starts loading the tracks listed under "trackIds" and takes the container.
 * addTrackCheckBox adds one box per track and subscribes to that track. Toggling a box passes
 * through onTrackToggled, stores the track, updates the subscription and then calls
 * onTrackChanged. With no id list, the fragment works on the controller's current track plus every
 * loaded track. onStop and onDestroy detach the listeners.
 */
package com.norrelia.mytrails;

import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.norrelia.mytrails.manager.TrackManager;
import com.norrelia.mytrails.model.Track;
import com.norrelia.mytrails.model.TrackReadOnly;
import com.norrelia.mytrails.util.Logger;

import java.util.ArrayList;

public abstract class TrackListenerFragment extends Fragment implements Track.TrackListener, TrackManager.TrackListener, CompoundButton.OnCheckedChangeListener {
	
	public TrackManager trackManager = TrackManager.getOrCreate(MyTrailsApp.instance);
	/**
	 * Set by bindView and cleared in onDestroyView. addTrackCheckBox and collectTracks require
	 * bindView to have run first.
	 */
	LinearLayout trackContainer;

	@Override
	public abstract void onTrackChanged();

	public abstract void onTrackToggled(Track track, boolean checked);

	/**
	 * A disabled box is forced unchecked whatever check says. The box's tag holds the track id
	 * that onCheckedChanged uses to find the track again.
	 */
	public void addTrackCheckBox(Track track, boolean enableCheckbox, boolean check) {
		CheckBox checkBox = new CheckBox(getActivity());
		checkBox.setText(track.getTitle2());
		checkBox.setChecked(check);
		checkBox.setTag(track.getId());
		checkBox.setOnCheckedChangeListener(this);
		if (!enableCheckbox) {
			checkBox.setEnabled(false);
			checkBox.setChecked(false);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			checkBox.setButtonTintList(ColorStateList.valueOf(track.getColor()));
		} else {
			// Before Lollipop a 12dp square in the track colour stands in for the tint. At a
			// density of 2.0 it is 24 pixels per side.
			float scale = getResources().getDisplayMetrics().density;
			ShapeDrawable sd = new ShapeDrawable(new RectShape());
			int dp = (int) (scale * 12.0f);
			sd.setIntrinsicHeight(dp);
			sd.setIntrinsicWidth(dp);
			Paint s = sd.getPaint();
			s.setColor(track.getColor());
			checkBox.setCompoundDrawablePadding(8);
			checkBox.setCompoundDrawablesWithIntrinsicBounds(sd, null, null, null);
		}
		trackContainer.addView(checkBox);
		getActivity().getLayoutInflater().inflate(R.layout.divider, trackContainer, true);
		track.addListener(this);
	}

	public void bindView(View v) {
		// Loading is requested before the container is looked up; the manager reports back through
		// this fragment as its listener.
		int[] trackIds = getTrackIds();
		if (trackIds != null) {
			trackManager.loadTracks(trackIds, this);
		}
		trackContainer = (LinearLayout)v.findViewById(R.id.tracks);
	}
	
	public int[] getTrackIds() {
		if (getArguments() == null)
			return null;
		return getArguments().getIntArray("trackIds");
	}
	

	/**
	 * Builds the list from the controller's and the loaded tracks, or from the cached tracks for
	 * the given ids, skipping ids that are not cached. The container's parent shows only when
	 * there is more than one track, so a single track hides the list.
	 */
	public ArrayList<Track> collectTracks() {
		ArrayList<Track> tracks = new ArrayList<>();

		int[] trackIds = getTrackIds();
		if (trackIds == null) {
			TrackerService controller = MyTrails.getController();
			if (controller != null && controller.getTrack() != null) {
				tracks.add(controller.getTrack());
			}			
			for (Track track: trackManager.getLoadedTracks()) {
				tracks.add(track);
			}
		} else {
			for (int trackId: trackIds) {
				TrackManager.CachedTrack cachedTrack = trackManager.getCachedTrack(trackId);			
				if (cachedTrack != null && cachedTrack.track != null) {
					tracks.add(cachedTrack.track);
				}
			}	
		}
		((View)trackContainer.getParent()).setVisibility(tracks.size() > 1 ? View.VISIBLE : View.GONE);
		return tracks;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// An id the manager has not loaded falls back to the controller's current track, when the
		// main screen and controller exist.
		Track track = trackManager.getLoadedTrack((Integer)buttonView.getTag());
		if (track == null && MyTrails.getInstance() != null && MyTrails.getController() != null)
			track = MyTrails.getController().getTrack();
		
		if (track != null) {
			onTrackToggled(track, isChecked);
			// Only TrackReadOnly tracks are written back. The subscription then follows the box,
			// so unchecked tracks stop sending change events.
			if (track instanceof TrackReadOnly)
				trackManager.updateTrackFull((TrackReadOnly)track);
			if (isChecked)
				track.addListener(this);
			else
				track.removeListener(this);
		}
		onTrackChanged();
	}

	@Override
	public void onDestroyView() {
		Logger.debug("MyTrails", "TrackListenerFragment: onDestroyView");
		trackContainer = null;
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Without the main screen onStop leaves the loaded tracks attached; they let go here.
		for (Track track: trackManager.getLoadedTracks())
			track.removeListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();

		// When a recorder exists, leaving the screen clears its keep-alive flag.
		if (MyTrailsApp.getRecorder() != null) {
			MyTrailsApp.getRecorder().setKeepAlive(false);
		}

		int[] trackIds = getTrackIds();
		// Without an id list, listeners are removed only while the main screen exists. In that
		// case onDestroy detaches from the loaded tracks later.
		if (trackIds == null) {
			if (MyTrails.getInstance() != null) {
				TrackerService controller = MyTrails.getController();
				if (controller != null && controller.getTrack() != null) {
					controller.getTrack().removeListener(this);
				}

				for (Track track: TrackManager.getInstance().getLoadedTracks()) {
					track.removeListener(this);
				}
			}

		} else {
			// For listed ids, the fragment unsubscribes from both the cached track and the cache
			// entry itself.
			for (int trackId: trackIds) {
				TrackManager.CachedTrack cachedTrack = trackManager.getCachedTrack(trackId);
				if (cachedTrack != null) {
					if (cachedTrack.track != null)
						cachedTrack.track.removeListener(this);
					cachedTrack.removeListener(this);
				}
			}
		}
	}
}
