/*
 * Holds shared picking state: one lazily created instance, built under a class lock through a
 * volatile field, carries the current ModelInfo list and a picking flag.
 */
package com.ixvenia.rejoapplication.Tools;

import com.ixvenia.rejoapplication.DataModels.ModelInfo;

import java.util.List;

public class ModelConfig {

    private volatile static ModelConfig singleton = null;

    public static ModelConfig getInstance() {
        if (singleton == null) {
            synchronized (ModelConfig.class) {
                if (singleton == null) {
                    singleton = new ModelConfig();
                }
            }
        }

        return singleton;
    }

    public List<ModelInfo> currentModelInfos;

    public boolean isPickingModels;

    public ModelConfig() {
        super();

    }
}
