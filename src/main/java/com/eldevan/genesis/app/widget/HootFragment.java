/*
 * Fragment base class that records whether its view currently exists: true from onViewCreated
 * until onDestroyView, so subclasses can check viewExists() before touching views.
 */
package com.eldevan.genesis.app.widget;

import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragment;

public abstract class HootFragment extends SherlockFragment {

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
