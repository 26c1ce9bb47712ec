/*
 * Turns the query string of a VIEW intent's URI into a DOM "map" element, imports it through
 * MapManager and opens the main activity with the returned map id. Names starting with param_
 * become child param elements, taking their value from param_X and an optional transform from
 * transform_X. Other names become attributes of map, while transform_ names are used only through
 * their matching param. A missing URI or any exception shows a toast and closes the activity.
 */
package com.norrelia.mytrails;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.norrelia.mytrails.manager.MapManager;
import com.norrelia.mytrails.util.AppUtil;
import com.norrelia.mytrails.util.Logger;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MapImport extends Activity implements OnDismissListener {

	MapManager mapManager;

	/**
	 * Collects decoded parameter names in first-seen order without duplicates. For example,
	 * "a=1&param_b=2&c" gives a, param_b, c. An '=' found past the current '&' belongs to a later
	 * pair, so the separator is clamped to the end of the pair.
	 */
	public Set<String> parseQuery(Uri uri) {
        String query = uri.getEncodedQuery();
        if (query == null)
            return Collections.emptySet();
        final Set<String> names = new LinkedHashSet<String>();
        int start = 0;
        do {
            int next = query.indexOf('&', start);
            int end = (next == -1) ? query.length() : next;
            int separator = query.indexOf('=', start);
            if (separator > end || separator == -1) {
                separator = end;
            }
            String name = query.substring(start, separator);
            names.add(Uri.decode(name));
            start = end + 1;
        } while (start < query.length());
        return Collections.unmodifiableSet(names);
	}
	
	void handleIntent(Intent intent) {
		Logger.debug("MyTrails", "MapImport: handleIntent " + AppUtil.describeIntent(intent));
		Uri uri = intent.getData();
		if (uri != null) {
			if ("mytrails".equals(uri.getScheme())) {
				String encodedQuery = uri.getEncodedQuery();
				uri = Uri.parse("mytrails://map" + (encodedQuery != null ? "?" + encodedQuery : ""));
			}

			Set<String> paramNames = parseQuery(uri);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
		           DocumentBuilder builder = dbf.newDocumentBuilder();
		           Document doc = builder.newDocument();
		           Element e = doc.createElement("map");
		           doc.appendChild(e);
		           for (String name: paramNames) {
		        	   Logger.debug("MyTrails", "MapImport: handleIntent paramName: '" + name + "'");
		        	   try {
		        		   if (name.startsWith("param_")) {
		        			   Element param = doc.createElement("param");
		        			   // Drops the six-character param_ prefix so the element carries the
		        			   // bare name.
		        			   name = name.substring(6);
		        			   param.setAttribute("name", name);
		        			   param.setAttribute("value", uri.getQueryParameter("param_" + name));
		        			   String transform = uri.getQueryParameter("transform_" + name);
		        			   if (transform != null) param.setAttribute("transform", transform);
		        			   e.appendChild(param);
		        		   } else if (!name.startsWith("transform_"))
		        			   e.setAttribute(name, uri.getQueryParameter(name));
		        	   } catch (DOMException de) {
		        		   de.printStackTrace();
		        	   }
		           }
		           
					int id = mapManager.importMapNode(e);
			   		Intent mapIntent = new Intent(this, MyTrails.class).putExtra("map_id", id);
			   		startActivity(mapIntent);
			   		// Success finishes here; every other path falls through to the toast.
			   		finish();
			   		return;
			} catch (Exception e) {
	    		Logger.errorWithThrowable("MyTrails", "MapImport: handleIntent", e);
			}
		}
		
		Toast.makeText(this, R.string.could_not_import_map, Toast.LENGTH_LONG).show();
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.debug("MyTrails", "MapImport: onCreate");
		MyTrailsApp.getInstance().finishCreating();
		mapManager = MapManager.getInstance(getApplicationContext());
		Intent i = getIntent();
		// Only ACTION_VIEW is handled at creation; onNewIntent handles later intents whatever
		// their action.
		if (i != null && Intent.ACTION_VIEW.equals(i.getAction()))
			handleIntent(i);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
	}
}
