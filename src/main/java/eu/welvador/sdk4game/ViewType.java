/*
 * Passed with AuthType when sign-in starts, as in signIn(AuthType.Any, ViewType.Default) in the
 * tests.
 */
package eu.welvador.sdk4game;

/**
 * Default shows the sign-in page; TryWithoutUI signs in silently first and shows the page only
 * when that fails.
 */
public enum ViewType {
    Default,
    TryWithoutUI
}
