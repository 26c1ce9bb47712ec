/*
 * Keeps the app's list of maps in a SQLite database (a maps table for name, loader type, order,
 * visibility, built-in id and country tags, and a params table of name/value pairs per map) and
 * tracks which map is currently shown. On first use, getInstance reads parallel resource arrays of
 * loader types, editor classes, descriptions and editor types, opens the database, then seeds it
 * from the defaultMaps.xml asset and restores the saved selection. Reads and updates go through
 * SQLiteStatement objects that are compiled on first use and reused. Most methods are synchronized
 * because a reused statement keeps its bound arguments until it runs. Selection changes build a
 * TileLoader by reflection from the map's type, store its id in shared preferences and post an
 * event on the default EventBus.
 */
package com.norrelia.mytrails.manager;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.norrelia.mytrails.MyTrails;
import com.norrelia.mytrails.R;
import com.norrelia.mytrails.loader.LoaderBase;
import com.norrelia.mytrails.loader.LoaderEditor;
import com.norrelia.mytrails.loader.LocalLoader;
import com.norrelia.mytrails.loader.TileLoader;
import com.norrelia.mytrails.loader.UrlLoader;
import com.norrelia.mytrails.model.Analytics;
import com.norrelia.mytrails.model.OfflineMap;
import com.norrelia.mytrails.state.AppEvent;
import com.norrelia.mytrails.state.EmptyHolder;
import com.norrelia.mytrails.util.AppUtil;
import com.norrelia.mytrails.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import de.greenrobot.event.EventBus;

/**
 * Manages the list of maps (order, visibility and parameters) and instantiates the loader of the selected map.
 * 
 * The arrays loaders, loader_editors, loader_descriptions and loader_editor_types share the same index
 * for each loader type.
 */
public class MapManager {
	
	/**
	 * Opened in the constructor; every query and update in this class goes through it.
	 */
	private SQLiteDatabase database = null;
	
	/**
	 * Filled by getInstance from resource arrays; the four arrays are read by the same index,
	 * which getLoaderIndex derives from a map's type.
	 */
	private static String [] loaderTypes;
	private static String [] editorClasses;
	private static String [] descriptions;
	private static String [] editorTypes;
	/**
	 * Used with Arrays.binarySearch, so it must stay in ascending order; a locale country found
	 * here may fall back to maps tagged "EU".
	 */
	private static String [] countryCodes = { "AD", "AL", "AT", "BA", "BE", "BG", "BY", "CH", "CY", "CZ", "DE", "DK", "EE", "ES", "FI", "FO", "FR", "GB", "GG", 
			"GI", "GR", "HR", "HU", "IE", "IM", "IS", "IT", "JE", "LI", "LT", "LU", "LV", "MC", "MD", "MK", "MT", "NL", "NO", "PL", "PT", "RO", "RU", "SE", "SI", 
			"SJ", "SK", "SM", "TR", "UA", "UK", "VA", "YU" };
	
	/**
	 * Values of loaderByItemId; map lists prefix the names of maps whose type is one of these.
	 */
	public static final HashSet<String> builtinLoaderTypes = new HashSet<>();
	/**
	 * Maps an item id string to a loader type name; getMapIdsForItemId uses it to find every map
	 * of that type.
	 */
	public static final HashMap<String, String> loaderByItemId = new HashMap<>();
	
	static {
		// Fixed pairs of item id and loader type; both keys and values are used as they stand when
		// matching rows in the maps table.
		loaderByItemId.put("ign", "IgnLoader");
		loaderByItemId.put("ign100k", "IgnLoader100k");
		loaderByItemId.put("igncad", "IgnCadastreLoader");
		loaderByItemId.put("ignlit", "IgnLittoralLoader");
		loaderByItemId.put("ignortho", "IgnOrthoLoader");
		loaderByItemId.put("sentiers1", "SentiersLoader");
		loaderByItemId.put("sentiers", "SentiersTransparencyLoader");
		loaderByItemId.put("skitrack1", "SkitrackLoader");
		loaderByItemId.put("skitrack", "SkitrackTransparencyLoader");
		loaderByItemId.put("thorn", "ThornLoader");
		loaderByItemId.put("os", "OsLoader");
		loaderByItemId.put("os50k", "OsLoader50k");
		loaderByItemId.put("os25k", "OsLoader25k");
		loaderByItemId.put("ttalp", "TtAlpujarrasLoader");
		loaderByItemId.put("ttaxa", "TtAxarquiaLoader");
		loaderByItemId.put("ttcos", "TtCostaBlancaLoader");
		loaderByItemId.put("ttgra", "TtGraciosaLoader");
		loaderByItemId.put("ttlag", "TtLaGomeraLoader");
		loaderByItemId.put("ttlan", "TtLanzaroteLoader");
		loaderByItemId.put("ttlap", "TtLaPalmaLoader");
		loaderByItemId.put("ttmal", "TtMallorcaLoader");
		loaderByItemId.put("ttmen", "TtMenorcaLoader");
		loaderByItemId.put("ttsie", "TtSierraAracenaLoader");
		loaderByItemId.put("ttten", "TtTenerifeLoader");
		loaderByItemId.put("ttmad", "TtMadeiraLoader");
		loaderByItemId.put("ttgca", "TtGranCanariaLoader");
		loaderByItemId.put("ttfor", "TtFormenteraLoader");
		loaderByItemId.put("ttibi", "TtIbizaLoader");
		
		// Filled only after every put above, so it holds exactly the map's values.
		builtinLoaderTypes.addAll(loaderByItemId.values());
	}
	
	/**
	 * Id and display name of one map as returned by the list queries; toString returns the name,
	 * so anything that renders it through toString shows the name.
	 */
	public static class MapItem {
		public MapItem(String _name, int _id) {
			name = _name;
			id = _id;
		}
		public String name;
		public int id;
		
		@Override
		public String toString() {
			return name;
		}
	}
	
	private static MapManager instance;
	/**
	 * Creates the single instance on first call; the static arrays are loaded before the
	 * constructor runs because initialize may already need descriptions and loader types. Later
	 * calls ignore the context and return the existing instance.
	 */
	public synchronized static MapManager getInstance(Context context) {
		if (instance == null) {
			Resources r = context.getResources();
			loaderTypes = r.getStringArray(R.array.loaders);
			editorClasses = r.getStringArray(R.array.loader_editors);
			descriptions = r.getStringArray(R.array.loader_descriptions);
			editorTypes = r.getStringArray(R.array.loader_editor_types);
			instance = new MapManager(context);
			instance.initialize();
		}
		return instance;
	}
	
	/**
	 * Returns the instance only if getInstance already created it, without creating one.
	 */
	public synchronized static MapManager peekInstance() {
		if (instance == null) {
			return null;
		}
		return instance;
	}

	/**
	 * OfflineManager is initialised before loadPreferences, which may load default maps and select
	 * a loader.
	 */
	private void initialize() {
		OfflineManager.init(context);
		loadPreferences();
	}
	
	/**
	 * COUNT(*) always yields one row, so simpleQueryForLong does not throw here; the result is 0
	 * for an empty table.
	 */
	public synchronized int getMapCount() {
		if (mapCountStatement == null) {
			mapCountStatement = database.compileStatement("SELECT COUNT(*) FROM maps;");
		}
		return (int)mapCountStatement.simpleQueryForLong();
	}
	
	
	/**
	 * Tries to open the database up to ten times, sleeping 100 ms after each failure; if all
	 * attempts fail the last exception is rethrown wrapped in a RuntimeException, so no instance
	 * exists without a database.
	 */
	private MapManager(Context context) {
		this.context = context;
		Exception error = null; 
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		// The condition checks database before decrementing, so the loop stops after the first
		// success or after attempts 10 down to 1.
		for (int i = 10; database == null && i-- > 0;){
			try {
				database = dbHelper.getWritableDatabase();
			} catch (Exception e) {
				error = e;
				Logger.errorWithThrowable("MyTrails", "MapManager: MapManager", e);
				try {
					Thread.sleep(100);
				} catch (InterruptedException ie) {
					Logger.errorWithThrowable("MyTrails", "MapManager: MapManager", ie);
				}
			}
		}
		
		if (database == null && error != null) {	
			throw new RuntimeException(error);
		} 
		// The default shared preferences hold the selected map id and the version of the default
		// maps last loaded.
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	
	/**
	 * Adds a map described by an XML map node as a user map: builtin id -1, placed after all
	 * others, visible.
	 */
	public int importMapNode(Node t) {
		return importOrAddMapFromXml(t, -1, -1, true);
	}
	
	/**
	 * Creates and upgrades the maps database, whose file name is the app's database prefix
	 * followed by "_maps", at schema version 5.
	 */
	public static class DatabaseHelper extends SQLiteOpenHelper {
		Context context;
		
		DatabaseHelper(Context context) {
			super(context, MyTrails.databasePrefix + "_maps", null, 5);
			this.context = context;
		}

		/**
		 * Called by SQLiteOpenHelper only when the database file does not exist yet; it builds the
		 * full current schema, so onUpgrade never runs for it.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// builtin_id 0 marks a user map; a non-zero value ties a row to a map entry of
			// defaultMaps.xml with that id.
			db.execSQL("CREATE TABLE IF NOT EXISTS maps (_id INTEGER PRIMARY KEY ASC, name TEXT NOT NULL, type TEXT NOT NULL, visible BOOLEAN NOT NULL DEFAULT 1, " +
					"map_order INTEGER NOT NULL, builtin_id INTEGER NOT NULL DEFAULT 0,countries TEXT,default_for TEXT);");
			db.execSQL("CREATE INDEX IF NOT EXISTS maps_idx ON maps (visible);");
			db.execSQL("CREATE TABLE IF NOT EXISTS params " + "(map_id INTEGER NOT NULL, name TEXT NOT NULL, value TEXT);");
			db.execSQL("CREATE INDEX IF NOT EXISTS params_idx ON params (map_id);");
			// The unique (map_id, name) index lets "INSERT OR REPLACE" in setParam and related
			// methods overwrite a map's existing value for a name instead of adding a second row.
			db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS params_idx1 ON params (map_id,name);");
			db.execSQL("CREATE TABLE IF NOT EXISTS offline " +
					"(_id INTEGER PRIMARY KEY ASC, map_id INTEGER NOT NULL DEFAULT -1, secure BOOLEAN NOT NULL DEFAULT 0, path TEXT NOT NULL, mgm_name TEXT NOT NULL, area_definition TEXT );");			
			db.execSQL("CREATE INDEX IF NOT EXISTS offline_idx ON offline (map_id);");
			// The unique (path, mgm_name) pair means one offline row per path and name.
			db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS offline_idx1 ON offline (path,mgm_name);");
			db.execSQL("CREATE INDEX IF NOT EXISTS offline_idx2 ON offline (path);");
		}

		/**
		 * Cases fall through on purpose: a database at version N runs every step from N up to 4,
		 * so a version-1 database gets all four steps in order.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Logger.debug("MyTrails", "MapManager: onUpgrade " + oldVersion + " -> " + newVersion);
			switch (oldVersion) {
				case 1:
					// Rows flagged through the old builtin column become builtin_id -1, which
					// getMapIdForBuiltinId never matches for a real XML id, so loadDefaultMaps
					// adds fresh copies and leaves these rows as they are.
					db.execSQL("ALTER TABLE maps ADD COLUMN builtin_id INTEGER NOT NULL DEFAULT 0");
					// Maps that were builtin get an unknown builtin id.
					db.execSQL("UPDATE maps SET builtin_id = -1 WHERE builtin = 1");
				//$FALL-THROUGH$
				case 2:
					// After adding the column, country tags are copied from defaultMaps.xml onto
					// rows whose builtin_id equals the XML map's id; map nodes without a countries
					// attribute are skipped.
					db.execSQL("ALTER TABLE maps ADD COLUMN countries TEXT");
					try {
						NodeList nl;
						DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
						DocumentBuilder db1;
						db1 = dbf.newDocumentBuilder();
						// Asset or parse failures are logged and the upgrade continues, leaving
						// countries empty.
						Document doc = db1.parse(context.getAssets().open("defaultMaps.xml"));
						nl = doc.getElementsByTagName("map");
						final int length = nl.getLength();

						ContentValues values = new ContentValues();
						for (int i = 0; i < length; i++) {
							final Node t = nl.item(i);
							final NamedNodeMap attributes = t.getAttributes();
							final Node namedItem = attributes.getNamedItem("countries");
							if (namedItem != null) {
								final int id = Integer.parseInt(attributes.getNamedItem("id").getNodeValue());
								try {
									values.clear();
									values.put("countries", namedItem.getNodeValue());									
									// A failure for one map is logged and the loop goes on with
									// the next node.
									db.update("maps", values, "builtin_id=" + id, null);
								} catch (Exception e) {
									Logger.errorWithThrowable("MyTrails", "MapManager: Error loading configuration " + i + " or the one after.", e);
								}
							}
						}
					} catch (IOException e) {
						Logger.errorWithThrowable("MyTrails", "MapManager: Couldn't load the default maps assets", e);
					} catch (ParserConfigurationException e) {
						Logger.errorWithThrowable("MyTrails", "MapManager: initialize", e);
					} catch (SAXException e) {
						Logger.errorWithThrowable("MyTrails", "MapManager: initialize", e);
					}
				//$FALL-THROUGH$
				case 3:
					// Same statements as in onCreate; IF NOT EXISTS keeps them harmless when the
					// table already exists.
					db.execSQL("CREATE TABLE IF NOT EXISTS offline " +
							"(_id INTEGER PRIMARY KEY ASC, map_id INTEGER NOT NULL DEFAULT -1, secure BOOLEAN NOT NULL DEFAULT 0, path TEXT NOT NULL, mgm_name TEXT NOT NULL, area_definition TEXT );");
					db.execSQL("CREATE INDEX IF NOT EXISTS offline_idx ON offline (map_id);");
					db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS offline_idx1 ON offline (path,mgm_name);");
					db.execSQL("CREATE INDEX IF NOT EXISTS offline_idx2 ON offline (path);");					
				//$FALL-THROUGH$
				case 4:
					// Last step, hence the break; a database at version 4 only runs this line.
					db.execSQL("ALTER TABLE maps ADD COLUMN default_for TEXT");
					break;
			}			
		}
	}

	// Loads the builtin maps defined in defaultMaps.xml. Without loadAll, only the first one is considered.
	public synchronized void loadDefaultMaps(boolean loadAll, boolean interactive) {
		try {
			// The version integer from resources is compared with the one stored in preferences to
			// decide which map nodes to reload.
			final int version = context.getResources().getInteger(R.integer.defaultMapsVersion);
			NodeList nl;
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(context.getAssets().open("defaultMaps.xml"));
			nl = doc.getElementsByTagName("map");
			// Read before the preference is overwritten below, so the comparison in the loop still
			// uses the previously stored version.
			int loadVersion = preferences.getInt("default_maps_version", -1);
			// Without loadAll only the first map node is processed, which is how startup gets one
			// map quickly.
			final int length = loadAll? nl.getLength(): 1;
			if (loadAll) {
				if (loadVersion != version) {
					Logger.debug("MyTrails", "MapManager: initialize updating maps to version " + version);
					// Stored before the loop runs, so a failure for a single map does not cause
					// the whole set to be reloaded on the next start.
					preferences.edit().putInt("default_maps_version", version).apply();
				}
			}
			boolean mapInfoToastShown = false;
			for (int i = 0; i < length; i++) {
				final Node t = nl.item(i);
				final NamedNodeMap attributes = t.getAttributes();
				final int id = Integer.parseInt(attributes.getNamedItem("id").getNodeValue());
				final Node namedItem = attributes.getNamedItem("update");
				// Interactive loads reload every considered map; otherwise only maps whose update
				// attribute exceeds the stored version, e.g. stored 3: update="4" is reloaded,
				// update="2" or no attribute is skipped.
				if (interactive || (namedItem != null && Integer.parseInt(namedItem.getNodeValue()) > loadVersion)) {
					Logger.debug("MyTrails",
							"MapManager: initialize number " + i + " - " + id);
					// One transaction per map, so deleting the old row and its params and
					// inserting the new ones commit together; an exception skips
					// setTransactionSuccessful and endTransaction rolls that map back.
					database.beginTransaction();
					try {
						int oldId = getMapIdForBuiltinId(id);
						Logger.debug("MyTrails", "MapManager: initialize oldMapId " + oldId);
						int order = -1;
						boolean visible = true;
						// An existing builtin map is replaced, keeping its order and visibility.
						if (oldId != -1) {
							// findMapOrder and isVisible are read before the row is deleted;
							// afterwards they would find no row.
							order = findMapOrder(oldId);
							visible = isVisible(oldId);
							database.delete("maps", "_id=" + oldId, null);
							database.delete("params", "map_id=" + oldId, null);
						}
						
						// A disabled entry only removes the old copy; if it was the current map
						// the first visible map is selected instead.
						if (attributes.getNamedItem("disabled") != null) {
							Logger.debug("MyTrails", "MapManager: initialize map disabled: " +  id);
							if (currentLoader != null && currentLoader.getLoaderId() == oldId) {
								selectFirstVisibleMap();
							}
							database.setTransactionSuccessful();
						} else {
							// The replacement gets a new _id, so a selected old copy has to be
							// re-selected by the new id.
							final int newId = importOrAddMapFromXml(t, id, order, visible);
							database.setTransactionSuccessful();
							if (currentLoader != null && currentLoader.getLoaderId() == oldId) {
								selectMap(newId);
							}

							// The flag makes the MapEntry event fire at most once per call, even
							// though many maps are loaded.
							if (loadAll && !mapInfoToastShown) {
								// Notify once, as soon as the first map is loaded.
								EventBus.getDefault().postSticky(new AppEvent.MapEntry());
								mapInfoToastShown = true;
							}
						}
					} catch (Exception e) {
						Logger.errorWithThrowable("MyTrails",
								"MapManager: Error loading configuration " + i + " or the one after.", e);
					} finally {
						database.endTransaction();
					}
				}
			}
		} catch (IOException e) {
			Logger.errorWithThrowable("MyTrails", "MapManager: Couldn't load the default maps assets", e);
		} catch (ParserConfigurationException e) {
			Logger.errorWithThrowable("MyTrails", "MapManager: initialize", e);
		} catch (SAXException e) {
			Logger.errorWithThrowable("MyTrails", "MapManager: initialize", e);
		}
		
		// After an interactive full load, the map chosen for the device locale's country is
		// selected, if one is found.
		if (loadAll && interactive) {
			int j = getDefaultMapForLocale();
			if (j != -1) {
				try {
					selectMap(j);
				} catch (ClassNotFoundException e) {
					Logger.errorWithThrowable("MyTrails", "MapManager: initialize", e);
				}
			}
		}

		// The ShareEvent is posted sticky, so subscribers that register later still receive it.
		if (loadAll) {
			EventBus.getDefault().postSticky(new AppEvent.ShareEvent());
		}
	}

	/**
	 * Returns a map id for the default locale's country, or -1 when the locale has no country or
	 * no map matches.
	 */
	private synchronized int getDefaultMapForLocale() {
	    Locale locale = Locale.getDefault();
		String country = locale.getCountry();
		if (country == null || country.isEmpty()) {
			return -1;
		}
		
		int id = getDefaultForCountry(country);
		// For a country in countryCodes with no match of its own, maps tagged "EU" are tried next;
		// other countries get no fallback.
		if (id == -1 && Arrays.binarySearch(countryCodes, country) >= 0) {
			id = getDefaultForCountry("EU");
		}
		return id;
	}
	
	/**
	 * Ensures maps exist, schedules a reload of default maps when resources hold a newer version,
	 * then restores or picks the current loader.
	 */
	private void loadPreferences() {
		boolean updateMapInfoPanel = false;
		// An empty database gets only the first default map now so a map can be shown at once; the
		// rest is loaded when a SyncEvent arrives.
		if (getMapCount() == 0) {
			singleMapLoaded = true;
			Logger.debug("MyTrails", "MapManager: loadPreferences loading one map synchronously");
			loadDefaultMaps(false, true);
			// The subscriber is registered sticky with priority 10, so a SyncEvent posted earlier
			// is still delivered; onEventAsync runs on a background thread of EventBus.
			EventBus.getDefault().registerSticky(new Object() {
				public void onEventAsync(AppEvent.SyncEvent event) {
					Logger.debug("MyTrails", "MapManager: onEventAsync " + event);
					// Unregistering first means the full load runs once, even if further
					// SyncEvents are posted.
					EventBus.getDefault().unregister(this);
					Logger.debug("MyTrails", "MapManager: onEventAsync loading the rest async " + event);
					loadDefaultMaps(true, true);
					Logger.debug("MyTrails", "MapManager: loadPreferences done loading maps");
					MyTrails.showToastOnUi(context.getString(R.string.initialized_maps), Toast.LENGTH_SHORT);
				}
			}, 10);
		} else {
			updateMapInfoPanel = true;
			final int version = context.getResources().getInteger(R.integer.defaultMapsVersion);
			int loadVersion = preferences.getInt("default_maps_version", -1);
			Logger.debug("MyTrails", "MapManager: loadPreferences maps version in prefs " + loadVersion + " - in resources " +  version);
			// Stored version older than the resource one: the full, non-interactive reload later
			// replaces only maps with a newer update attribute, and the MapEntry event comes from
			// that reload instead of from the end of this method.
			if (loadVersion < version) {
				updateMapInfoPanel = false;
				EventBus.getDefault().registerSticky(new Object() {
					public void onEventAsync(AppEvent.SyncEvent event) {
						Logger.debug("MyTrails", "MapManager: onEventAsync " + event);
						EventBus.getDefault().unregister(this);
						MyTrails.showToastOnUi(context.getString(R.string.updating_maps), Toast.LENGTH_SHORT);
						loadDefaultMaps(true, false);
						MyTrails.showToastOnUi(context.getString(R.string.initialized_maps), Toast.LENGTH_SHORT);
					}
				}, 10);			
			}
		}
		
		// -1 means nothing saved; a saved id whose loader fails to build is logged and the first
		// visible map is used instead.
		int mapId = preferences.getInt("map_selected_id", -1);

		if (mapId != -1) {
			try {
				currentLoader = getLoader(mapId);
			} catch (Throwable e) {
				Logger.errorWithThrowable("MyTrails", "MapManager: loadPreferences", e);
			}
		}
		// getLoader returns null when the saved id has no row, which also leads to this fallback.
		if (currentLoader == null) {
			selectFirstVisibleMap();
		}

		// If no update was started, post the event right away.
		if (updateMapInfoPanel) {
			EventBus.getDefault().postSticky(new AppEvent.MapEntry());
		}
	}
	
	/**
	 * Inserts one map row and its params from an XML map node and returns the new _id; builtin_id
	 * 0 marks a user map, -1 an imported one, and positive values a default map.
	 */
	private synchronized int importOrAddMapFromXml(Node t, int builtin_id, int order, boolean visible) {
		final ContentValues values = new ContentValues();
		NamedNodeMap attributes = t.getAttributes();
		String name = attributes.getNamedItem("name").getNodeValue();
		// A name such as "@string/foo" is resolved to the string resource "foo" of the app package
		// before storing.
		if (name.startsWith("@string/")) {
			name = context.getString(context.getResources().getIdentifier(name.substring(8), "string", context.getPackageName()));
		}
		values.put("name", name);
		values.put("type", attributes.getNamedItem("loader").getNodeValue());
		
		// If we have an order specified, we use it. Otherwise, we are inserting at the end.
		if (order == -1) {
			// Example: with orders 0..7 in the table the new map gets 8.
			order = getMaxMapOrder() + 1;
		}
		values.put("map_order", order);

		values.put("builtin_id", builtin_id);
		values.put("visible", visible);
		
		Node namedItem = attributes.getNamedItem("countries");
		if (namedItem != null) {
			values.put("countries", namedItem.getNodeValue());
		}

		Node defaultForItem = attributes.getNamedItem("defaultFor");
		if (defaultForItem != null) {
			values.put("default_for", defaultForItem.getNodeValue());
		}

		Logger.debug("MyTrails", "MapManager: initialize map " + values);
		// The "name" nullColumnHack is only used if values were empty, which never happens here.
		int id = (int) database.insert("maps", "name", values);
		
		// If we have a ref, we fetch parameters from the UrlLoader.
		Node refItem = attributes.getNamedItem("ref");
		if (refItem != null) {
			int refNumber = Integer.parseInt(refItem.getNodeValue());
			// The ref attribute is an index into UrlLoader's sample sites; its url, optional
			// referer and user agent, zoom range and optional location become params of the new
			// map.
			UrlLoader.SampleSite sample = UrlLoader.getSamples(context)[refNumber];
			setParam(id, "url", sample.url, false);
			if (sample.referer != null && sample.referer.length() != 0) {
				setParam(id, "referer", sample.referer, false);
			}
			if (sample.userAgent != null && sample.userAgent.length() != 0) {
				setParam(id, "userAgent", sample.userAgent, false);
			}
			setParam(id, "minZoom", "" + sample.minZoom, false);
			setParam(id, "maxZoom", "" + sample.maxZoom, false);
			if (sample.location != null) {
				setParam(id, "defaultLatitude", "" + sample.location.latitude, false);
				setParam(id, "defaultLongitude", "" + sample.location.longitude, false);
			}
		}
		
		NodeList nl = t.getChildNodes();
		for (int j = 0; j < nl.getLength(); j++) {
			Node nn = nl.item(j);
			if ("param".equals(nn.getNodeName())) {
				values.clear();
				values.put("map_id", id);
				String n = nn.getAttributes().getNamedItem("name").getNodeValue();
				String v = nn.getAttributes().getNamedItem("value").getNodeValue();
				
				String transform = null;
				if (nn.getAttributes().getNamedItem("transform") != null) {
					transform = nn.getAttributes().getNamedItem("transform").getNodeValue();
					Logger.debug("MyTrails",
							"MapManager: initialize transform " + transform);
				}
				
				// builtinIdToId turns the value into the local _id of the default map with that
				// builtin id; nameToId looks the map up by name. A target that is not inserted yet
				// yields -1, so referenced maps must come earlier in the XML.
				if ("builtinIdToId".equals(transform)) {
					int bi = Integer.parseInt(v);
					v = "" + getMapIdForBuiltinId(bi);
				} else if ("nameToId".equals(transform)) {
					v = "" + getMapIdByName(v);
				}
				
				values.put("name", n);
				values.put("value", v);
				Logger.debug("MyTrails", "MapManager: initialize param " + values);
				// Each param child becomes one params row; a duplicate name in one node would
				// violate the unique (map_id, name) index and make insert fail for that row.
				database.insert("params", "name", values);
			}
		}
		return id;
	}
	
	/**
	 * Returns the _id of the row with this builtin id, or -1 when none exists, since
	 * simpleQueryForLong throws SQLiteDoneException on an empty result.
	 */
	public synchronized int getMapIdForBuiltinId(int builtin_id) {
		if (idByBuiltinStatement == null) {
			idByBuiltinStatement = database.compileStatement("SELECT _id FROM maps WHERE builtin_id = ?;");
		}
		try {
			idByBuiltinStatement.bindLong(1, builtin_id);
			return (int) idByBuiltinStatement.simpleQueryForLong();
		} catch (SQLiteDoneException e) {
			return -1;
		}
	}

	/**
	 * Returns the ids of all maps whose type is the loader mapped to itemId; an unknown itemId
	 * gives an empty list.
	 */
	public synchronized ArrayList<Integer> getMapIdsForItemId(String itemId) {
		ArrayList<Integer> result = new ArrayList<>();
		String type = loaderByItemId.get(itemId);
		Logger.debug("MyTrails", "MapManager: getMapIdsForItemId loader: " + type + " - itemId: " + itemId);
		if (type == null) return result;
		
        Cursor cursor = database.rawQuery("SELECT _id FROM maps WHERE type = ?", new String []{type});		
        while (cursor.moveToNext()) {
            result.add(cursor.getInt(0));
        }		
		cursor.close();
		return result;
	}
	
	/**
	 * A map matches when it has both a path param equal to the offline map's path and an mgm_name
	 * param equal to its name; the join on map_id requires both on the same map.
	 */
	public synchronized ArrayList<Integer> getMapIdsForOffline(OfflineMap offline) {
		ArrayList<Integer> result = new ArrayList<>();
        Cursor cursor = database.rawQuery(
        		"SELECT P.map_id FROM " +
        			"(SELECT map_id FROM params WHERE name = 'path' AND value = ?) AS P INNER JOIN " +  
        			"(SELECT map_id FROM params WHERE name = 'mgm_name' AND value = ?) AS M " +  
        			"WHERE P.map_id = M.map_id", 
        	new String []{offline.getPath(), offline.getMgmName()});		
        while (cursor.moveToNext()) {
            result.add(cursor.getInt(0));
        }		
		cursor.close();
		return result;
	}
	
	/**
	 * Finds the first map whose source_id param equals sourceId; any SQLite error, including no
	 * row, returns -1.
	 */
	public synchronized int getMapIdForSourceId(int sourceId) {
		if (idBySourceStatement == null) {
			idBySourceStatement = database.compileStatement("SELECT map_id FROM params WHERE name = 'source_id' AND value = ? LIMIT 1;");
		}
		idBySourceStatement.bindLong(1, sourceId);
		try {
			return (int) idBySourceStatement.simpleQueryForLong();
		} catch (SQLiteException e) {
			return -1;
		}
	}
	
	/**
	 * Returns the _id of a map with exactly this name, or -1 if none; with duplicate names one of
	 * them is returned.
	 */
	private synchronized int getMapIdByName(String name) {
		if (idByNameStatement == null) {
			idByNameStatement = database.compileStatement("SELECT _id FROM maps WHERE name = ?;");
		}
		try {
			idByNameStatement.bindString(1, name);
			return (int) idByNameStatement.simpleQueryForLong();
		} catch (SQLiteDoneException e) {
			return -1;
		}
	}
	
	
	
	/**
	 * Both compiled lazily in getDefaultForCountry and kept for later calls.
	 */
	private SQLiteStatement defaultForStatement = null;
	private SQLiteStatement countriesStatement = null;
	
	/**
	 * Looks first for a map whose default_for contains the code, then for one whose countries
	 * contains it, preferring the lowest builtin_id; returns -1 if both fail.
	 */
	private int getDefaultForCountry(String country) {
		Logger.debug("MyTrails", "MapManager: getDefaultForCountry " + country);
		if (defaultForStatement == null) {
			// LIKE with % on both sides is a substring match: country "AT" matches any default_for
			// holding those two letters anywhere.
			defaultForStatement = database.compileStatement("SELECT _id FROM maps WHERE default_for LIKE '%' || ? || '%' LIMIT 1;");
		}
		defaultForStatement.bindString(1, country);
		try {
			long i = defaultForStatement.simpleQueryForLong();
			return (int) i;			
		} catch (SQLiteDoneException e) {
			// No map is explicitly the default, fall back to the countries.
		} catch (Exception e) {
			Logger.debugWithThrowable("MyTrails", "MapManager: getDefaultForCountry", e);
		}
		// ORDER BY builtin_id puts user maps (0) and imported ones (-1) before default maps that
		// list the same country.
		if (countriesStatement == null) {
			countriesStatement = database.compileStatement("SELECT _id FROM maps WHERE countries LIKE '%' || ? || '%' ORDER BY builtin_id LIMIT 1;");
		}
		countriesStatement.bindString(1, country);
		try {
			long i = countriesStatement.simpleQueryForLong();
			return (int) i;			
		} catch (Exception e) {
			Logger.debugWithThrowable("MyTrails", "MapManager: getDefaultForCountry", e);
		}
		return -1;
	}

	
	
	/**
	 * Ids of every map in display order; clear uses it to notify each loader.
	 */
	private synchronized ArrayList<Integer> listMapIds(){
		Cursor cursor = database.query("maps", new String [] {"_id"}, null, null, null, null, "map_order");
		ArrayList<Integer> result = new ArrayList<>(cursor.getCount());
		while (cursor.moveToNext()) {
			result.add(cursor.getInt(0));
		}
		cursor.close();
		return result;			
	}
	
	/**
	 * Returns null, after a debug log, when the id has no row.
	 */
	public synchronized String getMapName(int id) {
		if (nameStatement == null) {
			nameStatement = database.compileStatement("SELECT name FROM maps WHERE _id = ?;");
		}
		nameStatement.bindLong(1, id);
		try {
			return nameStatement.simpleQueryForString();
		} catch (Throwable t) {
			Logger.debugWithThrowable("MyTrails", "MapManager: getMapName: no fallback defined (this is fine)", t);
			return null;
		}
	}
	
	/**
	 * Copies all params of a map into ContentValues as strings; a map without params gives an
	 * empty result.
	 */
	public synchronized ContentValues getMapParams(int id) {		
		Cursor cursor = database.query("params", new String [] {"name", "value"}, "map_id = " + id, null, null, null, null);
		ContentValues result = new ContentValues(cursor.getCount());
		while (cursor.moveToNext()) {
			result.put(cursor.getString(0), cursor.getString(1));
		}
		cursor.close();
		return result;
	}
	/**
	 * Returns the value of one param, or null when the map has no param of that name.
	 */
	public synchronized String getMapParam(int id, String name) {
		if (paramValueStatement == null) {
			paramValueStatement = database.compileStatement("SELECT value FROM params WHERE map_id = ? AND name = ?;");
		}
		paramValueStatement.bindLong(1, id);
		paramValueStatement.bindString(2, name);
		try {
			return paramValueStatement.simpleQueryForString();
		} catch (SQLiteException e) {
			return null;
		}
	}
	
	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public synchronized Cursor queryAllMaps() {
		return database.query("maps", new String [] {"_id", "name", "visible", "type"}, null, null, null, null, "map_order");
	}
	
	/**
	 * Despite the name it lists through queryMapItemsExcluding, so AqmLoader and MgmLoader maps
	 * are left out; -1 excludes no real map.
	 */
	public synchronized ArrayList<MapItem> getMapItems() {
		return queryMapItemsExcluding(-1);
	}

	/**
	 * Lists every map in order except the one with id exclude, with no type filter.
	 */
	public synchronized ArrayList<MapItem> getMapItemsExcluding(int exclude) {
		Cursor cursor = database.query("maps", new String [] {"_id", "name", "type"}, null, null, null, null, "map_order");
		ArrayList<MapItem> result = new ArrayList<>(cursor.getCount());
		while (cursor.moveToNext()) {
			int id = cursor.getInt(0);
			if (id != exclude) {
				String s = cursor.getString(1);
				// Maps whose type is a built-in loader get a leading symbol in front of their
				// name.
				result.add(new MapItem(
						builtinLoaderTypes.contains(cursor.getString(2)) ? "\u2605 " + s : s, id));
			}
		}
		cursor.close();
		return result;
	}
	
	// Maps of type AqmLoader and MgmLoader are left out.
	private synchronized ArrayList<MapItem> queryMapItemsExcluding(int exclude){
		// Same listing as getMapItemsExcluding, but the type filter is applied in SQL.
		Cursor cursor = database.query("maps", new String [] {"_id", "name", "type"}, "type != 'AqmLoader' AND type != 'MgmLoader'", null, null, null, "map_order");
		ArrayList<MapItem> result = new ArrayList<>(cursor.getCount());
		while (cursor.moveToNext()) {
			int id = cursor.getInt(0);
			if (id != exclude) {
				String s = cursor.getString(1);
				result.add(new MapItem(
						builtinLoaderTypes.contains(cursor.getString(2)) ? "\u2605 " + s : s, id));
			}
		}
		cursor.close();
		return result;
	}
	
	/**
	 * Only maps with visible = 1, in display order, with the same name prefix for built-in loader
	 * types.
	 */
	public synchronized ArrayList<MapItem> getVisibleMapItems() {	
		Cursor cursor = database.query("maps", new String [] {"_id", "name", "type"}, "visible = 1", null, null, null, "map_order");
		ArrayList<MapItem> result = new ArrayList<>(cursor.getCount());
		while (cursor.moveToNext()) {
			String s = cursor.getString(1);
			result.add(new MapItem(
					builtinLoaderTypes.contains(cursor.getString(2)) ? "\u2605 " + s : s, cursor.getInt(0)));
		}
		cursor.close();
		return result;
	}


	/**
	 * Application context, used for resources, assets and strings.
	 */
	private Context context;
	/**
	 * Holds "map_selected_id" and "default_maps_version".
	 */
	public SharedPreferences preferences;
	/**
	 * The loader of the selected map; selectMap replaces it and loadPreferences sets it at
	 * startup.
	 */
	private LoaderBase currentLoader = null;

	/**
	 * Selects the first visible map if none is set yet, so callers normally get a loader back.
	 */
	public TileLoader getCurrentLoader() {
		if (currentLoader == null) {
			selectFirstVisibleMap();
		}
		return (TileLoader)currentLoader;
	}
	
	/**
	 * Compiled on first use by the method that needs them and reused afterwards; each keeps its
	 * bindings until the next bind, so callers bind and run them under the object lock.
	 */
	private SQLiteStatement previousMapStatement = null;
	private SQLiteStatement nextMapStatement = null;
	private SQLiteStatement maxOrderStatement = null;
	private SQLiteStatement mapOrderStatement = null;
	private SQLiteStatement mapOrderByIdStatement = null;
	private SQLiteStatement shiftOrderStatement = null;
	private SQLiteStatement setOrderStatement = null;
	private SQLiteStatement typeStatement = null;
	private SQLiteStatement insertParamStatement = null;
	private SQLiteStatement deleteParamStatement = null;
	private SQLiteStatement paramValueStatement = null;
	private SQLiteStatement countReferencesStatement = null;
	private SQLiteStatement isVisibleStatement = null;
	private SQLiteStatement visibleCountStatement = null;
	private SQLiteStatement toggleVisibleStatement = null;
	private SQLiteStatement hideAllStatement = null;
	private SQLiteStatement showAllStatement = null;
	private SQLiteStatement nameStatement = null;
	private SQLiteStatement renameStatement = null;
	private SQLiteStatement visibleBeforeStatement;
	private SQLiteStatement countBeforeStatement;
	private SQLiteStatement clearBuiltinStatement = null;
	private SQLiteStatement idByBuiltinStatement = null;
	private SQLiteStatement idByNameStatement;
	private SQLiteStatement idBySourceStatement;
	
	/**
	 * Throws SQLiteDoneException when the id has no row, since no value can be read.
	 */
	private synchronized boolean isVisible(int id){
		Logger.debug("MyTrails", "MapManager: isVisible " + id);
		if (isVisibleStatement == null) {
			isVisibleStatement = database.compileStatement("SELECT visible FROM maps WHERE _id = ?;");
		}
		isVisibleStatement.bindLong(1, id);
		return isVisibleStatement.simpleQueryForLong() == 1;
	}
	
	/**
	 * Any failure is logged and counted as 0, which makes removeMap show all maps.
	 */
	private synchronized int countVisibleMaps() {
		if (visibleCountStatement == null) {
			visibleCountStatement = database.compileStatement("SELECT COUNT(*) FROM maps WHERE visible = 1;");
		}
		try {
			return (int)visibleCountStatement.simpleQueryForLong();
		} catch (Exception e) {
			Logger.errorWithThrowable("MyTrails", "MapManager: ", e);
			return 0;
		}
	}
	
	/**
	 * Counts params named fallback, layer1 or layer2 whose value is this map id, i.e. how many
	 * maps use it in one of those roles.
	 */
	public int countMapIdsReferringTo(int id) {
		if (countReferencesStatement == null) {
			countReferencesStatement = database.compileStatement(
					"SELECT COUNT(*) FROM params WHERE name IN ('fallback', 'layer1', 'layer2') AND value = ?;");
		}
		countReferencesStatement.bindLong(1, id);
		try {
			return (int)countReferencesStatement.simpleQueryForLong();
		} catch (Exception e) {
			Logger.errorWithThrowable("MyTrails", "MapManager: countMapIdsReferringTo", e);
			return 0;
		}
	}
	
	/**
	 * Counts maps whose path param equals the given path; errors count as 0.
	 */
	public int countMapIdsUsingPath(String path) {
		if (countPathStatement == null) {
			countPathStatement = database.compileStatement("SELECT COUNT(*) FROM params WHERE name = 'path' AND value = ?;");
		}
		countPathStatement.bindString(1, path);
		try {
			return (int)countPathStatement.simpleQueryForLong();
		} catch (Exception e) {
			Logger.errorWithThrowable("MyTrails", "MapManager: countMapIdsUsingPath", e);
			return 0;
		}
	}

	private SQLiteStatement countPathStatement;
	
	/**
	 * Builds the class name from the package prefix and the loader type at this map's index; an
	 * unknown type gives index -1 and an ArrayIndexOutOfBoundsException.
	 */
	public Class<? extends TileLoader> getLoaderClass(int id) throws ClassNotFoundException {
		return (Class<? extends TileLoader>) Class.forName("com.norrelia.mytrails.loader." + loaderTypes[getLoaderIndex(id)]);
	}

	public Class<? extends LoaderEditor> getEditorClass(int id) throws ClassNotFoundException {
		return (Class<? extends LoaderEditor>) Class.forName("com.norrelia.mytrails.loader." + editorClasses[getLoaderIndex(id)]);
	}
	
	/**
	 * editorTypes holds the name of a string-array resource, which is resolved and read here for
	 * the map's loader type.
	 */
	public String [] getEditorTypes(int id){
		Resources r = context.getResources();
		return r.getStringArray(r.getIdentifier(editorTypes[getLoaderIndex(id)], "array", context.getPackageName()));
	}

	/**
	 * Maps an id to its row in the parallel arrays via its type; -1 when the map or its type is
	 * unknown.
	 */
	private int getLoaderIndex(int id) {
		String className = getLoaderType(id);
		return getLoaderIndexByType(className);
	}
	
	/**
	 * Returns null, after logging, when the id has no row.
	 */
	private synchronized String getLoaderType(int id) {
		if (typeStatement == null) {
			typeStatement = database.compileStatement("SELECT type FROM maps WHERE _id = ?;");
		}
		typeStatement.bindLong(1, id);
		try {
			return typeStatement.simpleQueryForString();
		} catch (Exception e) {
			Logger.errorWithThrowable("MyTrails", "MapManager: ", e);
			return null;
		}
	}
	
	/**
	 * Linear search in loaderTypes; null or unknown types give -1.
	 */
	private int getLoaderIndexByType(String type) {
		if (type == null) return -1;
		int i = 0;
		for (String s : loaderTypes) {
			if (s.equals(type)) return i;
			i++;
		}
		return -1;
	}

	/**
	 * Compiled in getMapCount on first call.
	 */
	private SQLiteStatement mapCountStatement;
	
	/**
	 * Set when the database was empty at startup and only one default map was loaded
	 * synchronously; resetToDefaults does nothing while it is true.
	 */
	private boolean singleMapLoaded;

	/**
	 * Reloads name and params into the current loader in place when mapId is the current map;
	 * other ids are ignored.
	 */
	public void refreshCurrent(int mapId) {
		if (mapId == currentLoader.getLoaderId()) {
			currentLoader.setName(getMapName(mapId));
			currentLoader.loadParams(getMapParams(mapId));
		}
	}

	/**
	 * Any lookup error, including index -1, is logged and yields "Map " followed by the id.
	 */
	public String getDescription(int id) {
		try {
			int i = getLoaderIndex(id);
			return descriptions[i];
		} catch (Exception e) {
			Logger.errorWithThrowable("MyTrails", "MapManager: getDescription",
					e);
			return "Map " + id;
		}
	}
	
	/**
	 * Only puts the value into the caller's editor; writing it out is up to the caller.
	 */
	public void saveSelectedMap(SharedPreferences.Editor edit) {		
		if (currentLoader != null) {
			edit.putInt("map_selected_id", currentLoader.getLoaderId());
		}
	}

	/**
	 * Appends the raw contents of the maps and params tables to the builder.
	 */
	public synchronized void dumpTables(StringBuilder builder) {
		AppUtil.dumpCursor(database.query("maps", null, null, null, null, null, null), "Maps", builder);
		AppUtil.dumpCursor(database.query("params", null, null, null, null, null, null), "Params", builder);
	}
	
	/**
	 * Throws SQLiteDoneException for a missing id; getMapLocation and getMapLocationAmongVisible
	 * rely on that to return -1.
	 */
	private synchronized int findMapOrder(int id) {
		if (mapOrderStatement == null) {
			mapOrderStatement = database.compileStatement("SELECT map_order FROM maps WHERE _id = ?;");
		}
		mapOrderStatement.bindLong(1, id);
		return (int)mapOrderStatement.simpleQueryForLong();
	}
	/**
	 * Same query as findMapOrder but returns -1 for a missing id instead of throwing.
	 */
	private synchronized int getMapOrder(int id) {
		if (mapOrderByIdStatement == null) {
			mapOrderByIdStatement = database.compileStatement("SELECT map_order FROM maps WHERE _id = ?;");
		}
		mapOrderByIdStatement.bindLong(1, id);
		try {
			return (int)mapOrderByIdStatement.simpleQueryForLong();
		} catch (Throwable t) {
			Logger.debugWithThrowable("MyTrails", "MapManager: getMapOrder", t);
			return -1;
		}
	}
	
	/**
	 * Builds a loader with no list of loading ids.
	 */
	public synchronized TileLoader getLoader(int id) throws ClassNotFoundException {
		return instantiateLoader(id, null);	
	}
	
	/**
	 * Returns null when the id has no row; any failure while building the loader, including one
	 * thrown by loadParams, is rethrown as ClassNotFoundException after the cursor is closed.
	 */
	public synchronized TileLoader instantiateLoader(int id, ArrayList<Integer> loadingIds) throws ClassNotFoundException {
		Cursor cursor = database.query("maps", new String [] {"name", "type"}, "_id=" + id, null, null, null, null);
		TileLoader result = null;
		if (cursor.moveToNext()) {
			String type = cursor.getString(cursor.getColumnIndex("type"));
			try {
				Class<?> loaderClass = Class.forName("com.norrelia.mytrails.loader." + type);
				// The loader type must name a class in the loader package with a public
				// no-argument constructor, and it must be a TileLoader.
				result = (TileLoader) loaderClass.newInstance();
				result.setLoaderId(id);
				result.setName(cursor.getString(cursor.getColumnIndex("name")));
				result.loadingIds = loadingIds;
				result.loadParams(getMapParams(id));
				Analytics.logEvent("total_" + type);
			} catch (Throwable e) {
				Logger.errorWithThrowable("MyTrails", "MapManager: instantiateLoader", e);
				cursor.close();
				// Closing here matters because the throw skips the close after the block.
				throw new ClassNotFoundException("Error instantiating", e);
			}			
		}
		cursor.close();
		return result;
	}

	/**
	 * False when the type is unknown or its class cannot be loaded; both cases are logged.
	 */
	public boolean isLocalLoader(int id) {
		boolean result = false;
		try {
			result = LocalLoader.class.isAssignableFrom(getLoaderClass(id));
		} catch (ClassNotFoundException e) {
			Logger.errorWithThrowable("MyTrails", "MapManager: isLocalLoader", e);
		} catch (ArrayIndexOutOfBoundsException e) {
			// Raised by getLoaderClass when the type is not in loaderTypes and the index is -1.
			Logger.errorWithThrowable("MyTrails", "MapManager: isLocalLoader", e);
		}
		return result;
	}

	// Removes every map except the current one.
	public synchronized void clear() {
		// Every id is notified, including the current map, before rows are deleted.
		for (Integer id : listMapIds()) {
			LoaderBase.notifyChanged(id);
		}
		database.beginTransaction();
		try {
			// Needs a current loader: its id is the one map that is kept along with its params.
			database.delete("maps", "_id!=" + currentLoader.getLoaderId(), null);
			database.delete("params", "map_id!=" + currentLoader.getLoaderId(), null);
			database.setTransactionSuccessful();
		} catch (Throwable e) {
			Logger.errorWithThrowable("MyTrails", "MapManager: clear", e);
		} finally {
			database.endTransaction();
		}
	}
	
	// Adds a map of the given loader type, named with the default new map name.
	public int addMap(String type) {
		// The new map name resource receives the loader's description as its format argument.
		return addMapFromLoader(type, R.string.new_map_name);
	}
	
	/**
	 * index points into the parallel arrays; the row gets the formatted new map name, that loader
	 * type and the last position.
	 */
	public synchronized int addNewMap(int index) {	
		ContentValues values = new ContentValues();
		values.put("name", context.getString(R.string.new_map_name, descriptions[index]));
		values.put("type", loaderTypes[index]);
		values.put("map_order", getMaxMapOrder() + 1);
		final int result = (int) database.insert("maps", "name", values);
		return result;
	}
	
	/**
	 * Returns -1 without inserting when the type is not in loaderTypes; defaultName -1 means the
	 * bare description is used as the name.
	 */
	public int addMapFromLoader(String type, int defaultName) {
		int i = getLoaderIndexByType(type);
		if (i == -1) return -1;
		String name = defaultName == -1? descriptions[i]: context.getString(defaultName, descriptions[i]);
		return insertMap(name, type);
	}
	
	/**
	 * Appended after the current last map; visible and builtin_id take their column defaults of 1
	 * and 0.
	 */
	public synchronized int insertMap(String name, String type) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("type", type);
		values.put("map_order", getMaxMapOrder() + 1);
		int result = (int) database.insert("maps", "name", values);
		return result;
	}
	
	/**
	 * Renaming a default map detaches it from defaults by clearing its builtin id.
	 */
	public synchronized void renameMap(int id, String name) {
		if (renameStatement == null) {
			renameStatement = database.compileStatement("UPDATE maps SET name = ? WHERE _id = ?;");
		}
		
		renameStatement.bindString(1, name);
		renameStatement.bindLong(2, id);
		renameStatement.execute();
		// With builtin_id 0 the map is no longer found by getMapIdForBuiltinId, so reloading
		// defaults adds a fresh copy instead of replacing this one.
		clearBuiltinId(id);
	}

	// The last remaining map is never removed. If the current map is removed, another one gets selected.
	public synchronized void removeMap(int id) {
		Logger.debug("MyTrails", "MapManager: remove " + id);
		// getMapCount is checked before anything else, so a request for the only map does nothing
		// at all.
		if (getMapCount() == 1) {
			Logger.debug("MyTrails", "MapManager: Tried to remove the last map");
			return;
		}
		
		// Loaders are told about the change before the rows go away.
		LoaderBase.notifyChanged(id);
		
		database.beginTransaction();
		try {
			database.delete("maps", "_id=" + id, null);
			database.delete("params", "map_id=" + id, null);
			database.setTransactionSuccessful();
		} catch (Throwable e) {
			Logger.errorWithThrowable("MyTrails", "MapManager: remove", e);
		} finally {
			database.endTransaction();
		}

		// Removing the last visible map makes every map visible again, so at least one map stays
		// selectable.
		if (countVisibleMaps() == 0) {
			showAllMaps();
		}
		// Only when the current map was removed is a new one selected.
		if ((currentLoader != null && id == currentLoader.getLoaderId())) {
			if (getMapCount() != 0) {
				selectFirstVisibleMap();
			} else {
				loadDefaultMaps(false, true);
				selectFirstVisibleMap();
			}
		}
	}
	
	// Moves the map to the position of the target map.
	public synchronized void moveMap(int id, int targetId) {
		// Reads the target's map_order, then moves the map there with moveMapToOrder.
		if (mapOrderStatement == null) {
			mapOrderStatement = database.compileStatement("SELECT map_order FROM maps WHERE _id = ?;");
		}
		mapOrderStatement.bindLong(1, targetId);
		moveMapToOrder(id, (int)mapOrderStatement.simpleQueryForLong());
	}

	/**
	 * Maps at or after order are shifted down by one, then the moved map takes order. Example: A0
	 * B1 C2, moving C to 1 gives B2, C3, then C1, i.e. A0 C1 B2.
	 */
	public void moveMapToOrder(int id, int order) {		
		if (shiftOrderStatement == null) {
			shiftOrderStatement = database.compileStatement("UPDATE maps SET map_order = map_order + ? WHERE map_order >= ?;");
		}
		shiftOrderStatement.bindLong(1, 1);
		shiftOrderStatement.bindLong(2, order);
		shiftOrderStatement.execute();

		if (setOrderStatement == null) {
			setOrderStatement = database.compileStatement("UPDATE maps SET map_order = ? WHERE _id = ?;");
		}
		// The old slot of the moved map is left empty; only relative order matters to the ORDER BY
		// queries.
		setOrderStatement.bindLong(1, order);
		setOrderStatement.bindLong(2, id);
		setOrderStatement.execute();
	}
	
	/**
	 * The id is saved before the loader is built, so if getLoader throws the preference already
	 * points to this id.
	 */
	public void selectMap(int id) throws ClassNotFoundException {		
		preferences.edit().putInt("map_selected_id", id).apply();
	
		currentLoader = getLoader(id);
		
		// An EmptyHolder event is posted only after a successful change of loader.
		EventBus.getDefault().post(new EmptyHolder());
	}

	/**
	 * Selects the first visible map with map_order greater than order; a bad map definition moves
	 * the bound up by one and tries again.
	 */
	private synchronized void selectVisibleMapAfter(int order) {		
		if (nextMapStatement == null) {
			nextMapStatement = database.compileStatement("SELECT _id FROM maps WHERE map_order > ? AND visible = 1 ORDER BY map_order LIMIT 1;");
		}
		nextMapStatement.bindLong(1, order);
		try {
			// SQLiteDoneException from an empty result lands in the Throwable branch below.
			selectMap((int) nextMapStatement.simpleQueryForLong());
		} catch (ClassNotFoundException e) {
			Logger.errorWithThrowable("MyTrails", "MapManager: selectVisibleMapAfter bad map definition", e);
			// Try again further down the list.
			selectVisibleMapAfter(order + 1);
		} catch (Throwable t) {
			Logger.debugWithThrowable("MyTrails", "MapManager: selectVisibleMapAfter no valid map", t);
			// No visible map left: load the default map and start over.
			loadDefaultMaps(false, true);
			selectFirstVisibleMap();
		}
	}
	
	/**
	 * Mirror of selectVisibleMapAfter, searching downwards with a descending order.
	 */
	private synchronized void selectVisibleMapBefore(int order) {		
		if (previousMapStatement == null) {
			previousMapStatement = database.compileStatement("SELECT _id FROM maps WHERE map_order < ? AND visible = 1 ORDER BY map_order DESC LIMIT 1;");
		}
		previousMapStatement.bindLong(1, order);
		try {
			selectMap((int) previousMapStatement.simpleQueryForLong());
		} catch (ClassNotFoundException e) {
			Logger.errorWithThrowable("MyTrails", "MapManager: selectVisibleMapBefore bad map definition", e);
			// Try again further up the list.
			selectVisibleMapBefore(order - 1);
		} catch (Throwable t) {
			Logger.debugWithThrowable("MyTrails", "MapManager: selectVisibleMapBefore no valid map", t);
			loadDefaultMaps(false, true);
			selectFirstVisibleMap();
		}
	}
	
	/**
	 * Orders below 1 are never selected, because the bound is exclusive.
	 */
	private void selectFirstVisibleMap() {
		selectVisibleMapAfter(0);
	}

	/**
	 * The bound is one past the highest order, so the map with the largest order can be chosen.
	 */
	private void selectLastVisibleMap() {
		selectVisibleMapBefore(getMaxMapOrder() + 1);
	}

	/**
	 * Picks the next visible map after the current one; past the end it wraps around via
	 * selectFirstVisibleMap.
	 */
	public synchronized void selectNextMap() {
		int order = getMapOrder(currentLoader.getLoaderId());
		if (nextMapStatement == null) {
			nextMapStatement = database.compileStatement("SELECT _id FROM maps WHERE map_order > ? AND visible = 1 ORDER BY map_order LIMIT 1;");
		}
		nextMapStatement.bindLong(1, order);
		try {
			selectMap((int) nextMapStatement.simpleQueryForLong());
		} catch (Throwable t) {
			// SQLiteDoneException is normal, we go back to the beginning.
			Logger.debugWithThrowable("MyTrails", "MapManager: selectNextMap (SQLiteDoneException is normal)", t);
			selectFirstVisibleMap();
		}
	}
	
	/**
	 * Picks the previous visible map before the current one; before the start it wraps around to
	 * the last visible map.
	 */
	public synchronized void selectPreviousMap() {
		int order = getMapOrder(currentLoader.getLoaderId());
		if (previousMapStatement == null) {
			previousMapStatement = database.compileStatement("SELECT _id FROM maps WHERE map_order < ? AND visible = 1 ORDER BY map_order DESC LIMIT 1;");
		}
		previousMapStatement.bindLong(1, order);
		try {
			selectMap((int) previousMapStatement.simpleQueryForLong());
		} catch (Throwable t) {
			Logger.debugWithThrowable("MyTrails", "MapManager: selectPreviousMap", t);
			// Any failure, including no earlier visible map, leads here.
			selectLastVisibleMap();
		}
	}
	
	// Position of the map among all maps.
	public synchronized int getMapLocation(int id) {
		// Zero-based position: the number of maps with a lower map_order, e.g. orders 0, 3, 5 give
		// position 2 for the map at 5; -1 for an unknown id.
		if (countBeforeStatement == null) {
			countBeforeStatement = database.compileStatement("SELECT COUNT(*) FROM maps WHERE map_order < ?;");
		}
		try {
			countBeforeStatement.bindLong(1, findMapOrder(id));
			return (int)countBeforeStatement.simpleQueryForLong();
		} catch (SQLiteDoneException e) {
			Logger.debugWithThrowable("MyTrails", "MapManager: getMapLocation", e);
			return -1;
		}
	}
	
	// Position of the map among the visible maps.
	public synchronized int getMapLocationAmongVisible(int id) {
		// Counts only visible maps with a lower map_order, giving a zero-based index in the
		// visible list.
		if (visibleBeforeStatement == null) {
			visibleBeforeStatement = database.compileStatement("SELECT COUNT(*) FROM maps WHERE visible = 1 AND map_order < ?;");
		}
		try {
			visibleBeforeStatement.bindLong(1, findMapOrder(id));
			return (int)visibleBeforeStatement.simpleQueryForLong();
		} catch (SQLiteDoneException e) {
			Logger.debugWithThrowable("MyTrails", "MapManager: getMapLocationAmongVisible", e);
			return -1;
		}
	}
	
	/**
	 * Flips visible with NOT, so a map at 1 becomes 0 and back.
	 */
	public synchronized void toggleVisible(int id){
		Logger.debug("MyTrails", "MapManager: toggleVisible " + id);
		if (toggleVisibleStatement == null) {
			toggleVisibleStatement = database.compileStatement("UPDATE maps SET visible = NOT visible WHERE _id = ?;");
		}
		
		// Showing is always allowed; hiding only while another map stays visible.
		boolean currentlyVisible = isVisible(id);
		// With two visible maps A and B, hiding A works and leaves one; hiding B then does
		// nothing, since the count is 1.
		if (!currentlyVisible || countVisibleMaps() > 1) {
			toggleVisibleStatement.bindLong(1, id);
			toggleVisibleStatement.execute();
			
			// If we just hid the current map, select the first visible one.
			if (currentlyVisible && id == currentLoader.getLoaderId()) {
				selectFirstVisibleMap();
			}
		}
	}
	
	/**
	 * visible is set to the result of (_id = ?), i.e. 1 for this map and 0 for all others; the map
	 * is then selected if it was not current.
	 */
	public synchronized void hideAllBut(int id) {
		Logger.debug("MyTrails", "MapManager: hideAllBut " + id);
		if (hideAllStatement == null) {
			// The statement covers the whole table, with no WHERE clause.
			hideAllStatement = database.compileStatement("UPDATE maps SET visible = (_id = ?);");
		}
		hideAllStatement.bindLong(1, id);
		hideAllStatement.execute();
		if (id != currentLoader.getLoaderId()) {
			try {
				selectMap(id);
			} catch (ClassNotFoundException e) {
				Logger.errorWithThrowable("MyTrails", "MapManager: hideAllBut", e);
				selectFirstVisibleMap();
			}
		}
	}
	
	/**
	 * Hides visible maps whose non-empty countries tag does not contain the locale's country; maps
	 * with no countries value stay visible.
	 */
	public synchronized void hideOtherCountries() {
	    Locale locale = Locale.getDefault();
		String country = locale.getCountry();
		Logger.debug("MyTrails", "MapManager: hideOtherCountries " + country);
		// Countries in countryCodes also keep maps tagged "EU" visible.
		if (Arrays.binarySearch(countryCodes, country) >= 0) {
			database.execSQL("UPDATE maps SET visible = 0 WHERE countries NOT LIKE '%" + country + "%' AND countries NOT LIKE '%EU%' AND length(countries) > 0 AND visible = 1");
		} else {
			database.execSQL("UPDATE maps SET visible = 0 WHERE countries NOT LIKE '%" + country + "%' AND length(countries) > 0 AND visible = 1");		
		}
	}

	/**
	 * Sets every map visible, including ones hidden by the user.
	 */
	public synchronized void showAllMaps() {
		Logger.debug("MyTrails", "MapManager: showAll");
		if (showAllStatement == null) {
			showAllStatement = database.compileStatement("UPDATE maps SET visible = 1;");
		}
		showAllStatement.execute();
	}
	
	/**
	 * MAX over an empty table gives NULL, which simpleQueryForLong reads as 0.
	 */
	private synchronized int getMaxMapOrder() {
		if (maxOrderStatement == null) {
			maxOrderStatement = database.compileStatement("SELECT MAX(map_order) FROM maps;");
		}
		// The value feeds "+1" when appending and the upper bound of selectLastVisibleMap.
		return (int)maxOrderStatement.simpleQueryForLong();
	}
	
	/**
	 * Upserts one string param through the unique (map_id, name) index; clearBuiltinId true
	 * detaches the map from defaults.
	 */
	public synchronized void setParam(int id, String name, String value, boolean clearBuiltinId) {
		if (insertParamStatement == null) {
			// Columns are positional: map_id, name, value, matching the params table.
			insertParamStatement = database.compileStatement("INSERT OR REPLACE INTO params VALUES (?, ?, ?);");
		}
		
		insertParamStatement.bindLong(1, id);
		insertParamStatement.bindString(2, name);
		insertParamStatement.bindString(3, value);
		insertParamStatement.execute();
		// importOrAddMapFromXml passes false so maps built from defaults keep their builtin id.
		if (clearBuiltinId) {
			clearBuiltinId(id);
		}
	}
	
	/**
	 * Same upsert with an integer value; it always detaches the map from defaults.
	 */
	public synchronized void setIntParam(int id, String name, int value) {
		if (insertParamStatement == null) {
			insertParamStatement = database.compileStatement("INSERT OR REPLACE INTO params VALUES (?, ?, ?);");
		}
		
		insertParamStatement.bindLong(1, id);
		insertParamStatement.bindString(2, name);
		insertParamStatement.bindLong(3, value);
		insertParamStatement.execute();
		clearBuiltinId(id);
	}
	
	/**
	 * Deletes at most one row because of the unique index; nothing happens when the param is
	 * absent.
	 */
	public synchronized void removeParam(int id, String name, boolean clearBuiltin) {
		if (deleteParamStatement == null) {
			deleteParamStatement = database.compileStatement("DELETE FROM params WHERE map_id = ? AND name = ?;");
		}
		deleteParamStatement.bindLong(1, id);
		deleteParamStatement.bindString(2, name);
		deleteParamStatement.execute();		
		if (clearBuiltin) {
			clearBuiltinId(id);
		}
	}
	
	/**
	 * Returns false without writing when the stored value equals value; otherwise writes, detaches
	 * the map from defaults and returns true.
	 */
	public synchronized boolean setIntParamIfChanged(int id, String name, int value) {
		int previousValue;
		try {
			// A missing param throws SQLiteDoneException, a SQLiteException, so the catch lets the
			// write go ahead.
			previousValue = getIntParam(id, name);
			if (value == previousValue) return false;
		} catch (SQLiteException e) {			
		}

		if (insertParamStatement == null) {
			insertParamStatement = database.compileStatement("INSERT OR REPLACE INTO params VALUES (?, ?, ?);");
		}
		insertParamStatement.bindLong(1, id);
		insertParamStatement.bindString(2, name);
		insertParamStatement.bindLong(3, value);
		insertParamStatement.execute();
		clearBuiltinId(id);	
		return true;
	}
	
	/**
	 * Returns false when both values are null or equal, e.g. stored "5" and value "5"; otherwise
	 * writes, clears the builtin id and returns true.
	 */
	public synchronized boolean setStringParamIfChanged(int id, String name, String value) {
		String previousValue = getMapParam(id, name);
		// getMapParam returns null both for a missing param and for a stored NULL, so neither is
		// rewritten to null.
		if ((value != null && value.equals(previousValue)) || (previousValue == null && value == null)) return false;

		if (insertParamStatement == null) {
			insertParamStatement = database.compileStatement("INSERT OR REPLACE INTO params VALUES (?, ?, ?);");
		}
		insertParamStatement.bindLong(1, id);
		insertParamStatement.bindString(2, name);
		// A null value is stored as SQL NULL rather than as text.
		if (value == null) {
			insertParamStatement.bindNull(3);
		} else {
			insertParamStatement.bindString(3, value);
		}
		insertParamStatement.execute();
		clearBuiltinId(id);	
		return true;
	}
	

	/**
	 * builtin_id 0 marks a user map: loadDefaultMaps no longer replaces it and clearDefaults no
	 * longer removes it.
	 */
	private synchronized void clearBuiltinId(int id) {
		if (clearBuiltinStatement == null) {
			clearBuiltinStatement = database.compileStatement("UPDATE maps SET builtin_id = 0 WHERE _id = ?;");
		}
		clearBuiltinStatement.bindLong(1, id);
		clearBuiltinStatement.execute();
	}

	/**
	 * Only a missing param falls back to defaultValue; other SQLite errors reach the caller.
	 */
	public int getIntParamOrDefault(int id, String name, int defaultValue) {
		try {
			return getIntParam(id, name);
		} catch (SQLiteDoneException e) {
			return defaultValue;
		}
	}

	/**
	 * Reads the value as a long and truncates to int; a missing param throws SQLiteDoneException.
	 */
	public synchronized int getIntParam(int id, String name) {
		if (paramValueStatement == null) {
			paramValueStatement = database.compileStatement("SELECT value FROM params WHERE map_id = ? AND name = ?;");
		}
		paramValueStatement.bindLong(1, id);
		paramValueStatement.bindString(2, name);
		// Shares paramValueStatement with getMapParam, so both must run under the object lock.
		return (int) paramValueStatement.simpleQueryForLong();
	}

	/**
	 * Every map with a non-zero builtin_id, including -1, goes through removeMap, so the last-map
	 * rule, visibility reset and reselection apply to each.
	 */
	public synchronized void clearDefaults() {
		Logger.debug("MyTrails", "MapManager: clearDefaults");
        Cursor cursor = database.query("maps", new String [] {"_id"}, "builtin_id != 0", null, null, null, null, null);

        while (cursor.moveToNext()) {
			// Deleting through removeMap while reading the cursor relies on the cursor's rows
			// already being fetched.
			removeMap(cursor.getInt(0));
		}			
		cursor.close();
	}

	// Deletes all maps and reloads the default ones, unless only one map was loaded at startup.
	public synchronized void resetToDefaults() {
		// When this is skipped, nothing is deleted or reloaded.
		if (!singleMapLoaded) {
			database.execSQL("DELETE FROM maps");
			database.execSQL("DELETE FROM params");
			loadDefaultMaps(true, true);
		}
	}

}
