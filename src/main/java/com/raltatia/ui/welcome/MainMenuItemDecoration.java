/*
 * Adds horizontal spacing between RecyclerView items. The first item gets space only on its right,
 * the last only on its left, and every item in between on both sides, so no gap appears at the
 * outer edges.
 */
package com.raltatia.ui.welcome;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class MainMenuItemDecoration extends RecyclerView.ItemDecoration {
	
    private final int mSpace;
    
    public MainMenuItemDecoration(int space) {
        this.mSpace = space;
    }
    
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        
        // Views with no adapter position report NO_POSITION and get no offsets. With 4 items and a
        // space of 8, position 0 gets 8 on the right, position 3 gets 8 on the left, and positions
        // 1 and 2 get 8 on each side; a single item takes only the first-item branch.
        int index = parent.getChildAdapterPosition(view);
        if (index != RecyclerView.NO_POSITION) {
            
            int itemCount = state.getItemCount();
            
            if (index == 0) {
                // First item
                outRect.left = 0;
                outRect.right = this.mSpace;
            } else if (itemCount > 0 && index == (itemCount - 1)) {
                // Last item
                outRect.left = this.mSpace;
                outRect.right = 0;
            } else {
                // Any normal item
                outRect.right = outRect.left = this.mSpace;
            }
            
        }
    }

}
