package com.eldevan.genesis.app.widget;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * A SherlockFragmentActivity with the list helpers of ListActivity. The subclass sets its own
 * content view, which must hold a ListView with the id android.R.id.list.
 */
public abstract class SherlockFragmentListActivity extends SherlockFragmentActivity {

    protected abstract int getSupportLayoutResourceId();

    public ListView getListView() {
        return (ListView) findViewById(android.R.id.list);
    }

    public void setListAdapter(final ListAdapter adapter) {
        getListView().setAdapter(adapter);
    }

}
