/*
 * Finds shared trails near a location from the online trail service, parses the XML reply into
 * OnlineTrack entries, and lists them with a mode and terrain filter applied on the device.
 * fetchTracks builds the query, adding the saved account credentials when both are present, then
 * parses each trail element through parseTrack into the tracks2 cache. getLocalTracks filters that
 * cache by the two spinners, and the list adapter draws each entry. Mode and terrain travel as
 * indexes into the name arrays of My_TrailsUpload, so the reverse maps built at class load must
 * exist before any parsing.
 */
package com.norrelia.mytrails.account;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.norrelia.mytrails.MyTrailsApp;
import com.norrelia.mytrails.R;
import com.norrelia.mytrails.util.AppUtil;
import com.norrelia.mytrails.util.Logger;
import com.norrelia.mytrails.util.UnitConversion;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

public class My_TrailsDownload extends Download {
    /**
     * Reverse lookup from terrain name to its index in My_TrailsUpload.terrains, e.g. "Off Road"
     * maps to 1.
     */
    static HashMap<String, Integer> terrainIndexes = new HashMap<String, Integer>();
    /**
     * Reverse lookup from mode name to its index in My_TrailsUpload.modes, e.g. "Hiking" maps to
     * 4.
     */
    static HashMap<String, Integer> modeIndexes = new HashMap<String, Integer>();

    static {
        for (int i = 0; i < My_TrailsUpload.modes.length; i++)
            modeIndexes.put(My_TrailsUpload.modes[i], i);
        for (int i = 0; i < My_TrailsUpload.terrains.length; i++)
            terrainIndexes.put(My_TrailsUpload.terrains[i], i);
    }

    /**
     * Display labels from resources, indexed by the same modeId and terrainId values, so their
     * order must match My_TrailsUpload.modes and terrains for rows to show the right label.
     */
    String[] modeNames, terrainNames;
    /**
     * Every track parsed from the last reply, kept unfiltered so changing a spinner can re-filter
     * without another request.
     */
    ArrayList<OnlineTrack> tracks2 = new ArrayList<OnlineTrack>();

    /**
     * Reads known child elements of one trail element into a new OnlineTrack; unknown elements are
     * ignored and the track is marked complete even if some fields failed.
     */
    public static OnlineTrack parseTrack(Node trackData) {
        OnlineTrack track = new OnlineTrack();
        NodeList nodes = trackData.getChildNodes();
        for (int j = 0; j < nodes.getLength(); j++) {
            try {
                Node node = nodes.item(j);
                String name = node.getNodeName();
                // Each field reads the text of its element's first child, which throws on an empty
                // element; the catch below then skips just that field.
                if ("name".equals(name))
                    track.name = node.getFirstChild().getNodeValue();
                else if ("description".equals(name))
                    track.description = node.getFirstChild().getNodeValue();
                else if ("owner".equals(name))
                    track.owner = node.getFirstChild().getNodeValue();
                else if ("filePath".equals(name))
                    track.downloadLink = "http://mytrails.com.au" + node.getFirstChild().getNodeValue();
                else if ("externalLink".equals(name)) {
                    track.webLink = node.getFirstChild().getNodeValue();
                    // The community id is the text after the last '=' in the web link, so a link
                    // ending in "tid=42" gives "42"; with no '=' the index is -1, plus 1 gives 0,
                    // and the whole link is used.
                    track.communityId = track.webLink.substring(track.webLink.lastIndexOf('=') + 1);
                } else if ("distanceKms".equals(name))
                    track.distance = Float.parseFloat(node.getFirstChild().getNodeValue());
                else if ("terrain".equals(name))
                    track.terrainId = terrainIndexes.get(node.getFirstChild().getNodeValue());
                else if ("mode".equals(name))
                    track.modeId = modeIndexes.get(node.getFirstChild().getNodeValue());
            } catch (Throwable t) {
                // Logged at debug level and the loop goes on, so one bad field leaves the rest of
                // the track intact.
                Logger.debugWithThrowable("MyTrails", "My_TrailsDownload: parseOnlineTrack", t);
            }
        }
        track.complete = true;
        return track;
    }

    @Override
    protected ArrayList<OnlineTrack> getLocalTracks() {
        // Spinner position 0 becomes -1, which the checks below treat as no filter on that field;
        // position 3 becomes index 2, matching "Mountain Bike".
        int modeIndex = modeSpinner.getSelectedItemPosition() - 1;
        int terrainIndex = terrainSpinner.getSelectedItemPosition() - 1;
        ArrayList<OnlineTrack> tracks = new ArrayList<OnlineTrack>(tracks2.size());
        // With both filters off the cache is copied whole, skipping the per-track tests.
        if (modeIndex == -1 && terrainIndex == -1)
            tracks.addAll(tracks2);
        else {
            for (OnlineTrack track : tracks2) {
                // A track is kept only when it passes both filters; a filter at -1 passes every
                // track.
                if (modeIndex == -1 || modeIndex == track.modeId) {
                    if (terrainIndex == -1 || terrainIndex == track.terrainId) {
                        tracks.add(track);
                    }
                }
            }
        }
        return tracks;
    }

    @Override
    protected ArrayList<OnlineTrack> fetchTracks(AsyncTask handler) {
        // Held outside the try so the finally block can close the body on every exit path.
        ResponseBody response = null;
        StringBuilder buffer = new StringBuilder();
        buffer.append("https://mytrails.com.au/service_location.php?");
        // Query parameters follow: key, centre point and search radius from the base class's
        // fields.
        buffer.append("apikey=").append("YOUR_MY_TRAILS_API_KEY");
        buffer.append("&");
        buffer.append("latitude=").append(latitude);
        buffer.append("&");
        buffer.append("longitude=").append(longitude);
        buffer.append("&");
        buffer.append("radius=").append(radius);

        // Credentials are sent only when both username and password are stored; otherwise the
        // search runs without them.
        String username = prefs.getString("my_trails_username", null);
        String password = My_TrailsAccount.readPassword(prefs);

        if (username != null && password != null) {
            buffer.append("&");
            buffer.append("username=").append(URLEncoder.encode(username));
            buffer.append("&");
            buffer.append("password=").append(URLEncoder.encode(password));
            // The password is masked in the logged URL; it is encoded first so the masked text
            // matches what was appended.
            Logger.debug("MyTrails", "My_TrailsDownload: getResultsImpl " +
                    AppUtil.maskSecret(buffer.toString(), URLEncoder.encode(password)));
        }

        try {
            OkHttpClient client = MyTrailsApp.getBaseHttpClient();

            Request.Builder builder = new Request.Builder();
            builder.url(buffer.toString());

            // The call runs synchronously, so fetchTracks must run off the main thread, as the
            // AsyncTask handler parameter suggests.
            Response result = client.newCall(builder.build()).execute();
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // Refuses documents that declare a DOCTYPE; if the platform parser lacks this
                // feature the exception is swallowed and parsing goes on without it.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // the platform parser does not support this feature
            }
            DocumentBuilder loader = factory.newDocumentBuilder();
            response = result.body();
            // Collects every trail element anywhere in the reply, regardless of nesting.
            NodeList trails = loader.parse(response.byteStream()).getElementsByTagName("trail");

            // A cancelled task returns null instead of a list, both after parsing and after each
            // track below.
            if (handler.isCancelled())
                return null;

            for (int i = 0; i < trails.getLength(); i++) {
                Node trackData = trails.item(i);
                OnlineTrack track = parseTrack(trackData);

                if (handler.isCancelled())
                    return null;

                // Parsed tracks are appended to the shared cache that getLocalTracks filters.
                tracks2.add(track);
            }
        } catch (SAXParseException spe) {
            // A reply that is not well-formed XML is treated as no results: the cache is emptied
            // and the empty list returned.
            tracks2.clear();
            return tracks2;
        } catch (Throwable t) {
            // Any other failure, such as a network error, is logged and reported to the caller as
            // null.
            Logger.errorWithThrowable("MyTrails", "My_TrailsDownload: getResultsImpl", t);
            return null;
        } finally {
            AppUtil.closeQuietly(response);
        }
        // The result goes through the same spinner filter as later re-filtering.
        return getLocalTracks();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources res = getResources();
        // Loaded once here so the adapter can index them by modeId and terrainId without touching
        // resources per row.
        modeNames = res.getStringArray(R.array.my_trails_mode);
        terrainNames = res.getStringArray(R.array.my_trails_terrain);
    }

    @Override
    public ArrayAdapter<OnlineTrack> createTrackAdapter() {
        // Rows come from the base class's tracks list, using a custom layout filled in getView.
        return new ArrayAdapter<OnlineTrack>(this, R.layout.my_trails_list_item, tracks) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused as is; a new one is inflated only when none is offered.
                if (convertView == null) {
                    LayoutInflater i = getLayoutInflater();
                    convertView = i.inflate(R.layout.my_trails_list_item, parent, false);
                }

                // The check mark mirrors the list view's checked state; distance is stored in
                // kilometres and shown from metres, so 2.5 becomes 2500.
                OnlineTrack track = getItem(position);

                ((CheckedTextView) convertView.findViewById(android.R.id.text1)).setChecked(getListView().isItemChecked(position));
                ((TextView) convertView.findViewById(R.id.name)).setText(track.name);
                ((TextView) convertView.findViewById(R.id.distance)).setText(UnitConversion.formatDistance((int) (track.distance * 1000), My_TrailsDownload.this));

                TextView description = (TextView) convertView.findViewById(R.id.description);

                // Hiding the field when there is no description keeps a recycled row from showing
                // the previous track's text.
                if (track.description != null) {
                    description.setText(track.description);
                    description.setVisibility(View.VISIBLE);
                } else
                    description.setVisibility(View.GONE);

                TextView owner_terrain_mode = (TextView) convertView.findViewById(R.id.owner_terrain_mode);
                // Owner, mode and terrain share one formatted line; the indexes reach into the
                // label arrays loaded in onCreate.
                owner_terrain_mode.setText(getString(R.string.my_trails_owner_terrain_mode, track.owner, modeNames[track.modeId], terrainNames[track.terrainId]));

                return convertView;
            }
        };
    }

    /**
     * Tells the base class that filtering happens on the device through getLocalTracks.
     */
    @Override
    boolean usesLocalFilter() {
        return true;
    }

    @Override
    protected int getModeArrayId() {
        return R.array.my_trails_mode;
    }

    @Override
    protected int getTerrainArrayId() {
        return R.array.my_trails_terrain;
    }
}
