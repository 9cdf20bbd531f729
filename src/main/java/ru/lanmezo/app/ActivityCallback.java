package ru.lanmezo.app;

/**
 * What screens ask of the activity that hosts them (MainActivity, ContainerActivity).
 */
public interface ActivityCallback {
    /** the options menu must be built again */
    void updateMenu();
}
