/*
 * Turns an item swipe in a RecyclerView into a reveal of action buttons instead of a dismissal.
 * While no menu is open, onChildDraw installs a chain of touch listeners on the RecyclerView. A
 * release past actionWidth latches the menu open, the next press arms a release check, and that
 * release closes the item and calls the SwipeActionListener if it lands on the active button.
 * drawActions paints both buttons behind the item and records the area used for that hit test.
 * State is shared through the fields and reset to GONE after the closing tap.
 */
package com.belvivo.dataschool;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;

import com.belvivo.dataschool.utils.ImageHelper;

/**
 * ItemTouchHelper callback that reveals a left and a right action button
 * when an item is swiped.
 */
public class SwipeActionCallback extends ItemTouchHelper.Callback {
    private SwipeActionListener listener = null;
    /**
     * GONE while no menu is latched. LEFT_VISIBLE is set after a swipe to the right and
     * RIGHT_VISIBLE after a swipe to the left.
     */
    private SideMenuState swipeState = SideMenuState.GONE;
    private String actionLabel;
    private int swipeDirections;
    /**
     * Static, so every instance shares the width set by the most recent constructor.
     */
    private static float actionWidth = 300;
    private int padding;
    private float textSize;
    /**
     * Set by drawActions to the button that matches swipeState, and hit-tested on the closing tap.
     */
    private RectF activeButtonRect = null;
    private RecyclerView.ViewHolder currentViewHolder = null;
    /**
     * Set on each finger release while no menu is latched, and kept true while a menu stays open,
     * until the closing tap clears it. While it is true, ItemTouchHelper gets no swipe direction.
     */
    private boolean released = false;

    public SwipeActionCallback(Context context, SwipeActionListener listener, String label, int swipeDirections) {
        super();
        this.listener = listener;
        this.actionLabel = label;
        this.swipeDirections = swipeDirections;

        actionWidth = ImageHelper.scaleToWidth(context.getResources(), 180, 720);
        textSize = ImageHelper.scaleToWidth(context.getResources(), 32, 720);
        padding = ImageHelper.scaleToWidth(context.getResources(), 12, 720);
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Catalog rows from NoticeListAdapter can be neither dragged nor swiped.
        if (viewHolder instanceof NoticeListAdapter.CatalogViewHolder)
        {
            return makeMovementFlags(0, 0);
        }
        return makeMovementFlags(0, swipeDirections);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public int convertToAbsoluteDirection(int flags, int layoutDirection) {
        // Returning 0 tells ItemTouchHelper there is no swipe direction, so the item is not swiped
        // out. released stays true while a menu is open, so later calls also return 0.
        if (released) {
            released = swipeState != SideMenuState.GONE;
            return 0;
        }
        return super.convertToAbsoluteDirection(flags, layoutDirection);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        return;
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // While a menu is open, the offset is clamped to at least actionWidth in the open
            // direction. For example, with actionWidth 180, a LEFT_VISIBLE draw at dX 50 is drawn
            // at 180.
            if (swipeState != SideMenuState.GONE) {
                if (swipeState == SideMenuState.LEFT_VISIBLE) {
                    dX = Math.max(dX, actionWidth);
                }

                if (swipeState == SideMenuState.RIGHT_VISIBLE) {
                    dX = Math.min(dX, -actionWidth);
                }

                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            } else {
                // With no menu open, every frame reinstalls the release listener so that it holds
                // this frame's dX.
                attachSwipeListener(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        }

        if (swipeState == SideMenuState.GONE) {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }

        // Remembered so that drawCurrentActions can paint the buttons behind the item drawn last.
        currentViewHolder = viewHolder;
    }

    private void attachSwipeListener(
        final Canvas c, final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder,
        final float dX, final float dY, final int actionState, final boolean isCurrentlyActive) {

        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The listener always returns false, leaving each event to the RecyclerView and
                // ItemTouchHelper.
                released = event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP;

                if (released) {
                    // The latch needs an offset beyond actionWidth. With actionWidth 180, dX -200
                    // opens the right button, while -150 leaves the state GONE.
                    if (dX < -actionWidth) {
                        swipeState = SideMenuState.RIGHT_VISIBLE;
                    } else if (dX > actionWidth) {
                        swipeState = SideMenuState.LEFT_VISIBLE;
                    }

                    if (swipeState != SideMenuState.GONE) {
                        attachPressListener(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                        // Item clicks are turned off so that the closing tap does not also click a
                        // row.
                        setChildrenClickable(recyclerView, false);
                    }
                }

                return false;
            }
        });
    }

    private void attachPressListener(
        final Canvas c, final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder,
        final float dX, final float dY, final int actionState, final boolean isCurrentlyActive) {

        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Only a new press arms the release check, so the release that latched the
                    // menu does not count as a tap.
                    attachReleaseListener(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                }
                return false;
            }
        });
    }

    private void attachReleaseListener(
        final Canvas c, final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder,
        final float dX, final float dY, final int actionState, final boolean isCurrentlyActive) {

        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Draws the item back at offset 0 to close it before the listeners are
                    // cleared.
                    SwipeActionCallback.super.onChildDraw(c, recyclerView, viewHolder, 0F, dY, actionState, isCurrentlyActive);

                    // A no-op listener ends the chain, so later touches are no longer watched.
                    recyclerView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return false;
                        }
                    });

                    setChildrenClickable(recyclerView, true);

                    released = false;

                    // A click fires only when the release point lies inside the button recorded by
                    // drawActions. The listener receives the item's adapter position.
                    if (listener != null && activeButtonRect != null && activeButtonRect.contains(event.getX(), event.getY())) {
                        if (swipeState == SideMenuState.LEFT_VISIBLE) {
                            listener.onLeftActionClicked(viewHolder.getAdapterPosition());
                        } else if (swipeState == SideMenuState.RIGHT_VISIBLE) {
                            listener.onRightActionClicked(viewHolder.getAdapterPosition());
                        }
                    }

                    swipeState = SideMenuState.GONE;
                    currentViewHolder = null;
                }
                return false;
            }
        });
    }

    private void setChildrenClickable(RecyclerView recyclerView, boolean state) {
        for(int i = 0; i < recyclerView.getChildCount(); i++) {
            recyclerView.getChildAt(i).setClickable(state);
        }
    }

    public void drawCurrentActions(Canvas c) {
        if (currentViewHolder != null) {
            drawActions(c, currentViewHolder);
        }
    }

    private void drawActions(Canvas c, RecyclerView.ViewHolder viewHolder) {
        // Each button is actionWidth minus padding wide, spans the item's full height and sits
        // flush with the item's left or right edge.
        float buttonWidth = actionWidth - padding;
        View itemView = viewHolder.itemView;

        Paint paint = new Paint();

        RectF leftButton = new RectF(itemView.getLeft(), itemView.getTop(), itemView.getLeft() + buttonWidth, itemView.getBottom());
        paint.setColor(Color.BLUE);
        c.drawRect(leftButton, paint);
        // The left label is fixed, while the right one uses the label given to the constructor.
        drawLabel("EDIT", c, leftButton, paint);

        RectF rightButton = new RectF(itemView.getRight() - buttonWidth, itemView.getTop(), itemView.getRight(), itemView.getBottom());
        paint.setColor(Color.RED);
        c.drawRect(rightButton, paint);
        drawLabel(actionLabel, c, rightButton, paint);

        activeButtonRect = null;
        if (swipeState == SideMenuState.LEFT_VISIBLE) {
            activeButtonRect = leftButton;
        } else if (swipeState == SideMenuState.RIGHT_VISIBLE) {
            activeButtonRect = rightButton;
        }
    }

    private void drawLabel(String text, Canvas c, RectF button, Paint p) {
        p.setColor(Color.WHITE);
        p.setAntiAlias(true);
        p.setTextSize(textSize);

        float textWidth = p.measureText(text);
        // Centres the label horizontally by half its measured width, with the baseline half a text
        // size below the button's centre.
        c.drawText(text, button.centerX()-(textWidth/2), button.centerY()+(textSize/2), p);
    }
}
