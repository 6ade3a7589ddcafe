/*
 * Implements a chat input bar that swaps between text entry, voice recording, an emoji panel, an
 * attachment menu and a control panel, and moves sibling views of the hosting ConversationActivity
 * to match. Every button click and external event goes through switchToMsgInputEnum, which reads
 * the previous mode from msgInputEnum and picks which layout helpers to run. The helpers rebuild
 * constraints on the activity's root ConstraintLayout, setting panel heights and the bottom
 * margins of the arrow view and this keyboard so the bar sits above whatever is open.
 * keyboardHeightChanged must be fed soft-keyboard height changes so the mode and margins follow
 * the system keyboard.
 */
package com.ixvenia.rejoapplication.CustomViews.ChatKeyboard;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.netease.yunxin.kit.alog.ALog;
import com.ixvenia.rejoapplication.ConversationActivity;
import com.ixvenia.rejoapplication.Interfaces.AudioFinishedListener;
import com.ixvenia.rejoapplication.Interfaces.ChatKeyboardListener;
import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.Dimen;
import com.ixvenia.rejoapplication.Tools.MainHandler;
import com.ixvenia.rejoapplication.Tools.StringRegx;

import org.apache.commons.lang3.StringUtils;

/**
 * Compound input view; it also receives finished voice recordings from its ChatVoiceButton as the
 * AudioFinishedListener.
 */
public class ChatKeyboard extends FrameLayout implements View.OnClickListener, AudioFinishedListener{
    private TextView sendButton;
    private ImageView emotionLogo;
    private View emotionButton, addButton, voiceButton, voiceToKbButton;
    private ChatVoiceButton chatVoiceButton;
    private EditText editText;
    private FrameLayout inputContainer;
    private View textInputContainer, voiceInputContainer;
    private ConstraintLayout constraintLayout;
    /**
     * Current input mode; switchToMsgInputEnum compares the new mode with this value to decide
     * which views to show or hide, so it must be updated in step with the layout.
     */
    private MsgInputEnum msgInputEnum = MsgInputEnum.InputEnumNone;

    /**
     * Receives sent text, recorded audio and keyboard show and hide events; when it is null, text
     * is not sent and the field is not cleared.
     */
    public ChatKeyboardListener keyboardListener;

    /**
     * isMaleDevice picks the _male layout, icons and spacing; isController picks the taller
     * control panel height.
     */
    private boolean isMaleDevice, isController;

    /**
     * isShowingKeyboard follows keyboardHeightChanged; isShowingControl adds a 40dp strip under
     * the bar in every layout pass; isShowAddButton is true while the send button is expanded.
     */
    private boolean isShowingKeyboard, isShowingControl, isShowAddButton;

    public ChatKeyboard(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public ChatKeyboard(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ChatKeyboard(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Inflates one of two layouts from SettingManager.IsMaleDevice(); both must supply every id
     * looked up below, or the following calls on the found views fail.
     */
    private void initViews(Context context) {
        ConstraintLayout layout;
        this.isMaleDevice = SettingManager.IsMaleDevice();
        if (isMaleDevice) {
            layout = (ConstraintLayout) View.inflate(context, R.layout.view_chat_keyboard_male, null);
            addView(layout);
        } else {
            layout = (ConstraintLayout) View.inflate(context, R.layout.view_chat_keyboard, null);
            addView(layout);
        }
        constraintLayout = layout;
        sendButton = layout.findViewById(R.id.chat_send_btn);
        emotionButton = layout.findViewById(R.id.keyboad_emotion_btn);
        emotionLogo = layout.findViewById(R.id.emotion_logo);
        addButton = layout.findViewById(R.id.keyboad_add_btn);
        inputContainer = layout.findViewById(R.id.chat_input_container);

        voiceButton = layout.findViewById(R.id.keyboad_voice_btn);
        voiceToKbButton = layout.findViewById(R.id.keyboad_voice_to_kb_btn);
        // Same id as inputContainer, so both fields hold the same view.
        textInputContainer = layout.findViewById(R.id.chat_input_container);
        voiceInputContainer = layout.findViewById(R.id.voice_input_container);
        chatVoiceButton = layout.findViewById(R.id.chat_voice_btn);
        // Lets didFinishedWithPath forward each finished recording to keyboardListener.
        chatVoiceButton.listener = this;

        editText = layout.findViewById(R.id.chat_edit_text);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                ALog.d("beforeTextChanged", s.toString());
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, including setText("") after sending, so the send button
                // collapses once the field is emptied.
                observerTextChanged(s.toString());
                ALog.d("onTextChanged", s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
                ALog.d("afterTextChanged", s.toString());
            }
        });

        sendButton.setOnClickListener(this);
        voiceButton.setOnClickListener(this);
        voiceToKbButton.setOnClickListener(this);
        emotionButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
    }

    /**
     * Expands or collapses the send button from the field's emptiness and tells the emoji panel,
     * if the activity has one, whether the field is empty so it can change its delete-button
     * image.
     */
    private void observerTextChanged(String text) {
        boolean isEmpty = StringUtils.isEmpty(text);
        if (isEmpty) {
            hideSendButton();
        } else {
            showSendButton();
        }

        ConversationActivity activity = getBaseActivity();
        ChatEmotionView emotionView = activity.getChatEmotionView();
        if (null != emotionView) {
            emotionView.updateDeleteButtonImage(isEmpty);
        }
    }

    /**
     * Guarded by isShowAddButton so repeated keystrokes don't rebuild constraints; gives the send
     * button its measured width and anchors the emotion button 4dp to its left.
     */
    private void showSendButton() {
        if (!this.isShowAddButton) {
            this.isShowAddButton = true;
            // Right margin is 12dp, or 10dp for the _male layout.
            int margin = Dimen.dpToPixel(12);
            if (this.isMaleDevice) {
                margin = Dimen.dpToPixel(10);
            }
            int gap = Dimen.dpToPixel(4);
            int sendButtonWidth = getSendBtnWidth();

            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(this.constraintLayout);
            constraintSet.constrainWidth(this.sendButton.getId(), sendButtonWidth);
            constraintSet.connect(this.sendButton.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, margin);
            constraintSet.connect(this.emotionButton.getId(), ConstraintSet.RIGHT, this.sendButton.getId(), ConstraintSet.LEFT, gap);
            constraintSet.applyTo(this.constraintLayout);
        }
    }

    /**
     * Collapses the send button to zero width and anchors the emotion button straight to the add
     * button; it always runs and resets the isShowAddButton guard.
     */
    private void hideSendButton() {
        this.isShowAddButton = false;

        int margin = Dimen.dpToPixel(12);
        int gap = 0;

        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(this.constraintLayout);
        constraintSet.constrainWidth(this.sendButton.getId(), 0);
        constraintSet.connect(this.sendButton.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, margin);
        constraintSet.connect(this.emotionButton.getId(), ConstraintSet.RIGHT, this.addButton.getId(), ConstraintSet.LEFT, gap);
        constraintSet.applyTo(this.constraintLayout);
    }

    /**
     * Re-expands the send button on return to text mode only when text is waiting.
     */
    private void tryShowSendButton() {
        String inputText = editText.getText().toString();
        if (!StringUtils.isEmpty(inputText)) {
            showSendButton();
        }
    }

    /**
     * Collapses the send button only when the field holds text; with an empty field the button is
     * already collapsed by the text watcher.
     */
    private void tryHideSendButton() {
        String inputText = editText.getText().toString();
        if (!StringUtils.isEmpty(inputText)) {
            hideSendButton();
        }
    }

    /**
     * Width is the text's bounds plus 11dp of padding on each side, plus 8dp on the _male layout;
     * for example a 60px label with dpToPixel(11) = 33 gives 60 + 66 = 126px before that extra
     * offset.
     */
    private int getSendBtnWidth() {
        TextPaint textPaint = this.sendButton.getPaint();

        int maleOffset = 0;
        if (this.isMaleDevice) {
            maleOffset = Dimen.dpToPixel(8);
        }
        int width = Dimen.getStringRect(this.sendButton.getText().toString(), textPaint).width() + Dimen.dpToPixel(11) * 2 + maleOffset;
        return width;
    }

    /**
     * Casts the context, so this view must be created with a ConversationActivity as its context
     * or every panel operation throws ClassCastException.
     */
    private ConversationActivity getBaseActivity() {
        return (ConversationActivity) getContext();
    }


    /**
     * Dispatches all five buttons of this view plus the switcher button that switchToControlPannel
     * registers on the arrow view.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.chat_send_btn) {
            String text = editText.getText().toString();
            // Empty text gets a toast instead of being sent; the field is cleared only after a
            // listener has taken the text.
            if (StringUtils.isEmpty(text)) {
                Toast.makeText(getContext(), R.string.Cant_send_empty_message, Toast.LENGTH_LONG).show();
            } else {
                if (null != keyboardListener) {
                    keyboardListener.sendWithText(text);
                    editText.setText("");
                }
            }
        } else if (v.getId() == R.id.keyboad_voice_btn) {
            switchToMsgInputEnum(MsgInputEnum.InputEnumVoice);
        }  else if (v.getId() == R.id.keyboad_voice_to_kb_btn) {
            switchToMsgInputEnum(MsgInputEnum.InputEnumTextInput);
        } else if (v.getId() == R.id.keyboad_add_btn) {
            switchToMsgInputEnum(MsgInputEnum.InputEnumMenu);
        } else if (v.getId() == R.id.keyboad_emotion_btn) {
            // The emotion button toggles: pressing it again while the emoji panel is open goes
            // back to text input.
            if (this.msgInputEnum == MsgInputEnum.InputEnumEmotion) {
                switchToMsgInputEnum(MsgInputEnum.InputEnumTextInput);
            } else {
                switchToMsgInputEnum(MsgInputEnum.InputEnumEmotion);
            }
        } else if (v.getId() == R.id.switcher_btn) {
            ConversationActivity baseActivity = getBaseActivity();
            ChatControlPannel pannel = baseActivity.getChatControlPannel();
            if (pannel.getVisibility() == VISIBLE) {
                hideControlViews();
                showArrowDirection(false);
            } else {
                showControlViews();
                showArrowDirection(true);
                this.msgInputEnum = MsgInputEnum.InputEnumControl;
            }
            // The control panel replaces the soft keyboard, so the keyboard is dismissed and a
            // waiting send button collapsed.
            if (this.isShowingKeyboard) {
                baseActivity.hideSoftInput();
                tryHideSendButton();
            }
        }
    }

    /**
     * Called by ChatVoiceButton when a recording ends; passes the file path and duration through
     * unchanged, or drops them when no listener is set.
     */
    @Override
    public void didFinishedWithPath(String pathStr, long duration) {
        if (this.keyboardListener != null) {
            this.keyboardListener.sendWithAudio(pathStr, duration);
        }
    }

    /**
     * Transition table: the outer branch chooses the target mode, the inner branches undo what the
     * old mode left behind. The mode field is written first, so helpers called below already see
     * the new mode.
     */
    private void switchToMsgInputEnum(MsgInputEnum inputEnum) {
        MsgInputEnum oldEnum = msgInputEnum;
        this.msgInputEnum = inputEnum;
        if (inputEnum == MsgInputEnum.InputEnumTextInput) {
            tryShowSendButton();
            // From none, voice, emotion or control, text mode restores the text UI and raises the
            // soft keyboard; from menu nothing further runs here.
            if (oldEnum == MsgInputEnum.InputEnumNone) {
                switchToTextInputUI();
                getBaseActivity().showSoftInputFromWindow(editText);
            } else if (oldEnum == MsgInputEnum.InputEnumVoice) {
                switchToTextInputUI();
                getBaseActivity().showSoftInputFromWindow(editText);
            } else if (oldEnum == MsgInputEnum.InputEnumMenu) {
            } else if (oldEnum == MsgInputEnum.InputEnumEmotion) {
                switchToTextInputUI();
                getBaseActivity().showSoftInputFromWindow(editText);
            } else if (oldEnum == MsgInputEnum.InputEnumControl) {
                hideControlViews();
                switchToTextInputUI();
                getBaseActivity().showSoftInputFromWindow(editText);
            }
        } else if (inputEnum == MsgInputEnum.InputEnumVoice) {
            if (oldEnum == MsgInputEnum.InputEnumNone) {
                switchToAudioRecordUI();
            } else if (oldEnum == MsgInputEnum.InputEnumTextInput) {
                getBaseActivity().hideSoftInput();
                tryHideSendButton();
                switchToAudioRecordUI();
            } else if (oldEnum == MsgInputEnum.InputEnumMenu) {
                pushAllToBottom();
                switchToAudioRecordUI();
            } else if (oldEnum == MsgInputEnum.InputEnumEmotion) {
                pushAllToBottom();
                switchToAudioRecordUI();
            } else if (oldEnum == MsgInputEnum.InputEnumControl) {
                pushAllToBottom();
                switchToAudioRecordUI();
            }
        } else if (inputEnum == MsgInputEnum.InputEnumMenu) {
            // Coming from none, the text UI is restored and the menu shown; the chain below has no
            // branch for none, so nothing else runs.
            if (oldEnum == MsgInputEnum.InputEnumNone) {
                switchToTextInputUI();
                showMenuViews();
            }
            // Pressing add while the menu is already the mode switches back to the text UI and
            // raises the keyboard, yet msgInputEnum stays menu until keyboardHeightChanged reports
            // the keyboard.
            if (oldEnum == MsgInputEnum.InputEnumMenu) {
                switchToTextInputUI();
                getBaseActivity().showSoftInputFromWindow(editText);
            } else if (oldEnum == MsgInputEnum.InputEnumTextInput) {
                showMenuViews();
                getBaseActivity().hideSoftInput();
            } else if (oldEnum == MsgInputEnum.InputEnumVoice) {
                switchToTextInputUI();
                showMenuViews();
            } else if (oldEnum == MsgInputEnum.InputEnumEmotion) {
                showMenuViews();
            } else if (oldEnum == MsgInputEnum.InputEnumControl) {
                hideControlViews();
                showMenuViews();
            }
        } else if (inputEnum == MsgInputEnum.InputEnumEmotion) {
            // While the emoji panel is open the emotion button shows a keyboard icon, signalling
            // that a second press returns to typing.
            if (isMaleDevice) {
                emotionLogo.setImageResource(R.mipmap.kb_kb_male);
            } else {
                emotionLogo.setImageResource(R.mipmap.kb_kb);
            }
            if (oldEnum == MsgInputEnum.InputEnumNone) {
                switchToTextInputUI();
                showEmotionViews();
            } else if (oldEnum == MsgInputEnum.InputEnumTextInput) {
                showEmotionViews();
                getBaseActivity().hideSoftInput();
            } else if (oldEnum == MsgInputEnum.InputEnumVoice) {
                switchToTextInputUI();
                showEmotionViews();
            } else if (oldEnum == MsgInputEnum.InputEnumMenu) {
                showEmotionViews();
            } else if (oldEnum == MsgInputEnum.InputEnumControl) {
                hideControlViews();
                switchToTextInputUI();
                showEmotionViews();
            }
        } else if (inputEnum == MsgInputEnum.InputEnumControl) {
            // Only leaving text mode needs the keyboard hidden; every other case just shows the
            // control views.
            if (oldEnum == MsgInputEnum.InputEnumTextInput) {
                getBaseActivity().hideSoftInput();
                switchToTextInputUI();
                showControlViews();
            } else {
                showControlViews();
            }
        }

        // Every mode except emotion puts the regular emotion icon back, undoing the keyboard icon
        // set above.
        if (msgInputEnum != MsgInputEnum.InputEnumEmotion) {
            if (isMaleDevice) {
                emotionLogo.setImageResource(R.mipmap.kb_emotion_male);
            } else {
                emotionLogo.setImageResource(R.mipmap.kb_emotion);
            }
        }

        // Keeps the switcher arrow in step with the panel: pointing up (0 degrees) while the panel
        // is visible, down (180) otherwise, only while the arrow view is visible.
        ConversationActivity baseActivity = getBaseActivity();
        ChatArrawView arrawView = baseActivity.getChatArrawView();
        ChatControlPannel pannel = baseActivity.getChatControlPannel();
        if (arrawView.getVisibility() == VISIBLE) {
            if (pannel.getVisibility() == VISIBLE) {
                showArrowDirection(true);
            } else {
                showArrowDirection(false);
            }
        }
    }

    /**
     * The voice and back-to-keyboard buttons share a slot, so one is always INVISIBLE while the
     * other is VISIBLE.
     */
    private void switchToTextInputUI() {
        voiceButton.setVisibility(View.VISIBLE);
        voiceToKbButton.setVisibility(View.INVISIBLE);
        textInputContainer.setVisibility(View.VISIBLE);
        voiceInputContainer.setVisibility(View.GONE);
    }

    private void switchToAudioRecordUI() {
        voiceButton.setVisibility(View.INVISIBLE);
        voiceToKbButton.setVisibility(View.VISIBLE);
        textInputContainer.setVisibility(View.GONE);
        voiceInputContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Opens a 278dp menu under the bar and lifts the arrow view by 278dp and the keyboard by
     * 278dp, plus 40dp when the control strip is present, then collapses the emoji panel.
     */
    private void showMenuViews() {
        ConversationActivity baseActivity = getBaseActivity();
        ConstraintLayout rootLayout = baseActivity.getRootConstraintLayout();
        baseActivity.getChatMenuView().setVisibility(VISIBLE);

        int offset = Dimen.dpToPixel(278);
        int pannelHeight = 0;
        if (isShowingControl) {
            pannelHeight = Dimen.dpToPixel(40);
        }

        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootLayout);
        constraintSet.constrainHeight(R.id.chat_menu_view, offset);
        constraintSet.constrainHeight(R.id.chat_emotion_view, 0);
        constraintSet.setMargin(R.id.chat_arrow_view, ConstraintSet.BOTTOM, offset);
        constraintSet.setMargin(R.id.chat_keyboard, ConstraintSet.BOTTOM, offset + pannelHeight);
        constraintSet.applyTo(rootLayout);
        hideEmotionViews();
    }

    /**
     * Only hides and collapses the menu; bar margins are left for the caller to set.
     */
    private void hideMenuViews() {
        ConversationActivity baseActivity = getBaseActivity();
        ConstraintLayout rootLayout = baseActivity.getRootConstraintLayout();
        baseActivity.getChatMenuView().setVisibility(INVISIBLE);

        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootLayout);
        constraintSet.constrainHeight(R.id.chat_menu_view, 0);
        constraintSet.applyTo(rootLayout);
    }

    /**
     * Mirror of showMenuViews for the emoji panel: 278dp tall, with the same arrow and keyboard
     * margins, then the menu is collapsed.
     */
    private void showEmotionViews() {
        ConversationActivity baseActivity = getBaseActivity();
        ConstraintLayout rootLayout = baseActivity.getRootConstraintLayout();

        ChatEmotionView emotionView = baseActivity.getChatEmotionView();
        emotionView.setVisibility(VISIBLE);

        int pannelHeight = 0;
        if (isShowingControl) {
            pannelHeight = Dimen.dpToPixel(40);
        }

        int offset = Dimen.dpToPixel(278);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootLayout);
        constraintSet.constrainHeight(R.id.chat_emotion_view, offset);
        constraintSet.constrainHeight(R.id.chat_menu_view, 0);
        constraintSet.setMargin(R.id.chat_arrow_view, ConstraintSet.BOTTOM, offset);
        constraintSet.setMargin(R.id.chat_keyboard, ConstraintSet.BOTTOM, offset + pannelHeight);
        constraintSet.applyTo(rootLayout);
        hideMenuViews();
    }

    /**
     * Only hides and collapses the emoji panel; margins are left unchanged.
     */
    private void hideEmotionViews() {
        ConversationActivity baseActivity = getBaseActivity();
        ConstraintLayout rootLayout = baseActivity.getRootConstraintLayout();
        ChatEmotionView emotionView = baseActivity.getChatEmotionView();
        emotionView.setVisibility(INVISIBLE);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootLayout);
        constraintSet.constrainHeight(R.id.chat_emotion_view, 0);
        constraintSet.applyTo(rootLayout);
    }

    /**
     * Opens the control panel at 160dp, or 380dp when isController, with a 40dp arrow view above
     * it; the arrow is lifted by the panel height and the keyboard by panel plus arrow, for
     * example 160 + 40 = 200dp, and the menu and emoji panels are collapsed.
     */
    private void showControlViews() {
        ConversationActivity baseActivity = getBaseActivity();
        ConstraintLayout rootLayout = baseActivity.getRootConstraintLayout();
        ChatArrawView arrawView = baseActivity.getChatArrawView();
        arrawView.setVisibility(VISIBLE);

        ChatControlPannel pannel = baseActivity.getChatControlPannel();
        pannel.setVisibility(VISIBLE);

        int arrawHeight = Dimen.dpToPixel(40);
        int pannelHeight = Dimen.dpToPixel(160);
        if (isController) {
            pannelHeight = Dimen.dpToPixel(380);
        }

        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootLayout);
        constraintSet.constrainHeight(R.id.chat_emotion_view, 0);
        constraintSet.constrainHeight(R.id.chat_menu_view, 0);
        constraintSet.constrainHeight(R.id.chat_arrow_view, arrawHeight);
        constraintSet.constrainHeight(R.id.chat_control_pannel, pannelHeight);
        constraintSet.setMargin(R.id.chat_arrow_view, ConstraintSet.BOTTOM, pannelHeight);
        constraintSet.setMargin(R.id.chat_keyboard, ConstraintSet.BOTTOM, pannelHeight + arrawHeight);

        constraintSet.applyTo(rootLayout);
        hideMenuViews();
        hideEmotionViews();
    }

    /**
     * Collapses the panel but keeps the arrow view, resting the arrow on the bottom and the
     * keyboard on top of it using the arrow's current laid-out height.
     */
    private void hideControlViews() {
        ConversationActivity baseActivity = getBaseActivity();
        ConstraintLayout rootLayout = baseActivity.getRootConstraintLayout();

        ChatControlPannel pannel = baseActivity.getChatControlPannel();
        pannel.setVisibility(INVISIBLE);

        int arrawHeight = baseActivity.getChatArrawView().getHeight();

        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootLayout);
        constraintSet.setMargin(R.id.chat_arrow_view, ConstraintSet.BOTTOM, 0);
        constraintSet.setMargin(R.id.chat_keyboard, ConstraintSet.BOTTOM, arrawHeight);
        constraintSet.constrainHeight(R.id.chat_control_pannel, 0);
        constraintSet.setMargin(R.id.chat_control_pannel, ConstraintSet.BOTTOM, 0);
        constraintSet.applyTo(rootLayout);
    }

    /**
     * Positive delta means the soft keyboard is up by delta pixels: the mode becomes text input, a
     * control panel is closed, and the arrow and bar are lifted by delta, plus 40dp for the bar
     * when the control strip is present.
     */
    public void keyboardHeightChanged(int delta) {
        if (delta > 0) {
            this.isShowingKeyboard = true;
            if (msgInputEnum == MsgInputEnum.InputEnumControl) {
                hideControlViews();
            }
            msgInputEnum = MsgInputEnum.InputEnumTextInput;
            if (isMaleDevice) {
                emotionLogo.setImageResource(R.mipmap.kb_emotion_male);
            } else {
                emotionLogo.setImageResource(R.mipmap.kb_emotion);
            }
            int controlHeight = 0;
            if (isShowingControl) {
                controlHeight = Dimen.dpToPixel(40);
            }

            ConversationActivity baseActivity = getBaseActivity();
            ConstraintLayout rootLayout = baseActivity.getRootConstraintLayout();

            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(rootLayout);
            constraintSet.setMargin(R.id.chat_arrow_view, ConstraintSet.BOTTOM, delta);
            constraintSet.setMargin(R.id.chat_keyboard, ConstraintSet.BOTTOM, delta + controlHeight);
            constraintSet.applyTo(rootLayout);

            if (null != keyboardListener) {
                keyboardListener.keyboardDidShow(true);
            }
        } else {
            this.isShowingKeyboard = false;
            // When the keyboard goes away because a panel took its place, that panel already owns
            // the space, so the bar is left where it is.
            if (msgInputEnum == MsgInputEnum.InputEnumEmotion || msgInputEnum == MsgInputEnum.InputEnumMenu || msgInputEnum == MsgInputEnum.InputEnumControl) {
            } else {
                pushAllToBottom();
            }
            if (null != keyboardListener) {
                keyboardListener.keyboardDidShow(false);
            }
        }
    }

    /**
     * Does nothing when no mode is active; otherwise hides the keyboard, collapses every panel and
     * returns to no mode.
     */
    public void closeKeyboard() {
        if (msgInputEnum != MsgInputEnum.InputEnumNone) {
            getBaseActivity().hideSoftInput();
            pushAllToBottom();
            msgInputEnum = MsgInputEnum.InputEnumNone;
        }
    }

    /**
     * Resets the bar to its resting place: menu, emoji and control panels hidden at zero height,
     * arrow at the bottom, keyboard raised only by the 40dp control strip when present, and the
     * arrow pointing down.
     */
    private void pushAllToBottom() {
        if (isMaleDevice) {
            emotionLogo.setImageResource(R.mipmap.kb_emotion_male);
        } else {
            emotionLogo.setImageResource(R.mipmap.kb_emotion);
        }

        ConversationActivity baseActivity = getBaseActivity();
        ConstraintLayout rootLayout = baseActivity.getRootConstraintLayout();
        baseActivity.getChatMenuView().setVisibility(INVISIBLE);
        baseActivity.getChatEmotionView().setVisibility(INVISIBLE);
        baseActivity.getChatControlPannel().setVisibility(INVISIBLE);

        int controlHeight = 0;
        if (isShowingControl) {
            controlHeight = Dimen.dpToPixel(40);
        }

        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootLayout);
        constraintSet.constrainHeight(R.id.chat_menu_view, 0);
        constraintSet.constrainHeight(R.id.chat_emotion_view, 0);
        constraintSet.constrainHeight(R.id.chat_control_pannel, 0);

        constraintSet.setMargin(R.id.chat_keyboard, ConstraintSet.BOTTOM, controlHeight);
        constraintSet.setMargin(R.id.chat_arrow_view, ConstraintSet.BOTTOM, 0);
        constraintSet.applyTo(rootLayout);
        showArrowDirection(false);
    }

    /**
     * Inserts at the selection start, so a selected range is kept and the emoji goes in front of
     * it.
     */
    public void insertEmoji(String emoji) {
        String content = editText.getText().toString();

        int index = editText.getSelectionStart();
        editText.getEditableText().insert(index, emoji);
    }

    /**
     * Deletes one char before the cursor, or two when StringRegx flags that char as an emoji char;
     * for "ab" with the cursor at 2 only 'b' is removed. Nothing happens at position 0.
     */
    public void deleteEmoji() {
        String content = editText.getText().toString();
        int index = editText.getSelectionStart();
        if (index > 0) {
            char ch = content.charAt(index - 1);
            boolean isEmojiChar = StringRegx.isEmojiCharacter(ch);
            int deleteLen = 1;
            if (isEmojiChar) {
                deleteLen = 2;
            }
            editText.getEditableText().delete(index - deleteLen, index);
        }
    }

    /**
     * Entry point for showing the control panel: stores the role, marks the 40dp strip as present
     * so later layouts reserve it, and registers this view for the arrow's switcher clicks before
     * switching to control mode.
     */
    public void switchToControlPannel(boolean isController) {
        this.isController = isController;
        this.isShowingControl = true;

        ConversationActivity baseActivity = getBaseActivity();
        ChatControlPannel pannel = baseActivity.getChatControlPannel();
        pannel.setIsController(isController);

        ChatArrawView arrawView = baseActivity.getChatArrawView();
        View switcherBtn = arrawView.getSwitcherBtn();
        switcherBtn.setOnClickListener(this);


        switchToMsgInputEnum(MsgInputEnum.InputEnumControl);
    }

    /**
     * Removes the control strip and panel entirely, stops the panel's timer, and returns to text
     * input.
     */
    public void closeControlPannel() {
        this.isShowingControl = false;
        ConversationActivity baseActivity = getBaseActivity();
        ConstraintLayout rootLayout = baseActivity.getRootConstraintLayout();
        baseActivity.getChatArrawView().setVisibility(INVISIBLE);

        ChatControlPannel pannel = baseActivity.getChatControlPannel();
        pannel.setVisibility(INVISIBLE);
        pannel.stopTimer();

        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootLayout);
        constraintSet.constrainHeight(R.id.chat_arrow_view, 0);
        constraintSet.setMargin(R.id.chat_arrow_view, ConstraintSet.BOTTOM, 0);
        constraintSet.constrainHeight(R.id.chat_control_pannel, 0);
        constraintSet.setMargin(R.id.chat_control_pannel, ConstraintSet.BOTTOM, 0);
        constraintSet.applyTo(rootLayout);

        // The mode is set directly instead of through switchToMsgInputEnum, so only the text UI is
        // restored here.
        msgInputEnum = MsgInputEnum.InputEnumTextInput;
        switchToTextInputUI();
        // The soft keyboard is requested 100ms later on the main handler, giving the just-applied
        // constraints a chance to lay out first.
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                delayToShowKeyboard();
            }
        }, 100);
    }

    private void delayToShowKeyboard() {
        ConversationActivity baseActivity = getBaseActivity();
        baseActivity.showSoftInputFromWindow(editText);
    }

    /**
     * Rotates the switcher button from its current angle to 0 degrees (up) or 180 degrees (down)
     * over 250ms, so repeated calls toward the same side don't visibly spin it.
     */
    private void showArrowDirection(boolean isUp) {
        ConversationActivity baseActivity = getBaseActivity();
        ChatArrawView arrawView = baseActivity.getChatArrawView();
        View switcherBtn = arrawView.getSwitcherBtn();

        if (isUp) {
            AnimatorSet set = new AnimatorSet();
            set.setDuration(250);
            set.playTogether(ObjectAnimator.ofFloat(switcherBtn, "rotation", switcherBtn.getRotation(), 0f));
            set.start();
        } else {
            AnimatorSet set = new AnimatorSet();
            set.setDuration(250);
            set.playTogether(ObjectAnimator.ofFloat(switcherBtn, "rotation", switcherBtn.getRotation(), 180f));
            set.start();
        }
    }

}
