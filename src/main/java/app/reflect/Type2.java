package app.reflect;

/**
 * Represents a type.
 */
public interface Type2 extends Annotated {
}
