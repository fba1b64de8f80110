/*
 * Callback that receives either the parsed result or the exception, together with the web view
 * states the failure implies.
 */
package eu.welvador.sdk4game.impl.requests.base;

import eu.welvador.sdk4game.impl.WebViewState;

import java.util.EnumSet;

public interface RequestResultListener<T> {

    void onSuccess(T result);

    void onFailure(Exception exception, EnumSet<WebViewState> impliedWebViewState);

}
