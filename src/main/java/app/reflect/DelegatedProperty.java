package app.reflect;

/**
 * A property whose value comes from a delegate and that can be called with no arguments.
 */
public interface DelegatedProperty extends PropertyInfo, kotlin.jvm.functions.Function0 {
    Object getDelegate();
    DelegatedPropertyGetter getGetter();

    /**
     * Represents the getter of this kind of property.
     */
    interface DelegatedPropertyGetter extends PropertyAccessor, kotlin.jvm.functions.Function0 { }
}
