/*
 * A search header for web pages with the same layout sizing, button enabling and listener
 * callbacks as the plain search bar, but it never opens the keyboard by itself. A focus listener
 * on the field records its state in mHasFocus, which hasFocus reports. An enabled search button is
 * white. setText replaces the query and hides the keyboard, while setTextOnly replaces it and
 * leaves the keyboard as it is.
 */
package com.ixvenia.rejoapplication.CustomViews.BarLayout;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.Dimen;

public class WebSearchBar extends FrameLayout implements View.OnClickListener{
    private TextView mSearchButton;
    private View mNavibackButton;
    private EditText mEditText;
    /**
     * Written only by the field's focus listener; false until the field first gains focus.
     */
    private boolean mHasFocus;
    public OnSearchBarListener searchBarListener;

    public WebSearchBar(Context context) {
        super(context);
        initViews(context);
    }

    public WebSearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public WebSearchBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        View rootView = View.inflate(context, R.layout.web_search_bar, null);
        this.addView(rootView);

        View statusBar = rootView.findViewById(R.id.status_bar);
        int statusHeight = Dimen.getStatusBarHeight(context);
        ConstraintLayout.LayoutParams param = (ConstraintLayout.LayoutParams)statusBar.getLayoutParams();
        param.height = statusHeight;
        statusBar.setLayoutParams(param);

        mSearchButton = rootView.findViewById(R.id.search_button);
        mSearchButton.setOnClickListener(this);
        mSearchButton.setTextColor(0xFFCCCCCC);
        // Must come after setOnClickListener, which would otherwise make the button clickable
        // again; it starts disabled because the field starts empty.
        mSearchButton.setClickable(false);

        mNavibackButton = rootView.findViewById(R.id.navi_back_btn);
        mNavibackButton.setOnClickListener(this);

        mEditText = rootView.findViewById(R.id.edit_text);

        WebSearchBar weakSelf = this;
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Forwards every edit, so text set through setText or setTextOnly also updates the
                // button.
                weakSelf.didTextChanged(s, start, before, count);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The only writer of mHasFocus; each focus gain or loss of the edit field overwrites it.
        mEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                mHasFocus = hasFocus;
            }
        });
    }

    public interface OnSearchBarListener{
        void cancelButtonClick(View view);
        void searchWithText(String text);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // One listener handles both buttons, and the view id selects cancel or search.
        if (id == R.id.navi_back_btn) {
            if (this.searchBarListener != null) {
                this.searchBarListener.cancelButtonClick(view);
            }
        } else if (id == R.id.search_button) {
            // Read before hideSoftInput runs; with the button enabled only for non-empty text, a
            // tap normally passes at least one character.
            String text = mEditText.getText().toString();
            this.hideSoftInput();
            if (this.searchBarListener != null) {
                this.searchBarListener.searchWithText(text);
            }
        }
    }

    public void showSoftInputFromWindow(EditText editText){
        // Focusability is set before requestFocus, which fails on a non-focusable view.
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager)editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);
    }

    public void hideSoftInput(){
        InputMethodManager imm = (InputMethodManager)this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
    }

    public void didTextChanged(CharSequence s, int start, int before, int count) {
        // Any non-empty text, spaces included, enables the button; clearing the field returns it
        // to grey and unclickable.
        if (!s.toString().isEmpty()) {
            mSearchButton.setTextColor(this.getContext().getColor(R.color.white));
            mSearchButton.setClickable(true);
        } else {
            mSearchButton.setTextColor(0xFFCCCCCC);
            mSearchButton.setClickable(false);
        }
    }

    /**
     * Reports the edit field's last focus callback rather than this FrameLayout's own view-tree
     * focus.
     */
    @Override
    public boolean hasFocus() {
        return this.mHasFocus;
    }

    public void setText(String text) {
        // setText fires the TextWatcher, so the button state follows the new text before the
        // keyboard is hidden.
        this.mEditText.setText(text);
        this.hideSoftInput();
    }

    /**
     * Same text update and button refresh, but the keyboard is left as it is.
     */
    public void setTextOnly(String text) {
        this.mEditText.setText(text);
    }
}
