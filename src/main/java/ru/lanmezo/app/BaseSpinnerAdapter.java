/*
 * Abstract spinner adapter that puts String.valueOf(getItem) into each closed and drop-down row,
 * reusing convert views, and can give drop-down rows a tint colour. Positions serve as item ids
 * and as the selected values read from and written to the spinner.
 */
package ru.lanmezo.app;

import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Base of the spinner adapters: one text line per item (getItem(i).toString()).
 */
public abstract class BaseSpinnerAdapter extends BaseAdapter {
    Spinner spinner;
    int itemLayout = android.R.layout.simple_spinner_item;
    int tint;

    BaseSpinnerAdapter(Spinner spinner) {
        this.spinner = spinner;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Convert views are cast to TextView, so itemLayout must inflate a TextView at its root.
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false));
        // String.valueOf shows "null" for a null item instead of throwing.
        view.setText(String.valueOf(getItem(position)));
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false));
        view.setText(String.valueOf(getItem(position)));
        // Zero means no tint, so a new row keeps its layout background.
        if (tint != 0)
            view.setBackground(new ColorDrawable(tint));
        return view;
    }

    /** the colour behind the drop-down list */
    public void setTint(int color) {
        tint = color;
        // Rebinding the rows applies the new tint.
        notifyDataSetChanged();
    }

    /** the position to show selected when the adapter is set */
    public int getSelectedIndex() {
        // Without a spinner, position 0 is shown.
        return spinner != null ? spinner.getSelectedItemPosition() : 0;
    }

    /** the user selected the position */
    public void setSelected(int position) {
    }

    public int selectedValue() {
        // The value is the spinner position itself.
        return spinner.getSelectedItemPosition();
    }

    public void setSelectedValue(int value) {
        spinner.setSelection(value);
    }
}
