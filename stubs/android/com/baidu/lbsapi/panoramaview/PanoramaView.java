/*
 * Stand-in for the panorama SDK's view (the SDK cannot be had here). It shows no street imagery:
 * it is a plain panel that says what it is and draws the position and heading it was asked for.
 * A position on the globe loads (begin, then end, on the main thread); one off it is reported as
 * an error. Only the members the app calls.
 */
package com.baidu.lbsapi.panoramaview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

public class PanoramaView extends View {

    /** The image definitions the app asks for. */
    public enum ImageDefinition {
        ImageDefinitionMiddle
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private PanoramaViewListener listener;
    private double lng;
    private double lat;
    private float heading;
    private boolean loaded;

    public PanoramaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().density);
    }

    public void setPanoramaViewListener(PanoramaViewListener listener) {
        this.listener = listener;
    }

    /** No neighbouring panoramas exist here to link to. */
    public void setShowTopoLink(boolean show) {
    }

    /** No imagery exists here to pick a definition of. */
    public void setPanoramaImageLevel(ImageDefinition definition) {
    }

    /** Longitude first, then latitude, as the SDK takes them. */
    public void setPanorama(final double lng, final double lat) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (Math.abs(lat) > 90 || Math.abs(lng) > 180) {
                    loaded = false;
                    invalidate();
                    if (listener != null)
                        listener.onLoadPanoramaError("No panorama at " + lat + ", " + lng);
                    return;
                }
                if (listener != null)
                    listener.onLoadPanoramaBegin();
                PanoramaView.this.lng = lng;
                PanoramaView.this.lat = lat;
                loaded = true;
                invalidate();
                if (listener != null)
                    listener.onLoadPanoramaEnd(lat + "," + lng);
            }
        });
    }

    /** Degrees clockwise from north. */
    public void setPanoramaHeading(float heading) {
        this.heading = heading;
        invalidate();
    }

    /** Nothing runs in the background to pause or resume. */
    public void onPause() {
    }

    public void onResume() {
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        listener = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(0x45, 0x4F, 0x5C));
        float line = textPaint.getTextSize() * 1.4f;
        canvas.drawText("Panorama stand-in (no street imagery)", line / 2, line, textPaint);
        if (loaded) {
            canvas.drawText(String.format(Locale.US, "%.6f, %.6f", lat, lng), line / 2, 2 * line, textPaint);
            canvas.drawText(String.format(Locale.US, "heading %.0f\u00b0", heading), line / 2, 3 * line, textPaint);
        }
    }
}
