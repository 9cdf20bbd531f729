package ru.lanmezo.app;

/**
 * Marks a view whose touches must not start the pull-to-refresh of SwipeRefresh.
 */
public interface NonRefreshingView {
}
