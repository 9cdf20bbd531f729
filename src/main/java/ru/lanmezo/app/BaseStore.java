/*
 * Declares an empty abstract base type with no members, so subclasses inherit no state or behavior
 * from it.
 */
package ru.lanmezo.app;

public abstract class BaseStore {
}
