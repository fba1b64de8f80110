package eu.welvador.sdk4game.impl.requests.sdk4game;

import android.content.Context;

import com.google.api.client.http.HttpHeaders;
import com.google.api.client.util.Key;

import eu.welvador.sdk4game.impl.requests.base.UrlEncodedPostApiRequest;

import java.util.Map;

/**
 * Exchanges the current access token for a new one by posting expiration=long to baseUrl/tokens,
 * the endpoint EmbryoAuthRequest uses. The response has the same shape: user id, new token and
 * expiry.
 */
public final class RenewTokenRequest extends UrlEncodedPostApiRequest<RenewTokenRequest.Response> {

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

    private final String accessToken;

    @Override
    public String getAccessToken() {
        return accessToken;
    }

    @Override
    protected String getUrl() {
        return baseUrl + "/tokens";
    }

    public RenewTokenRequest(Context context, String accessToken) {
        super(context, Response.class);
        this.accessToken = accessToken;
    }

    @Override
    protected void setupHeaders(HttpHeaders headers) {
        super.setupHeaders(headers);
        // super already set "Bearer " plus the token through getAccessToken; this line replaces
        // it, so the header sent uses lowercase "bearer".
        headers.setAuthorization("bearer " + accessToken);
    }

    @Override
    protected void setupUrlEncodedParameters(Map<String, Object> parameters) {
        parameters.put("expiration", "long");
    }
}
