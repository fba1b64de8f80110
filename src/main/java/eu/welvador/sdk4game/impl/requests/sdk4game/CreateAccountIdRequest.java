/*
 * Creates an account for a user in one app, sending appId as a URL-encoded form field.
 * getAccessToken supplies the token that becomes the bearer Authorization header. The account id
 * is read from the response.
 */
package eu.welvador.sdk4game.impl.requests.sdk4game;

import android.content.Context;

import com.google.api.client.util.Key;

import eu.welvador.sdk4game.impl.requests.base.UrlEncodedPostApiRequest;

import java.util.Map;

public final class CreateAccountIdRequest extends UrlEncodedPostApiRequest<CreateAccountIdRequest.Response> {

    public static class Response {
        @Key
        private String accountId;

        public String getAccountId() {
            return accountId;
        }
    }

    private final String appId;
    private final String userId;

    private final String accessToken;

    @Override
    public String getAccessToken() {
        return accessToken;
    }

    @Override
    protected String getUrl() {
        // userId is inserted into the path as given; userId "42" gives baseUrl +
        // "/users/42/accounts", the same path GetAccountIdRequest uses.
        return baseUrl + "/users/" + userId + "/accounts";
    }

    public CreateAccountIdRequest(Context context, String appId, String userId, String accessToken) {
        super(context, Response.class);
        this.appId = appId;
        this.userId = userId;
        this.accessToken = accessToken;
    }

    @Override
    protected void setupUrlEncodedParameters(Map<String, Object> parameters) {
        // appId is the only form field put here; userId goes in the path instead.
        parameters.put("appId", appId);
    }

}
