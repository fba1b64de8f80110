/*
 * Chooses which users a sign-in accepts; in the web test, Registered adds noEmbryo to the page
 * context.
 */
package eu.welvador.sdk4game;

/**
 * Any lets an embryo (device-only) user sign in; Registered asks for a registered user.
 */
public enum AuthType {
    Any,
    Registered
}
