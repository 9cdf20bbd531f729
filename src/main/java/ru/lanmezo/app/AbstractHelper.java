/*
 * Declares an empty abstract base type with no members or behaviour.
 */
package ru.lanmezo.app;

public abstract class AbstractHelper {
}
