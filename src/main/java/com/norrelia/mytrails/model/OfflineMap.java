package com.norrelia.mytrails.model;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.norrelia.mytrails.MyTrailsApp;
import com.norrelia.mytrails.R;
import com.norrelia.mytrails.util.AppUtil;
import com.norrelia.mytrails.util.Logger;
import com.norrelia.mytrails.util.UnionOfRectangles;

import org.json.simple.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

/**
 * One offline map folder: a cache.conf and one "NAME_ZOOM" folder of MGM packs per map name and
 * zoom. Secure maps hold tiles of a paid item; their areas are registered with the server under a
 * token, and the pack is usable until validUntil.
 * Areas are strings "lat,lat,lon,lon|lat,lat,lon,lon|..." as read by UnionOfRectangles.
 */
public class OfflineMap {

    public interface VerifyListener {
        void onVerificationComplete(OfflineMap map, long area, long areaUsed, long allotment, String totalAreaDefinition);

        void onVerificationFailed(OfflineMap map, int errorCode, String description, Exception e, long areaUsed, long allotment, String response);
    }

    public int tilesPerFile = 64;
    public int tilesPerFileX = 8;
    public int tilesPerFileY = 8;

    private int rowId = -1;
    private int mapId = -1;
    private String path;
    private String mgmName;
    private boolean secure;
    private String itemId;
    private String token;
    private String tokenAreaDefinition;
    private String totalAreaDefinition;
    private long validUntil;

    public OfflineMap(int rowId) {
        this.rowId = rowId;
    }

    public OfflineMap(File directory) throws IOException {
        this(directory, null, true);
    }

    public OfflineMap(File directory, String mgmName) throws IOException {
        this(directory, mgmName, true);
    }

    /**
     * With mustExist false a missing cache.conf gives a new, empty map (saveCacheConf writes it).
     */
    public OfflineMap(File directory, String mgmName, boolean mustExist) throws IOException {
        this.path = directory.getPath();
        this.mgmName = mgmName;
        if (mustExist || new File(directory, "cache.conf").exists())
            readCacheConf();
    }

    public void readCacheConf() throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(new File(path, "cache.conf")));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                int i = line.indexOf('=');
                if (i == -1)
                    continue;
                String key = line.substring(0, i).trim();
                String value = line.substring(i + 1).trim();
                if (key.equals("tiles_per_file"))
                    setTilesPerFile(Integer.parseInt(value));
                else if (key.equals("secure"))
                    secure = Boolean.parseBoolean(value);
                else if (key.equals("item_id"))
                    itemId = value;
                else if (key.equals("token"))
                    token = value;
                else if (key.equals("token_area"))
                    tokenAreaDefinition = value;
                else if (key.equals("total_area"))
                    totalAreaDefinition = value;
                else if (key.equals("valid_until"))
                    validUntil = Long.parseLong(value);
            }
        } catch (NumberFormatException e) {
            throw new IOException("Invalid cache.conf in " + path, e);
        } finally {
            reader.close();
        }
    }

    public void saveCacheConf() throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("tiles_per_file=").append(tilesPerFile).append('\n');
        sb.append("secure=").append(secure).append('\n');
        if (itemId != null)
            sb.append("item_id=").append(itemId).append('\n');
        if (token != null)
            sb.append("token=").append(token).append('\n');
        if (tokenAreaDefinition != null)
            sb.append("token_area=").append(tokenAreaDefinition).append('\n');
        if (totalAreaDefinition != null)
            sb.append("total_area=").append(totalAreaDefinition).append('\n');
        sb.append("valid_until=").append(validUntil).append('\n');
        FileWriter writer = new FileWriter(new File(path, "cache.conf"));
        try {
            writer.write(sb.toString());
        } finally {
            writer.close();
        }
    }

    /**
     * A pack holds a power of two of tiles, square or twice as wide as high: 64 is 8x8, 8 is 4x2.
     */
    private void setTilesPerFile(int count) {
        tilesPerFile = count;
        tilesPerFileY = 1 << ((31 - Integer.numberOfLeadingZeros(count)) / 2);
        tilesPerFileX = count / tilesPerFileY;
    }

    /**
     * Names of the maps in a folder, from its NAME_ZOOM subfolders.
     */
    public static ArrayList<String> listMapNames(File directory) throws IOException {
        File[] files = directory.listFiles();
        if (files == null)
            throw new IOException("Cannot list " + directory);
        ArrayList<String> names = new ArrayList<String>();
        for (File file : files) {
            String name = file.getName();
            int i = name.lastIndexOf('_');
            if (file.isDirectory() && i > 0 && name.substring(i + 1).matches("\\d+") && !names.contains(name.substring(0, i)))
                names.add(name.substring(0, i));
        }
        return names;
    }

    public ArrayList<String> getMapNames() throws IOException {
        return listMapNames(new File(path));
    }

    public int minZoomLevel() {
        int[] range = zoomRange();
        return range[0];
    }

    public int maxZoomLevel() {
        int[] range = zoomRange();
        return range[1];
    }

    private int[] zoomRange() {
        int min = Integer.MAX_VALUE;
        int max = 0;
        File[] files = new File(path).listFiles();
        if (files != null)
            for (File file : files) {
                String name = file.getName();
                if (file.isDirectory() && name.startsWith(mgmName + "_") && name.substring(mgmName.length() + 1).matches("\\d+")) {
                    int zoom = Integer.parseInt(name.substring(mgmName.length() + 1));
                    min = Math.min(min, zoom);
                    max = Math.max(max, zoom);
                }
            }
        return new int[]{min == Integer.MAX_VALUE ? 0 : min, max};
    }

    /**
     * Null when the map has no token area, i.e. any location may be shown.
     */
    public Boolean covers(BasicLocation location) {
        if (tokenAreaDefinition == null || tokenAreaDefinition.length() == 0)
            return null;
        return UnionOfRectangles.containsPoint(tokenAreaDefinition, (float) location.latitude, (float) location.longitude);
    }

    public BasicLocation getDefaultLocation() {
        String area = tokenAreaDefinition != null && tokenAreaDefinition.length() != 0 ? tokenAreaDefinition : totalAreaDefinition;
        if (area == null || area.length() == 0)
            return null;
        float[] nesw = UnionOfRectangles.computeBounds(area);
        return new BasicLocation((nesw[0] + nesw[1]) / 2, (nesw[2] + nesw[3]) / 2);
    }

    /**
     * Area of the token in km², rounded up.
     */
    public long getTokenArea() {
        return areaKm2(tokenAreaDefinition);
    }

    private static long areaKm2(String area) {
        if (area == null || area.length() == 0)
            return 0;
        return (long) Math.ceil(new UnionOfRectangles(area).computeArea() / 1E06F);
    }

    private static String appendArea(String areas, String area) {
        return areas == null || areas.length() == 0 ? area : areas + "|" + area;
    }

    public void addLocalArea(float lat1, float lat2, float lon1, float lon2) {
        totalAreaDefinition = appendArea(totalAreaDefinition, lat1 + "," + lat2 + "," + lon1 + "," + lon2);
    }

    /**
     * Registers the area of a paid item with the server (blocking). Returns 0 when the server
     * accepted it, else its error code, 1 without an answer and -1 when no token was issued.
     * With dryRun the server only checks the area and nothing is stored.
     */
    public int addDownloadedArea(float lat1, float lat2, float lon1, float lon2, boolean dryRun) {
        String area = lat1 + "," + lat2 + "," + lon1 + "," + lon2;
        StringBuilder url = new StringBuilder(subscriptionUrl(itemId));
        if (token != null)
            url.append("&token=").append(URLEncoder.encode(token));
        url.append("&area=").append(URLEncoder.encode(area));
        if (dryRun)
            url.append("&dry_run=true");
        JSONObject result = AppUtil.fetchUrl(url.toString(), "addDownloadedArea");
        if (result == null)
            return 1;
        if (result.get("error_code") != null)
            return ((Number) result.get("error_code")).intValue();
        // The first registration issues the token; later areas are added under it. A dry run issues none.
        String newToken = token != null ? token : (String) result.get("token");
        if (newToken == null && !dryRun)
            return -1;
        if (!dryRun) {
            token = newToken;
            tokenAreaDefinition = appendArea(tokenAreaDefinition, area);
            totalAreaDefinition = appendArea(totalAreaDefinition, area);
            Number offlineEnd = (Number) result.get("offline_end");
            if (offlineEnd != null)
                validUntil = offlineEnd.longValue();
        }
        return 0;
    }

    /**
     * Key for the tiles of a secure map, derived from the token the server issued.
     */
    public byte tokenHash() {
        return token == null ? 0 : (byte) token.hashCode();
    }

    /**
     * Checks the subscription of an item, before any map of it exists.
     */
    public static void verifyItem(String itemId, VerifyListener listener) {
        verify(null, subscriptionUrl(itemId), false, listener);
    }

    /**
     * Checks this map's token and subscription; the answer also renews validUntil, written to
     * cache.conf when save is set.
     */
    public void verifyOnline(boolean save, VerifyListener listener) {
        verify(this, subscriptionUrl(itemId) + "&token=" + URLEncoder.encode(token == null ? "" : token), save, listener);
    }

    /**
     * Runs in the background; the listener is called on the main thread. Success needs an answer
     * without error code and with an offline allotment; no answer is error 1, no allotment 301.
     */
    private static void verify(final OfflineMap map, final String url, final boolean save, final VerifyListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread("OfflineMap") {
            @Override
            public void run() {
                final JSONObject result = AppUtil.fetchUrl(url, "verify");
                if (result == null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onVerificationFailed(map, 1, MyTrailsApp.instance.getString(R.string.could_not_connect), null, 0, 0, null);
                        }
                    });
                    return;
                }
                final String totalArea = (String) result.get("total_area_def");
                final long areaUsed = areaKm2(totalArea);
                Number allotmentValue = (Number) result.get("area_allotment");
                final long allotment = allotmentValue == null ? 0 : allotmentValue.longValue();
                Number errorCode = (Number) result.get("error_code");
                final int code = errorCode != null ? errorCode.intValue() : allotment == 0 ? 301 : 0;
                if (code == 0 && map != null) {
                    Number offlineEnd = (Number) result.get("offline_end");
                    map.validUntil = offlineEnd == null ? 0 : offlineEnd.longValue();
                    if (save)
                        try {
                            map.saveCacheConf();
                        } catch (IOException e) {
                            Logger.errorWithThrowable("MyTrails", "OfflineMap: verify", e);
                        }
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (code == 0)
                            listener.onVerificationComplete(map, map == null ? areaUsed : map.getTokenArea(), areaUsed, allotment, totalArea);
                        else
                            listener.onVerificationFailed(map, code, (String) result.get("error"), null, areaUsed, allotment, result.toString());
                    }
                });
            }
        }.start();
    }

    /**
     * Gives the registered areas of this map back to the server (blocking). Returns null when
     * done, else the message to show.
     */
    public String unregister(FragmentActivity activity) {
        JSONObject result = AppUtil.fetchUrl(subscriptionUrl(itemId) + "&token=" + URLEncoder.encode(token == null ? "" : token) + "&unregister=true", "unregister");
        if (result == null)
            return activity.getString(R.string.could_not_connect);
        if (result.get("error_code") != null)
            return result.get("error") != null ? (String) result.get("error") : "" + result.get("error_code");
        return null;
    }

    private static String subscriptionUrl(String itemId) {
        return "https://maps.example/subscription?dev_id=" + MyTrailsApp.getInstance().getAppUserId() + "&item_id=" + URLEncoder.encode(itemId == null ? "" : itemId)
                + "&locale=" + URLEncoder.encode(Locale.getDefault().toString());
    }

    /**
     * Tiles of a secure map are bound to this device's registration.
     */
    public boolean hasWarning() {
        return secure;
    }

    public long getValidUntil() {
        return validUntil;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public int getMapId() {
        return mapId;
    }

    public void setMapId(int mapId) {
        this.mapId = mapId;
    }

    public int getRowId() {
        return rowId;
    }

    public void setRowId(int rowId) {
        this.rowId = rowId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getMgmName() {
        return mgmName;
    }

    public void setMgmName(String mgmName) {
        this.mgmName = mgmName;
    }

    public boolean isSecure() {
        return secure;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public String getTokenAreaDefinition() {
        return tokenAreaDefinition;
    }

    public void setTokenAreaDefinition(String tokenAreaDefinition) {
        this.tokenAreaDefinition = tokenAreaDefinition;
    }

    public String getTotalAreaDefinition() {
        return totalAreaDefinition;
    }

    @Override
    public String toString() {
        return "OfflineMap{" + path + " - " + mgmName + " - map " + mapId + " - row " + rowId + " - secure " + secure + '}';
    }
}
