/*
 * Draws a drawable as a separator below each RecyclerView child in vertical mode, or to its right
 * in horizontal mode, and reserves room for it. getItemOffsets adds the drawable's intrinsic
 * height or width to each item. onDraw paints into that space, following each child's translation.
 * The drawable is an app resource unless setDrawable replaces it. In vertical mode with
 * clip-to-padding on, lines are inset 25dp on both sides.
 */
package com.lanneto.doctor.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ConvertUtils;
import com.lanneto.doctor.R;

public class DividerItemDecorationPadding extends RecyclerView.ItemDecoration {

    private static final String TAG = "DividerItem";

    private static final int[] ATTRS;
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;
    /**
     * Inset for vertical lines, converted to pixels with the device density on each draw; at
     * density 3 it is 75px.
     */
    public static final int paddingDPValue = 25;
    private Drawable mDivider;
    private int mOrientation;
    private final Rect mBounds;

    static {
        ATTRS = new int[]{android.R.attr.listDivider};
    }

    public DividerItemDecorationPadding(Context context, int orientation) {
        mBounds = new Rect();
        TypedArray typedArray = context.obtainStyledAttributes(ATTRS);

        mDivider = context.getResources().getDrawable(R.drawable.line_f1f3f6);
        if (mDivider == null) {
            Log.w(TAG, "@android:attr/listDivider was not set in the theme used for this DividerItemDecoration. Please set that attribute all call setDrawable()");
        }

        typedArray.recycle();
        // Orientation is validated there, so an invalid value makes the constructor throw.
        setOrientation(orientation);
    }

    /**
     * Only HORIZONTAL (0) or VERTICAL (1) is accepted; any other value throws
     * IllegalArgumentException and leaves the old orientation.
     */
    public void setOrientation(int orientation) {
        if (orientation != HORIZONTAL && orientation != VERTICAL) {
            throw new IllegalArgumentException("Invalid orientation. It should be either HORIZONTAL or VERTICAL");
        }else {
            mOrientation = orientation;
        }
    }

    /**
     * A null argument throws IllegalArgumentException and leaves the current divider in place.
     */
    public void setDrawable(@NonNull Drawable drawable) {
        if (drawable == null) {
            throw new IllegalArgumentException("Drawable cannot be null.");
        } else {
            mDivider = drawable;
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // Nothing is drawn until a layout manager is attached. drawHorizontal depends on this
        // check because it calls the layout manager directly.
        if (parent.getLayoutManager() != null && mDivider != null) {
            if (mOrientation == VERTICAL) {
                drawVertical(canvas, parent);
            } else {
                drawHorizontal(canvas, parent);
            }
        }
    }

    private void drawVertical(Canvas c, RecyclerView parent) {
        c.save();
        int left;
        int right;
        // The line starts at left padding plus 25dp and is clipped 25dp before the right padding
        // edge. Example: width 1080px, no padding and 25dp = 75px give bounds 75..1080 but a clip
        // ending at 1005, so 75..1005 shows.
        if (parent.getClipToPadding()) {
            left = parent.getPaddingLeft() + ConvertUtils.dp2px(paddingDPValue);
            right = parent.getWidth() - parent.getPaddingRight();
            c.clipRect(left, parent.getPaddingTop(), right - ConvertUtils.dp2px(paddingDPValue), parent.getHeight() - parent.getPaddingBottom());
        } else {
            right = parent.getWidth();
            left = 0;
        }

        int childCount = parent.getChildCount();

        // Every attached child gets a line, the last one included.
        for (int i = 0; i < childCount; ++i) {
            View child = parent.getChildAt(i);
            parent.getDecoratedBoundsWithMargins(child, this.mBounds);
            // Adding translationY keeps the line with its child during animations. The line fills
            // the bottom gap that getItemOffsets reserved.
            int bottom = this.mBounds.bottom + Math.round(child.getTranslationY());
            int top = bottom - this.mDivider.getIntrinsicHeight();
            this.mDivider.setBounds(left, top, right, bottom);
            this.mDivider.draw(c);
        }

        c.restore();
    }

    private void drawHorizontal(Canvas c, RecyclerView parent) {
        c.save();
        int top;
        int bottom;
        // Horizontal mode has no 25dp inset; it only clips to the padding box.
        if (parent.getClipToPadding()) {
            top = parent.getPaddingTop();
            bottom = parent.getHeight() - parent.getPaddingBottom();
            c.clipRect(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), bottom);
        } else {
            bottom = parent.getHeight();
            top = 0;
        }

        int childCount = parent.getChildCount();

        for (int i = 0; i < childCount; ++i) {
            View child = parent.getChildAt(i);
            // The bounds include decorations and margins, so right is the outer edge of the space
            // added by getItemOffsets.
            parent.getLayoutManager().getDecoratedBoundsWithMargins(child, this.mBounds);
            int right = this.mBounds.right + Math.round(child.getTranslationX());
            int left = right - this.mDivider.getIntrinsicWidth();
            this.mDivider.setBounds(left, top, right, bottom);
            this.mDivider.draw(c);
        }

        c.restore();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Space is added only at the bottom or right edge, which is where the draw methods paint.
        if (this.mDivider == null) {
            outRect.set(0, 0, 0, 0);
        } else {
            if (this.mOrientation == VERTICAL) {
                outRect.set(0, 0, 0, this.mDivider.getIntrinsicHeight());
            } else {
                outRect.set(0, 0, this.mDivider.getIntrinsicWidth(), 0);
            }

        }
    }
}
