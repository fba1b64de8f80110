/*
 * Keeps the device identifier, the web view address and the access-token state in the app's
 * default SharedPreferences, through static getters and setters used by the other classes. A token
 * write stores the user id, token, expiry, a derived refresh time and the embryo flag together,
 * and sign-out removes those same five keys. Afterwards readers get 0 or null for the missing
 * values.
 */
package eu.welvador.sdk4game.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

class Sdk4GameInnerProperties {
    private static final String IDENTIFIER_FOR_VENDOR_KEY                   = "4GAME_IDENTIFIER_FOR_VENDOR";
    private static final String BASE_WEB_VIEW_URL_DEFAULT                   = "https://embedded.4game.com";
    private static final String BASE_WEB_VIEW_URL_KEY                       = "4GAME_BASE_WEB_VIEW_URL";
    private static final String WEB_VIEW_URL_FORMAT                         = "/apps/{appId}?platform=Android&deviceId={identifierForVendor}&country={country}&context={context}&sdkVersion=2";
    private static final String ACCESS_TOKEN_KEY                            = "4GAME_ACCESS_TOKEN";
    private static final String ACCESS_TOKEN_EXPIRES_AT_KEY                 = "4GAME_ACCESS_TOKEN_EXPIRES_AT_KEY";
    private static final String ACCESS_TOKEN_REFRESH_AT_KEY                 = "4GAME_ACCESS_TOKEN_REFRESH_AT_KEY";
    private static final String USER_ID_KEY                                 = "4GAME_USER_ID";
    private static final String IS_EMBRYO_KEY                               = "4GAME_IS_EMBRYO";

    /**
     * Prefers the platform ANDROID_ID. When that is null or empty, falls back to a random UUID
     * generated once and saved with commit, so later calls return the same value until app data is
     * cleared.
     */
    public static String getIdentifierForVendor(Context context) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if(deviceId == null || deviceId.isEmpty()) {
            deviceId = PreferenceManager.getDefaultSharedPreferences(context).getString(IDENTIFIER_FOR_VENDOR_KEY, null);
            if(deviceId == null) {
                deviceId = UUID.randomUUID().toString();
                PreferenceManager.getDefaultSharedPreferences(context)
                        .edit()
                        .putString(IDENTIFIER_FOR_VENDOR_KEY, deviceId)
                        .commit();
            }
        }
        return deviceId;
    }

    /**
     * Each state adds its parameter name, and the names are joined with commas into the context
     * parameter; for example, two states give name1,name2, and an empty set leaves context empty.
     * The country comes from the default Locale at call time.
     */
    static String getWebViewUrl(Context context, String appId, String identifierForVendor, EnumSet<WebViewState> stateContext) {
        List<String> stateParams = new ArrayList<String>(stateContext.size());
        for (WebViewState state : stateContext)
            stateParams.add(state.getParameterName());

        return getBaseWebViewUrl(context) + WEB_VIEW_URL_FORMAT
                .replace("{appId}", appId)
                .replace("{identifierForVendor}", identifierForVendor)
                .replace("{country}", Locale.getDefault().getCountry())
                .replace("{context}", TextUtils.join(",", stateParams));
    }

    static String getAccessToken(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(ACCESS_TOKEN_KEY, null);
    }

    /**
     * A missing expiry reads as 0, which isAccessTokenExpired treats as expired.
     */
    static long getAccessTokenExpirationTime(Context context){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        if(sp.contains(ACCESS_TOKEN_EXPIRES_AT_KEY))
            return PreferenceManager.getDefaultSharedPreferences(context).getLong(ACCESS_TOKEN_EXPIRES_AT_KEY, 0);
        return 0;

    }

    /**
     * Likewise, a missing refresh time reads as 0, so a refresh counts as due.
     */
    static long getAccessTokenRefreshTime(Context context){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        if(sp.contains(ACCESS_TOKEN_REFRESH_AT_KEY))
            return PreferenceManager.getDefaultSharedPreferences(context).getLong(ACCESS_TOKEN_REFRESH_AT_KEY, 0);
        return 0;
    }

    /**
     * A stored base address overrides the default host.
     */
    static String getBaseWebViewUrl(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(BASE_WEB_VIEW_URL_KEY, BASE_WEB_VIEW_URL_DEFAULT);
    }

    /**
     * Compares stored times with System.currentTimeMillis, so they are treated as epoch
     * milliseconds.
     */
    static boolean isAccessTokenExpired(Context context){
        return getAccessTokenExpirationTime(context) < System.currentTimeMillis();
    }

    static boolean isAccessTokenNeedsToBeRefreshed(Context context){
        return getAccessTokenRefreshTime(context) < System.currentTimeMillis();
    }

    /**
     * Returns null when no user id is stored; the empty default is never reached.
     */
    static String getUserId(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        if(sp.contains(USER_ID_KEY))
            return PreferenceManager.getDefaultSharedPreferences(context).getString(USER_ID_KEY, "");
        return null;
    }

    /**
     * Boxed so that an absent flag comes back as null, distinct from false.
     */
    static Boolean isEmbryo(Context context){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        if(sp.contains(IS_EMBRYO_KEY))
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(IS_EMBRYO_KEY, false);
        return null;
    }

    static void setAccessTokenInfo(Context context, String userId, String accessToken, Long tokenExpiresAt, boolean isEmbryo){
        Long now = System.currentTimeMillis();
        // The refresh time sits halfway between now and expiry: with now 1000 and expiresAt 5000,
        // it is (5000-1000)/2+1000 = 3000. An expiry in the past gives a refresh time in the past
        // too.
        Long refreshTime = (tokenExpiresAt - now) /2 + now;
        // All five values are written in one edit and one commit.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(USER_ID_KEY, userId)
                .putString(ACCESS_TOKEN_KEY, accessToken)
                .putLong(ACCESS_TOKEN_EXPIRES_AT_KEY, tokenExpiresAt)
                .putLong(ACCESS_TOKEN_REFRESH_AT_KEY, refreshTime)
                .putBoolean(IS_EMBRYO_KEY, isEmbryo)
                .commit();
    }

    /**
     * Removes exactly the five keys that setAccessTokenInfo writes; the device identifier and the
     * base address stay.
     */
    static void clearAccessTokenInfo(Context context){
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .remove(USER_ID_KEY)
                .remove(ACCESS_TOKEN_KEY)
                .remove(ACCESS_TOKEN_EXPIRES_AT_KEY)
                .remove(ACCESS_TOKEN_REFRESH_AT_KEY)
                .remove(IS_EMBRYO_KEY)
                .commit();
    }
}
