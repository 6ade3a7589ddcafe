package com.ixvenia.rejoapplication.Tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.ixvenia.rejoapplication.Tools.RejoEnum.MsgViewTypeEnum;
import com.ixvenia.rejoapplication.Tools.RejoEnum.MusicLoop;
import com.ixvenia.rejoapplication.Tools.RejoEnum.PlayLoopMode;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

/** Stored enum codes: each maps back to what was stored, and a missing pref (0) or an unknown code to the first mode. */
public class RejoEnumTest {

    @Test
    public void storedCodesMapBackAndUnknownOnesGiveTheFirstMode() {
        for (MusicLoop loop : MusicLoop.values()) {
            assertSame(loop, MusicLoop.getMusicLoopByCode(loop.getCode()));
        }
        assertSame(MusicLoop.MusicLoopDan, MusicLoop.getMusicLoopByCode(0));
        assertSame(MusicLoop.MusicLoopDan, MusicLoop.getMusicLoopByCode(7));
        // the model players read a missing "loopMode" as 0 and step Single, Shunxu, Suiji
        assertEquals(0, PlayLoopMode.PlayLoopModeSingle.getCode());
        assertEquals(1, PlayLoopMode.PlayLoopModeShunxu.getCode());
        assertEquals(2, PlayLoopMode.PlayLoopModeSuiji.getCode());
        // chat cells: each view type its own code, an unknown message (0) drawn as incoming text
        Set<Integer> viewTypes = new HashSet<>();
        for (MsgViewTypeEnum type : MsgViewTypeEnum.values()) {
            viewTypes.add(type.getCode());
        }
        assertEquals(MsgViewTypeEnum.values().length, viewTypes.size());
        assertEquals(0, MsgViewTypeEnum.MsgViewTypeTextLeft.getCode());
    }
}
