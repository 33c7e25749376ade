/*
 * Wraps a PanoramaView built in onCreateView and passes the fragment's resume, pause and view
 * destruction on to it. Of the view's callbacks, only load errors are forwarded, to the error
 * listener. The ready listener is called from onViewCreated, when the view exists, so setPosition
 * and setHeading work from that call until onDestroyView. Listeners set after the view is created
 * miss that readiness call.
 */
package com.yw.maputils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.baidu.lbsapi.panoramaview.PanoramaView;
import com.baidu.lbsapi.panoramaview.PanoramaViewListener;
import com.yw.model.YWLatLng;

/**
 * Hosts a street panorama (here the panorama SDK's stand-in view). It reports when it is ready
 * for a position, and the errors of loading one.
 */
public class PanoramaFragment extends Fragment {

    public interface PanoramaReadyListener {
        void onPanoramaReady();
    }

    public interface PanoramaErrorListener {
        void onPanoramaError(String message);
    }

    private PanoramaView panoramaView;
    private PanoramaReadyListener readyListener;
    private PanoramaErrorListener errorListener;

    public void setPanoramaReadyListener(PanoramaReadyListener listener) {
        readyListener = listener;
    }

    public void setPanoramaErrorListener(PanoramaErrorListener listener) {
        errorListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built in code with no attribute set, and returned as the fragment's whole view.
        panoramaView = new PanoramaView(inflater.getContext(), null);
        panoramaView.setPanoramaViewListener(new PanoramaViewListener() {
            @Override
            public void onLoadPanoramaError(String message) {
                // With no error listener set, a load error is dropped.
                if (errorListener != null)
                    errorListener.onPanoramaError(message);
            }

            @Override
            public void onLoadPanoramaBegin() {
            }

            @Override
            public void onLoadPanoramaEnd(String description) {
            }

            @Override
            public void onDescriptionLoadEnd(String description) {
            }

            @Override
            public void onMessage(String message, int type) {
            }

            @Override
            public void onCustomMarkerClick(String key) {
            }

            @Override
            public void onMoveStart() {
            }

            @Override
            public void onMoveEnd() {
            }
        });
        return panoramaView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs each time a new view is created, so a fragment whose view is rebuilt reports
        // readiness again.
        if (readyListener != null)
            readyListener.onPanoramaReady();
    }

    @Override
    public void onResume() {
        super.onResume();
        panoramaView.onResume();
    }

    @Override
    public void onPause() {
        // The panorama pauses before the fragment's own pause.
        panoramaView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The view is destroyed before super.onDestroyView; setPosition or setHeading after this
        // reaches a destroyed view.
        panoramaView.destroy();
        super.onDestroyView();
    }

    public void setPosition(YWLatLng position) {
        // The view takes longitude first and latitude second.
        panoramaView.setPanorama(position.longitude, position.latitude);
    }

    /** Degrees clockwise from north. */
    public void setHeading(float heading) {
        panoramaView.setPanoramaHeading(heading);
    }
}
