/*
 * Stand-in for mediarouter-v7's MediaRouteButton, which no registry serves: a plain button
 * labelled "Cast". The cast manager it is given to decides what a press does.
 */
package android.support.v7.app;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class MediaRouteButton extends Button {

    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A text label takes the place of the library's drawn cast icon.
        if (getText().length() == 0) {
            setText("Cast");
        }
    }
}
