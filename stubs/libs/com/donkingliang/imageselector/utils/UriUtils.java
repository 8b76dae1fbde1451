// Stand-in for the image selector library (com.donkingliang.imageselector), written from the app's call sites.
package com.donkingliang.imageselector.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class UriUtils {
    // The MediaStore content Uri of the image at path, or a file Uri when MediaStore does not know it.
    // The app also passes the addresses of pictures already on the server: those stay as they are.
    public static Uri getImageContentUri(Context context, String path) {
        if (path.contains("://")) {
            return Uri.parse(path);
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media._ID},
                    MediaStore.Images.Media.DATA + "=?", new String[]{path}, null);
            if (cursor != null && cursor.moveToFirst()) {
                return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
            }
        } catch (SecurityException ignored) {
            // No read access to MediaStore: fall through to the file Uri.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return Uri.fromFile(new File(path));
    }
}
