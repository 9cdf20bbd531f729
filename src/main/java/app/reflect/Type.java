package app.reflect;

import kotlin.reflect.KAnnotatedElement;

/**
 * Represents a type.
 */
public interface Type extends KAnnotatedElement {
}
