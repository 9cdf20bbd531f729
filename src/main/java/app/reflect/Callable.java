package app.reflect;

import java.util.List;
import java.util.Map;

import kotlin.reflect.KAnnotatedElement;

/**
 * Represents an entity that may be called.
 */
public interface Callable extends KAnnotatedElement {

    /**
     * Returns the list of all parameters of this callable.
     */
    List getParameters();

    /**
     * Returns the return type of this callable.
     */
    Type getReturnType();

    /**
     * Returns the list of type parameters of this callable.
     */
    List getTypeParameters();

    /**
     * Returns the visibility of this callable.
     */
    Visibility getVisibility();

    /**
     * Returns `true` if this callable is abstract, `false` otherwise.
     */
    boolean isAbstract();

    /**
     * Returns `true` if this callable is final, `false` otherwise.
     */
    boolean isFinal();

    /**
     * Returns `true` if this callable is open, `false` otherwise.
     */
    boolean isOpen();

    /**
     * Returns `true` if this callable is suspending, `false` otherwise.
     */
    boolean isSuspend();

    /**
     * Calls this callable with the specified arguments and returns the result.
     */
    Object call(Object... args);

    /**
     * Calls this callable with the arguments mapped to its parameters and returns the result.
     *
     * @see call
     */
    Object callBy(Map args);
}
