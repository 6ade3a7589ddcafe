/*
 * Lists saved web links from the weblink database in a RecyclerView and forwards taps to an
 * optional listener. Nothing is loaded at construction, so updateData must be called to fill the
 * list. Deleting a link through the adapter removes it from the database and then reloads the
 * list.
 */
package com.ixvenia.rejoapplication.CustomViews.ListView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.Adapters.WebLinkAdapter;
import com.ixvenia.rejoapplication.DBHelper.WebLinkDBHelper;
import com.ixvenia.rejoapplication.R;

import java.util.List;

public class WebLinkTableView extends FrameLayout implements WebLinkAdapter.WebLinkAdapterListener {

    public interface WebLinkTableViewListener {
        void didSelectedUrl(String url);
    }

    RecyclerView recyclerView;
    WebLinkAdapter adapter;
    public  WebLinkTableViewListener listener;

    public WebLinkTableView(Context context) {
        super(context);
        initViews(context);
    }

    public WebLinkTableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public WebLinkTableView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        View view = View.inflate(context, R.layout.list_web_view, null);
        recyclerView = view.findViewById(R.id.recycle_view);
        addView(view);

        adapter = new WebLinkAdapter(getContext());
        adapter.listener = this;
        recyclerView.setAdapter(adapter);
    }

    /**
     * Reads every stored URL and replaces the adapter's list with them.
     */
    public void updateData() {
        WebLinkDBHelper helper = new WebLinkDBHelper(getContext(), "weblink_table.db");
        List<String> urls = helper.getUrls();

        adapter.setUrls(urls);
    }

    @Override
    public void didSelectedWithUrl(String url) {
        // Taps are dropped when no listener has been set.
        if(listener != null) {
            listener.didSelectedUrl(url);
        }
    }

    @Override
    public void deleteUrl(String url) {
        WebLinkDBHelper helper = new WebLinkDBHelper(getContext(), "weblink_table.db");
        // Reloading from the database after the delete keeps the list matching what is stored.
        helper.deleteUrl(url);

        updateData();
    }
}
