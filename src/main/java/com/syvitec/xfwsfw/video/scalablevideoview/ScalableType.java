package com.syvitec.xfwsfw.video.scalablevideoview;

/**
 * How a ScalableTextureView fits its content into the view.
 */
public enum ScalableType {
    /**
     * Keeps the content's aspect ratio and fills the view, cutting off what overflows.
     */
    CENTER_CROP
}
