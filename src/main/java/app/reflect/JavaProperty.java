/*
 * Describes a property whose accessor and delegate lookup each take two arguments, as a Kotlin
 * Function2.
 */
package app.reflect;

import kotlin.jvm.functions.Function2;

public interface JavaProperty extends PropertyInfo, Function2 {
    JavaPropertyGetter getGetter();
    Object getDelegate(Object p1, Object p2);

    interface JavaPropertyGetter extends PropertyAccessor, Function2 { }
}
