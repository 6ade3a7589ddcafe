/*
 * A search header that sizes its status-bar spacer to the system status bar height and keeps the
 * search button grey and unclickable while the field is empty. It focuses the field and opens the
 * soft keyboard 300 ms after construction. Back and search taps go to an optional
 * OnSearchBarListener. A search tap hides the keyboard first, then passes the field's current
 * text. All three constructors share initViews, so XML and code creation behave the same.
 */
package com.ixvenia.rejoapplication.CustomViews.BarLayout;

import android.content.Context;
import android.os.Handler;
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

public class SearchBar extends FrameLayout implements View.OnClickListener{
    private TextView mSearchButton;
    private View mNavibackButton;
    private EditText mEditText;
    /**
     * Optional and public; onClick checks it for null, so without a listener taps do nothing
     * beyond hiding the keyboard on search.
     */
    public OnSearchBarListener searchBarListener;

    public SearchBar(Context context) {
        super(context);
        initViews(context);
    }

    public SearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public SearchBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        // Inflated with a null parent, so layout_ attributes on the layout's root are ignored;
        // addView then gives it default FrameLayout params.
        View rootView = View.inflate(context, R.layout.view_search_bar, null);
        this.addView(rootView);

        View statusBar = rootView.findViewById(R.id.status_bar);
        int statusHeight = Dimen.getStatusBarHeight(context);
        // The cast requires status_bar's parent in view_search_bar to be a ConstraintLayout; any
        // other parent throws ClassCastException here.
        ConstraintLayout.LayoutParams param = (ConstraintLayout.LayoutParams)statusBar.getLayoutParams();
        param.height = statusHeight;
        statusBar.setLayoutParams(param);

        mSearchButton = rootView.findViewById(R.id.search_button);
        mSearchButton.setOnClickListener(this);
        mSearchButton.setTextColor(0xFFCCCCCC);
        // Must follow setOnClickListener, because setting a listener makes a view clickable again;
        // the disabled state matches the initially empty field.
        mSearchButton.setClickable(false);

        mNavibackButton = rootView.findViewById(R.id.navi_back_btn);
        mNavibackButton.setOnClickListener(this);

        mEditText = rootView.findViewById(R.id.edit_text);

        SearchBar weakSelf = this;
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit, including programmatic ones, reaches didTextChanged, which keeps the
                // button state in step with the field.
                weakSelf.didTextChanged(s, start, before, count);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // A Handler made here posts to the constructing thread's looper, normally the UI thread.
        // The delay lets the bar reach a window before focus and the keyboard are requested.
        Handler handle=new Handler();
        Runnable runnable=new Runnable() {
            @Override
            public void run() {
                showSoftInputFromWindow(mEditText);
            }
        };
        handle.postDelayed(runnable, 300);
    }

    public interface OnSearchBarListener{
        void cancelButtonClick(View view);
        void searchWithText(String text);
    }

    @Override
    public void onClick(View view) {
        // One listener serves both buttons, so the view id picks the action.
        int id = view.getId();
        if (id == R.id.navi_back_btn) {
            if (this.searchBarListener != null) {
                this.searchBarListener.cancelButtonClick(view);
            }
        } else if (id == R.id.search_button) {
            // The text is read before the keyboard is hidden. Since the button is clickable only
            // while the field is non-empty, a tap normally delivers at least one character, though
            // whitespace-only text still passes.
            String text = mEditText.getText().toString();
            this.hideSoftInput();
            if (this.searchBarListener != null) {
                this.searchBarListener.searchWithText(text);
            }
        }
    }

    public void showSoftInputFromWindow(EditText editText){
        // requestFocus fails on a non-focusable view, so focusability is set first.
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager)editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);
    }

    public void hideSoftInput(){
        InputMethodManager imm = (InputMethodManager)this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard for this field's window, whatever its current state.
        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
    }

    public void didTextChanged(CharSequence s, int start, int before, int count) {
        // Only emptiness matters; the position arguments are unused. Typing "a" turns the button
        // main_color and clickable, and deleting it turns it grey and unclickable again.
        if (!s.toString().isEmpty()) {
            mSearchButton.setTextColor(this.getContext().getResources().getColor(R.color.main_color));
            mSearchButton.setClickable(true);
        } else {
            mSearchButton.setTextColor(0xFFCCCCCC);
            mSearchButton.setClickable(false);
        }
    }
}
