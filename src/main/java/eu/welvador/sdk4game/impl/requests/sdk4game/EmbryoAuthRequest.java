package eu.welvador.sdk4game.impl.requests.sdk4game;

import android.content.Context;

import com.google.api.client.http.HttpHeaders;
import com.google.api.client.util.Key;

import eu.welvador.sdk4game.impl.requests.base.UrlEncodedPostApiRequest;

import java.util.Map;

/**
 * Gets a token for a device identity by posting expiration=long to baseUrl/tokens. The
 * Authorization header is "embryo android-" followed by the vendor identifier, not a bearer token.
 * The response carries the user id, the access token and an expiry.
 */
public final class EmbryoAuthRequest extends UrlEncodedPostApiRequest<EmbryoAuthRequest.Response> {

    public static class Response {
        @Key
        private String userId;

        @Key
        private String accessToken;

        @Key
        private long expiresAt;

        public String getUserId() {
            return userId;
        }

        public String getAccessToken() {
            return accessToken;
        }

        public long getExpiresAt() {
            // The stored value is scaled by 1000 on each call; a parsed 1700 is returned as
            // 1700000.
            return expiresAt * 1000l;
        }

    }

    private final String identifierForVendor;

    @Override
    protected String getUrl() {
        return baseUrl + "/tokens";
    }

    public EmbryoAuthRequest(Context context, String identifierForVendor) {
        super(context, Response.class);
        this.identifierForVendor = identifierForVendor;

    }

    @Override
    protected void setupHeaders(HttpHeaders headers) {
        super.setupHeaders(headers);
        // getAccessToken returns null here, so super adds no Authorization header; this line sets
        // the only one, and the user agent from super remains.
        headers.setAuthorization("embryo android-" + identifierForVendor);
    }

    @Override
    protected void setupUrlEncodedParameters(Map<String, Object> parameters) {
        parameters.put("expiration", "long");
    }
}
