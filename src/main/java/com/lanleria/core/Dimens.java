package com.lanleria.core;

import com.lanleria.trawler.R;

/**
 * Dimension resources of the core library (float values for Resources.getValue).
 */
public class Dimens {
    public static final int weightSmall = R.dimen.core_weight_small;
    public static final int weightMedium = R.dimen.core_weight_medium;
    public static final int weightLarge = R.dimen.core_weight_large;
}
