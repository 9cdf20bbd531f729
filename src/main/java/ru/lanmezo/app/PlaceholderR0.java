/*
 * Abstract class whose only member, the static noop method, does nothing.
 */
package ru.lanmezo.app;

public abstract class PlaceholderR0 {
    public static void noop() {}
}
