package eu.welvador.sdk4game.impl.requests.sdk4game;

import android.content.Context;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.util.Key;

import eu.welvador.sdk4game.impl.requests.base.GetApiRequest;

import java.util.ArrayList;

/**
 * Lists a user's accounts filtered by app, using the same path as CreateAccountIdRequest. appId
 * goes in the query string instead of a form body, and the token goes in a bearer Authorization
 * header. The response is a list of Account entries, each holding an account id and the app id it
 * belongs to.
 */
public final class GetAccountIdRequest extends GetApiRequest<GetAccountIdRequest.Response> {

    public static class Account {
        @Key
        private String accountId;

        @Key
        private String appId;

        public String getAccountId() {
            return accountId;
        }

        public String getAppId() {
            return appId;
        }
    }

    public static class Response {
        @Key
        private ArrayList<Account> accounts;

        /**
         * The list stays null when the JSON has no accounts field, so check it before iterating.
         */
        public ArrayList<Account> getAccounts() {
            return accounts;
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
        return baseUrl + "/users/" + userId + "/accounts";
    }

    public GetAccountIdRequest(Context context, String appId, String userId, String accessToken) {
        super(context, Response.class);
        this.appId = appId;
        this.userId = userId;
        this.accessToken = accessToken;
    }

    @Override
    protected void setupUrlParameters(GenericUrl url) {
        super.setupUrlParameters(url);
        // appId is stripped from the logged URL along with every other query parameter.
        url.set("appId", appId);
    }

}
