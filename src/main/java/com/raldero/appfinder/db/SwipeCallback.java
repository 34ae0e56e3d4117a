/*
 * Drag-only ItemTouchHelper callback that lets a list item be dropped onto a separate target view.
 * While a drag is active, onChildDraw compares the dragged view's on-screen bounds with the
 * target's, and onHoverChanged is called on each enter and leave. On release over the target the
 * item is made invisible and settles with no animation, and clearView passes its adapter position
 * to onDroppedOnTarget. Subclasses supply the target view and the move handling; setDragActive and
 * onHoverChanged are optional hooks.
 */
package com.raldero.appfinder.db;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

public abstract class SwipeCallback extends ItemTouchHelper.Callback {

    /**
     * True while the dragged item overlaps the target. It is read on release to choose the drop
     * handling, visibility and animation duration.
     */
    private boolean isOverTarget;

    /**
     * Reused on every frame so no arrays or rects are allocated while drawing.
     */
    private int[] screenLocation = new int[2];
    private int[] targetLocation = new int[2];
    private Rect itemRect = new Rect();
    private Rect targetRect = new Rect();

    protected abstract boolean onDroppedOnTarget(int position);

    protected abstract void onItemMoved(int fromPosition, int toPosition);

    protected void onHoverChanged(boolean isHovering) {
    }

    protected abstract View getTargetView();

    protected void setDragActive(boolean active) {
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // drag in all directions, no swipe
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END, 0);
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder vh1, RecyclerView.ViewHolder vh2) {
        onItemMoved(vh1.getAdapterPosition(), vh2.getAdapterPosition());
        // Returning false tells ItemTouchHelper the move was not done here; the subclass handles
        // it in onItemMoved.
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (isCurrentlyActive) {
            // item is being dragged
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {

                viewHolder.itemView.getLocationOnScreen(screenLocation);
                itemRect.set(screenLocation[0], screenLocation[1], screenLocation[0] + viewHolder.itemView.getWidth(),
                        screenLocation[1] + viewHolder.itemView.getHeight());


                getTargetView().getLocationOnScreen(targetLocation);
                targetRect.set(targetLocation[0], targetLocation[1],
                        targetLocation[0] + getTargetView().getWidth(),
                        targetLocation[1] + getTargetView().getHeight());

                // Rect.intersect also shrinks targetRect to the overlap; only the boolean is used,
                // and the rect is rebuilt from the target view on the next frame.
                boolean isOver = targetRect.intersect(itemRect);

                if (isOverTarget != isOver) {
                    onHoverChanged(isOver);
                    isOverTarget = isOver;
                }
            }
        } else {
            // After release, an item over the target is made fully transparent so it does not
            // visibly return to its slot; otherwise full opacity is restored.
            if (isOverTarget) {
                viewHolder.itemView.animate().cancel();
                viewHolder.itemView.setAlpha(0.0f);
            } else {
                viewHolder.itemView.animate().cancel();
                viewHolder.itemView.setAlpha(1.0f);
            }
        }

        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public long getAnimationDuration(RecyclerView recyclerView, int animationType, float animateDx, float animateDy) {

        if (isOverTarget) {
            // A zero duration makes a drop on the target settle at once.
            return 0;
        }

        return super.getAnimationDuration(recyclerView, animationType, animateDx, animateDy);
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);

        if (viewHolder != null && actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            beginDrag();
        }
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);

        if (isOverTarget) {
            // Dropped over the target: the subclass removes the item.
            isOverTarget = onDroppedOnTarget(viewHolder.getAdapterPosition());
        }

        endDrag();
    }

    protected void endDrag() {
        setDragActive(false);
    }

    protected void beginDrag() {
        setDragActive(true);
    }
}
