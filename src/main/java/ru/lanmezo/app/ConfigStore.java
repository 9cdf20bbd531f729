/*
 * Copies objects to JSON and back by reflection. save and saveJson walk the fields of the object's
 * own class recursively to a depth of 10, turning boxed values, Strings, Bundles and arrays into
 * JSON values. update writes JSON values into the matching fields, using the private update for
 * arrays, nested objects, Bundles and boxed types. It returns the names of the changed fields, or
 * null when none changed. save and update synchronize on the object they work on. A change made
 * through update to a ConfigStore sets its upd flag.
 */
package ru.lanmezo.app;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigStore implements Serializable {
    protected final static String TAG = "Config";
    /**
     * Set to true by update whenever a field changes. It is never saved and never compared by
     * equals.
     */
    protected boolean upd;
    public static Context mContext;


    /**
     * Values nested 10 or more levels deep save as null and are left out. This also stops a
     * self-referencing object from recursing without end.
     */
    final static int MAX_DEPTH = 10;
    /**
     * Holds the object's lock while the whole tree is converted, then returns the JSON text.
     */
    public static String save(Object o) {
        Object j;
        synchronized (o) {
            j = saveJson(o, 0);
        }
        return j.toString();
    }
    public static Object saveJson(Object o) {
        return saveJson(o,0);
    }

    /**
     * Copies each key by its runtime type, and nested objects become nested Bundles. Any other
     * value, such as a JSONArray or JSONObject.NULL, throws. The private update catches that and
     * returns null, so the field keeps its old Bundle.
     */
    static Bundle toBundle(JSONObject jo) throws Exception
    {
        Bundle b=new Bundle();
        Iterator keys=jo.keys();
        while(keys.hasNext()) {
            String key = (String)keys.next();
            Object value = jo.get(key);
            if (value instanceof Integer) {
                b.putInt(key, ((Integer)value).intValue());
            } else if (value instanceof Long) {
                b.putLong(key, ((Long)value).longValue());
            } else if (value instanceof String) {
                    b.putString(key, value.toString());
            } else if (value instanceof JSONObject) {
                b.putBundle(key,toBundle((JSONObject)value));
            } else if (value instanceof Boolean) {
                b.putBoolean(key, (Boolean) value);
            } else if (value instanceof Double) {
                b.putDouble(key, (Double) value);
            } else {
                throw new Exception("Unknown type "+key+"="+value.toString());
            }
        }
        return b;
    }

    /**
     * Returns the value to store in the field, or null meaning "leave the field as it is", whether
     * because nothing changed or because the input was null or could not be used.
     */
    private static Object update(Object nv, Object v,Class c, boolean forceUpd) {
        boolean changed = false;
        if (nv == null)
            return null;
        try {
            if (c.isArray()) {
                JSONArray a = (JSONArray) nv;
                Class subType = c.getComponentType();
                // Example: the field holds int[]{1,2}. JSON [1,3] sets index 1 and returns the
                // same array. JSON [1,2] returns null. JSON [1,2,3] allocates a new int[3] and
                // fills it. Primitive element types other than int are only logged and keep their
                // defaults.
                if (v == null || Array.getLength(v) != a.length()) {
                    changed = true;
                    v = Array.newInstance(subType, a.length());
                }
                for (int i = 0; i < a.length(); ++i) {
                    if (subType.isPrimitive()) {
                        boolean subUpd = false;
                        if(subType == int.class)
                        {
                            int v1 = Array.getInt(v, i);
                            int nv1 = a.getInt(i);
                            if (v1 != nv1)
                            {
                                subUpd = true;
                                Array.setInt(v,i,nv1);
                            }
                        }else {
                            Log.v("Unsupported primitive", subType.getName());
                        }
                        if (subUpd) {
                            changed = true;
                        }
                    } else {
                        Object ov2 = Array.get(v, i);
                        Object cur = a.get(i);
                        Object val = update(cur, ov2, subType,true);
                        if (v == null || val != null) {
                            changed = true;
                            Array.set(v, i, val);
                        }
                    }
                }
                if (changed)
                    return v;
            } else if (c == JSONObject.class) {
                if (nv.equals(v))
                    return null;
                else
                    return nv;
            } else if (c == Bundle.class) {
                return toBundle((JSONObject)nv);
            } else if (c == String.class) {
                String s=nv.toString();
                if (s.equals(v))
                    return null;
                return s;
            } else if (c == Integer.class) {
                Integer nvi = (Integer)nv;
                if (v != null && ((Integer) v).intValue() == nvi.intValue())
                    return null;
                return nvi;
            } else if (c == Long.class) {
                Long nvi = ((Number) nv).longValue();
                if (v != null && ((Long) v).longValue() == nvi.longValue())
                    return null;
                return nvi;
            } else {
                // Any other class is treated as a nested record. A null field gets a new instance
                // from the no-argument constructor, which the public update then fills. A
                // top-level field (forceUpd false) is reassigned only when a sub-field changed,
                // while array elements are always returned.
                if (v == null) {
                    v = c.newInstance();
                }
                if (update(v,(JSONObject)nv) != null)
                    return v;
                else if (forceUpd)
                {
                    return v;
                }
            }
        }catch(Exception e)
        {
            Log.v(">",c.getName()+" "+nv);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Compares the public instance fields of o's class, including inherited ones, by reading each
     * one from both objects. Only int, long, boolean and String fields are compared; arrays and
     * other types are ignored. A null o, or a field this object lacks, raises an exception inside
     * the try, which yields false.
     */
    @Override
    public boolean equals(Object o) {
        try {
            for (Field field : o.getClass().getFields()) {
                int modifiers=field.getModifiers();
                if ((modifiers & Modifier.STATIC) != 0)
                    continue;
                if (field.getName().equals("upd"))
                    continue;
                field.setAccessible(true);
                if (field.getType().isArray())
                {
                    continue;
                }
                Type t = field.getGenericType();
                if (t == int.class) {
                    if (field.getInt(this) != field.getInt(o))
                        return false;
                }else if (t == long.class) {
                    if (field.getLong(this) != field.getLong(o))
                        return false;
                } else if (t == boolean.class) {
                    if (field.getBoolean(this) != field.getBoolean(o))
                        return false;
                } else if (t == String.class) {
                    if (!java.util.Objects.equals(field.get(this), field.get(o)))
                        return false;
                }


            }
            return true;
        } catch (Exception e) {
        }
        return false;
    }
    /**
     * Looks only at fields declared by the runtime class itself. A missing or non-int field gives
     * 0, which callers cannot tell apart from a stored 0.
     */
    public int getInt(String name)
    {
        try {
            Field field = getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.getInt(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * JSONObject and JSONArray values pass through unchanged, even past the depth limit. Bundle
     * values are copied key by key as they are. Arrays convert element by element at depth plus
     * one.
     */
    private static Object saveJson(Object value, int depth)
    {
        if (value instanceof JSONObject)
            return value;
        if (value instanceof JSONArray)
            return value;
        if (value == null)
            return null;
        if (depth >= MAX_DEPTH)
            return null;
        Class c = value.getClass();
        if (c == int.class)
            return (Integer)value;
        if (c == long.class)
            return (Long)value;
        if (c == double.class)
            return (Double)value;
        if (c == boolean.class)
            return (Boolean)value;
        if (c == String.class)
            return value.toString();
        if (c == Integer.class)
            return (Integer) value;
        if (c == Long.class)
            return (Long)value;
        if (c == Boolean.class)
            return (Boolean)value;
        if (c == Double.class)
            return (Double)value;
        if (c ==Bundle.class) {
            JSONObject obj = new JSONObject();
            Bundle b = (Bundle)value;
            try {
                Set<String> keys = b.keySet();
                for (String key : keys) {
                    obj.put(key,b.get(key));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return obj;
        }
        if (c.isArray())
        {
            int len = Array.getLength(value);
            JSONArray a = new JSONArray();

            for (int i=0; i < len; ++i)
            {
                Object av = Array.get(value, i);
                a.put(saveJson(av, depth + 1));
            }
            return a;
        }
        // An object that is not Serializable saves as null, so its parent leaves the field out.
        if (!(value instanceof Serializable)) {
            return null;
        }

        // Only fields declared by the object's own class are written; inherited fields are not.
        // For a class with int a=3, String _t and Object n=null, the result is {"a":3}.
        Field[] fields=c.getDeclaredFields();
        JSONObject obj = new JSONObject();
        try {

            for (Field f : fields) {

                int modifiers=f.getModifiers();
                if ((modifiers & Modifier.STATIC) != 0)
                    continue;
                String name = f.getName();
                if (name.equals("upd"))
                    continue;
                // Names starting with '_' are never saved, though the public update still loads
                // them.
                if (name.charAt(0) == '_')
                    continue;

                f.setAccessible(true);
                Object item = f.get(value);
                Object vi = saveJson(item, depth + 1);
                if (vi != null)
                    obj.put(name, vi);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }


    /**
     * Walks the fields declared by target's own class. Primitive fields are read with typed JSON
     * getters and written only when different. Other fields go through the private update and are
     * assigned only when it returns non-null. An exception on one field is logged, and the
     * remaining fields are still processed. Example: with int a=5 and JSON {"a":7}, a becomes 7
     * and the result is {"a"}.
     */
    public static Set<String> update(Object target, JSONObject jsonObject) {
        Set<String> modified = new HashSet<String>();
        synchronized (target)
        {
            for (Field f : target.getClass().getDeclaredFields()) {
                String name = f.getName();
                try {
                    int modifiers=f.getModifiers();
                    if ((modifiers & Modifier.STATIC) != 0)
                        continue;
                    if (name.equals("upd"))
                        continue;
                    // isNull is true both for an absent key and for a JSON null, so either leaves
                    // the field unchanged.
                    if (jsonObject.isNull(name)) {
                        continue;
                    }
                    Object o = jsonObject.get(name);
                    f.setAccessible(true);

                    Class c = f.getType();
                    if (c.isPrimitive()) {
                        Type t = f.getGenericType();
                        boolean isChanged=false;
                        if (t == int.class) {
                            int n = jsonObject.getInt(name);
                            if (n != f.getInt(target)) {
                                f.setInt(target, n);
                                isChanged = true;
                            }
                        } else if (t == long.class) {
                            long n = jsonObject.getLong(name);
                            if (n != f.getLong(target)) {
                                f.setLong(target, n);
                                isChanged = true;
                            }
                        } else if (t == double.class) {
                            double n = jsonObject.getDouble(name);
                            if (n != f.getDouble(target)) {
                                f.setDouble(target, n);
                                isChanged = true;
                            }
                        } else if (t == boolean.class) {
                            boolean n = jsonObject.getBoolean(name);
                            if (n != f.getBoolean(target)) {
                                f.setBoolean(target, n);
                                isChanged = true;
                            }
                        } else {
                            Log.v(TAG,"Unsupported primitive"+c.getName());
                        }
                        if (isChanged) {
                            modified.add(name);
                        }
                    } else {
                        Log.d(TAG, "update: is not primitive: "+f.getName());
                        Object ov2 = f.get(target);
                        Object val = update(o,ov2, c, false);
                        Log.d(TAG, "update: "+val);
                        if (val == null)
                            continue;
                        f.set(target, val);
                        modified.add(name);
                    }

                } catch (Exception e) {
                    Utils.log(TAG, "Bad field " + name);
                    e.printStackTrace();
                }

            }
        }
        // An empty set becomes null, so callers test for null rather than for emptiness. upd is
        // raised only on a ConfigStore target.
        if (modified.isEmpty())
            modified = null;
        if (modified != null)
            if (target instanceof ConfigStore) {
                ((ConfigStore) target).upd = true;
            }
        return modified;
    }
}
