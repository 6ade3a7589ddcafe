/*
 * Lists URL strings, each row with a title and a close button. Both the row and its close button
 * are tagged with the row position at bind time. A tap released inside a row reports the URL
 * through didSelectedWithUrl, and a click on close reports it through deleteUrl. The adapter
 * removes nothing itself; the listener decides what deleteUrl does.
 */
package com.ixvenia.rejoapplication.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.RejoBaseActivity;

import java.util.List;

public class WebLinkAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnTouchListener, View.OnClickListener {

    /**
     * Views of one link row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView titleTV;
        View closeBtn;
        public ViewHolder(View view) {
            super(view);

            titleTV = view.findViewById(R.id.cell_title);
            closeBtn = view.findViewById(R.id.close_btn);

        }

    }

    /**
     * Callbacks for the host, one for opening a URL and one for deleting it, each given the URL
     * string rather than its index.
     */
    public interface WebLinkAdapterListener {

        void didSelectedWithUrl(String url);
        void deleteUrl(String url);

    }

    /**
     * May be null, in which case taps and close clicks do nothing.
     */
    public WebLinkAdapterListener listener;
    private Context mContext;
    public WebLinkAdapter(Context context) {

        mContext = context;

    }

    /**
     * Follows the same pattern as the other adapters: consume all events, highlight on press, and
     * select only on a release inside the row.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        int action = motionEvent.getAction();
        if (action == MotionEvent.ACTION_DOWN) {

            view.setBackgroundResource(R.color.cell_selected_color);

        }
        else if (action == MotionEvent.ACTION_CANCEL) {

            view.setBackgroundResource(R.color.white);

        }

        if (action == MotionEvent.ACTION_UP) {

            view.setBackgroundResource(R.color.white);

            float x = motionEvent.getX();
            float y = motionEvent.getY();

            int width = view.getWidth();
            int height = view.getHeight();

            // Only count as a selection if the finger was released inside the cell
            if (x > 0 && x < width && y > 0 && y < height) {

                didSelectedWithCellView(view);

            }

        }

        return true;

    }

    /**
     * Parses the position tag, for example "2", and looks up urls.get(2) at tap time, so the
     * current list decides which URL is sent.
     */
    private void didSelectedWithCellView(View cell) {

        String tag = (String)cell.getTag();
        int index = Integer.parseInt(tag);

        String url = urls.get(index);

        WebLinkAdapterListener l = listener;
        if (l != null) {

            l.didSelectedWithUrl(url);

        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_web_link, parent,  false);
        ViewHolder viewHolder = new ViewHolder(view) {
        };
        return viewHolder;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        ViewHolder holder = (ViewHolder)viewHolder;
        TextView titleTV = holder.titleTV;
        View closeBtn = holder.closeBtn;
        // Rewritten on each bind so a recycled row and its close button point at their current
        // position.
        closeBtn.setTag("" + position);
        closeBtn.setOnClickListener(this);

        View itemView = holder.itemView;
        itemView.setTag("" + position);

        titleTV.setText(urls.get(position));
        // Set at bind rather than at creation; each call replaces the previous listener with this
        // same adapter.
        itemView.setOnTouchListener(this);

    }

    @Override
    public int getItemViewType(int position) {

        return 0;

    }

    private List<String> urls;

    @Override
    public int getItemCount() {

        if (urls == null) {

            return 0;

        }

        return urls.size();

    }

    /**
     * Only the close button is registered here; its position tag picks the URL passed to
     * deleteUrl.
     */
    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.close_btn) {

            String tag = (String)view.getTag();
            int index = Integer.parseInt(tag);

            String url = urls.get(index);

            WebLinkAdapterListener listener = this.listener;
            if (listener != null) {

                listener.deleteUrl(url);

            }

        }

    }

    private RejoBaseActivity getBaseActivity() {

        return (RejoBaseActivity) mContext;

    }

    /**
     * Keeps the caller's list and redraws every row; a null list shows as empty.
     */
    public void setUrls(List<String> list) {

        urls = list;
        notifyDataSetChanged();

    }

}
