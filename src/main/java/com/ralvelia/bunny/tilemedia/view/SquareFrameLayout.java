/*
 * A FrameLayout that can copy one dimension of its measure spec onto the other, so the layout is
 * measured square. The basis attribute picks the direction: 1 follows the width, 2 follows the
 * height, and any other value, including the default 0, measures normally.
 */
package com.ralvelia.bunny.tilemedia.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.ralvelia.bunny.tilemedia.R;

public class SquareFrameLayout extends FrameLayout {

    public SquareFrameLayout(Context context) {
        this(context, null);
    }

    public SquareFrameLayout(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    private int basis;

    public SquareFrameLayout(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }


    private void init (Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.SquareFrameLayout);
            basis = styledAttrs.getInteger(R.styleable.SquareFrameLayout_basis, 0);
            styledAttrs.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The copied size keeps the target dimension's own mode. For example, width EXACTLY 400
        // with height AT_MOST 900 and basis 1 becomes height AT_MOST 400.
        if (basis == 1) {
            int parentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.getMode(heightMeasureSpec));

        } else if (basis == 2) {
            int parentHeight = View.MeasureSpec.getSize(heightMeasureSpec);
            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(parentHeight, View.MeasureSpec.getMode(widthMeasureSpec));

        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
