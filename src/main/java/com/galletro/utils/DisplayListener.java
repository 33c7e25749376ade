package com.galletro.utils;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Fades a loaded image in the first time its address is shown; later displays (from the cache)
 * appear at once.
 */
public class DisplayListener extends SimpleImageLoadingListener {

    /**
     * Addresses already faded in, shared by every listener for the life of the process; add()
     * answers false for a repeat.
     */
    private static final Set<String> shown = Collections.synchronizedSet(new HashSet<String>());

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // add() comes last so a null bitmap or a view that is no ImageView never marks its address
        // as shown.
        if (loadedImage != null && view instanceof ImageView && shown.add(imageUri)) {
            FadeInBitmapDisplayer.animate((ImageView) view, 500);
        }
    }
}
