// Stand-in for ExoPlayer v1's AspectRatioFrameLayout: a FrameLayout that narrows its width or its
// height so that it has the aspect ratio given to setAspectRatio.
package com.google.android.exoplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class AspectRatioFrameLayout extends FrameLayout {
    // Differences below 1% are left alone.
    private static final float MAX_ASPECT_RATIO_DEFORMATION = 0.01f;

    // Width divided by height; 0 until set, which leaves the layout as measured.
    private float videoAspectRatio;

    public AspectRatioFrameLayout(Context context) {
        super(context);
    }

    public AspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(float widthHeightRatio) {
        if (videoAspectRatio != widthHeightRatio) {
            videoAspectRatio = widthHeightRatio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        if (videoAspectRatio <= 0 || width == 0 || height == 0) {
            return;
        }
        float deformation = videoAspectRatio / ((float) width / height) - 1;
        if (Math.abs(deformation) <= MAX_ASPECT_RATIO_DEFORMATION) {
            return;
        }
        // Wider video than the frame: keep the width, lower the height; else the other way round.
        if (deformation > 0) {
            height = Math.round(width / videoAspectRatio);
        } else {
            width = Math.round(height * videoAspectRatio);
        }
        super.onMeasure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    }
}
