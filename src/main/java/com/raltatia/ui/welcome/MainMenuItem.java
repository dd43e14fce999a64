/*
 * Holds the values of one menu entry; they are filled by setters after construction and read by
 * the menu adapter, and only the name is required up front.
 */
package com.raltatia.ui.welcome;

import android.view.View;

/**
 * One entry of the home screen's main menu: its title, the name of its icon drawable, the target
 * it opens (with an optional id) and the click listener that opens it.
 */
public class MainMenuItem {

    private String mName;
    private String mIcon;
    /**
     * Starts empty, and setTarget maps null back to empty, so callers can compare it without a
     * null check.
     */
    private String mTarget = "";
    /**
     * Stays 0 until it is set.
     */
    private int mTargetId = 0;
    /**
     * Null until set; the adapter passes it on to the item view as it is.
     */
    private View.OnClickListener mOnClickListener;

    public MainMenuItem(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    /**
     * The base name of a drawable, such as "main_menu_guide".
     */
    public String getIcon() {
        return mIcon;
    }

    public void setIcon(String icon) {
        mIcon = icon;
    }

    /**
     * Never null: an item built without a target has the empty target.
     */
    public String getTarget() {
        return mTarget;
    }

    public void setTarget(String target) {
        mTarget = target != null ? target : "";
    }

    public int getTargetId() {
        return mTargetId;
    }

    public void setTargetId(int targetId) {
        mTargetId = targetId;
    }

    public View.OnClickListener getOnClickListener() {
        return mOnClickListener;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }
}
