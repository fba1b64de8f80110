/*
 * Resolves the API base URL from the default SharedPreferences, falling back to the fixed default
 * address when the key holds nothing.
 */
package eu.welvador.sdk4game.impl.requests.base;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The API's base URL lives in the default SharedPreferences, like the web view's base URL in
 * Sdk4GameInnerProperties.
 */
public final class ApiProperties {
    private static final String BASE_API_URL_DEFAULT = "https://api.4game.com";
    private static final String BASE_API_URL_KEY = "4GAME_BASE_API_URL";

    /**
     * Read on every call, so a value stored under the key applies to the next request that is
     * built.
     */
    public static String getBaseUrl(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(BASE_API_URL_KEY, BASE_API_URL_DEFAULT);
    }
}
