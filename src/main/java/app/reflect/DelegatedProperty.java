package app.reflect;

public interface DelegatedProperty extends PropertyInfo, functions.NoArgFunction {
    Object getDelegate();
    DelegatedPropertyGetter getGetter();

    /**
     * Represents the getter of this kind of property.
     */
    interface DelegatedPropertyGetter extends PropertyAccessor, functions.NoArgFunction { }
}
