/*
 * An empty abstract class: it declares no fields or methods.
 */
package ru.lanmezo.app;

public abstract class AbstractEventFilter {
}
