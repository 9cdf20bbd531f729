package app.reflect;

/**
 * Represents a declaration.
 */
public interface Declaration {
}
