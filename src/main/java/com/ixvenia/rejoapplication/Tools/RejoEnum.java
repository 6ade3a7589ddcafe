package com.ixvenia.rejoapplication.Tools;

/**
 * The app's shared enums. Codes that are stored (prefs, databases, JSON) start at 0, the value a
 * missing pref reads as.
 */
public class RejoEnum {

    // which channel of a two-channel device is driven
    public enum DeviceControlType {
        DeviceControlTypeA,
        DeviceControlTypeB,
        DeviceControlTypeAB
    }

    // one channel or two
    public enum DeviceType {
        DeviceTypeSigle,
        DeviceTypeTwo
    }

    // the mode a control screen is in
    public enum MenuIndex {
        MenuIndex_None,
        MenuIndex_Recording,
        MenuIndex_Baozou,
        MenuIndex_Playing
    }

    // where a model comes from; the model table stores these as 0..3 itself
    public enum ModelSourceType {
        ModelSourceTypeJindian,
        ModelSourceTypeCreated,
        ModelSourceTypeDownload,
        ModelSourceTypeSync
    }

    // loop mode of the model player, stored under "system"/"loopMode"
    public enum PlayLoopMode {
        PlayLoopModeSingle(0),
        PlayLoopModeShunxu(1),
        PlayLoopModeSuiji(2);

        private final int code;

        PlayLoopMode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    // loop mode of the music player, stored under "setting"/"loop_mode"
    public enum MusicLoop {
        MusicLoopDan(0),
        MusicLoopShun(1),
        MusicLoopRandom(2);

        private final int code;

        MusicLoop(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        // an unknown code gives MusicLoopDan
        public static MusicLoop getMusicLoopByCode(int code) {
            for (MusicLoop loop : values()) {
                if (loop.code == code) {
                    return loop;
                }
            }
            return MusicLoopDan;
        }
    }

    // what an alarm plays; AlramInfo and AlramDBHelper map 1 to model and 2 to sound
    public enum AlramType {
        AlramTypeNone(0),
        AlramTypeModel(1),
        AlramTypeSound(2);

        private final int code;

        AlramType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    // chat cell view types; an unknown message type (view type 0) is drawn as incoming text
    public enum MsgViewTypeEnum {
        MsgViewTypeTextLeft(0),
        MsgViewTypeTextRight(1),
        MsgViewTypeVoiceLeft(2),
        MsgViewTypeVoiceRight(3),
        MsgViewTypeImageLeft(4),
        MsgViewTypeImageRight(5),
        MsgViewTypeModelLeft(6),
        MsgViewTypeModelRight(7),
        MsgViewTypeAlramLeft(8),
        MsgViewTypeAlramRight(9),
        MsgViewTypeNetcallLeft(10),
        MsgViewTypeNetcallRight(11),
        MsgViewTypeTip(12);

        private final int code;

        MsgViewTypeEnum(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
