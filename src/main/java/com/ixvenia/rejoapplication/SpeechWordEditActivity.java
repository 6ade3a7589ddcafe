/*
 * Lets the user view and edit the list of speech words in one speech setting group, passed in
 * through the intent. Each word becomes a tag built from a TextView and a close icon inside a
 * FrameLayout. The tags are placed by hand so they wrap into rows. The list is rebuilt and laid
 * out again after each add or remove, and the whole group is then saved through
 * SpeechRecognizeManager. The parallel lists tagViews and imgViews always share the same indexes
 * as the group's items.
 */
package com.ixvenia.rejoapplication;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvenia.rejoapplication.CustomViews.BarLayout.CustomNavigationBar;
import com.ixvenia.rejoapplication.DataModels.SpeechItem;
import com.ixvenia.rejoapplication.DataModels.SpeechSettingGroup;
import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.ixvenia.rejoapplication.Speech.SpeechRecognizeManager;
import com.ixvenia.rejoapplication.Tools.Dimen;

import java.util.ArrayList;
import java.util.List;

public class SpeechWordEditActivity extends RejoBaseActivity implements View.OnClickListener {

    private FrameLayout container;
    private EditText editText;
    private TextView titleView;
    private View okBtn;


    /**
     * tagViews.get(i), imgViews.get(i) and speechSettingGroup.items.get(i) describe the same word,
     * so setupTags must clear and refill both lists together.
     */
    private List<TextView> tagViews = new ArrayList<>();
    private List<ImageView> imgViews = new ArrayList<>();
    private SpeechSettingGroup speechSettingGroup;

    /**
     * Read in initViews, which runs before initDatas, so the value is set before setupTags uses
     * it.
     */
    private boolean isMaleDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speech_edit);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        initViews();
        initDatas();

    }

    @Override
    public void setNavbarColor(int color) {
        // Ignores the requested color and always passes black to the base class.
        super.setNavbarColor(getResources().getColor(R.color.black));
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    private void initViews() {
        isMaleDevice = SettingManager.IsMaleDevice();

        CustomNavigationBar naviBar = findViewById(R.id.navi_bar);
        naviBar.setHiddenBarLine(true);
        naviBar.setBarStyle(CustomNavigationBar.NaviBarStyle.NaviBarStyleLight);
        SpeechWordEditActivity weakSelf = this;
        naviBar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View button) {
                weakSelf.finish();
            }

            @Override
            public void rightButtonClick(View button) {

            }
        };

        editText = findViewById(R.id.edit_text);
        titleView = findViewById(R.id.title_tv);
        container = findViewById(R.id.tag_container);
        okBtn = findViewById(R.id.ok_btn);
        okBtn.setOnClickListener(this);


        if (isMaleDevice) {
            findViewById(R.id.main_view).setBackground(getDrawable(R.drawable.navi_bk));
        }
    }

    private void initDatas() {
        // The intent must carry a SpeechSettingGroup under "speech_group". The title is read from
        // it on the next line, so a missing extra fails here.
        speechSettingGroup = (SpeechSettingGroup) getIntent().getSerializableExtra("speech_group");
        titleView.setText(speechSettingGroup.title);
        setupTags();
    }

    private void setupTags() {
        List<SpeechItem> items = speechSettingGroup.items;
        // Drops every old view and reference first, so indexes restart at 0 and match the current
        // items after an add or remove.
        container.removeAllViews();
        tagViews.clear();
        imgViews.clear();
        for (int i = 0; i < items.size(); i++) {
            SpeechItem item = items.get(i);
            TextView textView = new TextView(this);
            textView.setTextSize(13.0f);
            if (isMaleDevice) {
                textView.setBackground(getDrawable(R.drawable.shape_speech_tag));
            } else {
                textView.setBackground(getDrawable(R.drawable.shape_speech_tag));
            }

            textView.setGravity(Gravity.CENTER);
            textView.setText(item.word);
            container.addView(textView);
            ImageView delImageView = new ImageView(this);
            delImageView.setImageResource(R.mipmap.tag_close);
            container.addView(delImageView);
            // Official words keep their close icon in the layout but hide it with INVISIBLE, not
            // GONE, so it still holds its place.
            if (item.isOfficial) {
                delImageView.setVisibility(View.INVISIBLE);
            } else {
                delImageView.setVisibility(View.VISIBLE);
            }
            imgViews.add(delImageView);
            tagViews.add(textView);
        }
        layoutTags();
    }

    /**
     * Wraps the tags row by row, left to right, using absolute margins in the FrameLayout. A tag's
     * width is its measured text width plus padding on both sides. For example, at a density of 2,
     * 60px of text gives 30 + 30 + 60 = 120px. A tag moves to a new row when it would pass width,
     * which is the screen width minus a 15dp start inset.
     */
    private void layoutTags() {
        int size = tagViews.size();

        int beginMargin = 0;
        int beginLeft = Dimen.dpToPixel(15);
        int width = Dimen.screenWidth() - beginLeft;
        int padding = Dimen.dpToPixel(15);
        int height = Dimen.dpToPixel(32);
        int delta = Dimen.dpToPixel(15);
        int delHeight = Dimen.dpToPixel(20);


        int top = 0;

        for (int i = 0; i < size; i++) {
            TextView tag = tagViews.get(i);
            ImageView delImgView = imgViews.get(i);
            // Measures the text with the view's own text size, so the computed width matches how
            // the TextView will draw it.
            Paint paint = new Paint();
            paint.setTextSize(tag.getTextSize());
            Float textSize = paint.measureText(tag.getText().toString());

            int tagWidth = padding * 2 + textSize.intValue();
            if (beginMargin + tagWidth > width) {
                beginMargin = 0;
                top += height + delta;
            }
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(tagWidth, height);

            params.leftMargin = beginMargin;
            params.topMargin = top;
            tag.setLayoutParams(params);
            // Stores the item index as a string so that onClick can find the clicked word with
            // Integer.parseInt.
            tag.setTag("" + i);
            tag.setOnClickListener(this);

            //delete images
            int imgMarginLeft = params.leftMargin + tagWidth - delta;
            // Puts the close icon on the tag's top-right corner. It starts delta pixels in from
            // the right edge and sits half its own height above the tag's top.
            int imgMarginTop = top - delHeight / 2;
            FrameLayout.LayoutParams imgParams = new FrameLayout.LayoutParams(delHeight, delHeight);
            imgParams.leftMargin = imgMarginLeft;
            imgParams.topMargin = imgMarginTop;
            delImgView.setLayoutParams(imgParams);

            // The same delta is used as the horizontal gap between tags and the vertical gap
            // between rows.
            beginMargin += tagWidth + delta;
        }
    }

    private void rightBarButtonClick() {
        String word = editText.getText().toString();

        // Empty input only shows a hint and saves nothing. The input is not checked for
        // duplicates, so the same word can be added twice.
        if (TextUtils.isEmpty(word)) {
            Toast.makeText(this, getString(R.string.Add_speech_word), Toast.LENGTH_LONG).show();
            return;
        }

        int type = 0;
        // Group id 1 maps to type 0 and id 2 maps to type 1. Any other id keeps the default of 0.
        if (speechSettingGroup.id == 1) {
            type = 0;
        } else if (speechSettingGroup.id == 2) {
            type = 1;
        }
        // The word was already read into a local variable, so clearing the field here does not
        // affect the new item.
        editText.setText("");
        SpeechItem item = new SpeechItem();
        item.word = word;
        item.isOfficial = false;
        item.type = type;

        speechSettingGroup.items.add(item);
        setupTags();

        SpeechRecognizeManager.getInstance().saveSpeechSettingGroup(speechSettingGroup);


    }

    @Override
    public void onClick(View v) {

        if (v.getId() == okBtn.getId()) {
            rightBarButtonClick();
            return;
        }


        // Any view other than the OK button is taken to be a tag TextView, because only those two
        // kinds get this listener.
        String tag = (String) v.getTag();
        int position = Integer.parseInt(tag);
        SpeechItem item = speechSettingGroup.items.get(position);
        // Official words are never removed, but the tags are still rebuilt and the group is still
        // saved below.
        if (item.isOfficial) {
            //can't remove
        } else {
            speechSettingGroup.items.remove(position);
        }

        setupTags();
        SpeechRecognizeManager.getInstance().saveSpeechSettingGroup(speechSettingGroup);
    }
}
