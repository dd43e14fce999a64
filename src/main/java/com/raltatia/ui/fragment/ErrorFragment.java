/*
 * Shows an error screen with an optional title, message and button. Title and message come from
 * the newInstance arguments, which onCreate reads. Each setter stores its value in a field, and
 * the matching update method applies it only once the views exist; onCreateView then applies
 * whatever is already stored. This lets setters run before or after the view is built. Any part
 * left empty is hidden with GONE. onStart moves focus to the error frame, while later button
 * updates pull focus back to the button.
 */
package com.raltatia.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.raltatia.ui.R;
import com.raltatia.ui.welcome.WelcomeActivity;

public class ErrorFragment extends Fragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";

    private View mErrorFrame;
    private String mTitle;
    private CharSequence mMessage;
    private String mButtonText;
    private View.OnClickListener mButtonClickListener;
    private TextView mMessageView;
    private TextView mTitleView;
    private Button mButton;

    public ErrorFragment() {
        // Required empty public constructor
    }

    /**
     * Packs title and message into the arguments so they survive fragment recreation. Button text
     * and listener are not stored there and must be set again after recreation.
     */
    public static ErrorFragment newInstance(String title, CharSequence message) {
        ErrorFragment fragment = new ErrorFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putCharSequence(ARG_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_error, container, false);

        mErrorFrame = v.findViewById(R.id.error_fragment);

        mMessageView = (TextView) v.findViewById(R.id.error_message);
        // Each update call here applies any value that a setter stored before the view existed.
        updateMessage();

        mButton = (Button) v.findViewById(R.id.button);
        updateButton();

        mTitleView = (TextView) v.findViewById(R.id.title);
        updateTitle();

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the empty constructor is used directly; the setters then supply
        // the values.
        if (null != getArguments()) {
            mTitle = getArguments().getString(ARG_TITLE);
            mMessage = getArguments().getCharSequence(ARG_MESSAGE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Depends on onCreateView having run, since mErrorFrame is assigned only there.
        mErrorFrame.requestFocus();
    }

    public void setTitle(String title) {
        mTitle = title;
        updateTitle();
    }

    public String getTitle() {
        return mTitle;
    }

    public void setMessage(CharSequence message) {
        mMessage = message;
        updateMessage();
    }

    public CharSequence getMessage() {
        return mMessage;
    }

    public void setButtonText(String text) {
        mButtonText = text;
        updateButton();
    }

    public String getButtonText() {
        return mButtonText;
    }

    public void setButtonClickListener(View.OnClickListener listener) {
        mButtonClickListener = listener;
        updateButton();
    }

    public View.OnClickListener getButtonClickListener() {
        return mButtonClickListener;
    }

    /**
     * Calls getResources, so the fragment must already be attached. The button gets the
     * dismiss_error text and a listener that opens WelcomeActivity.
     */
    public void setButtonDefaultAction() {
        setButtonText(getResources().getString(R.string.dismiss_error));
        setButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity is resolved at click time, when the fragment must still be attached.
                Intent intent = new Intent(getActivity().getApplicationContext(), WelcomeActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * The null check lets setTitle run before onCreateView; a null or empty title hides the view.
     */
    private void updateTitle() {
        if (null != mTitleView) {
            mTitleView.setText(mTitle);
            mTitleView.setVisibility(TextUtils.isEmpty(mTitle) ? View.GONE : View.VISIBLE);
        }
    }

    private void updateMessage() {
        if (null != mMessageView) {
            mMessageView.setText(mMessage);
            mMessageView.setVisibility(TextUtils.isEmpty(mMessage) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * The button is hidden when its text is empty, even if a listener is set. Because every call
     * requests focus, the latest setButtonText or setButtonClickListener call moves focus to the
     * button.
     */
    private void updateButton() {
        if (null != mButton) {
            mButton.setText(mButtonText);
            mButton.setOnClickListener(mButtonClickListener);
            mButton.setVisibility(TextUtils.isEmpty(mButtonText) ? View.GONE : View.VISIBLE);
            mButton.requestFocus();
        }
    }
}
