/*
 * Shows a single editable text row filled from the adapter's stored name, and asks the host
 * activity to raise the soft keyboard for it shortly after the row is created. updateName stores a
 * new value and rebinds the row, which copies it into the field. getName returns the stored value,
 * while getInputText reads whatever is currently typed. Keyboard calls are forwarded to the
 * context by casting it, so the context passed in must be a RejoBaseActivity.
 */
package com.ixvenia.rejoapplication.Adapters;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.RejoBaseActivity;

public class NameInputAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Returned for every position, since the list has only one kind of row.
     */
    static final int VIEW_TYPE_NORMLA = 0;

    private Context mContext;
    private String name;
    private EditText mEditText;
    private boolean hasShow = false;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        EditText editText;

        public ViewHolder(View view) {
            super(view);
            editText = view.findViewById(R.id.edit_text);
        }
    }

    public NameInputAdapter(Context context) {
        this.mContext = context;
    }

    @Override
    public int getItemViewType(int position) {
        return VIEW_TYPE_NORMLA;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_input, parent, false);
        ViewHolder holder = new ViewHolder(view);

        // 第一次显示输入法
        if (!hasShow) {
            // The holder's field is kept so the delayed keyboard call and getInputText can reach
            // it, which means getInputText needs a holder to have been created first.
            mEditText = holder.editText;
            Handler handler = new Handler();
            // The request is posted with a 300 ms delay on the creating thread's looper, so the
            // view has time to attach to the window before the keyboard is shown.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showSoftInputFromWindow(mEditText);
                }
            }, 300);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder vh = (ViewHolder)holder;
        // Binding overwrites whatever was typed with the stored name, so read getInputText before
        // calling updateName if the typed text matters.
        vh.editText.setText(name);
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    public void updateName(String name) {
        this.name = name;
        notifyDataSetChanged();
    }

    public String getName() {
        return name;
    }

    public void didTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     *
     *  BaseActivity
     */
    private RejoBaseActivity getBaseActivity() {
        // Throws ClassCastException if the constructor's context is not a RejoBaseActivity.
        return (RejoBaseActivity)mContext;
    }

    public void showSoftInputFromWindow(EditText editText) {
        getBaseActivity().showSoftInputFromWindow(editText);
    }

    public void hideSoftInput() {
        getBaseActivity().hideSoftInput();
    }

    public String getInputText() {
        // Returns the live field contents, which can differ from getName until updateName is
        // called.
        return mEditText.getText().toString();
    }
}
