/*
 * Adapter that inflates the one layout given to the constructor for every item and lets subclasses
 * fill it in bindView and react in onItemClick. Each created view gets the adapter as its click
 * listener. onClick turns the view back into an adapter position through the RecyclerView that was
 * recorded on attach.
 */
package ru.lanmezo.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView adapter whose items all inflate one layout; subclasses bind and count the items.
 */
public abstract class LayoutAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    final int layout;
    RecyclerView recyclerView;

    LayoutAdapter(int layout) {
        this.layout = layout;
    }

    abstract void bindView(View view, int position);

    /** an item was tapped */
    void onItemClick(int position) {
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        view.setOnClickListener(this);
        // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass holds the view.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // CenteredScrollView spaces its items by this index
        holder.itemView.setTag(position);
        bindView(holder.itemView, position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Only the most recently attached RecyclerView is kept, and onClick depends on it.
        this.recyclerView = recyclerView;
    }

    @Override
    public void onClick(View view) {
        int position = recyclerView.getChildAdapterPosition(view);
        // NO_POSITION is returned for a view being removed or not yet bound, and a tap on such a
        // view is ignored.
        if (position != RecyclerView.NO_POSITION)
            onItemClick(position);
    }
}
