/*
 * Persists a Bitmap to a file and reads it back. save compresses the bitmap to PNG bytes, turns
 * them into a Base64 string and writes that string as one serialized Java object. load reads that
 * object, casts it to String and decodes it back into a Bitmap, so load only accepts files written
 * by save.
 */
package com.galratix.ColorNo33_dog.galratixCameraFolder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class BitmapStore implements Serializable {

    public static void save(Bitmap bitmap, String fileName) throws IOException {
        try (FileOutputStream fileOutputStream = new FileOutputStream(fileName);
             ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream)) {

            // The bitmap is fully encoded in memory before anything is written, so an encoding
            // failure leaves only the stream header in the file.
            objectOutputStream.writeObject(encode(bitmap));

            objectOutputStream.flush();
        }
    }


    public static Bitmap load(String fileName) throws IOException, ClassNotFoundException {
        try (FileInputStream fileInputStream = new FileInputStream(fileName);
             ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream)) {

            // The cast throws ClassCastException if the file holds any serialized object other
            // than a String.
            String img = (String) objectInputStream.readObject();

            return decode(img);
        }
    }


    private static String encode(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect on the result.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] bytes = byteArrayOutputStream.toByteArray();

        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }


    private static Bitmap decode(String base64Encoded) {
        byte[] bytes = Base64.decode(base64Encoded, Base64.DEFAULT);

        // decodeByteArray returns null when the bytes are not a decodable image, and load passes
        // that null on to its caller.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
