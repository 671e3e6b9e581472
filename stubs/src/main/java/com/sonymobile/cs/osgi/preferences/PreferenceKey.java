package com.sonymobile.cs.osgi.preferences;

/**
 * Stand-in for the client's preference library, which is not here: a preference's qualifier, key,
 * default value and scope.
 *
 * @param <T> the type of the value
 */
public class PreferenceKey<T>
{
    /**
     * The scope that the default is added to.
     */
    public enum ScopeType
    {
        DEFAULT
    }

    private final String aQualifier;
    private final String aKey;
    private final T aDefaultValue;
    private final ScopeType aScope;

    public PreferenceKey(final String pQualifier, final String pKey, final T pDefaultValue, final ScopeType pScope)
    {
        aQualifier = pQualifier;
        aKey = pKey;
        aDefaultValue = pDefaultValue;
        aScope = pScope;
    }

    /**
     * @return the qualifier and the key joined by a dot, e.g. "application.update.port"
     */
    public String getName()
    {
        return aQualifier + "." + aKey;
    }

    public T getDefaultValue()
    {
        return aDefaultValue;
    }

    public ScopeType getScope()
    {
        return aScope;
    }
}
