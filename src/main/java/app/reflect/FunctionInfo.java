package app.reflect;

/**
 * Represents a function.
 */
public interface FunctionInfo extends Callable, kotlin.Function {

    /**
     * Returns `true` if this function is marked as `external`.
     */
    boolean isExternal();

    /**
     * Returns `true` if this function is marked as `infix`.
     */
    boolean isInfix();

    /**
     * Returns `true` if this function is marked as `inline`.
     */
    boolean isInline();

    /**
     * Returns `true` if this function is marked as `operator`.
     */
    boolean isOperator();

    /**
     * Returns `true` if this function is marked as `suspend`.
     */
    @Override
    boolean isSuspend();
}
