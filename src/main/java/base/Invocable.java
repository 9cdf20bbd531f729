package base;

/**
 * Something that may be invoked.
 */
public interface Invocable {
}
