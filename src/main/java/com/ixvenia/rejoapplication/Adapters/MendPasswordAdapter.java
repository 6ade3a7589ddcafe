/*
 * Shows two fixed password rows, old password at position 0 and new password at position 1, each
 * with an eye button that switches the field between masked and plain text. The adapter keeps its
 * own visibility flag for each row and a reference to the EditText and eye icon last bound at that
 * position. onClick flips the flag and restyles the stored views directly, and binding applies the
 * flag again whenever a row is rebound. getPassword1 and getPassword2 read the stored fields, so
 * each row has to be bound before its getter is called.
 */
package com.ixvenia.rejoapplication.Adapters;

import android.content.Context;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.R;

public class MendPasswordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener
{
    private Context mContext;
    static final int VIEW_TYPE_NORMLA = 0;

    /**
     * 0 means the text is shown plainly and 1 means it is masked; both flags start at 0, so both
     * fields open unmasked.
     */
    private int inputType1 = 0;
    /**
     * Replaced on every bind of position 0, so it always points at the view currently showing that
     * row.
     */
    private EditText editText1;
    private ImageView eyeLogo1;

    private int inputType2 = 0;
    private EditText editText2;
    private ImageView eyeLogo2;

    public MendPasswordAdapter(Context context)
    {
        mContext = context;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_editor, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        ViewHolder viewHolder = (ViewHolder) holder;
        TextView titleTV = viewHolder.titleTV;
        EditText editTextTV = viewHolder.editTextTV;
        View eyeBtn = viewHolder.eyeBtn;
        ImageView eyeLogo = viewHolder.eyeLogo;

        // Stays 0 for any position other than 0 or 1, although getItemCount only ever asks for
        // those two.
        int finalInputType = 0;
        if (position == 0)
        {
            titleTV.setText(mContext.getString(R.string.Old_password));
            editTextTV.setHint(R.string.Please_input_old_password);

            editText1 = editTextTV;
            eyeLogo1 = eyeLogo;

            finalInputType = inputType1;
        }
        else if (position == 1)
        {
            titleTV.setText(mContext.getString(R.string.New_password));
            editTextTV.setHint(R.string.Please_input_new_password);

            editText2 = editTextTV;
            eyeLogo2 = eyeLogo;

            finalInputType  = inputType2;
        }

        // The icon shows the action the button will take: an unmasked field (flag 0) shows
        // icon_eye_close, and a masked one shows icon_eye_open.
        int eyeLogoId = R.mipmap.icon_eye_open;
        if (finalInputType == 0)
        {
            eyeLogoId = R.mipmap.icon_eye_close;
            editTextTV.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }
        else
        {
            editTextTV.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }

        eyeLogo.setImageResource(eyeLogoId);

        // The tag is a string position that onClick parses to decide which row's flag to toggle.
        eyeBtn.setTag("" + position);
        eyeBtn.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {

        String tag = (String) view.getTag();

        int index = Integer.parseInt(tag);

        if (index == 0)
        {
            // Flips 0 to 1 (mask) or 1 to 0 (unmask) and updates the stored field and icon without
            // a rebind.
            if (inputType1 == 0)
            {
                inputType1 = 1;
                editText1.setTransformationMethod(PasswordTransformationMethod.getInstance());
                eyeLogo1.setImageResource(R.mipmap.icon_eye_open);
            }
            else if (inputType1 == 1)
            {
                inputType1 = 0;
                editText1.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                eyeLogo1.setImageResource(R.mipmap.icon_eye_close);
            }

            // Changing the transformation method can move the cursor, so it is put after the last
            // character; for the text "abc" the selection becomes 3.
            String text = editText1.getText().toString();
            editText1.setSelection(text.length());
        }
        else if (index == 1)
        {
            if (inputType2 == 0)
            {
                inputType2 = 1;
                editText2.setTransformationMethod(PasswordTransformationMethod.getInstance());
                eyeLogo2.setImageResource(R.mipmap.icon_eye_open);
            }
            else if (inputType2 == 1)
            {
                inputType2 = 0;
                editText2.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                eyeLogo2.setImageResource(R.mipmap.icon_eye_close);
            }

            String text = editText2.getText().toString();
            editText2.setSelection(text.length());
        }

    }

    /**
     * Returns the text of the field last bound at position 0; it needs that row to have been
     * bound.
     */
    public String getPassword1()
    {
        return editText1.getText().toString();
    }

    public String getPassword2()
    {
        return editText2.getText().toString();
    }


    /**
     * Always two rows, matching the two branches in onBindViewHolder.
     */
    @Override
    public int getItemCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return VIEW_TYPE_NORMLA;
    }


    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        TextView titleTV;
        EditText editTextTV;
        View eyeBtn;
        ImageView eyeLogo;

        public ViewHolder(View itemView)
        {
            super(itemView);

            titleTV = itemView.findViewById(R.id.cell_title);
            editTextTV = itemView.findViewById(R.id.edit_text);
            eyeBtn = itemView.findViewById(R.id.eye_btn);

            eyeLogo = itemView.findViewById(R.id.eye_logo);

        }

    }
}
