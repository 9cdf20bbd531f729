package app.reflect;

import functions.TwoArgFunction;

public interface JavaProperty extends PropertyInfo, TwoArgFunction {
    JavaPropertyGetter getGetter();
    Object getDelegate(Object p1, Object p2);

    interface JavaPropertyGetter extends PropertyAccessor, TwoArgFunction { }
}
