/*
 * Callback reporting menu clicks by int index and menu changes as a RejoEnum.MenuIndex.
 */
package com.ixvenia.rejoapplication.Interfaces;

import com.ixvenia.rejoapplication.Tools.RejoEnum;

public interface PumpControlPannelListener {
    public void menuClickAtIndex(int index);
    public void menuIndexChange(RejoEnum.MenuIndex index);
}
