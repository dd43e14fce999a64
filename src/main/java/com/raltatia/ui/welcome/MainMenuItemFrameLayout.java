/*
 * Sizes a main menu tile from the width its parent offers, using a width ratio and padding read
 * from XML attributes. It forces that width exactly and uses a wider size when the view is
 * selected, while the height spec passes through unchanged.
 */
package com.raltatia.ui.welcome;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.raltatia.ui.R;

public class MainMenuItemFrameLayout extends FrameLayout {
	
    private static final int DEFAULT_WIDTH_RATIO = 3;
    private static final float ASPECT_RATIO = 1.5163934f;
    
    /**
     * Number of tiles the available width is divided among; it must not be 0, because it is an
     * integer divisor in onMeasure.
     */
    private int widthRatio = DEFAULT_WIDTH_RATIO;
    private float padding = 0;
    
    public MainMenuItemFrameLayout(Context context) {
        super(context);
        init(context, null, 0);
    }
    
    public MainMenuItemFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }
    
    public MainMenuItemFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }
    
    public int getWidthRatio() {
        return widthRatio;
    }
    
    public void setWidthRatio(int widthRatio) {
        this.widthRatio = widthRatio;
    }
    
    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Attributes absent from XML fall back to the defaults, and the TypedArray is recycled in
        // finally even if reading fails.
        final TypedArray a =
                context.getTheme().obtainStyledAttributes(
                            attrs, R.styleable.MainMenuItemFrameLayout, 0, 0);
        try {
            widthRatio = a.getInt(R.styleable.MainMenuItemFrameLayout_wRatio, DEFAULT_WIDTH_RATIO);
            padding = a.getDimension(R.styleable.MainMenuItemFrameLayout_itemPadding, 0);
        } finally {
            a.recycle();
        }
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Specified width.
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        
        // Size the item from the available width; a selected item is enlarged by ASPECT_RATIO.
        int cellWidth = (int) Math.floor((width - (widthRatio - 2) * 2 * (int) padding - (int) padding) / widthRatio);
        int enlargedWidth = (int) Math.ceil(cellWidth * ASPECT_RATIO);
        int normalWidth = cellWidth - (int)(Math.ceil((enlargedWidth - cellWidth) / (widthRatio)));
        int selectedWidth = (int) Math.ceil(normalWidth * ASPECT_RATIO);
        
        // Only the width is forced, and it follows isSelected only when onMeasure runs again.
        widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                isSelected() ? selectedWidth : normalWidth,
                View.MeasureSpec.EXACTLY);
        
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
}
