/*
 * Stand-in for the panorama SDK's listener interface (the SDK cannot be had here): the callbacks
 * PanoView implements, called by the stand-in PanoramaView.
 */
package com.baidu.lbsapi.panoramaview;

public interface PanoramaViewListener {

    void onLoadPanoramaBegin();

    void onLoadPanoramaEnd(String description);

    void onLoadPanoramaError(String message);

    void onDescriptionLoadEnd(String description);

    void onMessage(String message, int type);

    void onCustomMarkerClick(String key);

    void onMoveStart();

    void onMoveEnd();
}
