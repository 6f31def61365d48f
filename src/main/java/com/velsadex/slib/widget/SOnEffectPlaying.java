/*
 * Callback that STipTextView invokes after its tip hides on its own.
 */
package com.velsadex.slib.widget;

public interface SOnEffectPlaying {
    void finished();
}
