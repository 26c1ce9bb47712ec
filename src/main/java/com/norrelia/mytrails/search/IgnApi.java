/*
 * Sends geocoding and reverse-geocoding requests as XML OpenLS documents posted to an OLS endpoint
 * whose path embeds IgnLoader.ignKey, and turns the XML replies into SearchResult objects. Both
 * public calls run IgnLoader's authenticate when the shared key is still null, build the request
 * body, post it through buildRequest on a client derived from the app's base client, parse the
 * reply with a DOM parser and append one result per matching element to the caller's list.
 * Failures are logged rather than thrown, so the list keeps whatever was added before the error.
 */
package com.norrelia.mytrails.search;

import android.text.TextUtils;

import com.norrelia.mytrails.MyTrailsApp;
import com.norrelia.mytrails.loader.IgnLoader;
import com.norrelia.mytrails.model.BasicLocation;
import com.norrelia.mytrails.util.AppUtil;
import com.norrelia.mytrails.util.Logger;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IgnApi {
	
	/**
	 * Builds a POST that carries the XML body with fixed Content-Type, User-Agent and Referer
	 * headers, while the body itself is typed text/xml; geocode and reverseGeocode both send their
	 * requests through it.
	 */
	public static Request buildRequest(String url, String body) {
		Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.header("Content-Type", "application-xml");
        builder.header("User-Agent", "Android-MyTrails");
        builder.header("Referer", "maps.trailmaps.example");
        builder.post(RequestBody.create(MediaType.parse("text/xml"), body));
        return builder.build();
	}
	
	/**
	 * Reads one GeocodedAddress element: the name is the text of its first freeFormAddress
	 * descendant and the coordinates come from its first gml:pos. If either element is missing,
	 * item(0) yields null and the resulting NullPointerException ends the caller's loop through
	 * its catch.
	 */
	private static SearchResult parseGeocodedAddress(Element element) {
		SearchResult result = new SearchResult();
		
		Node node = element.getElementsByTagName("freeFormAddress").item(0);
		result.name = node.getTextContent();
		node = element.getElementsByTagName("gml:pos").item(0);
		// gml:pos holds latitude and longitude separated by whitespace, in the same order the
		// requests write them, e.g. "48.85 2.35" gives latitude 48.85 and longitude 2.35.
		String[] s = node.getTextContent().split("\\s");
		result.latitude = Float.parseFloat(s[0]);
		result.longitude = Float.parseFloat(s[1]);
		
		return result;
	}


	/**
	 * Builds a result for one ReverseGeocodedLocation. The name joins, in document order and
	 * separated by spaces, the text of every Place descendant whose type attribute is Municipality
	 * or Commune; Places with no type or another type are skipped. Example: Municipality "Lyon"
	 * then Commune "Lyon" gives "Lyon Lyon", and no matching Place gives the empty string.
	 */
	private static SearchResult parseReverseGeocodedLocation(Element element) {
		SearchResult result = new SearchResult();
		
		NodeList nodes = element.getElementsByTagName("Place");
		StringBuilder sb = new StringBuilder();
		String type;
		Node node = null;
		for (int i = 0; i < nodes.getLength(); i++) {
			node = nodes.item(i);
			Node typeAttribute = node.getAttributes().getNamedItem("type");
			if (typeAttribute != null) {
				type = typeAttribute.getTextContent();
				if ("Municipality".equals(type)) {
					sb.append(node.getTextContent()).append(" ");
				} else if ("Commune".equals(type)) {
					sb.append(node.getTextContent()).append(" ");
				}
			}
		}
		
		result.name = sb.toString().trim();
		
		// Coordinates come from the first gml:pos inside this element, read as latitude then
		// longitude as in parseGeocodedAddress.
		node = element.getElementsByTagName("gml:pos").item(0);
		String[] s = node.getTextContent().split("\\s");
		result.latitude = Float.parseFloat(s[0]);
		result.longitude = Float.parseFloat(s[1]);
		
		return result;
	}


	/**
	 * Looks up places within radius of location and appends one result per location in the reply;
	 * the request asks for at most 10 responses and writes radius into gml:radius unchanged.
	 */
	public static void reverseGeocode(BasicLocation location, int radius, List<SearchResult> results) {
		ResponseBody response = null;
		try {
			// The key is static on IgnLoader, so once one call has authenticated, later calls from
			// either method reuse it.
			if (IgnLoader.ignKey == null) {
				new IgnLoader().authenticate();
			}
			
			String url = "https://wxs.ign.fr/" + IgnLoader.ignKey + "/geoportail/ols";
			String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<XLS xmlns=\"http://www.opengis.net/xls\" \n\txmlns:gml=\"http://www.opengis.net/gml\" \n\txmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n\txsi:noNamespaceSchemaLocation=\"http://schemas.opengis.net/ols/1.2/olsAll.xsd\" \n\tversion=\"1.2\">\n <RequestHeader/>\n <Request maximumResponses=\"10\" methodName=\"ReverseGeocodeRequest\" requestID=\"uid42\" version=\"1.2\">\n <ReverseGeocodeRequest>\n <ReverseGeocodePreference>PositionOfInterest</ReverseGeocodePreference>\n <Position><gml:Point>\n <gml:pos>"
					+ location.latitude + " " + location.longitude + "</gml:pos>\n </gml:Point><gml:CircleByCenterPoint>\n <gml:pos>" + location.latitude + " "
					+ location.longitude + "</gml:pos>\n <gml:radius>" + radius
					+ "</gml:radius>\n </gml:CircleByCenterPoint></Position>\n </ReverseGeocodeRequest>\n </Request>\n</XLS>";
			
			// Derives a client from the shared base client with a 5 s connect and 60 s read
			// timeout; newBuilder shares the base client's connection pool and other settings.
			OkHttpClient.Builder builder = MyTrailsApp.getBaseHttpClient().newBuilder();
			builder.connectTimeout(5L, TimeUnit.SECONDS);
			builder.readTimeout(60L, TimeUnit.SECONDS);
			// execute() runs the call synchronously, so this method must run off the main thread;
			// the body is kept in response so the finally block can close it.
			response = builder.build()
					.newCall(buildRequest(url, body))
					.execute()
					.body();
            
            // parse response
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            // The factory is not namespace-aware by default, so elements are matched by their
            // literal prefixed names such as gml:pos.
            Document doc = db.parse(response.byteStream());
            
            // An empty reply adds nothing to results.
            NodeList geocodedAddresses = doc.getElementsByTagName("ReverseGeocodedLocation");
            for (int i = 0; i < geocodedAddresses.getLength(); i++) {
            	results.add(parseReverseGeocodedLocation((Element) geocodedAddresses.item(i)));
            }
		} catch (Throwable t) {
			// Catching Throwable keeps network, parse and missing-element errors from reaching the
			// caller; results appended before the error stay in the list.
			Logger.error("MyTrails", "IgnApi: reverseGeocode", t);
		} finally {
			// Runs on every path, including failures before response was assigned, when it is
			// still null.
			AppUtil.closeQuietly(response);
		}
	}


	/**
	 * Forward geocoding of a free-form query; each result is tagged with the caller's location
	 * string.
	 */
	public static void geocode(String query, String location, List<SearchResult> results) {
		ResponseBody response = null;
		try {
			if (IgnLoader.ignKey == null) {
				new IgnLoader().authenticate();
			}
			
			// If authentication produced no key there is nothing to call, so results are left
			// unchanged; the finally block still runs.
			if (IgnLoader.ignKey == null) {
				return;
			}
			
			String url = "https://wxs.ign.fr/" + IgnLoader.ignKey + "/geoportail/ols";
			// the query is escaped so that it cannot break the XML request
			String escapedQuery = query == null ? null : TextUtils.htmlEncode(query);
			// The header sets srsName epsg:4326, the WGS84 latitude/longitude system, and the
			// request asks for free-form addresses, which parseGeocodedAddress reads back.
			String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<XLS xmlns=\"http://www.opengis.net/xls\" \n\txmlns:gml=\"http://www.opengis.net/gml\" \n\txmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n\txsi:noNamespaceSchemaLocation=\"http://schemas.opengis.net/ols/1.2/olsAll.xsd\" \n\tversion=\"1.2\">\n <RequestHeader srsName=\"epsg:4326\"/>\n <Request maximumResponses=\"10\" methodName=\"GeocodeRequest\" requestID=\"uid42\" version=\"1.2\">\n <GeocodeRequest returnFreeForm=\"true\">\n <Address countryCode=\"PositionOfInterest\">\n <freeFormAddress>"
					+ escapedQuery + "</freeFormAddress>\n </Address>\n </GeocodeRequest>\n </Request>\n</XLS>";
			
			OkHttpClient.Builder builder = MyTrailsApp.getBaseHttpClient().newBuilder();
			builder.connectTimeout(5L, TimeUnit.SECONDS);
			builder.readTimeout(60L, TimeUnit.SECONDS);
			response = builder.build()
					.newCall(buildRequest(url, body))
					.execute()
					.body();
            
            // parse response
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(response.byteStream());
            
            // Each GeocodedAddress element becomes one result, in reply order.
            NodeList geocodedAddresses = doc.getElementsByTagName("GeocodedAddress");
            SearchResult result;
            for (int i = 0; i < geocodedAddresses.getLength(); i++) {
            	result = parseGeocodedAddress((Element) geocodedAddresses.item(i));
            	result.location = location;
            	results.add(result);
            }
		} catch (Throwable t) {
			Logger.error("MyTrails", "IgnApi: search", t);
		} finally {
			AppUtil.closeQuietly(response);
		}
	}
	
}
