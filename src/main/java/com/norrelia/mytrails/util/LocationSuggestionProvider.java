/*
 * Stores recent search queries as suggestions under this provider's authority, saving the query
 * text only.
 */
package com.norrelia.mytrails.util;

import android.content.SearchRecentSuggestionsProvider;

public class LocationSuggestionProvider extends SearchRecentSuggestionsProvider {
    public LocationSuggestionProvider() {
        setupSuggestions("com.norrelia.mytrails.util.LocationSuggestionProvider", DATABASE_MODE_QUERIES);
    }
}
