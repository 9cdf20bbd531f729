/*
 * Memberless abstract class that inherits only what java.lang.Object provides.
 */
package ru.lanmezo.app;

public abstract class PlaceholderU0 {}
