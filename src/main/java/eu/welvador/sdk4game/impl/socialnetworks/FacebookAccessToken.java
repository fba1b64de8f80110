/*
 * Wraps the access token read from a native-login result bundle; the constructor is private, so
 * instances come only from createFromNativeLogin.
 */
package eu.welvador.sdk4game.impl.socialnetworks;

import android.os.Bundle;

public final class FacebookAccessToken {
    private static final String EXTRA_ACCESS_TOKEN = "com.facebook.platform.extra.ACCESS_TOKEN";

    private final String token;

    private FacebookAccessToken(String token) {
        this.token = token;
    }

    /**
     * Reads the token from the extras that the Facebook app's native login returns.
     */
    public static FacebookAccessToken createFromNativeLogin(Bundle extras) {
        // Bundle.getString returns null when the extra is missing, so the token can be null here.
        return new FacebookAccessToken(extras.getString(EXTRA_ACCESS_TOKEN));
    }

    public String getToken() {
        return token;
    }
}
