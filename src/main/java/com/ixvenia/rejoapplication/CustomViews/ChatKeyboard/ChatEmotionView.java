/*
 * Shows an 8-column scrolling grid of emoji read from a bundled JSON asset, with a delete button
 * laid over it. Taps on grid cells are forwarded as inserts to the public listener, and taps on
 * the delete button are forwarded as deletes. After each layout change and each scroll, any
 * visible cell whose bounds intersect the delete button's rectangle is hidden so the button stays
 * unobstructed. The host calls updateDeleteButtonImage to switch the button between its idle,
 * non-clickable look and its active, clickable look.
 */
package com.ixvenia.rejoapplication.CustomViews.ChatKeyboard;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.Adapters.EmotionGridAdapter;
import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.ixvenia.rejoapplication.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatEmotionView extends FrameLayout implements EmotionGridAdapter.EmotionSelectionListener, View.OnClickListener {

    boolean isMaleDevice;

    RecyclerView recyclerView;

    EmotionGridAdapter adapter;

    ImageView deleteBtn;

    RectF deleteRect;

    /**
     * Receives emoji inserts and delete taps; while it is null, both kinds of event are silently
     * dropped.
     */
    public ChatEmotionListener listener;

    /**
     * Starts true to match the non-clickable delete button set up in initViews, so the first call
     * with false is what enables it.
     */
    boolean isTextEmpty = true;

    public interface ChatEmotionListener {
        void insertEmoji(String emoji);
        void deleteEmoji();
    }

    public ChatEmotionView(Context context) {
        super(context);
        initViews(context);
    }

    public ChatEmotionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ChatEmotionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        isMaleDevice = SettingManager.IsMaleDevice();

        View view = View.inflate(context, R.layout.view_chat_emotion, null);
        this.addView(view);

        recyclerView = view.findViewById(R.id.recycle_view);
        deleteBtn = view.findViewById(R.id.emotion_del_btn);
        deleteBtn.setOnClickListener(this);
        deleteBtn.setClickable(false);

        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 8);
        layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new EmotionGridAdapter(getContext());
        adapter.listener = this;
        recyclerView.setAdapter(adapter);

        //initialize data
        List<String> defaultEmotions = defaultEmotions();
        // Pads the list with blank entries up to the next multiple of 8, e.g. 21 emoji gives 21 %
        // 8 = 5, so 3 blanks are added for 24 cells; a size already divisible by 8 gets a full
        // blank row of 8.
        int empty = 8 - defaultEmotions.size()%8;
        for(int i =0; i< empty; ++i) {
            defaultEmotions.add("");
        }
        adapter.updateEmojis(defaultEmotions);

        // Cells move under the fixed delete button while scrolling, so overlap has to be
        // re-checked on every scroll step.
        recyclerView.setOnScrollChangeListener(new OnScrollChangeListener() {
            @Override
            public void onScrollChange(View view, int i, int i1, int i2, int i3) {
                checkCross();
            }
        });

        if(isMaleDevice){
            recyclerView.setBackgroundColor(context.getColor(R.color.male_bar_color));
        }
    }

    /**
     * Does nothing until onLayout has measured the delete button; afterwards it sets each visible
     * cell to VISIBLE or INVISIBLE, so cells that scroll away from the button reappear.
     */
    private void checkCross() {
        if(deleteRect == null)
            return;
        GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        int start =  layoutManager.findFirstVisibleItemPosition();
        int end = layoutManager.findLastVisibleItemPosition();
        for(int i=start;  i<= end;  ++i) {
            View v = layoutManager.findViewByPosition(i);
            if(v != null){
                float left = v.getLeft();
                float right = v.getRight();
                float top = v.getTop();
                float bottom = v.getBottom();
                // Cell bounds come from getLeft/getTop of the grid's child views and are compared
                // directly with deleteRect.
                boolean isCross = isRectsCross(new RectF(left,top,right, bottom), deleteRect);
                if(!isCross)
                    v.setVisibility(VISIBLE);
                else{
                    v.setVisibility(INVISIBLE);
                }
            }
        }
    }

    /**
     * The comparisons are strict, so rectangles that only share an edge count as crossing, e.g.
     * rect1.bottom 100 and rect2.top 100.
     */
    private boolean isRectsCross(RectF rect1, RectF rect2) {
        if (rect1.bottom < rect2.top || rect2.bottom < rect1.top || rect1.right < rect2.left || rect2.right < rect1.left)
            return false;
        return true;
    }

    /**
     * Loads assets/emotions.json through the class loader and expects a JSON object whose "items"
     * array holds the emoji strings in display order.
     */
    private List<String> defaultEmotions() {
        try {
            ClassLoader classLoader = getContext().getClassLoader();
            InputStream is = classLoader.getResourceAsStream("assets/emotions.json");
            BufferedReader bf = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = bf.readLine()) != null) {
                // Lines are joined without separators, which JSON parsing tolerates.
                sb.append(line);
            }
            is.close();
            bf.close();

            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(sb.toString());
                JSONArray array = jsonObject.getJSONArray("items");
                List<String> array2 = new ArrayList<>();
                for (int i=0; i< array.length(); ++i) {
                    array2.add(array.getString(i));
                }
                return array2;
            } catch (JSONException e) {
                e.printStackTrace();
                // A malformed document or a missing "items" array yields null rather than an empty
                // list.
                return null;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only after a read failure, so the result is null here too.
        return null;
    }



    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The button's rectangle only needs rebuilding when the bounds change; the overlap check
        // then runs once so cells are hidden before any scroll happens.
        if(changed) {
            float left2 = deleteBtn.getLeft();
            float top2 = deleteBtn.getTop();
            float right2 = left2 + deleteBtn.getWidth();
            float bottom2 = top2 + deleteBtn.getHeight();
            deleteRect = new RectF(left2, top2, right2, bottom2);

            checkCross();
        }
    }

    @Override
    public void didSelectedEmoji(String emoji) {
        if(listener != null) {
            listener.insertEmoji(emoji);
        }
    }

    @Override
    public void onClick(View v) {
        if(listener != null) {
            listener.deleteEmoji();
        }
    }

    /**
     * Acts only when the emptiness state actually flips, so repeated calls with the same value do
     * not reset the image or clickability; empty text shows the idle image and disables clicks,
     * non-empty text shows the highlighted image and enables them.
     */
    public void updateDeleteButtonImage(boolean empty) {
        if(isTextEmpty != empty) {
            isTextEmpty = empty;
            int res;
            if(isTextEmpty){
                res = R.mipmap.emotion_del;
                deleteBtn.setClickable(false);
            }
            else {
                res = R.mipmap.emtion_del_h;
                deleteBtn.setClickable(true);
            }

            deleteBtn.setImageResource(res);
        }
    }
}
