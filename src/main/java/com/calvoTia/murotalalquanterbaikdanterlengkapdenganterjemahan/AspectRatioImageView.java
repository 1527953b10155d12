/*
 * ImageView that sizes itself in onMeasure from its drawable's intrinsic aspect ratio. The
 * constructor reads flag bits and optional ratio settings from styled attributes. onMeasure first
 * caps the available content size by a fraction of a chosen ancestor's size, then picks a mode
 * from the flags: fit both sides inside the space, derive height from width, or derive width from
 * height. Any case it cannot compute falls back to ImageView's own measurement.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/** An {@link ImageView} whose aspect ratio can be controlled via an attribute. */
public class AspectRatioImageView extends ImageView {

    /** Flag bit: adjust the height to the width. */
    private static final int MATCH_WIDTH_FLAG = 0x01;
    /** Flag bit: adjust the width to the height. */
    private static final int MATCH_HEIGHT_FLAG = 0x02;

    private final boolean matchWidth;
    private final boolean matchHeight;
    private final int ratioViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(attrs, ViewAttrs.styleable.AspectRatioImageView, defStyle, 0);
        // Both flags come from the same integer attribute, so a value of 3 sets both bits and
        // selects the fit-inside branch in onMeasure.
        matchWidth = (a.getInt(0, 0) & MATCH_WIDTH_FLAG) == MATCH_WIDTH_FLAG;
        matchHeight = (a.getInt(0, 0) & MATCH_HEIGHT_FLAG) == MATCH_HEIGHT_FLAG;
        // -1 means no ancestor is named, which disables the ancestor cap in onMeasure.
        ratioViewId = a.getResourceId(2, -1);
        // Both ratios default to 1.0, and if both stay at 1.0 the ancestor cap is skipped even
        // when an ancestor id is set.
        widthRatio = a.getFloat(3, 1.0F);
        heightRatio = a.getFloat(1, 1.0F);
        a.recycle();
    }

    @Override
    protected void onMeasure(final int wSpec, final int hSpec) {
        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();
        // Content box size: the spec size minus padding, kept as double so the later ratio math
        // does not truncate.
        double w = View.MeasureSpec.getSize(wSpec) - horizontalPadding;
        double h = View.MeasureSpec.getSize(hSpec) - verticalPadding;

        // limit the size by the ratios of the ancestor view whose id is stored in "ratioViewId"
        if (ratioViewId != -1 && (widthRatio != 1.0D || heightRatio != 1.0D)) {
            // Walks up the parent chain to the ancestor with the configured id, and stops at the
            // first parent that is not a View.
            View parent = getParent() instanceof View ? (View) getParent() : null;
            while (parent != null) {
                if (parent.getId() == ratioViewId) {
                    final ViewGroup.LayoutParams params = parent.getLayoutParams();
                    if (params != null) {
                        // Uses the ancestor's fixed layout width when positive, otherwise its last
                        // measured width, because match_parent and wrap_content are negative
                        // constants. E.g. a 400 px ancestor with widthRatio 0.5 and 20 px of
                        // padding gives 180.
                        final double parentW = params.width > 0 ? params.width * widthRatio - horizontalPadding :
                                parent.getMeasuredWidth() * widthRatio - horizontalPadding;
                        final double parentH = params.height > 0 ? params.height * heightRatio - verticalPadding :
                                parent.getMeasuredHeight() * heightRatio - verticalPadding;
                        // The cap can only shrink the space, and a non-positive cap is ignored.
                        if (parentH > 0 && h > parentH) {
                            h = parentH;
                        }
                        if (parentW > 0 && w > parentW) {
                            w = parentW;
                        }
                    }
                    // Stops at the first matching ancestor even when it has no layout params.
                    break;
                }

                parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
            }
        }

        final Drawable d = getDrawable();
        if (d != null) {
            if (matchWidth && matchHeight) {
                double dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
                if ((dw > 0) && (dh > 0)) {
                    // Taking the smaller factor makes the image fit both limits. E.g. a 300x500
                    // space and a 100x200 drawable give fw 3, fh 2.5, factor 2.5, so 250x500.
                    final double fw = Math.abs(w / dw);
                    final double fh = Math.abs(h / dh);
                    final double factor = Math.min(fw, fh);
                    dw *= factor;
                    dh *= factor;
                    // Adding 0.5 before the int cast rounds to the nearest pixel, and padding is
                    // added back because the spec covers the whole view.
                    super.onMeasure(
                            View.MeasureSpec.makeMeasureSpec((int) (dw + 0.5D) + horizontalPadding, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec((int) (dh + 0.5D) + verticalPadding, View.MeasureSpec.EXACTLY));
                } else {
                    // Drawables without an intrinsic size report -1, so they fall back to normal
                    // measuring.
                    super.onMeasure(wSpec, hSpec);
                }
            } else if (matchWidth) {
                final double dw = d.getIntrinsicWidth();
                if (dw > 0) {
                    // Keeps the width spec and forces height to w times intrinsic height over
                    // intrinsic width. E.g. w 300 with a 100x50 drawable gives 150 plus vertical
                    // padding.
                    super.onMeasure(wSpec,
                            View.MeasureSpec.makeMeasureSpec((int) (w * d.getIntrinsicHeight() / dw + 0.5D) + verticalPadding,
                                    View.MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(wSpec, hSpec);
                }
            } else if (matchHeight) {
                final double dh = d.getIntrinsicHeight();
                if (dh > 0) {
                    // Mirror of the width case: keeps the height spec and forces width to h times
                    // intrinsic width over intrinsic height.
                    super.onMeasure(
                            View.MeasureSpec.makeMeasureSpec((int) (h * d.getIntrinsicWidth() / dh + 0.5D) + horizontalPadding,
                                    View.MeasureSpec.EXACTLY),
                            hSpec);
                } else {
                    super.onMeasure(wSpec, hSpec);
                }
            } else {
                super.onMeasure(wSpec, hSpec);
            }
        } else {
            super.onMeasure(wSpec, hSpec);
        }
    }
}
