/*
 * Having one abstract method, it can be implemented with a lambda.
 */
package com.ixtavik.cutpasteerasebgchanger.extra;

import android.view.MotionEvent;

/**
 * Passes the raw touch events of a canvas layer on to the screen that hosts it.
 */
public interface StickerTouchListener {
    void onTouch(MotionEvent event);
}
