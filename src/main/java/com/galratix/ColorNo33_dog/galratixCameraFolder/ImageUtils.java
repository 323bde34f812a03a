/*
 * Loads pictures from a content Uri. loadSampledBitmap decodes a picture, shrunk by an even sample
 * factor when it has more than 345601 pixels. readExifRotation returns the clockwise angle stored
 * in the picture's EXIF orientation tag, so a caller can rotate the decoded bitmap upright.
 */
package com.galratix.ColorNo33_dog.galratixCameraFolder;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {
    public static Bitmap loadSampledBitmap(Context ctx, Uri imgUri) {
        ContentResolver cr = ctx.getContentResolver();
        InputStream is = null;
        Bitmap ret = null;
        try {
            is = cr.openInputStream(imgUri);
            // get image size
            BitmapFactory.Options ops = new BitmapFactory.Options();
            // The first pass reads only the dimensions, which uses up the stream, so it is closed
            // and opened again for the real decode.
            ops.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, ops);
            assert is != null;
            is.close();
            is = cr.openInputStream(imgUri);
            int pixelCount = ops.outWidth * ops.outHeight;
            // resize
            if (345601 < pixelCount) {
                ops = new BitmapFactory.Options();
                // サイズ調整で深刻な画質劣化が起きないギリギリの係数を求める
                int resizeRate = (int) Math.max(Math.ceil(Math.sqrt(pixelCount / 345601)), 2);
                // 係数に応じて可能な限りの調整を行う
                resizeRate = (int) Math.ceil((double)resizeRate / 2);
                resizeRate = resizeRate * 2;
                ops.inSampleSize = resizeRate;
                ret = BitmapFactory.decodeStream(is, null, ops);
            } else {
                ret = BitmapFactory.decodeStream(is);
            }
            // close
            is.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }
    public static int readExifRotation (Context ctx, Uri imgUri) {
        ExifInterface exifLoad;
        // IOExceptionはExif付加失敗なので回転処理をしない0で返す
        try {
            // A content URI's path is no file, so from SDK 24 the EXIF is read from the resolver's stream.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try (InputStream is = ctx.getContentResolver().openInputStream(imgUri)) {
                    exifLoad = new ExifInterface(is);
                }
            } else {
                exifLoad = new ExifInterface(imgUri.getPath());
            }
        } catch (IOException e) {
            // Any failure to read the EXIF data counts as no rotation.
            return 0;
        }
        // A missing tag reads as undefined and yields 0, and so do flipped or transposed
        // orientations; only the three plain rotations give a non-zero angle.
        switch (exifLoad.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }
}
