package app.reflect;

/**
 * Represents a declaration that has a name.
 */
public interface Named extends Declaration, Annotated {
    String getName();
}
