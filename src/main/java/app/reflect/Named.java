package app.reflect;

import kotlin.reflect.KAnnotatedElement;

/**
 * Represents a declaration that has a name.
 */
public interface Named extends Declaration, KAnnotatedElement {
    /**
     * Returns the name of this declaration.
     */
    String getName();
}
