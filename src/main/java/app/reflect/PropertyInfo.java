package app.reflect;

/**
 * Represents a property.
 */
public interface PropertyInfo extends Callable {

    /**
     * Returns `true` if this property is marked as `const`; the next method does the same for
     * `lateinit`.
     */
    boolean isConst();
    boolean isLateinit();


    /**
     * Represents an accessor function of a property.
     */
    interface PropertyAccessor extends FunctionInfo {
    }
}
