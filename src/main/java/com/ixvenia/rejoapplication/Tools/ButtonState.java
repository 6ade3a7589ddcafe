package com.ixvenia.rejoapplication.Tools;

// look of a TouchButton or CheckButton
public enum ButtonState {
    STATE_NORMAL,
    STATE_HIGHLIGHT,
    STATE_SELECTED
}
