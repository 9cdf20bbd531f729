package functions;

/**
 * A function that takes no argument.
 */
public interface NoArgFunction {
}
