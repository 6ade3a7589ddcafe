/*
 * One constant for each input panel the chat input bar can switch to.
 */
package com.ixvenia.rejoapplication.CustomViews.ChatKeyboard;

//聊天输入栏的输入模式
public enum MsgInputEnum {
    InputEnumNone,
    InputEnumTextInput,
    InputEnumVoice,
    InputEnumMenu,
    InputEnumEmotion,
    InputEnumControl
}
