package functions;

/**
 * A function that takes two arguments.
 */
public interface TwoArgFunction {
}
