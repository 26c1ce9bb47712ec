/*
 * Builds WMS GetMap tile URLs for a configured server, and reads a server's GetCapabilities XML
 * into a summary of its version, map URL, image formats and usable layers. loadParams must run
 * before getUrl, because getUrl reads the url, version, layers, styles and format that it stores.
 * getUrl also caches the query separator it derives from the base URL. fetchCapabilities is static
 * and needs no loader instance: it builds the capabilities request, sends it through the app's
 * shared HTTP client, parses the reply with DOM and passes each top-level Layer element to
 * parseLayer, which recurses into sublayers. Accepted layers collect in a map keyed by name that
 * keeps insertion order, and its values become WmsCapabilities.layers.
 */
package com.norrelia.mytrails.loader;

import android.content.ContentValues;
import android.os.AsyncTask;

import com.norrelia.mytrails.MyTrailsApp;
import com.norrelia.mytrails.model.TileKey;
import com.norrelia.mytrails.util.AppUtil;
import com.norrelia.mytrails.util.Logger;

import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Loads map tiles from a WMS server
 */
public class WmsLoader extends WebLoader {

    /**
     * Null means not yet computed; it is derived on the first getUrl call and reused for every
     * later tile.
     */
    private String querySeparator = null; // "?", "&" or "" depending on whether the URL already contains parameters
    String layers;
    String format;
    private String url;
    private String version;
    private String styles;
    private String username;
    private String password;
    /**
     * The zoom range comes from params, defaults to 0..15 and is returned unchanged by getMinZoom
     * and getMaxZoom.
     */
    private int minZoom;
    private int maxZoom;

    @Override
    public void loadParams(ContentValues params) {
        // Each value falls back to its default when the key is absent; null username and password
        // leave out the auth header. The superclass reads its own params after these fields are
        // set.
        minZoom = LoaderBase.getIntValue(params, "minZoom", 0);
        maxZoom = LoaderBase.getIntValue(params, "maxZoom", 15);
        url = LoaderBase.getStringValue(params, "url", "http://www.idee.es/wms/MTN-Raster/MTN-Raster");
        version = LoaderBase.getStringValue(params, "version", "1.1.1");
        layers = LoaderBase.getStringValue(params, "layers", "raster");
        styles = LoaderBase.getStringValue(params, "styles", "");
        format = LoaderBase.getStringValue(params, "format", "image/jpeg");
        username = LoaderBase.getStringValue(params, "username", null);
        password = LoaderBase.getStringValue(params, "password", null);
        super.loadParams(params);
    }

    @Override
    public String getUrl(TileKey t, int attempt) {
        if (querySeparator == null) {
            if (url != null && url.contains("?")) {
                if (url.endsWith("&"))
                    querySeparator = "";
                else
                    querySeparator = "&";
            } else {
                querySeparator = "?";
            }
        }

        StringBuilder url = new StringBuilder();
        url.append(this.url).append(querySeparator).append("REQUEST=GetMap&SERVICE=WMS&VERSION=").append(this.version)
                .append("&LAYERS=").append(this.layers).append("&STYLES=").append(this.styles)
                .append("&FORMAT=").append(this.format).append("&SRS=EPSG:4326&BBOX=");
        // WMS 1.3 defines EPSG:4326 axes latitude first, unlike 1.1, so 1.3 servers get
        // getBoundsSorted() and earlier ones get getBounds().
        if (this.version.startsWith("1.3"))
            url.append(t.getBoundsSorted());
        else
            url.append(t.getBounds());
        // Both SRS (read by 1.1 servers) and CRS (read by 1.3 servers) are sent, so either version
        // finds its coordinate system parameter.
        url.append("&WIDTH=256&HEIGHT=256") // TODO height/width could be configurable
           .append("&CRS=EPSG:4326");
        return url.toString();
    }

    @Override
    public void addRequestHeaders(Request.Builder builder) {
        super.addRequestHeaders(builder);
        // The header is added only when both username and password are non-empty; user:pass is
        // turned into bytes with the platform default charset and Base64 encoded.
        if (username != null && username.length() != 0 && password != null && password.length() != 0)
            builder.header("Authorization", "Basic " + com.android.vending.licensing.util.Base64.encode((username + ":" + password).getBytes()));
    }

    @Override
    public int getMaxZoom() {
        return maxZoom;
    }

    @Override
    public int getMinZoom() {
        return minZoom;
    }

    /**
     * Returns null when the task is cancelled before or during parsing, when the root element has
     * no version attribute, or when the parser cannot be configured. A 403 becomes an IOException,
     * and other status codes are still parsed as XML. task may be null to skip all cancellation
     * checks.
     */
    static WmsCapabilities fetchCapabilities(String url, String username, String password, String referer, AsyncTask task) throws IOException, SAXException {
        WmsCapabilities capabilities = null;
        Response resp = null;
        try {
            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // Never fetch external DTDs or entities
            db.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            // The separator rules match getUrl, but this request always asks for VERSION=1.3.0,
            // whatever version the loader later uses for tiles.
            StringBuilder sb = new StringBuilder(url);
            if (url.contains("?")) {
                if (!url.endsWith("&"))
                    sb.append("&");
            } else
                sb.append("?");
            sb.append("REQUEST=GetCapabilities&SERVICE=WMS&VERSION=1.3.0");
            String u = sb.toString();
            Logger.debug("MyTrails", "WmsLoader: getCapabilities " + u);

            // Cancellation is checked before the request, after parsing and inside the GetMap and
            // Layer steps, so a cancelled task gets null rather than a partial result.
            if (task == null || !task.isCancelled()) {
                Request.Builder b = new Request.Builder().url(u);
                if (username != null && username.length() != 0 && password != null && password.length() != 0)
                    b.header("Authorization", "Basic " + com.android.vending.licensing.util.Base64.encode((username + ":" + password).getBytes()));
                if (referer != null && referer.length() != 0)
                    b.header("Referer", referer);

                resp = MyTrailsApp.getBaseHttpClient().newCall(b.build()).execute();
                if (resp.code() == 403)
                    throw new IOException("403 forbidden");
                Document doc = db.parse(resp.body().byteStream());
                if (task == null || !task.isCancelled()) {
                    // Access host from OnlineResource
                    capabilities = new WmsCapabilities();
                    // Returning here still runs the finally block, so the response is closed.
                    if (doc.getDocumentElement().getAttributes().getNamedItem("version") == null)
                        return null;
                    capabilities.version = doc.getDocumentElement().getAttributes().getNamedItem("version").getNodeValue();
                    NodeList onlineResources = doc.getDocumentElement().getElementsByTagName("OnlineResource");


                    for (int i = 0; i < onlineResources.getLength(); i++) {
                        try {
                            URL onlineUrl = new URL(onlineResources.item(i).getAttributes().getNamedItem("xlink:href").getNodeValue());
                            if (!onlineUrl.getPath().isEmpty()) {
                                capabilities.url = onlineUrl.toString();
                                break;
                            }
                        } catch (Exception e) {
                            Logger.errorWithThrowable("MyTrails", "WmsLoader: getCapabilities", e);
                        }
                    }

                    // Only the first GetMap element is read, and formats stays null when the
                    // document has none.
                    NodeList maps = doc.getElementsByTagName("GetMap");
                    if (maps.getLength() > 0) {
                        if (task != null && task.isCancelled())
                            return null;
                        Element map = (Element) maps.item(0);
                        NodeList formatList = map.getElementsByTagName("Format");
                        capabilities.formats = new String[formatList.getLength()];
                        for (int i = 0; i < formatList.getLength(); i++)
                            capabilities.formats[i] = formatList.item(i).getFirstChild().getNodeValue();
                    }
                    // The LinkedHashMap keeps layers in the order parseLayer adds them, and keying
                    // by name makes the first layer with a given name win.
                    HashMap<String, WmsLayer> wmsLayers = new LinkedHashMap<>();
                    // getElementsByTagName returns Layer elements at every depth in document
                    // order, so the parent check below keeps a sublayer from being parsed twice.
                    NodeList layers = doc.getElementsByTagName("Layer");
                    for (int i = 0; i < layers.getLength(); i++) {
                        if (task != null && task.isCancelled())
                            return null;
                        Element layer = (Element) layers.item(i);
                        if (!layer.getParentNode().getNodeName().equals("Layer")) // Top-level layers only, sublayers are parsed recursively
                            parseLayer(layer, wmsLayers, null);
                    }
                    capabilities.layers = wmsLayers.values().toArray(new WmsLayer[wmsLayers.size()]);
                    Logger.debug("MyTrails", "WmsLoader: getCapabilities " + capabilities);
                }
            }

        } catch (ParserConfigurationException e) {
            Logger.errorWithThrowable("MyTrails", "WmsLoader: ", e);
        } finally {
            // Closing in finally covers every exit, including the 403 throw and parse failures.
            AppUtil.closeQuietly(resp);
        }
        return capabilities;
    }

    /**
     * Starts from the values inherited from parentLayer, reads child elements in document order
     * and lets a later element overwrite an earlier value. A sublayer parsed mid-loop therefore
     * inherits only what this layer had read before that Layer child appeared. Because the put
     * comes after the loop, sublayers enter the map before their parent, and a sublayer without
     * its own Name carries the parent's name and takes that key first.
     */
    private static void parseLayer(Element layerNode,  HashMap<String, WmsLayer> layersList, WmsLayer parentLayer) {
        WmsLayer layer = new WmsLayer(parentLayer);
        NodeList layerInfo = layerNode.getChildNodes();

        for (int j = 0; j < layerInfo.getLength(); j++) {
            Node item = layerInfo.item(j);
            String itemName = item.getNodeName();

            Logger.debug("MyTrails", "WmsLoader: parseLayers " + itemName);
            if (itemName.equals("Name")) {
                try {
                    layer.name = item.getFirstChild().getNodeValue();
                } catch (Exception e) {
                    Logger.errorWithThrowable("MyTrails", "WmsLoader: parseLayers Name", e);
                }
            } else if (itemName.equals("Title")) {
                try {
                    layer.title = item.getFirstChild().getNodeValue();
                } catch (Exception e) {
                    Logger.errorWithThrowable("MyTrails", "WmsLoader: parseLayers Name", e);
                }
            } else if (itemName.equals("SRS") || itemName.equals("CRS")) {
                try {
                    // The flag is OR-ed, so once any SRS or CRS element, own or inherited,
                    // mentions EPSG:4326 it stays true; contains also matches a space-separated
                    // list such as EPSG:4326 EPSG:3857.
                    boolean ok = layer.srsOk;
                    layer.srsOk = item.getFirstChild().getNodeValue().contains("EPSG:4326") | ok;
                } catch (Exception e) {
                    Logger.errorWithThrowable("MyTrails", "WmsLoader: parseLayers SRS", e);
                }
            } else if (itemName.equals("Style")) {
                    // Each Style element appends its names to the array, after any inherited
                    // from the parent. A Name with no text becomes "", so the array holds no nulls
                    // for the sort below.
                    Element style = (Element) item;
                    NodeList styleNames = style.getElementsByTagName("Name");
                    int start = layer.styles == null ? 0 : layer.styles.length;
                    // Arrays.copyOf grows the inherited array and leaves the new slots null until
                    // the loop below fills them.
                    layer.styles = layer.styles == null ? new String[styleNames.getLength()] : Arrays.copyOf(layer.styles, start + styleNames.getLength());
                    for (int i = 0; i < styleNames.getLength(); i++) {
                        Node name = styleNames.item(i).getFirstChild();
                        if (name != null)
                            layer.styles[start + i] = name.getNodeValue();
                        else
                            layer.styles[start + i] = "";
                    }
                // Sorting mixes inherited and own names into alphabetical order and keeps
                // duplicates, e.g. inherited [b] plus own a becomes [a, b].
                Arrays.sort(layer.styles);
            } else if (itemName.equals("Layer")) { // Sublayer
                // The sublayer gets this layer as its parent, with whatever this layer has
                // gathered so far.
                parseLayer((Element) item, layersList, layer);
            } else if (itemName.equals("LatLonBoundingBox") || (itemName.equals("BoundingBox") &&
                         item.getAttributes().getNamedItem("CRS") != null &&
                         item.getAttributes().getNamedItem("CRS").getNodeValue().equals("EPSG:4326"))) {
                     // The extent is [minLat, maxLat, minLon, maxLon], i.e. [south, north, west,
                     // east]. For a LatLonBoundingBox, minx=-10 maxx=5 miny=35 maxy=44 gives
                     // [35, 44, -10, 5]. A 1.3 EPSG:4326 BoundingBox has latitude as x.
                     boolean latFirst = itemName.equals("BoundingBox");
                     // Each matching bounding box element replaces extent, so the last one in
                     // document order wins over earlier ones of any of the three kinds.
                     layer.extent = new float[]{
                             Float.parseFloat(item.getAttributes().getNamedItem(latFirst ? "minx" : "miny").getNodeValue()), // bbox.minLat
                             Float.parseFloat(item.getAttributes().getNamedItem(latFirst ? "maxx" : "maxy").getNodeValue()), // bbox.maxLat
                             Float.parseFloat(item.getAttributes().getNamedItem(latFirst ? "miny" : "minx").getNodeValue()), // bbox.minLon
                             Float.parseFloat(item.getAttributes().getNamedItem(latFirst ? "maxy" : "maxx").getNodeValue())}; // bbox.maxLon
                     Logger.debug("MyTrails", "WmsLoader: parseLayers found extent " + Arrays.toString(layer.extent));
                } else if (itemName.equals("EX_GeographicBoundingBox")) {
                     try {
                         // Set layer bounding box
                         NodeList bboxList = item.getChildNodes();
                         // A fresh array replaces any inherited or earlier extent, and a missing
                         // bound leaves its slot at 0, e.g. no northBoundLatitude gives [south, 0,
                         // west, east]. On a parse error the slots filled so far stay and the
                         // error is logged.
                         layer.extent = new float[4];
                         for (int i = 0; i < bboxList.getLength(); i++) {
                             Node bboxItem = bboxList.item(i);
                             // hasChildNodes skips the whitespace text nodes between the bound
                             // elements, since those have no children.
                             if (bboxItem.hasChildNodes()) {
                                 float value = Float.parseFloat(bboxItem.getFirstChild().getNodeValue());
                                 switch (bboxItem.getNodeName()) {
                                     case "westBoundLongitude":
                                         layer.extent[2] = value;
                                         break;
                                     case "eastBoundLongitude":
                                         layer.extent[3] = value;
                                         break;
                                     case "northBoundLatitude":
                                         layer.extent[1] = value;
                                         break;
                                     case "southBoundLatitude":
                                         layer.extent[0] = value;
                                         break;
                                 }
                             }
                         }
                         Logger.debug("MyTrails", "WmsLoader: parseLayers found extent " + Arrays.toString(layer.extent));
                     } catch (Exception e) {
                         Logger.errorWithThrowable("MyTrails", "WmsLoader: ", e);
                     }
                 }
         }
        Logger.debug("MyTrails", "WmsLoader: parseLayers " + layer);

        // srsOk may be true only through inheritance from a parent layer.
        if (layer.name != null && layer.srsOk != null && layer.srsOk && !layersList.containsKey(layer.name)) {
            // Only add if layer name is set, spatial reference is EPSG:4326 and name is unique
            layersList.put(layer.name, layer);
        } else {
            Logger.debug("MyTrails", "WmsLoader: parseLayers not added to the list");
        }
    }

    /**
     * Result of fetchCapabilities. Every non-null result has layers set, which findLayer,
     * getLayerNames and getStyleNames depend on; formats may still be null.
     */
    public static class WmsCapabilities {
        public String version;
        public String url;
        public WmsLayer[] layers;
        String[] formats;

        /**
         * Linear search by exact name; returns null when no layer matches.
         */
        WmsLayer findLayer(String name) {
            for (WmsLayer layer : layers) {
                if (name.equals(layer.name)) {
                    return layer;
                }
            }
            return null;
        }

        /**
         * Names come back in the same order as layers.
         */
        String[] getLayerNames() {
            String[] result = new String[layers.length];
            for (int i = 0; i < layers.length; i++) {
                result[i] = layers[i].name;
            }
            return result;
        }

        /**
         * The set drops names shared by several layers, so the order of the returned array is not
         * fixed.
         */
        String[] getStyleNames() {
            HashSet<String> result = new HashSet<>();
            for (WmsLayer layer : layers) {
                if (layer.styles != null)
                    Collections.addAll(result, layer.styles);
            }
            return result.toArray(new String[result.size()]);
        }

        @Override
        public String toString() {
            return "WmsCapabilities{" +
                    "formats=" + (formats == null ? null : Arrays.asList(formats)) +
                    ", layers=" + (layers == null ? null : java.util.Arrays.asList(layers)) +
                    ", version='" + version + '\'' +
                    ", url='" + url + '\'' +
                    '}';
        }
    }

    public static class WmsLayer {
        public String name;
        public String title;
        /**
         * Boxed flag that starts false and becomes true once an SRS or CRS entry includes
         * EPSG:4326.
         */
        Boolean srsOk = false;
        public float[] extent;
        public String[] styles;

        /**
         * A sublayer inherits name, title, SRS flag, styles and extent. The arrays are cloned
         * because parseLayer sorts styles in place, and the child must not reorder the parent's
         * array.
         */
        WmsLayer(WmsLayer parentLayer) {
            if (parentLayer != null) {
                name = parentLayer.name;
                title = parentLayer.title;
                srsOk = parentLayer.srsOk;
                if (parentLayer.styles != null) styles = parentLayer.styles.clone();
                if (parentLayer.extent != null) extent = parentLayer.extent.clone();
            }
        }

        /**
         * Used by the debug logging in parseLayer and, through the layer list, by
         * WmsCapabilities.toString.
         */
        @Override
        public String toString() {
            return "WmsLayer{" +
                    "name='" + name + '\'' +
                    "title='" + title + '\'' +
                    ", srsOk=" + srsOk +
                    ", styles=" + (styles == null ? null : Arrays.toString(styles)) +
                    ", extent=" + (extent == null ? null : Arrays.toString(extent)) +
                    '}';
        }
    }
}
