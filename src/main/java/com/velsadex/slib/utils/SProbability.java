package com.velsadex.slib.utils;

import java.util.List;
import java.util.Random;

/**
 * Picks an index at random, each index as likely as its weight among all the weights.
 */
public class SProbability {
    private static final Random sRandom = new Random();

    private final List<Integer> mWeights;

    public SProbability(List<Integer> weights) {
        mWeights = weights;
    }

    /**
     * -1 when no weight is above zero.
     */
    public int elect() {
        int total = 0;
        for (int w : mWeights) total += Math.max(w, 0);
        if (total <= 0) return -1;

        int r = sRandom.nextInt(total);
        for (int i = 0; i < mWeights.size(); i++) {
            r -= Math.max(mWeights.get(i), 0);
            if (r < 0) return i;
        }
        return -1;
    }
}
