package ru.lanmezo.app;

/**
 * ContainerActivity shown as a dialog (its theme is set in the manifest).
 */
public class DialogActivity extends ContainerActivity {
}
