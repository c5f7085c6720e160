package com.dorvatia.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * One answer cell of an operation or problem. It keeps the digit typed into it; the digit's image
 * is set separately by OperationResolver.
 */
public class ResultImageView extends ImageView {

    /**
     * Marks a cell nothing has been typed into yet.
     */
    private static final int EMPTY_VALUE = -1;

    private int value = EMPTY_VALUE;

    public ResultImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The digit typed, 0 to 9, or -1 while the cell is empty.
     */
    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
