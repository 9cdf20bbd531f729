/*
 * Abstract class with an empty body, so it adds no members.
 */
package ru.lanmezo.app;

public abstract class PlaceholderT0 {}
