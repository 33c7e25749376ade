/*
 * Rewrites an image in external storage as an upright, downscaled PNG. processAndSaveImage reads
 * the EXIF rotation from the original file, decodes a subsampled copy, rotates it and then
 * overwrites the same file, so the EXIF read must come first. saveBitmap also keeps the written
 * file in the static tempFile, which all calls share.
 */
package com.galletro.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

    private static File tempFile;

    /**
     * Only the three plain rotation tags map to degrees; flipped, transposed, normal or absent
     * tags give 0, and so does a file ExifInterface cannot open.
     */
    public static int getExifRotation(String path) {
        ExifInterface exif;
        try {
            exif = new ExifInterface(path);
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }

        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        int type = 0;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                type = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                type = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                type = 270;
                break;
        }
        return type;
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int rotation) {
        if (rotation != 0 && bitmap != null) {
            Matrix matrix = new Matrix();
            // Rotates about the centre; createBitmap sizes the result to the rotated bounds, so 90
            // or 270 swaps width and height.
            matrix.setRotate(rotation, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
            Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // The source is recycled, so callers must use only the returned bitmap after a
            // non-zero rotation; with 0 the same object comes back.
            if (bitmap != null) {
                bitmap.recycle();
            }
            return newBitmap;
        } else {
            return bitmap;
        }
    }

    public static Bitmap decodeSampledBitmap(File file, int outputWidth) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This pass reads only outWidth and outHeight and consumes the stream, which is why a
            // second FileInputStream is opened below.
            options.inJustDecodeBounds = true;
            FileInputStream fis = new FileInputStream(file);
            BitmapFactory.decodeStream(fis, null, options);

            fis.close();

            if (outputWidth <= 0) {
                outputWidth = 70;
            }

            int sampleSize = 1;
            int width = options.outWidth;
            int height = options.outHeight;
            // Halves while both sides stay at least outputWidth, then the step below backs off one
            // halving. Example: 4000x3000 at 100 loops to sampleSize 16 (250x187), then uses 8,
            // decoding about 500x375.
            while (width / 2 >= outputWidth && height / 2 >= outputWidth) {
                width /= 2;
                height /= 2;
                sampleSize *= 2;
            }

            if (sampleSize >= 2) {
                sampleSize = sampleSize / 2;
            }

            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;

            fis = new FileInputStream(file);
            Bitmap bitmap = BitmapFactory.decodeStream(fis, null, options);
            fis.close();

            return bitmap;
        } catch (FileNotFoundException e) {

        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached for a missing file, silently, or after a logged read error.
        return null;
    }


    private static void saveBitmap(Bitmap bitmap, String fileName) {
        tempFile = new File(Environment.getExternalStorageDirectory(), fileName);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(tempFile);
            // PNG is lossless, so the quality value 50 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 50, fos);
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void processAndSaveImage(String fileName) {
        String path = Environment.getExternalStorageDirectory() + "/" + fileName;
        int rotation = getExifRotation(path);

        Bitmap bitmap = decodeSampledBitmap(new File(Environment.getExternalStorageDirectory(),
                fileName), 100);
        bitmap = rotateBitmap(bitmap, rotation);
        // A file that is missing or cannot be decoded is left as it is.
        if (bitmap != null) {
            saveBitmap(bitmap, fileName);
        }
    }
}
