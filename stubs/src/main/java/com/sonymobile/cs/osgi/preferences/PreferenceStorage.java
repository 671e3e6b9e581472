package com.sonymobile.cs.osgi.preferences;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Stand-in for the client's preference library, which is not here. Holds the defaults that
 * {@link PreferenceDefaults} added; a system property named "qualifier.key" overrides one, and is
 * read on every call. A key with neither reads as null.
 */
public class PreferenceStorage
{
    private final Map<String, Object> aDefaults = new ConcurrentHashMap<>();

    void setDefault(final PreferenceKey<?> pKey)
    {
        aDefaults.put(pKey.getName(), pKey.getDefaultValue());
    }

    private <T> T getValue(final PreferenceKey<T> pKey, final Function<String, T> pParser)
    {
        final String vOverride = System.getProperty(pKey.getName());
        if (vOverride != null) {
            return pParser.apply(vOverride.trim());
        }
        @SuppressWarnings("unchecked")
        final T vValue = (T) aDefaults.get(pKey.getName());
        return vValue;
    }

    public String getStringValue(final PreferenceKey<String> pKey)
    {
        return getValue(pKey, Function.identity());
    }

    public Integer getIntegerValue(final PreferenceKey<Integer> pKey)
    {
        return getValue(pKey, Integer::valueOf);
    }

    public Boolean getBooleanValue(final PreferenceKey<Boolean> pKey)
    {
        return getValue(pKey, Boolean::valueOf);
    }

    public Long getLongValue(final PreferenceKey<Long> pKey)
    {
        return getValue(pKey, Long::valueOf);
    }
}
