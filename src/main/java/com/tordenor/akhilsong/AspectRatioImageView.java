package com.tordenor.akhilsong;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView that sizes itself from its drawable's aspect ratio, optionally capped at a fraction
 * of an enclosing view's size.
 */
public class AspectRatioImageView extends ImageView {
    private final boolean widthAdjust; // true if the height should follow the width so as to conserve aspect ratio
    private final boolean heightAdjust; // true if the width should follow the height so as to conserve aspect ratio
    private final double heightRatio; // ratio of imageview height to target view height
    private final double widthRatio; // ratio of imageview width to target view width
    private final int targetViewId; // id of view relative to which we calculate sizes; if -1, no relative sizing
    
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // The adjust attribute is a bit set: 1 lets the height follow the width, 2 lets the width
        // follow the height, and 3 sets both so the drawable is fitted into the available box.
        widthAdjust = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1);
        heightAdjust = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2);
        targetViewId = a.getResourceId(R.styleable.AspectRatioImageView_targetViewId, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        // Recycle only after every attribute is read, because the TypedArray must not be used
        // afterwards.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        int padw = getPaddingLeft() + getPaddingRight();
        int padh = getPaddingTop() + getPaddingBottom();

        // an unspecified size of zero (as in a scrolling list) sets no maximum
        double maxw = (widthMode == MeasureSpec.UNSPECIFIED && widthSpecSize == 0) ? Double.POSITIVE_INFINITY
                : MeasureSpec.getSize(widthMeasureSpec) - padw;
        double maxh = (heightMode == MeasureSpec.UNSPECIFIED && heightSpecSize == 0) ? Double.POSITIVE_INFINITY
                : MeasureSpec.getSize(heightMeasureSpec) - padh;

        // if requested (with a valid ratio), get the value of the relevant view and adjust the maximum 
        // dimensions accordingly
        if (targetViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Skipped unless a target id is set and at least one ratio differs from 1.0, so a
            // target with both ratios at 1.0 is never looked up.
            View ancestor = this;
            ViewParent parent;
            // stop at the view hierarchy's root, whose parent is not a view
            while ((parent = ancestor.getParent()) instanceof View) {
                // Only ancestors are searched, starting at the direct parent; a view with this id
                // elsewhere in the tree is not found.
                View currentView = (View) parent;
                if (currentView.getId() == targetViewId) {
                    ViewGroup.LayoutParams attrs = currentView.getLayoutParams();
                    if (attrs != null) {
                        // An explicit layout size wins over the measured one; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so they fall back to the measured size. For
                        // example, width 400, ratio 0.5 and padding 20 give 180.
                        double viewMaxWidth = (attrs.width > 0 ? attrs.width : currentView.getMeasuredWidth()) * widthRatio - padw;
                        double viewMaxHeight = (attrs.height > 0 ? attrs.height : currentView.getMeasuredHeight()) * heightRatio - padh;

                        // The target only ever tightens the limit; a non-positive result, as from
                        // a target not yet measured, is ignored.
                        if (viewMaxWidth > 0 && maxw > viewMaxWidth) {
                            maxw = viewMaxWidth;
                        }
                        if (viewMaxHeight > 0 && maxh > viewMaxHeight) {
                            maxh = viewMaxHeight;
                        }
                    }
                    // Stop at the first matching ancestor, even when it has no layout params.
                    break;
                }
                ancestor = currentView;
            }
        }

        // calculate dimensions
        Drawable d = getDrawable();
        if (d != null) {
            // a size that neither the spec nor the target view limits is the picture's own
            if (Double.isInfinite(maxw)) {
                maxw = d.getIntrinsicWidth();
            }
            if (Double.isInfinite(maxh)) {
                maxh = d.getIntrinsicHeight();
            }
            if (this.widthAdjust && this.heightAdjust) {
                // scale the drawable to fit the space provided
                double dw = d.getIntrinsicWidth();
                double dh = d.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1 and fall through to the default
                // measure.
                if (dw > 0 && dh > 0) {
                    double sx = maxw / dw;
                    double sy = maxh / dh;
                    // The smaller factor makes the picture fit both limits. For example, a 200x100
                    // drawable in 300x300 gives sx 1.5 and sy 3, so 300x150 before padding.
                    double scale = Math.min(Math.abs(sx), Math.abs(sy));
                    // Adding 0.5 before the int cast rounds non-negative sizes to the nearest
                    // pixel.
                    double w = (int) (dw * scale + 0.5);
                    double h = (int) (dh * scale + 0.5);
                    w += padw;
                    h += padh;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)w, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int)h, MeasureSpec.EXACTLY));
                    return;
                }
            } else if (this.widthAdjust) {
                // conserve intrinsic aspect ratio and adjust dimensions
                double dw = d.getIntrinsicWidth();
                double dh = d.getIntrinsicHeight();
                // For example, maxw 300 with a 200x100 drawable gives an exact height of 150 plus
                // vertical padding; the width spec is passed on unchanged.
                if (dw > 0) {
                    // height follows the available width
                    double w = (int) (0.5 + (maxw * dh) / dw);
                    w += padh;
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int)w, MeasureSpec.EXACTLY));
                    return;
                }
            } else if (this.heightAdjust) {
                double dw = d.getIntrinsicWidth();
                double dh = d.getIntrinsicHeight();
                // For example, maxh 100 with a 200x100 drawable gives an exact width of 200 plus
                // horizontal padding; the height spec is passed on unchanged.
                if (dh > 0) {
                    // width follows the available height
                    double h = (int) (0.5 + (maxh * dw) / dh);
                    h += padw;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)h, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                    return;
                }
            }
        }

        // Reached with no drawable, no adjust flag, or a non-positive intrinsic size on the side
        // being divided by.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
