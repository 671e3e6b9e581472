package com.sonymobile.cs.osgi.preferences;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the client's preference library, which is not here: lists the public static
 * {@link PreferenceKey} fields of a class.
 */
public class PreferenceKeyScanner
{
    private final Class<?> aClass;

    public PreferenceKeyScanner(final Class<?> pClass)
    {
        aClass = pClass;
    }

    public List<PreferenceKey<?>> getList() throws IllegalAccessException
    {
        final List<PreferenceKey<?>> vKeys = new ArrayList<>();
        for (Field vField : aClass.getFields()) {
            if (Modifier.isStatic(vField.getModifiers()) && PreferenceKey.class.isAssignableFrom(vField.getType())) {
                vKeys.add((PreferenceKey<?>) vField.get(null));
            }
        }
        return vKeys;
    }
}
