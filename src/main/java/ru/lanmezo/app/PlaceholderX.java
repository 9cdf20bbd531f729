/*
 * Abstract class with nothing declared inside, so it holds no data.
 */
package ru.lanmezo.app;

public abstract class PlaceholderX {}
