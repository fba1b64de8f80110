/*
 * Contract for running one ApiRequest and reporting its result or its failure to a typed listener.
 */
package eu.welvador.sdk4game.impl.requests.base;

public interface RequestExecutor {
    <T> void executeRequest(ApiRequest<T> request, RequestResultListener<T> resultListener);
}
