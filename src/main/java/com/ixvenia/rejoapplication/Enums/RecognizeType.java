package com.ixvenia.rejoapplication.Enums;

/**
 * What a recognised speech word does; compared with SpeechItem.type. Words added to the first
 * word group get type 0 (on) and to the second type 1 (off), as SpeechWordEditActivity does.
 */
public enum RecognizeType {
    RecognizeTypeOn(0),
    RecognizeTypeOff(1),
    RecognizeTypeModel(2),
    RecognizeTypeNext(3),
    RecognizeTypePre(4);

    private final int code;

    RecognizeType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
