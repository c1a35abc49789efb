/*
 * Stores recent search queries under AUTHORITY. DATABASE_MODE_QUERIES keeps only the query text,
 * with no second line.
 */
package com.appyet.data;

import android.content.SearchRecentSuggestionsProvider;

/** The recent search queries that the lists' search suggests. */
public class SuggestionProvider extends SearchRecentSuggestionsProvider {
    public static final String AUTHORITY = "com.horse.racing.news.suggestion.provider";

    public SuggestionProvider() {
        setupSuggestions(AUTHORITY, DATABASE_MODE_QUERIES);
    }
}
