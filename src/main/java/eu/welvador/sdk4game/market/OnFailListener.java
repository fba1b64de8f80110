/*
 * Failure callback carrying the page states the failure implies; the set can be empty.
 */
package eu.welvador.sdk4game.market;

import eu.welvador.sdk4game.impl.WebViewState;

import java.util.EnumSet;

public interface OnFailListener {
    void onFailure(Exception exception, EnumSet<WebViewState> stateContext);
}
