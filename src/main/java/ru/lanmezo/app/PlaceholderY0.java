/*
 * Abstract class whose body is left empty, so it defines no behavior.
 */
package ru.lanmezo.app;

public abstract class PlaceholderY0 {}
