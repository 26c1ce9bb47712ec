/*
 * Holds the string keys the app uses for stored settings, intent extras, intent actions and
 * related names. Most are fixed constants, but the non-final fields that start as null are filled
 * at run time by load(). load() looks up a string resource named "prefkey_" plus the field name in
 * lower case, so load(Context) must run before those fields are read. The coordinate helpers read
 * the show_coordinates setting or the coordinates_values array, turn the stored number into a
 * UnitConversion.CoordinateFormat, and treat the value 0 as "coordinates hidden".
 */
package com.norrelia.mytrails;

import android.content.Context;
import android.content.res.Resources;

import com.norrelia.mytrails.util.Logger;
import com.norrelia.mytrails.util.Preference2;
import com.norrelia.mytrails.util.UnitConversion;

import java.lang.reflect.Field;
import java.util.Locale;

public class PreferenceNames {
	/**
	 * Every log message from this class starts with this prefix, so its lines read
	 * "PreferenceNames: " followed by the method name.
	 */
	public static final String TAG = "PreferenceNames: ";

	public static final String PREFERENCE_ITEM = "preference_item";

	public static final String PREFERENCE_SCREEN = "preference_screen";

	/**
	 * Starts as null, so load() replaces it with the text of the string resource "prefkey_sensor".
	 * If that resource does not exist, it stays null and load() logs a warning. Code that reads it
	 * before load() runs gets null.
	 */
	public static String SENSOR = null;

	public static final String COPYRIGHT = "copyright";
	public static final String CALIBRATE_ALTITUDE = "calibrate";

	public static final String VIEW_LOCATION_LATITUDE = "viewLocation_latitude";
	public static final String VIEW_LOCATION_LONGITUDE = "viewLocation_longitude";
	public static final String VIEW_HEADING = "viewHeading";

	public static final String ACRA_DISABLED = "acra.disable";

	public static final String ALLOW_OFFLINE_FALLBACK = "allow_offline_fallback";

	public static final String ALLOW_OVERZOOM = "allow_overzoom";

	public static final String ALTIMETER_AUTO_CALIBRATE = "altimeter_auto_calibrate";

	public static final String ALT_DISTANCE_CALCULATION = "alt_distance_calculation";

	public static final String AUTO_START_RECORDING = "auto_start_recording";

	public static final String COMPASS_POWERSAVE = "compass_powersave";

	public static final String CHECK_GPS_READINGS = "check_gps_readings";

	public static final String CONTENT_TYPE_OVERRIDE = "content_type_override";

	public static final String CORRECT_ALTITUDE = "gps_correct_altitude";

	public static final String CORRECT_DECLINATION = "correct_declination";

	/**
	 * The stored key is the string value, not the constant's name. Changing any value in this
	 * class makes settings saved under the old string unreachable, and readers fall back to their
	 * defaults.
	 */
	public static final String CURRENT_EDITION = "currentEdition";

	public static final String DEFAULT_MAPS_VERSION = "default_maps_version";

	public static final String DELETE_ID = "delete_id";
	public static final String DISK_CACHE = "disk_cache";

	public static final String DRAW_ACCURACY = "draw_accuracy";
	public static final String CURRENT_PAGE = "current_page";

	public static final String OFFLINE_DISALLOW_3G = "offline_disallow_3g";

	public static final String OFFLINE_MAP = "offline_map_location";
	public static final String BIGGER_MGM = "bigger_mgm";

	public static final String DEFAULT_LATITUDE = "defaultLatitude";
	public static final String DEFAULT_LONGITUDE = "defaultLongitude";

	public static final String MAP_DENSITY = "map_density";

	public static final String EXTENDED_RECORDING_UI = "extended_recording_ui";

	public static final String FOLLOW_GPS = "followGps";

	public static final String FLIP_COMPASS = "flip_compass";
	public static final String FORCE_DISABLE_COMPASS = "force_disable_compass";
	public static final String FORCE_FREE = "force_free";
	public static final String FORCE_LOCALE = "force_locale";
	public static final String SHOW_LEGEND = "show_legend";
	public static final String OVERRIDE_BAD_MAG_SENSOR = "override_bad_mag_sensor";
	public static final String TRANSPARENCY = "transparency";
	public static final String MGM_NAME = "mgm_name";
	public static final String MIN_ZOOM = "minZoom";
	public static final String MAX_ZOOM = "maxZoom";
	public static final String LARGER_SCALE = "larger_scale";
	public static final String LARGER_ZOOM = "larger_zoom";
	public static final String ZOOM = "zoom";
	public static final String FOLLOW_MAGNETO = "followMagneto";

	public static final String GOOGLE_ID = "google_id";

	public static final String GPS_FILTER = "gps_filter";

	public static final String GPS_ORIENTATION = "gps_orientation";

	/**
	 * The constant name and the stored string differ here. Lookups go by the string
	 * "hide_automatic_waypoints", so only that text has to match existing saved data.
	 */
	public static final String HIDE_PAUSE_WAYPOINTS = "hide_automatic_waypoints";

	public static final String NO_VOLUME_ZOOM = "no_volume_zoom";
	public static final String REVERSE_VOLUME_ZOOM = "reverse_volume_zoom";

	public static final String NO_MORE = "no_more";

	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";

	/**
	 * Like SENSOR, this is null until load() sets it from the resource "prefkey_other".
	 */
	public static String OTHER = null;
	
	/**
	 * Filled by load() from "prefkey_fire_forget". It stays null if that resource is absent.
	 */
	public static String FIRE_FORGET = null;
	public static final String COOKIE_INIT = "cookie_init";
	public static final String ACTION = "action";
	public static final String ACTION_DOWNLOAD = "download";

	public static final String SHOW_DIALOG = "showDialog";
	/**
	 * Filled by load() from "prefkey_recording". Any reader that runs before load() sees null.
	 */
	public static String RECORDING = null;
	public static final String MAP_SELECTED_ID = "map_selected_id";
	public static final String MAP_ID = "map_id";
	public static final String SOURCE_ID = "source_id";
	public static final String HUD_BACKGROUND = "hud_background";
	public static final String HUD_BACKGROUND1 = "hud_background1";
	public static final String HUD_ALTERNATE_LAYOUT = "hud_alternate_layout";
	public static final String HUD_SIZE = "hud_size";
	public static final String WAKELOCK = "wakelock";
	public static final String WAKELOCK1 = "wakelock1";
	public static final String TRACK_IDS = "trackIds";
	public static final String TRACK_ID = "trackId";
	public static final String WAYPOINT_IDS = "waypointIds";
	public static final String WAYPOINT_ID = "waypointId";
	public static final String SHOW_HUD = "show_hud";
	public static final String LAYERS = "layers";
	public static final String LAYER1 = "layer1";
	public static final String LAYER2 = "layer2";
	public static final String PAUSE_DISTANCE = "pause_distance";
	public static final String PAUSE_DURATION = "pause_duration";
	public static final String PAUSE_DETECTION = "pause_detection";
	public static final String FIRST_PENDING = "firstPending";
	public static final String NEVER_TTS_REMIND = "tts_dont_remind";
	public static final String NEVER_REMIND_SAVE = "never_remind_save";
	public static final String NEVER_RECENTER = "never_recenter";
	public static final String NEVER_OFFER_NORRELIA_ACCOUNT = "never_offer_norrelia_account";
	public static final String NEVER_ASK_DISABLE_AUTO_RECORD = "never_ask_disable_auto_record";
	public static final String UPDATE_GPX = "update_gpx";
	public static final String TRACK_FREE_WARNING = "track_free_warning";
	/**
	 * The value "stop_opengl" is what is stored, whatever the constant is called. Renaming the
	 * constant is harmless, but editing the string is not.
	 */
	public static final String STOP_ON_PAUSE = "stop_opengl";
	public static final String MAP_FRICTION_HIGH = "map_friction_high";
	/**
	 * The stored key ends in "2", so it is a different entry from one named plain "firstLaunch".
	 * Values saved under any other spelling are not read through this constant.
	 */
	public static final String FIRST_LAUNCH = "firstLaunch2";
	public static final String NO_GPS_WARNING = "gps_no_warning";
	public static final String FAKE = "fake1";
	public static final String FAKE_BETTER = "fake_better";
	public static final String WAYPOINT_FILTER = "waypoint_filter";
	public static final String WAYPOINT_SORT = "waypoint_sort";
	public static final String WAYPOINT_ASC = "waypoint_asc";
	public static final String WAYPOINT_FILTERING = "waypoint_filtering";
	public static final String TRACK_FILTER = "track_filter";
	public static final String TRACK_SORT = "track_sort";
	public static final String TRACK_ASC = "track_asc";
	public static final String TRACK_FILTERING = "track_filtering";
	public static final String TRACK_FILENAME_DISPLAY = "track_filename_display";
	public static final String GRAPH_X = "graph_x";
	public static final String GRAPH_Y = "graph_y";
	public static final String RANDOM_TRACK_COLOR = "random_track_color";
	public static final String TRACK_COLOR = "track_color";
	public static final String DROPBOX_AUTO_UPLOAD = "dropbox_auto_upload";
	public static final String GPSIES_AUTO_UPLOAD = "gpsies_auto_upload";
	public static final String MY_TRAILS_AUTO_UPLOAD = "my_trails_auto_upload";
	public static final String MY_TRAILS_UPLOAD_WAYPOINTS = "my_trails_upload_waypoints";
	public static final String TRACK_TYPE = "track_type";
	public static final String TRACK_FIX = "track_fix";
	public static final String RETURN_ON_LOGIN = "return_on_login";
	public static final String TRACK_ARROWS = "track_arrows";
	public static final String NO_PAUSES = "no_pauses";
	public static final String WAYPOINT_NO_PAUSES = "waypoint_no_pauses";
	public static final String STOP_RECORDING = "stop_recording";
	public static final String HUD_FONT = "hud_font";
	public static final String STATS_LIST = "stats_list";
	public static final String STATS_LIST_HUD = "stats_list_hud";
	public static final String STATS_LIST_WEAR = "stats_list_wear";
	public static final String STATS_LIST_HUD_PROMPT = "stats_list_hud_prompt";
	public static final String SHOW_DURATION = "show_duration";
	public static final String SHOW_NAME = "show_name";
	public static final String RECORDING_TIME = "recording_time";
	public static final String LATITUDE1 = "latitude1";
	public static final String LONGITUDE1 = "longitude1";
	public static final String FALLBACK = "fallback";
	public static final String SHOW_ZOOM = "show_zoom";
	public static final String NEW_WAYPOINT_DEFAULT_COLOR = "new_waypoint_default_color";
	/**
	 * Stored under "extended_notification", which is not the constant's name. Code searching
	 * stored data by constant name will not find it.
	 */
	public static final String SHOW_WEAR = "extended_notification";
	public static final String CREATE_WAYPOINT = "create_waypoint";
	public static final String NEW_WAYPOINT_DEFAULT_TRACK = "new_waypoint_default_track";
    /**
     * The value ends in "1", so earlier data under "new_waypoint_default_use_color" is not read
     * through this key.
     */
    public static final String NEW_WAYPOINT_DEFAULT_USE_COLOR = "new_waypoint_default_use_color1";
	public static final String WAYPOINT_TARGET = "waypoint_target";
	public static final String WAYPOINT_NOTIFICATION = "waypoint_notification";

    public static final String LICENSE_UPLOADED = "license_uploaded";
	public static final String LICENSE_CHECK = "license_check";
	public static final String LICENSE_CACHE = "lc";

	public static final String NEVER_TEMPORAL_RESOLUTION_DIALOG = "never_temporal_resolution_dialog";
	public static final String NEVER_SHOW_VAT_MESSAGE = "never_show_vat_message";
	public static final String NEVER_SHOW_DIRECT_PURCHASE_MESSAGE = "never_show_direct_purchase_message";
	public static final String NEVER_SHOW_DEFINE_MAP_MESSAGE = "never_show_define_map_message";
	public static final String TEMPORAL_RESOLUTION = "temporal_resolution";
	public static final String NEVER_DELETE_LICENSE = "never_delete_license";
	/**
	 * Another case where the key string ("never_led_dialog") is shorter than the constant name.
	 * Only the string matters for reading and writing.
	 */
	public static final String NEVER_RECORDING_LED_DIALOG = "never_led_dialog";
	public static final String GPSIES_DEFAULT_ACTIVITIES = "gpsies_default_activities";
	public static final String GPSIES_DEFAULT_ATTRIBUTES = "gpsies_default_attributes";
	public static final String GPSIES_DEFAULT_CHARACTERISTICS = "gpsies_default_characteristics";
	public static final String GPSIES_DEFAULT_ROADBEDS = "gpsies_default_roadbeds";
	public static final String GPSIES_DEFAULT_TERRAINS = "gpsies_default_terrains";
	public static final String GPSIES_DEFAULT_SHARE = "gpsies_default_share";
	public static final String GPSIES_DEFAULT_OFFICIAL = "gpsies_default_official";
	public static final String MY_TRAILS_DEFAULT_TERRAIN = "my_trails_default_terrain";
	public static final String MY_TRAILS_DEFAULT_MODE = "my_trails_default_mode";
	public static final String MY_TRAILS_DEFAULT_SHARE = "my_trails_default_share";

	public static final String FORUM_URL = "https://forum.hikeapp.example";

	public static final String NORRELIA = "norrelia";
	public static final String DROPBOX = "dropbox";
	public static final String GPSIES = "gpsies";
	public static final String MY_TRAILS = "my_trails";

	public static final String WUNDERGROUND_KEY = "wunderground_key";

	public static final String SPATIAL_RESOLUTION = "spatial_resolution";

	public static final String PRO_ITEM_ID = "pro.pe";
	public static final String ITEM_ID = "item_id";
	public static final String ITEM_ID_ORIG = "item_id_orig";

	public static final String NEVER_TOO_MANY_PAUSES = "never_too_many_pauses";

	public static final String SERVER_VERSION = "server_version";

	public static final String LATEST_PAUSE = "latest_pause";

	public static final String SAVE_TRACK = "save_track";
	public static final String RECORDING_RATING = "recording_rating";
	public static final String RECORDING_NAME = "recording_name";
	public static final String RECORDING_DESCRIPTION = "recording_description";
	public static final String RECORDING_TAGS = "recording_tags";
	public static final String LATITUDE = "latitude";
	public static final String LONGITUDE = "longitude";
	public static final String IGNORE_BETA_REQUIREMENTS = "ignore_beta_requirements";
	public static final String FULL_SCREEN1 = "full_screen1";
	public static final String TRACK_SAVE_LOCATION = "track_save_location";
	public static final String REFERER = "referer";
	public static final String NAD27_DATUM = "nad27_datum";
	public static final String METRIC = "metric";
	public static final String PROJECTION = "projection";
	public static final String OFFLINER_CENTER_RADIUS = "center_radius";
	public static final String OFFLINER_NEW_DESTINATION = "new_destination";
	public static final String OFFLINER_EXISTING_DESTINATION = "existing_destination";
	public static final String OFFLINER_RECTANGLE = "rectangle";
	public static final String OFFLINER_RECTANGLES = "rectangles";
	public static final String OFFLINER_MODE = "mode";
	public static final String OFFLINER_MAP = "map";
	public static final String OFFLINER_TRACK = "track";
	public static final String OFFLINER_WAYPOINT = "waypoint";
	public static final String OFFLINER_DAILY_LIMIT = "offliner_daily_limit";
	public static final String MORE_INFO_URL = "more_info_url";
	public static final String LEGEND_URL = "legend_url";
	public static final String HELP_ANCHOR = "anchor";
	public static final String URL = "url";
	public static final String PATH = "path";
	public static final String REQUEST_CODE = "request_code";
	public static final String FULL_SCREEN2 = "full_screen2";
	public static final String FULL_SCREEN_FULL = "full";
	public static final String FULL_SCREEN_MENU = "full_screen_menu";
	public static final String TRACK_MODE = "track_mode";
	public static final String FORMAT = "format";
	public static final String SIMPLE = "simple";
	public static final String RADIUS = "radius";
	public static final String STICKY_GPS = "sticky_gps";
	public static final String TRACK_SAVE_PATTERN = "track_save_pattern";
	public static final String NO_UI = "no_ui";
	public static final String BASIC_MODE = "basic_mode";
	public static final String RECORD_TRACK = "record_track";
	public static final String RECORD_TRACK_ONLAUNCH = "record_track_onlaunch";
	public static final String RECORD_TRACK_ONBOOT = "record_track_onboot";
	public static final String DROPBOX_TOKEN = "dropbox_token";
	public static final String DROPBOX_TOKEN2 = "dropbox_token2";
	public static final String DROPBOX_NAME = "dropbox_name";
	public static final String DROPBOX_USERNAME = "dropbox_username";
	public static final String DROPBOX_SECRET = "dropbox_secret";
	public static final String DROPBOX_PATH = "dropbox_path";
	public static final String NORRELIA_USERNAME = "norrelia_username";
	public static final String NORRELIA_USERID = "norrelia_user_id";
	public static final String NORRELIA_PASSWORD = "norrelia_password";
	public static final String NORRELIA_PASSWORD_ENCRYPTED = "norrelia_password_cry";
	public static final String GPSIES_USERNAME = "gpsies_username";
	public static final String GPSIES_PASSWORD = "gpsies_password";
	public static final String MY_TRAILS_USERNAME = "my_trails_username";
	public static final String MY_TRAILS_PASSWORD = "my_trails_password";
	public static final String MY_TRAILS_PASSWORD_ENCRYPTED = "my_trails_password_cry";
	public static final String UUID_ENCRYPTED = "UUID_encrypted";
	public static final String UUID_ROUNDS = "rounds";
	public static final String UUID1_ENCRYPTED = "UUID1_encrypted";
	public static final String STYLES = "styles";
	public static final String TYPE = "type";
	public static final String TRIAL = "trial";
	public static final String TITLE = "title";
	public static final String TITLE_ID = "title_id";
	public static final String ID = "id";
	public static final String VERSION = "version";
	public static final String PRESSURE_FILTER = "pressure_filter";
	public static final String LONG_COMPASS_FILTER = "long_compass_filter";
	public static final String LONG_COMPASS_FILTER1 = "long_compass_filter1";
	public static final String REVERSE_COMPASS = "reverse_compass";
	public static final String TRACK_DETAILS_DEFAULT_PAGE = "track_details_default_page";
	public static final String SHOW_HIDDEN_FILES = "show_hidden_files";
	public static final String SCREEN_LOCK = "screen_lock";
	public static final String SHOW_FOLDERS_FIRST = "show_folders_first";

	/**
	 * ALTIMETER_EXTRA and RECORD_ALTIMETER share the string "altimeter". The same holds for the
	 * temperature and pressure pairs. When both constants of a pair are used in the same Bundle or
	 * settings store, they read and write the same entry.
	 */
	public static final String ALTIMETER_EXTRA = "altimeter";
	public static final String TEMPERATURE_EXTRA = "temperature";
	public static final String PRESSURE_EXTRA = "pressure";
	/**
	 * Identical text to ALTIMETER_EXTRA, so putting both into one store lets the second write
	 * overwrite the first.
	 */
	public static final String RECORD_ALTIMETER = "altimeter";
	public static final String RECORD_TEMPERATURE = "temperature";
	public static final String RECORD_PRESSURE = "pressure";
	
	public static final String USER_AGENT = "userAgent";

	public static final String SEARCH_GOOGLE = "search_google";
	public static final String SEARCH_IGN = "search_ign";
	public static final String SEARCH_OSM = "search_osm";

	public static final String LOG_MODE = "log_mode";
	public static final String LOG_ROTATION = "log_roll";
	public static final String LOG_TRANSPORT = "log_transport";

	// action in My Trails
	public static final String QUIT = "com.norrelia.mytrails.QUIT";
	/**
	 * Each action string carries the package prefix, so intent filters and receivers match on the
	 * full text. Changing the text breaks any registered filter that still uses the old one.
	 */
	public static final String ACTION_PAUSE = "com.norrelia.mytrails.pause";
	public static final String ACTION_RUN_ALL = "com.norrelia.mytrails.run_all";
	/**
	 * Unlike its neighbours, this is not a literal. It is read from the key field of
	 * Preference2.SHOW_QUIT when this class is initialized, so the text is defined there, and
	 * changing it there changes this key too.
	 */
	public static final String SHOW_QUIT = Preference2.SHOW_QUIT.key;
	public static final String ACTION_PAUSE_OFFLINER = "com.norrelia.mytrails.offliner.pause";
	public static final String ACTION_CANCEL_OFFLINER = "com.norrelia.mytrails.offliner.cancel";
	public static final String SCREENSHOT = "com.norrelia.mytrails.SCREENSHOT";

	public static final String MESSAGE = "message";

	public static final String TOUCH_RESULTS = "touchResults";
	public static final String TOUCH_RESULT = "touchResult";

	public static final String NEVER_ASK_RATING = "never_ask_rating";
	public static final String LAST_ASKED_RATING_LAUNCHES = "last_asked_rating_launches";
	public static final String LAST_ASKED_RATING_TIMESTAMP = "last_asked_rating_timestamp";
	
	public static final String NEVER_ASK_TRANSLATOR = "never_ask_translator";
	public static final String LAST_ASKED_TRANSLATOR_LAUNCHES = "last_asked_translator_launches";
	public static final String LAST_ASKED_TRANSLATOR_TIMESTAMP = "last_asked_translator_timestamp";

	public static final String NEVER_DIRECTIONS_DISCLAIMER = "directions_disclaimer_shown";
	
	public static final String TWITTER_URL = "https://www.twitter.com/exampledev";
	public static final String TWEET = "tweet";

	public static final String PLAY_STORE_REFERRER = "referrer";

	public static final String TRACKER_OPTIMIZATION = "tracker_optimization";
	public static final String TRACKER_DEBUG = "tracker_debug";

	public static final String NEVER_INCONSISTENT_CLOCKS = "never_inconsistent_clocks";

	public static final String REFERRER_UPLOADED = "referrer_uploaded";

	// filled in by load() from the "prefkey_" string resources
	public static String VISUAL = null;
	/**
	 * Like VISUAL, these are filled by load(). VISUAL doubles as the marker load() checks to
	 * decide whether to do anything at all.
	 */
	public static String ACCOUNT = null;
	public static String ABOUT = null;
	public static String HELP = null;
	public static String OPEN_HELP = null;
	public static String STAT_CACHE = null;

	/**
	 * Returns the user's chosen coordinate format, or DECIMAL when getShowCoordinates() gives
	 * null. That happens both when the setting is "0" (coordinates hidden) and when reading it
	 * failed. For example, a setting of "0" yields null and then DECIMAL, while "2" yields
	 * CoordinateFormat.values()[1].
	 */
	public static UnitConversion.CoordinateFormat getDefaultCoordinates() {
		// Coordinates may be hidden on screen but still need a format elsewhere, so null is mapped
		// to a concrete value here rather than passed on.
		UnitConversion.CoordinateFormat showCoordinates = getShowCoordinates();
		return showCoordinates == null ? UnitConversion.CoordinateFormat.DECIMAL : showCoordinates;
	}

	/**
	 * Maps a position in a list of coordinate choices (one without the hidden entry) to an enum
	 * value. It does this through the app's coordinates_values string array, not directly by
	 * ordinal. Any exception along the way, such as a position past the array's end, a non-numeric
	 * entry or a number outside the enum's range, is logged and turned into DECIMAL. It relies on
	 * MyTrailsApp.getInstance() already being available.
	 */
	public static UnitConversion.CoordinateFormat getSelectedCoordinates(int coordinateTypeIndex) {
		try {
			String coordinatesArray[] = MyTrailsApp.getInstance().getResources().getStringArray(R.array.coordinates_values);
			// Worked example: coordinateTypeIndex 0 reads array entry 1. If that entry is "1", the
			// ordinal becomes 0, and the next line returns values()[0]. A caller's index is
			// therefore always one less than the array position it selects.
			int coordinateTypeInt = Integer.parseInt(coordinatesArray[coordinateTypeIndex + 1]) - 1; // skip hide coordinates (0)
			// If the array holds a number larger than the enum's size, this throws
			// ArrayIndexOutOfBoundsException. The catch below handles it.
			return UnitConversion.CoordinateFormat.values()[coordinateTypeInt];
		} catch (Exception ex) {
			Logger.errorWithThrowable("MyTrails", TAG + "getDefaultCoordinates", ex);
			return UnitConversion.CoordinateFormat.DECIMAL;
		}
	}

	/**
	 * Reads show_coordinates as a string, with default "0". The value 0 means hidden and returns
	 * null. Any other number n returns values()[n - 1]; for example, "3" gives values()[2].
	 * Non-numeric text, or a number that lands outside the enum (such as "-1", which indexes -2),
	 * throws. That exception is logged and also returns null, so callers cannot tell "hidden" from
	 * "unreadable".
	 */
	public static UnitConversion.CoordinateFormat getShowCoordinates() {
		try {
			// Parsed from a string rather than read as an int, so the stored value must be decimal
			// digits. If nothing is stored, the "0" default makes the result null.
			int coordinateTypeInt = Integer.parseInt(MyTrailsApp.getInstance().prefs.getString(SHOW_COORDINATES, "0"));
			return coordinateTypeInt == 0 ? null : UnitConversion.CoordinateFormat.values()[coordinateTypeInt - 1]; // skip hide coordinates (0) 
		} catch (Exception ex) {
			Logger.errorWithThrowable("MyTrails", TAG + "getShowCoordinates", ex);
			return null;
		}		
	}

	/**
	 * Declared below the methods that use it. Java allows this because method bodies may refer to
	 * static fields declared later in the class.
	 */
	public static final String SHOW_COORDINATES = "show_coordinates";

	/**
	 * Fills every static field of this class whose value is still null from a string resource of
	 * matching name. Constants already holding text are left alone. The whole scan runs only while
	 * VISUAL is null: once a call sets it, later calls return at once. If the "prefkey_visual"
	 * resource is missing, VISUAL stays null and every later call scans again.
	 */
	public static void load(Context context) {
		if(VISUAL == null) {
			Resources resources = context.getResources();
			String packageName = context.getPackageName(); // Get package name
			// getDeclaredFields() returns each field of this class, including TAG and the other
			// constants. They are skipped by the null check, not by their type or modifiers.
			for (Field field : PreferenceNames.class.getDeclaredFields()) {
				try {
					// get(null) works here because every field in this class is static. A null
					// result is what marks a field as waiting for a resource value.
					if (field.get(null) == null) {
						// Example: the field OPEN_HELP becomes the resource name
						// "prefkey_open_help". Locale.ROOT keeps the lower-casing independent of
						// the device language, so a letter such as "I" always becomes the plain
						// "i" and the lookup name does not vary between devices.
						String name = "prefkey_" + field.getName().toLowerCase(Locale.ROOT);
						// The lookup is by name at run time. getIdentifier returns 0 when no
						// string resource has that name in this package, and that case is handled
						// below instead of calling getString with an invalid id.
						int identifier = resources.getIdentifier(name, "string", packageName);
						if (identifier != 0) {
							// set(null, ...) writes the static field. Because only null fields
							// reach this point, a value already set by an earlier call is never
							// overwritten.
							field.set(null, resources.getString(identifier));
						} else {
							// A missing resource is logged, not thrown, so the remaining fields
							// still get filled. The field concerned stays null.
							Logger.warning("MyTrails", TAG + "load no resource named " + name);
						}
					}
				} catch (IllegalAccessException e) {
					// The exception is caught inside the loop, so one field that cannot be read or
					// written does not stop the other fields from loading.
					Logger.errorWithThrowable("MyTrails", TAG + "load", e);
				}
			}
		}
	}

}
