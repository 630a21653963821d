/*
 * Empty click callbacks for the swipe buttons, so subclasses override only the side they use.
 */
package com.belvivo.dataschool;

public abstract class SwipeActionListener {
    public void onRightActionClicked(int position) {

    }

    public void onLeftActionClicked(int position) {

    }
}
