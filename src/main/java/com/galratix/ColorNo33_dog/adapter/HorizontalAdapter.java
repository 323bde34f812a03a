package com.galratix.ColorNo33_dog.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galratix.ColorNo33_dog.R;

import java.util.List;

/**
 * Shows one icon and one name per item; icons and names are matched by index.
 */
public class HorizontalAdapter extends RecyclerView.Adapter<HorizontalAdapter.ItemHolder> {
    private LayoutInflater inflater;
    private List<Integer> iconIds;
    private List<String> names;

    public HorizontalAdapter(Context context, List<Integer> iconIds, List<String> names) {
        // Initialize the inflater and animal data
        this.inflater = LayoutInflater.from(context);
        // The lists are stored by reference, so changes made to them by the caller show up on the
        // next bind.
        this.iconIds = iconIds;
        this.names = names;
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate the item view
        View view = inflater.inflate(R.layout.horizontal_recyclerview_item, parent, false);
        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        // Bind the view holder to the data
        int iconId = iconIds.get(position);
        String theName = names.get(position);
        // Each icon entry is a drawable or color resource ID, not an ARGB value.
        holder.iconView.setBackgroundResource(iconId);
        holder.nameView.setText(theName);
    }

    @Override
    public int getItemCount() {
        // The count follows names only, so iconIds must not be shorter.
        return names.size();
    }

    /**
     * Empty hook called with the clicked view and adapter position; subclasses override it.
     */
    public void onItemClick(View view, int position) {
        // Don't do anything here
    }

    /**
     * Everything required to determine what
     * happens at a specific item.
     */
    public class ItemHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        View iconView;
        TextView nameView;

        ItemHolder(View view) {
            super(view);

            // Get all views
            iconView = view.findViewById(R.id.colorView);
            nameView = view.findViewById(R.id.tvAnimalName);

            // Set click listener
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition() is passed on as the item position.
            onItemClick(view, getAdapterPosition());
        }
    }
}
