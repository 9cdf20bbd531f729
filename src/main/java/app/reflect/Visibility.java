package app.reflect;

/**
 * Represents the visibility of a declaration.
 */
public enum Visibility {
    /**
     * Public visibility.
     */
    PUBLIC,

    /**
     * Protected visibility.
     */
    PROTECTED,

    /**
     * Internal visibility.
     */
    INTERNAL,

    /**
     * Private visibility.
     */
    PRIVATE
}
