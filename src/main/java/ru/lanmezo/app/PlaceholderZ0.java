/*
 * Memberless abstract class that inherits only what java.lang.Object supplies.
 */
package ru.lanmezo.app;

public abstract class PlaceholderZ0 {}
