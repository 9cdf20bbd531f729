/*
 * Single-method callback whose check() returns a boolean test result.
 */
package ru.lanmezo.app;

public interface ConditionCheck {
    boolean check();
}
