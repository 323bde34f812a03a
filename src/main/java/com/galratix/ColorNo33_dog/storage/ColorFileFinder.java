/*
 * Searches the external media store for files whose title matches "%_colBN33%". It keeps only rows
 * with no MIME type whose full path ends with "_colBN33", and returns their paths in a new list.
 * The colorFiles argument is not read.
 */
package com.galratix.ColorNo33_dog.storage;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.util.ArrayList;

public class ColorFileFinder {
    // 名前が_colBN33で終わるファイルのパスを端末内から集める
    public static ArrayList<String> findColorFiles(Context context, ArrayList<String> colorFiles) {
        ArrayList<String> paths = new ArrayList<>();
        ContentResolver cr = context.getContentResolver();
        // ストレージ下のcolファイルを検索
        //noinspection ConstantConditions
        try (Cursor cursor= cr.query(
                Uri.parse("content://media/external/file"), null,
                MediaStore.Files.FileColumns.TITLE + " LIKE ?", new String[] {"%_colBN33%"}, null)) {
            // The query can return null, in which case the empty list is returned.
            if (cursor != null) {
                final int columnMimeType= cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE);
                final int columnData= cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                while (cursor.moveToNext()) {
                    if (cursor.getString(columnMimeType) == null) {
                        // MIMEタイプの無いファイルのみ
                        final String path= cursor.getString(columnData);
                        // The suffix test is on the full data path, so only names ending exactly
                        // in "_colBN33", with no extension, are kept.
                        if(path.endsWith("_colBN33")){
                            paths.add(path);
                        }
                    }
                }
            }
        }
        catch (RuntimeException e) {
            // Any RuntimeException from the query or cursor yields whatever was collected so far;
            // the cursor is closed on that path too.
            Log.i("hogehoge","error");
            e.printStackTrace();
        }
        return paths;
    }

}
