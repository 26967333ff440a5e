package com.eldevan.genesis.app.activity.main;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldevan.genesis.app.R;
import com.eldevan.genesis.app.api.HootApiClient;
import com.eldevan.genesis.app.utils.log.HootLogger;
import com.eldevan.genesis.app.utils.picasso.HootPicasso;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Base adapter for rows that each show one selectable item. Subclasses draw the row in
 * drawItemInView and may override the click and long-click listeners for each item.
 */
public abstract class SelectableRowAdapter<T extends SelectableRowItem> extends ArrayAdapter<T> {
    /*
     * Internal logger
     */
    private static final HootLogger Log = HootLogger.forClass(SelectableRowAdapter.class);
    /*
     * Read-only view of the adapter's items
     */
    private final List<T> items;

    /*
     * Constructor
     */
    public SelectableRowAdapter(final Context context, final int resource, final int textViewResourceId, final List<T> items) {
        super(context, resource, textViewResourceId, items);
        // This wrapper reads through to the same list the superclass holds, so changes the
        // superclass makes to that list show up here. This class cannot change the list through
        // it.
        this.items = Collections.unmodifiableList(items);
    }

    /*
     * Returns a collection of items that are selected
     *
     * @return the selected items
     */
    public Collection<T> getSelectedItems() {
        // Builds a new list on every call, in adapter order. It is empty when nothing is selected,
        // and changing it does not affect the adapter.
        final Collection<T> selectedItems = new ArrayList<>();
        for (final T item : this.items) {
            if (item.isSelected()) {
                selectedItems.add(item);
            }
        }
        return selectedItems;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // The superclass either reuses convertView or inflates the row layout, and it writes the
        // item's toString() into the text view given at construction. drawItemInView runs
        // afterwards, so its values win.
        final View v = super.getView(position, convertView, parent);
        // A new holder is made on every call and never stored on the view, so the lookups below
        // repeat on each bind. A field stays null if the row layout lacks that id.
        final ViewHolder holder = new ViewHolder();
        holder.view = v;
        holder.displayName = (TextView) v.findViewById(R.id.display_name);
        holder.username = (TextView) v.findViewById(R.id.username);
        holder.userImage = (ImageView) v.findViewById(R.id.userimage);
        holder.checkbox = (CheckBox) v.findViewById(R.id.checkbox);
        holder.addButton = (Button) v.findViewById(R.id.add_button);
        holder.removeButton = (Button) v.findViewById(R.id.remove_button);
        final T item = this.items.get(position);
        // Listeners are set again on every bind because a recycled row still holds the listeners
        // of the item it showed before.
        v.setOnClickListener(new ItemClickProxy<>(this, getItemClickListenerForItem(item)));
        v.setOnLongClickListener(new ItemLongClickProxy<>(this, getItemLongClickListenerForItem(item)));
        drawItemInView(holder, item);
        return v;
    }

    /*
     * Returns the click listener to be used for an item
     *
     * @param item the item
     * @return the listener
     */
    protected ItemClickListener<T> getItemClickListenerForItem(final T item) {
        // The default only logs. Subclasses override this to act on the item.
        return new ItemClickListener<T>() {

            @Override
            public void onClick(final View view, final SelectableRowAdapter<T> adapter) {
                Log.d("onClick being clicked");
            }
        };
    }

    /*
     * Returns the long click listener to be used for an item
     *
     * @param item the item
     * @return the listener
     */
    protected ItemLongClickListener<T> getItemLongClickListenerForItem(final T item) {
        return new ItemLongClickListener<T>() {

            @Override
            public void onLongClick(final View view, final SelectableRowAdapter<T> adapter) {
                Log.d("onLongClick being clicked");
            }
        };
    }

    /*
     * Draws the item in the view
     *
     * @param holder the view holder
     *
     * @param item the item to be drawn
     */
    protected abstract void drawItemInView(ViewHolder holder, T item);

    /**
     * Proxy to link an item a long click listener to be used for an item
     */
    private static final class ItemLongClickProxy<T extends SelectableRowItem> implements View.OnLongClickListener {

        /*
         * Instance variables
         */
        protected final ItemLongClickListener<T> longClickListener;
        protected final SelectableRowAdapter<T> adapter;

        /*
         * Constructor
         */
        public ItemLongClickProxy(final SelectableRowAdapter<T> adapter, final ItemLongClickListener<T> longClickListener) {
            this.adapter = adapter;
            this.longClickListener = longClickListener;
        }

        @Override
        public boolean onLongClick(final View v) {
            this.longClickListener.onLongClick(v, this.adapter);
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        }
    }

    /**
     * Interface for receiving long item click events from an item
     */
    public interface ItemLongClickListener<T extends SelectableRowItem> {
        /**
         * Called when an item is long clicked
         *
         * @param view the view that was long clicked
         * @param adapter the adapter
         */
        void onLongClick(final View view, final SelectableRowAdapter<T> adapter);
    }

    /**
     * Proxy to link an item click listener to be used for an item
     */
    private static final class ItemClickProxy<T extends SelectableRowItem> implements View.OnClickListener {

        /*
         * Instance variables
         */
        protected final ItemClickListener<T> clickListener;
        protected final SelectableRowAdapter<T> adapter;

        /*
         * Constructor
         */
        public ItemClickProxy(final SelectableRowAdapter<T> adapter, final ItemClickListener<T> clickListener) {
            this.adapter = adapter;
            this.clickListener = clickListener;
        }

        @Override
        public void onClick(final View v) {
            this.clickListener.onClick(v, this.adapter);
        }
    }

    /**
     * Interface for receiving item click events from an item
     */
    public interface ItemClickListener<T extends SelectableRowItem> {
        /**
         * Called when an item is clicked
         *
         * @param view the view that was clicked
         * @param adapter the adapter
         */
        void onClick(final View view, final SelectableRowAdapter<T> adapter);
    }

    /**
     * View holder that has references to the sub-widgets of an item
     */
    static class ViewHolder
    {
        View view;
        TextView displayName;
        TextView username;
        ImageView userImage;
        CheckBox checkbox;
        Button addButton;
        Button removeButton;

        /**
         * Example: user "anna" with contact "Anna" differ by case, so the row shows "Anna" with
         * "anna" visible beneath it. Identical names, or no contact name, show a single line.
         */
        static void drawItemInListRow(final Context context, final ViewHolder viewHolder, final String userName, final String contactName) {
            // Setup display name
            if(userName != null && contactName != null && userName.equals(contactName)){
                viewHolder.displayName.setText(contactName);
                viewHolder.username.setText(userName);
                // The second line is hidden because it would repeat the display name.
                viewHolder.username.setVisibility(View.GONE);
            }
            else if (contactName == null) {
                // Both names null still reaches this branch.
                viewHolder.displayName.setText(userName);
                viewHolder.username.setText(userName);
                viewHolder.username.setVisibility(View.GONE);
            } else {
                viewHolder.displayName.setText(contactName);
                viewHolder.username.setText(userName);
                // Visibility must be set in every branch because a recycled row may still be
                // hidden from an earlier item.
                viewHolder.username.setVisibility(View.VISIBLE);
            }

            // Setup user image
            final String imageUrl = HootApiClient.getUserImageUrl(userName, 50);
            // The placeholder stays in place until the 50-sized image loads.
            HootPicasso.with(context).load(imageUrl).placeholder(R.drawable.placeholder_contact).into(viewHolder.userImage);
        }

    };


}
