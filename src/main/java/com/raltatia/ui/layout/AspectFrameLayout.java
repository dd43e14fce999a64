/*
 * Measures a frame to a 16:9 box and makes it focusable by default. onMeasure turns whatever the
 * parent allows into exact width and height specs and passes them to FrameLayout, so the children
 * are measured inside the fitted box.
 */
package com.raltatia.ui.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that keeps a 16:9 shape and is focusable unless its layout says otherwise. Its height follows its width; when the height
 * the parent allows is too small for that, the width follows the height instead.
 */
public class AspectFrameLayout extends FrameLayout {

    private static final String TAG = AspectFrameLayout.class.getSimpleName();
    private static final float ASPECT_RATIO = 16f / 9f;
    /**
     * Used to read the plain android:focusable attribute from the layout XML.
     */
    private static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";

    public AspectFrameLayout(Context context) {
        this(context, null);
    }

    public AspectFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Only an explicit android:focusable in the layout, true or false, overrides the default;
        // a view built without attributes always becomes focusable.
        if (attrs == null || attrs.getAttributeValue(ANDROID_NAMESPACE, "focusable") == null) {
            setFocusable(true);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        if (widthMode != MeasureSpec.UNSPECIFIED) {
            int fittedHeight = Math.round(width / ASPECT_RATIO);
            // With width 1280 the height becomes round(1280 / 1.78) = 720. If the parent allows
            // only 600, the width becomes round(600 × 16 / 9) = 1067 and the height stays 600.
            if (heightMode == MeasureSpec.UNSPECIFIED || fittedHeight <= height) {
                height = fittedHeight;
            } else {
                width = Math.round(height * ASPECT_RATIO);
            }
        } else if (heightMode != MeasureSpec.UNSPECIFIED) {
            // The width is unbounded, so it comes from the height alone.
            width = Math.round(height * ASPECT_RATIO);
        } else {
            // With neither side bounded no ratio can be applied, so FrameLayout measures as usual.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Both sizes are forced exact, so FrameLayout cannot grow or shrink the box.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
