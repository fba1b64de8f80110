/*
 * Read-only view of the token state that Sdk4GameInnerProperties keeps for the given Context; each
 * getter reads the stored preferences afresh, so it reflects later sign-ins or sign-outs.
 */
package eu.welvador.sdk4game.impl;

import android.content.Context;

public class AccessTokenInfo {
    private Context context;

    public AccessTokenInfo(Context context) {
        this.context = context;
    }

    public boolean isNull() {
        return Sdk4GameInnerProperties.getAccessToken(context) == null;
    }

    public boolean isExpired() {
        return Sdk4GameInnerProperties.isAccessTokenExpired(context);
    }

    public boolean isNeedsToBeRefreshed() {
        return Sdk4GameInnerProperties.isAccessTokenNeedsToBeRefreshed(context);
    }

    /**
     * A missing embryo flag, as after sign-out, counts as embryo.
     */
    public boolean isBelongsToEmbryo() {
        Boolean embryo = Sdk4GameInnerProperties.isEmbryo(context);
        return null == embryo || embryo;
    }

    public String getToken() {
        return Sdk4GameInnerProperties.getAccessToken(context);
    }

    public String getUserId() {
        return Sdk4GameInnerProperties.getUserId(context);
    }
}
