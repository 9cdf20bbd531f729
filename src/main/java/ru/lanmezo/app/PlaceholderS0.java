/*
 * An empty abstract class that declares no state and no behavior.
 */
package ru.lanmezo.app;

public abstract class PlaceholderS0 {}
