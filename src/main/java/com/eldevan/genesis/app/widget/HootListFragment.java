/*
 * List-fragment counterpart of HootFragment: the flag is true from onViewCreated until
 * onDestroyView, letting subclasses check viewExists() before touching views.
 */
package com.eldevan.genesis.app.widget;

import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockListFragment;

public abstract class HootListFragment extends SherlockListFragment {

    private boolean viewExists = false;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        viewExists = true;
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Cleared before the superclass teardown runs, so viewExists() already reads false during
        // it.
        viewExists = false;
        super.onDestroyView();
    }

    protected boolean viewExists(){
        return viewExists;
    }
}
