/*
 * Carries an access token, its expiry and its user id as JSON text. google-http-client's Jackson
 * factory maps the three @Key fields: serialize writes them and deserialize reads them back. This
 * lets the token pass through the string-only KEY_AUTHTOKEN slot, as the native test round-trips
 * it.
 */
package eu.welvador.sdk4game.impl;

import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.Key;

import java.io.IOException;

/**
 * The token that the account authenticator hands over in KEY_AUTHTOKEN, as JSON text.
 */
public class AuthToken {
    @Key
    private String accessToken;

    /**
     * Absolute expiry in epoch milliseconds; the tests build it as System.currentTimeMillis() plus
     * 3600000 for one hour ahead.
     */
    @Key
    private long expiresAt;

    @Key
    private String userId;

    /**
     * For the JSON parser.
     */
    public AuthToken() {
    }

    public AuthToken(String accessToken, long expiresAt, String userId) {
        this.accessToken = accessToken;
        this.expiresAt = expiresAt;
        this.userId = userId;
    }

    public String serialize() {
        try {
            return JacksonFactory.getDefaultInstance().toString(this);
        } catch (IOException e) {
            // Rethrown unchecked so serialize declares no checked exception and callers need no
            // try block.
            throw new RuntimeException(e);
        }
    }

    /**
     * Malformed JSON surfaces here as IOException, which every caller must handle.
     */
    public static AuthToken deserialize(String serialized) throws IOException {
        return JacksonFactory.getDefaultInstance().fromString(serialized, AuthToken.class);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public String getUserId() {
        return userId;
    }
}
