/*
 * Base ArrayAdapter for grids of selectable items. getView inflates a new cell from the layout
 * resource, collects its child views into a ViewHolder, attaches click and long-click proxies, and
 * leaves the drawing to the subclass's drawItemInView. Subclasses set per-item behaviour by
 * overriding the two listener factories. Each listener receives the tapped view and this adapter,
 * so it can read getSelectedItems. Selection state lives in the items themselves and is read
 * through isSelected.
 */
package com.eldevan.genesis.app.activity.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eldevan.genesis.app.R;
import com.eldevan.genesis.app.utils.log.HootLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public abstract class SelectableGridAdapter<T extends SelectableRowItem> extends ArrayAdapter<T> {
    private static final HootLogger Log = HootLogger.forClass(SelectableGridAdapter.class);

    /**
     * A read-only view over the list passed to the constructor. It reflects later changes made to
     * that list, but it cannot be changed through this field.
     */
    private final List<T> items;

    /**
     * The layout inflated for every cell. The viewId argument is passed only to ArrayAdapter.
     */
    private final int resource;

    public SelectableGridAdapter(Context context, int resourceId,
                                 int viewId, List<T> items) {
        super(context, resourceId, viewId, items);
        resource = resourceId;
        this.items = Collections.unmodifiableList(items);
    }

    /**
     * Scans all items in list order and returns a new list on each call, which is empty when
     * nothing is selected.
     */
    public Collection<T> getSelectedItems() {
        Collection<T> selectedItems = new ArrayList<T>();
        for (T item : items) {
            if (item.isSelected()) {
                selectedItems.add(item);
            }
        }
        return selectedItems;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // convertView is ignored. Every call inflates a fresh cell and builds a new holder, so
        // nothing carries over between positions. Passing false leaves attaching the cell to the
        // grid itself.
        View view = inflater.inflate(resource, parent, false);

        ViewHolder holder = new ViewHolder();

        // findViewById returns null for any id missing from the layout, so drawItemInView must
        // handle holder fields that are null.
        holder.layoutForTriangles = (RelativeLayout) view.findViewById(R.id.layout_for_action_preview);
        holder.progressBar = (ProgressBar) view.findViewById(R.id.grid_item_progressbar);
        holder.actionPreview = (ImageView) view.findViewById(R.id.grid_item_action_preview);
        holder.actionPreviewSwapOne = (ImageView) view.findViewById(R.id.grid_item_action_preview_swap_one);
        holder.actionPreviewSwapTwo = (ImageView) view.findViewById(R.id.grid_item_action_preview_swap_two);
        holder.playTriangle = (ImageView) view.findViewById(R.id.grid_item_play_triangle);

        holder.layoutForUserImages = (RelativeLayout) view.findViewById(R.id.layout_for_userimages);
        holder.userimage_full = (ImageView) view.findViewById(R.id.grid_item_userimage_full);
        holder.userimage_left = (ImageView) view.findViewById(R.id.grid_item_userimage_left);
        holder.userimage_right = (ImageView) view.findViewById(R.id.grid_item_userimage_right);

        holder.userimage_left_top = (ImageView) view.findViewById(R.id.grid_item_userimage_left_top);
        holder.userimage_left_bottom = (ImageView) view.findViewById(R.id.grid_item_userimage_left_bottom);
        holder.userimage_right_top = (ImageView) view.findViewById(R.id.grid_item_userimage_right_top);
        holder.userimage_right_bottom = (ImageView) view.findViewById(R.id.grid_item_userimage_right_bottom);

        holder.layoutForDetail = (RelativeLayout) view.findViewById(R.id.layout_for_detail);
        holder.displayName = (TextView) view.findViewById(R.id.grid_item_name);
        holder.timestamp = (TextView) view.findViewById(R.id.grid_item_ts);
        holder.seenHoot = (ImageView) view.findViewById(R.id.seen_hoot);
        holder.userImage = (ImageView) view.findViewById(R.id.grid_item_userimage);
        holder.panelView = view.findViewById(R.id.panelView);

        // position indexes the same list that was handed to ArrayAdapter.
        T item = items.get(position);

        // Listeners are requested per item each time a cell is bound, so subclass overrides can
        // capture the item.
        view.setOnClickListener(new ItemClickProxy<T>(this, getItemClickListenerForItem(item)));
        view.setOnLongClickListener(new ItemLongClickProxy<T>(this, getItemLongClickListenerForItem(item)));

        drawItemInView(holder, view, item);

        return view;
    }
    
    protected ItemClickListener<T> getItemClickListenerForItem(T item) {
        // Default listener only logs; subclasses override to handle clicks.
        return new ItemClickListener<T>() {
            @Override
            public void onClick(View view, SelectableGridAdapter<T> adapter) {
                Log.d("onClick being clicked");
            }
        };
    }

    protected ItemLongClickListener<T> getItemLongClickListenerForItem(T item) {
        // Default listener only logs; subclasses override to handle long clicks.
        return new ItemLongClickListener<T>() {
            @Override
            public void onLongClick(View view, SelectableGridAdapter<T> adapter) {
                Log.d("onLongClick being clicked");
            }
        };
    }

    /**
     * Listeners also receive the adapter, so a handler can inspect the selection across the whole
     * grid.
     */
    public static interface ItemClickListener<T extends SelectableRowItem> {
        public void onClick(View view, SelectableGridAdapter<T> adapter);
    }

    public static interface ItemLongClickListener<T extends SelectableRowItem> {
        public void onLongClick(View view, SelectableGridAdapter<T> adapter);
    }

    /**
     * Groups the cell's child views, looked up once in getView and handed to drawItemInView.
     */
    static class ViewHolder {
        ImageView userImage;
        ImageView actionPreview;
        ImageView actionPreviewSwapOne;
        ImageView actionPreviewSwapTwo;

        ImageView userimage_full;
        ImageView userimage_left;
        ImageView userimage_right;
        ImageView userimage_left_top;
        ImageView userimage_left_bottom;
        ImageView userimage_right_top;
        ImageView userimage_right_bottom;

        TextView displayName;
        TextView timestamp;
        View panelView;
        ImageView seenHoot;
        ProgressBar progressBar;
        ImageView playTriangle;
        RelativeLayout layoutForDetail;
        RelativeLayout layoutForTriangles;
        RelativeLayout layoutForUserImages;
    }

    /**
     * Adapts the two-argument ItemClickListener to Android's OnClickListener by supplying the
     * adapter.
     */
    private static final class ItemClickProxy<T extends SelectableRowItem> implements View.OnClickListener {

        protected final SelectableGridAdapter<T> adapter;
        protected final ItemClickListener<T> clickListener;

        public ItemClickProxy(SelectableGridAdapter<T> adapter,
                               ItemClickListener<T> clickListener) {
            this.adapter = adapter;
            this.clickListener = clickListener;
        }

        @Override
        public void onClick(View view) {
            clickListener.onClick(view, adapter);
        }
    }

    private static final class ItemLongClickProxy<T extends SelectableRowItem> implements View.OnLongClickListener {

        protected final SelectableGridAdapter<T> adapter;
        protected final ItemLongClickListener<T> longClickListener;

        public ItemLongClickProxy(SelectableGridAdapter<T> adapter,
                                  ItemLongClickListener<T> longClickListener) {
            this.adapter = adapter;
            this.longClickListener = longClickListener;
        }

        @Override
        public boolean onLongClick(View view) {
            longClickListener.onLongClick(view, adapter);
            // Returning true consumes the long press, so the same gesture does not also trigger
            // the click listener.
            return true;
        }
    }

    /**
     * Called once per getView with a freshly inflated cell. Subclasses fill the holder's views
     * from the item.
     */
    protected abstract void drawItemInView(ViewHolder holder, View rowView, T item);
}
