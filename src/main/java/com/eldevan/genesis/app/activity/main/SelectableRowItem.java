package com.eldevan.genesis.app.activity.main;

/**
 * Base of the items the selectable adapters show. Subclasses wrap the shown object; equality
 * stays identity.
 */
public abstract class SelectableRowItem {

    private boolean selected;

    public boolean isSelected() {
        return selected;
    }

}
