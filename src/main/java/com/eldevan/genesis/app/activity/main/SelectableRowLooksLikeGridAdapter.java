package com.eldevan.genesis.app.activity.main;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eldevan.genesis.app.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * 
 * @param <T>
 *            the type of SelectableRowItem
 */
public abstract class SelectableRowLooksLikeGridAdapter<T extends SelectableRowItem> extends ArrayAdapter<T>
{
    private final String TAG = SelectableRowLooksLikeGridAdapter.class.getSimpleName();

    /*
     * Read-only view of the adapter's items
     */
    private final List<T> items;

    /*
     * Constructor
     */
    public SelectableRowLooksLikeGridAdapter(final Context context, final int resource, final int textViewResourceId,
            final List<T> items)
    {
        // The superclass keeps this list as its own backing data.
        super(context, resource, textViewResourceId, items);
        // This view reflects later changes to the same list, but this class cannot change the list
        // through it.
        this.items = Collections.unmodifiableList(items);
    }

    /*
     * Returns a collection of items that are selected
     * 
     * @return the selected items
     */
    public Collection<T> getSelectedItems()
    {
        // Builds a new list on every call, in adapter order. It is empty when nothing is selected
        // and is not tied to the adapter.
        final Collection<T> selectedItems = new ArrayList<T>();
        for (final T item : this.items)
        {
            if (item.isSelected())
            {
                selectedItems.add(item);
            }
        }
        return selectedItems;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent)
    {
        // The superclass reuses convertView or inflates the row and writes the item's toString()
        // into the given text view. drawItemInView runs afterwards, so its values win.
        final View v = super.getView(position, convertView, parent);

        // A new holder is made on every bind and never cached on the view. Any field stays null if
        // the layout lacks its id.
        final ViewHolder holder = new ViewHolder();
        holder.view = v;
        holder.element1 = (RelativeLayout) v.findViewById(R.id.element1);
        holder.userimage1 = (ImageView) v.findViewById(R.id.userimage1);
        holder.topName1 = (TextView) v.findViewById(R.id.top_name1);
        holder.bottomName1 = (TextView) v.findViewById(R.id.bottom_name1);
        holder.panel1 = v.findViewById(R.id.panel1);
        holder.element2 = (RelativeLayout) v.findViewById(R.id.element2);
        holder.userimage2 = (ImageView) v.findViewById(R.id.userimage2);
        holder.topName2 = (TextView) v.findViewById(R.id.top_name2);
        holder.bottomName2 = (TextView) v.findViewById(R.id.bottom_name2);
        holder.panel2 = v.findViewById(R.id.panel2);
        holder.element3 = (RelativeLayout) v.findViewById(R.id.element3);
        holder.userimage3 = (ImageView) v.findViewById(R.id.userimage3);
        holder.topName3 = (TextView) v.findViewById(R.id.top_name3);
        holder.bottomName3 = (TextView) v.findViewById(R.id.bottom_name3);
        holder.panel3 = v.findViewById(R.id.panel3);
        // The list position selects one item. The subclass decides what the three cells of this
        // row show for that item.
        final T item = this.items.get(position);
        // Listeners are reassigned on every bind because a recycled row keeps those of its
        // previous item.
        v.setOnClickListener(new ItemClickProxy<T>(this, getItemClickListenerForItem(item)));
        v.setOnLongClickListener(new ItemLongClickProxy<T>(this, getItemLongClickListenerForItem(item)));

        this.drawItemInView(holder, item);

        return v;
    }

    /*
     * Returns the click listener to be used for an item
     * 
     * @param item
     *            the item
     * @return the listener
     */
    protected ItemClickListener<T> getItemClickListenerForItem(final T item)
    {
        // The default ignores clicks. Subclasses override this to react.
        return new ItemClickListener<T>()
        {
            @Override
            public void onClick(final View view, final SelectableRowLooksLikeGridAdapter<T> adapter)
            {
                // Do nothing
            }
        };
    }

    /*
     * Returns the long click listener to be used for an item
     * 
     * @param item
     *            the item
     * @return the listener
     */
    protected ItemLongClickListener<T> getItemLongClickListenerForItem(final T item)
    {
        // The default ignores long clicks, but the proxy still reports them as consumed.
        return new ItemLongClickListener<T>()
        {
            @Override
            public void onLongClick(final View view, final SelectableRowLooksLikeGridAdapter<T> adapter)
            {
                // Do nothing
            }
        };
    }

    /*
     * Draws the item in the view
     * 
     * @param holder
     *            the view holder
     * @param item
     *            the item to be drawn
     */
    protected abstract void drawItemInView(ViewHolder holder, T item);

    /**
     * Proxy to link an item a long click listener to be used for an item
     */
    private static final class ItemLongClickProxy<T extends SelectableRowItem> implements View.OnLongClickListener
    {

        /*
         * Instance variables
         */
        protected final ItemLongClickListener<T> longClickListener;
        protected final SelectableRowLooksLikeGridAdapter<T> adapter;

        /*
         * Constructor
         */
        public ItemLongClickProxy(final SelectableRowLooksLikeGridAdapter<T> adapter,
                final ItemLongClickListener<T> longClickListener)
        {
            this.adapter = adapter;
            this.longClickListener = longClickListener;
        }

        @Override
        public boolean onLongClick(final View v)
        {
            this.longClickListener.onLongClick(v, this.adapter);
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        }
    }

    /**
     * Interface for receiving long item click events from an item
     */
    public interface ItemLongClickListener<T extends SelectableRowItem>
    {
        /**
         * Called when an item is long clicked
         * 
         * @param view
         *            the view that was long clicked
         * @param adapter
         *            the adapter
         */
        void onLongClick(final View view, final SelectableRowLooksLikeGridAdapter<T> adapter);
    }

    /**
     * Proxy to link an item click listener to be used for an item
     */
    private static final class ItemClickProxy<T extends SelectableRowItem> implements View.OnClickListener
    {

        /*
         * Instance variables
         */
        protected final ItemClickListener<T> clickListener;
        protected final SelectableRowLooksLikeGridAdapter<T> adapter;

        /*
         * Constructor
         */
        public ItemClickProxy(final SelectableRowLooksLikeGridAdapter<T> adapter,
                final ItemClickListener<T> clickListener)
        {
            this.adapter = adapter;
            this.clickListener = clickListener;
        }

        @Override
        public void onClick(final View v)
        {
            // Passes the adapter along so the listener can reach its items and selection.
            this.clickListener.onClick(v, this.adapter);
        }
    }

    /**
     * Interface for receiving item click events from an item
     */
    public interface ItemClickListener<T extends SelectableRowItem>
    {
        /**
         * Called when an item is clicked
         * 
         * @param view
         *            the view that was clicked
         * @param adapter
         *            the adapter
         */
        void onClick(final View view, final SelectableRowLooksLikeGridAdapter<T> adapter);
    }

    /**
     * View holder that has references to the widgets of three items in a row
     */
    static class ViewHolder
    {
        /**
         * The root layout containing all of the items
         */
        View view;

        /**
         * The layout for item #1
         */
        RelativeLayout element1;
        /**
         * The fields with the same digit (element, userimage, topName, bottomName, panel) all
         * belong to the same cell, numbered 1 to 3.
         */
        RelativeLayout element2;
        RelativeLayout element3;
        ImageView userimage1;
        ImageView userimage2;
        ImageView userimage3;
        TextView topName1;
        TextView topName2;
        TextView topName3;
        TextView bottomName1;
        TextView bottomName2;
        TextView bottomName3;
        /**
         * The panels are kept as plain views, since the layout type is not relied upon.
         */
        View panel1;
        View panel2;
        View panel3;

    };
}
