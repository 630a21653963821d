package com.cunoraz.tagview;

import android.graphics.drawable.Drawable;

/**
 * Stands in for Cutta's TagView Tag (com.cunoraz.tagview is served by no registry here): one tag,
 * with the fields the code sets and reads.
 */
public class Tag {
    public String text;
    public int tagTextColor;
    public Drawable background;
    public boolean isDeletable;

    public Tag(String text) {
        this.text = text;
    }
}
