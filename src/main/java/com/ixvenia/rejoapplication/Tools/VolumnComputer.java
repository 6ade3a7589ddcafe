/*
 * Scales an RMS value against a reference taken from VolumnPointers at the level in
 * Constants.systemVolumn, where 0 counts as 15 and values above 15 clamp to 15. At or above the
 * reference it gives 1.0; otherwise it gives 1 minus the gap over a 10, 20 or 30 window. For
 * example, reference -10 and rms -25 give 0.25.
 */
package com.ixvenia.rejoapplication.Tools;

public class VolumnComputer {

    static public int[] VolumnPointers = new int[] {
            -96, -60,  -55, -50,  -45,  -42, -40, -35,
            -35, -30,  -30, -25,  -20,  -20, -15, -10
    };

    static public float getIntensityByRMS(int rms) {


        int volumn = Constants.systemVolumn == 0 ? 15 : Constants.systemVolumn;
        int level = Math.min(volumn, 15);
        int settingPower = VolumnPointers[level];

        int minSettingPower = 30;

        int diff = settingPower - rms;
        if (diff < 0) {
            return 1.0f;
        }

        if (diff > 0 && diff <= 10) {
            minSettingPower = 10;
        } else if (diff > 10 && diff <= 20) {
            minSettingPower = 20;
        }

        int currentPowerMinus = settingPower - minSettingPower;
        return (float) (rms - currentPowerMinus) / minSettingPower;
    }
}
