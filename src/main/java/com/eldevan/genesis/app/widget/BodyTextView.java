/*
 * TextView that loads its typeface from an asset file in every constructor, so views built in code
 * and views inflated from XML get the same font. The path is one static shared by all instances.
 * setGlobalTypeface affects only views constructed after the call, since existing views keep the
 * typeface they already loaded.
 */
package com.eldevan.genesis.app.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class BodyTextView extends TextView {
    /**
     * Path inside the app's assets, read again by each constructor.
     */
    private static String filepath = "DroidSans.ttf"; //default

    public BodyTextView(Context context) {
        super(context);
        Typeface type = Typeface.createFromAsset(context.getAssets(), filepath);
        this.setTypeface(type);
    }

    public BodyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Typeface type = Typeface.createFromAsset(context.getAssets(), filepath);
        this.setTypeface(type);
    }
    public BodyTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Typeface type = Typeface.createFromAsset(context.getAssets(), filepath);
        this.setTypeface(type);
    }

    /**
     * Use this to globally change the font family of {@link BodyTextView} objects
     */
    public static void setGlobalTypeface(String nFilepath) {
        filepath = nFilepath;
    }
}
