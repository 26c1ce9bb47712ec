/*
 * Lists the premium maps grouped by country in an expandable list and, on a tap, opens or creates
 * the map for the chosen entry. The adapter's constructor parses the bundled premium.xml into the
 * activity's countries list. The adapter's getters and onChildClick then read that list by group
 * and child position, so it must be filled before onCreate expands the groups. A tap reuses the
 * first map already tied to the entry's item id or adds one from its loader, then either opens
 * MapOrganizer for editable entries or selects the map, and in both cases finishes the activity.
 */
package com.norrelia.mytrails;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.norrelia.mytrails.manager.MapManager;
import com.norrelia.mytrails.util.Logger;

import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PremiumMaps extends AppCompatActivity implements ExpandableListView.OnChildClickListener {

	/**
	 * One group of the list, holding the code attribute, an English country name derived from it,
	 * and its maps in document order.
	 */
	public static class Country {
		String countryCode;
		String countryName;
		ArrayList<MapItem> maps = new ArrayList<PremiumMaps.MapItem>();
		@Override
		public String toString() {return countryName;}
	}
	
	/**
	 * One child row; editable is true whenever the map element has an edit attribute, whatever
	 * that attribute's value.
	 */
	public static class MapItem {
		String mapItemId;
		String displayName;
		boolean editable = false;
		@Override
		public String toString() {return displayName;}
	}

	@BindView (android.R.id.list)
	ExpandableListView list;

	/**
	 * Filled only by the CountryAdapter constructor, so group positions in the list index straight
	 * into it, both in the adapter and in onChildClick.
	 */
	ArrayList<Country> countries = new ArrayList<PremiumMaps.Country>();

	public class CountryAdapter extends BaseExpandableListAdapter {
		// Loads the countries and their maps from the bundled premium.xml asset
		CountryAdapter() {
			// Any asset or parse failure is logged, and countries keeps whatever was added before
			// the failure, possibly nothing, so the list just shows fewer groups.
			try {
				Document maps = DocumentBuilderFactory.newInstance()
						.newDocumentBuilder().parse(getAssets().open("premium.xml"));
				// Finds country elements at any depth, in document order.
				NodeList countryNodes = maps.getElementsByTagName("country");
				for (int i = 0; i < countryNodes.getLength(); i++) {
					Element cElement = (Element)countryNodes.item(i);
					Country c = new Country();
					c.countryCode = cElement.getAttribute("code");
					// The name is rendered in the device's default display language, so a code
					// such as FR shows as France on an English device.
					c.countryName = (new Locale("en", c.countryCode)).getDisplayCountry();
					// The search covers only this country's descendants, so each map is listed
					// under the country that encloses it.
					NodeList mapNodes = cElement.getElementsByTagName("map");
					for (int j = 0; j < mapNodes.getLength(); j++) {
						Element mElement = (Element)mapNodes.item(j);
						MapItem m = new MapItem();
						m.mapItemId = mElement.getAttribute("item");
						m.displayName = mElement.getAttribute("name");
						m.editable = mElement.hasAttribute("edit");
						c.maps.add(m);
					}
					countries.add(c);
				}
			} catch (Exception e) {
				Logger.errorWithThrowable("MyTrails", "PremiumMaps: ", e);
			}
		}
		
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return countries.get(groupPosition).maps.get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return countries.get(groupPosition).maps.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return countries.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return countries.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(android.R.layout.simple_expandable_list_item_1, null);
				// The grey background is applied only when a new row is inflated, and recycled
				// rows keep it.
				convertView.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.grey));
			}
			((TextView)convertView).setText(getGroup(groupPosition).toString());
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(android.R.layout.simple_list_item_1, null);
			}
			((TextView)convertView).setText(getChild(groupPosition, childPosition).toString());
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		// The positions given here match the adapter's, since both index the same countries list.
		MapItem mi = countries.get(groupPosition).maps.get(childPosition);
		String itemId = mi.mapItemId;
		MapManager manager = MapManager.getInstance(getApplicationContext());
		
		int mapid;
		// Reuse an existing map for this item, otherwise create one
		ArrayList<Integer> mapIdList = manager.getMapIdsForItemId(itemId);
		// When several maps share the item id, the first id returned is reused.
		if (mapIdList.size() != 0) {
			mapid = mapIdList.get(0);
		} else {
			// Creates a map from the loader registered for the item id in
			// MapManager.loaderByItemId.
			mapid = manager.addMapFromLoader(MapManager.loaderByItemId.get(itemId), -1);
			int mapid_google = manager.getMapIdForBuiltinId(131);
			// A result of -1 means no map exists for built-in id 131, and then no fallback is set;
			// this happens only for newly created maps.
			if (mapid_google != -1) {
				manager.setIntParam(mapid, "fallback", mapid_google);
			}
		}
		// Editable entries open MapOrganizer with the map id instead of selecting the map.
		if (mi.editable) {
			startActivity(new Intent(this, MapOrganizer.class).putExtra("map_id", mapid));
		} else {
			try {
				manager.selectMap(mapid);
			} catch (ClassNotFoundException e) {
				Logger.errorWithThrowable("MyTrails", "PremiumMaps: onChildClick", e);
			}
		}
		// Returning true tells the list that the click was handled.
		finish();
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.premium_maps);
		ButterKnife.bind(this);
		// Building the adapter fills countries, so the loop below expands every parsed group.
		list.setAdapter(new CountryAdapter());
		for (int i = 0; i < countries.size(); i++) {
			list.expandGroup(i);
		}
		list.setOnChildClickListener(this);
	}
    
}
