package app.reflect;

/**
 * Represents an annotated element.
 */
public interface Annotated {
}
