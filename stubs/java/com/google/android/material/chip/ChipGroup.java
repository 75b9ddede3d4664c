/*
 * Stand-in for com.google.android.material.chip.ChipGroup: an inflatable row of views.
 */
package com.google.android.material.chip;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * No wrapping or chip checking, unlike material.
 */
public class ChipGroup extends LinearLayout {

    public ChipGroup(Context context) {
        super(context);
    }

    public ChipGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
