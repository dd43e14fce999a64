/*
 * Holds one immutable console line, which the adapter shows exactly as given.
 */
package com.raltatia.ui.analytics;

/**
 * One line of the analytics console, already timestamped by the caller.
 */
public class ConsoleItem {

    private final String mText;

    public ConsoleItem(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }
}
