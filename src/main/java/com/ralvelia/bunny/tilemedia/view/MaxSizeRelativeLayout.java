/*
 * A RelativeLayout that caps its measured width and height at sizes given in XML attributes. The
 * constructors chain into the three-argument form, which reads the caps once. onMeasure then
 * shrinks any larger incoming size before normal measuring.
 */
package com.ralvelia.bunny.tilemedia.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.ralvelia.bunny.tilemedia.R;

public class MaxSizeRelativeLayout extends RelativeLayout {

    public MaxSizeRelativeLayout(Context context) {
        this(context, null);
    }

    public MaxSizeRelativeLayout(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    private int width;
    private int height;

    public MaxSizeRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }


    private void init (Context context, AttributeSet attrs) {

        if (attrs != null) {

            // Reads the caps by position (index 0 width, index 1 height) within the styleable. A
            // missing attribute leaves 0, which means no cap.
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MaxSizeRelativeLayout, 0, 0);
            try {
                width = a.getDimensionPixelSize(0, 0);
                height = a.getDimensionPixelSize(1, 0);

            } catch(Exception e) {

            } finally {
                a.recycle();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final int specWidth;
        final int specHeight;

        // Only the size is replaced and the parent's mode is kept. For example, AT_MOST 1080 with
        // a cap of 600 becomes AT_MOST 600, while an offer of 500 passes through unchanged.
        if (width > 0 && MeasureSpec.getSize(widthMeasureSpec) > width) {
            specWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.getMode(widthMeasureSpec));
        } else specWidth = widthMeasureSpec;

        if (height > 0 && MeasureSpec.getSize(heightMeasureSpec) > height) {
            specHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.getMode(heightMeasureSpec));
        } else specHeight = heightMeasureSpec;


        super.onMeasure(specWidth, specHeight);
    }

}
