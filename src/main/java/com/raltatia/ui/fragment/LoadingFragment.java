/*
 * Shows a loading screen with a message, a logo image and a tagline. The message comes from the
 * newInstance arguments or from setMessage. Three flags decide whether the logo and tagline are
 * hidden and whether the message appears in the alternate text view instead of the main one.
 * Setters store into fields and touch the views only once they exist, and onCreateView applies the
 * stored state. Setters can therefore run before or after the view is built.
 */
package com.raltatia.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltatia.ui.R;

public class LoadingFragment extends Fragment {

    private static final String ARG_MESSAGE = "message";

    private String mMessage;
    private TextView mTextView;
    private TextView mAlternateView;
    private ImageView mImageView;
    private TextView mTaglineView;
    /**
     * The flags default to false, so by default the logo and tagline show and the main text view
     * carries the message.
     */
    private boolean mLogoHidden = false;
    private boolean mTaglineHidden = false;
    private boolean mAlternateMessage = false;

    public LoadingFragment() {

    }

    public static LoadingFragment newInstance(String message) {
        LoadingFragment fragment = new LoadingFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (null != getArguments()) {
            mMessage = getArguments().getString(ARG_MESSAGE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_loading, container, false);

        mTextView = (TextView) v.findViewById(R.id.loading_text);
        // The same flag drives both text views in opposite directions, so exactly one of them is
        // visible.
        mTextView.setVisibility(mAlternateMessage ? View.GONE : View.VISIBLE);
        // Both text views always hold the same message; only their visibility differs.
        mTextView.setText(mMessage);

        mAlternateView = (TextView) v.findViewById(R.id.loading_alternate);
        mAlternateView.setVisibility(mAlternateMessage ? View.VISIBLE : View.GONE);
        mAlternateView.setText(mMessage);

        mImageView = (ImageView) v.findViewById(R.id.loading_image);
        mImageView.setVisibility(mLogoHidden ? View.GONE : View.VISIBLE);

        mTaglineView = (TextView) v.findViewById(R.id.loading_tagline);
        mTaglineView.setVisibility(mTaglineHidden ? View.GONE : View.VISIBLE);

        return v;
    }

    /**
     * Writes the message into both views, so a later setAlternateMessage needs no new text.
     */
    public void setMessage(String message) {
        mMessage = message;
        if (null != mTextView) {
            mTextView.setText(mMessage);
        }
        if (null != mAlternateView) {
            mAlternateView.setText(mMessage);
        }
    }

    public void setLogoHidden(boolean hidden) {
        mLogoHidden = hidden;
        if (null != mImageView) {
            mImageView.setVisibility(mLogoHidden ? View.GONE : View.VISIBLE);
        }
    }

    public void setTaglineHidden(boolean hidden) {
        mTaglineHidden = hidden;
        if (null != mTaglineView) {
            mTaglineView.setVisibility(mTaglineHidden ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Swaps which of the two views is visible; the text in both is left as it is.
     */
    public void setAlternateMessage(boolean alternate) {
        mAlternateMessage = alternate;
        if (null != mTextView) {
            mTextView.setVisibility(mAlternateMessage ? View.GONE : View.VISIBLE);
        }
        if (null != mAlternateView) {
            mAlternateView.setVisibility(mAlternateMessage ? View.VISIBLE : View.GONE);
        }
    }
}
