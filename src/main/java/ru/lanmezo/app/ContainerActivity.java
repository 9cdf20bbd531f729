/*
 * On first start, creates the fragment named in the intent and puts it into the container, or
 * shows it as a dialog if it is a DialogFragment. Later screens replace it, with or without a
 * back-stack entry. Menu building, menu items and the back key are routed to whatever fragment is
 * in the container. A toolbar spinner can stand in for the title until the next screen change
 * hides it.
 */
package ru.lanmezo.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

/**
 * Hosts one screen: the fragment class named by extra "Class", with the arguments of extra "args".
 */
public class ContainerActivity extends AppCompatActivity implements ActivityCallback, AdapterView.OnItemSelectedListener {

    /** a screen that handles the back key itself */
    public interface BackPressHandler {
        boolean onBackPressed();
    }

    Spinner spinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        setSupportActionBar((StyledToolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        spinner = (Spinner) findViewById(R.id.spinner);
        // After a recreation the fragment manager restores the fragment itself; adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            Fragment fragment = getSupportFragmentManager().getFragmentFactory()
                    .instantiate(getClassLoader(), getIntent().getStringExtra("Class"));
            Bundle args = getIntent().getBundleExtra("args");
            if (args != null)
                fragment.setArguments(args);
            // A dialog shows itself and is not in the container, so current() returns null for it.
            // Any other fragment is added with commitNow, so current() and the menu find it at
            // once.
            if (fragment instanceof DialogFragment)
                ((DialogFragment) fragment).show(getSupportFragmentManager(), "dialog");
            else
                getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commitNow();
        }
    }

    Fragment current() {
        return getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** shows the fragment in place of the current one */
    public void replaceFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        // The spinner belonged to the replaced screen; the new screen has to call
        // setSpinnerAdapter again to get it back.
        hideSpinner();
    }

    /** shows the fragment over the current one; back returns to it */
    public void openFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
        hideSpinner();
    }

    public void finishWithResult(Intent data) {
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void updateMenu() {
        invalidateOptionsMenu();
    }

    /** a selector in the toolbar in place of the title */
    public void setSpinnerAdapter(BaseSpinnerAdapter adapter) {
        adapter.spinner = spinner;
        // The listener is detached while the adapter and its stored selection are put in, and
        // attached again once the spinner shows the adapter's own choice.
        spinner.setOnItemSelectedListener(null);
        spinner.setAdapter(adapter);
        spinner.setSelection(adapter.getSelectedIndex());
        spinner.setOnItemSelectedListener(this);
        spinner.setVisibility(View.VISIBLE);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    void hideSpinner() {
        spinner.setVisibility(View.GONE);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        ((BaseSpinnerAdapter) parent.getAdapter()).setSelected(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The fragment's menu is built from here, so updateMenu's invalidateOptionsMenu rebuilds
        // it as well.
        Fragment fragment = current();
        if (fragment != null)
            fragment.onCreateOptionsMenu(menu, getMenuInflater());
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts like the back key, so a BackPressHandler screen can
        // intercept it too.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        Fragment fragment = current();
        if (fragment != null && fragment.onOptionsItemSelected(item))
            return true;
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = current();
        // The screen gets the first chance; returning true keeps the activity from popping the
        // back stack or finishing.
        if (fragment instanceof BackPressHandler && ((BackPressHandler) fragment).onBackPressed())
            return;
        super.onBackPressed();
    }
}
