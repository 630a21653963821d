/*
 * Extends the tagview library's Tag with a selected flag, which stays false until setSelected
 * changes it.
 */
package com.belvivo.dataschool.data;

import com.cunoraz.tagview.Tag;

public class TagItem extends Tag {
    private boolean selected = false;

    public TagItem(String text) {
        super(text);
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }
}
