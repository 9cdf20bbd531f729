/*
 * Empty abstract class that cannot be instantiated directly and has no members.
 */
package ru.lanmezo.app;

public abstract class PlaceholderV0 {}
