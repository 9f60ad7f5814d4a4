package com.syvitec.xfwsfw.video.scalablevideoview;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * A TextureView that scales content of a given size into the view as its ScalableType says.
 */
public class ScalableTextureView extends TextureView {
    private ScalableType mScalableType;

    public ScalableTextureView(Context context) {
        super(context);
    }

    public ScalableTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScalableType(ScalableType scalableType) {
        mScalableType = scalableType;
    }

    /**
     * A TextureView stretches its content over the whole view; this transform undoes that for
     * content of videoWidth x videoHeight.
     */
    public void scaleVideoSize(int videoWidth, int videoHeight) {
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        if (mScalableType != ScalableType.CENTER_CROP || videoWidth <= 0 || videoHeight <= 0
                || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        float scale = Math.max(viewWidth / videoWidth, viewHeight / videoHeight);
        Matrix matrix = new Matrix();
        matrix.setScale(videoWidth * scale / viewWidth, videoHeight * scale / viewHeight,
                viewWidth / 2, viewHeight / 2);
        setTransform(matrix);
    }
}
