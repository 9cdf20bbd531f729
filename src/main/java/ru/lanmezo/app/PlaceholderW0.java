/*
 * Declares an abstract class whose body holds no fields or methods.
 */
package ru.lanmezo.app;

public abstract class PlaceholderW0 {}
