/*
 * Writes a bitmap as a PNG file into the app's cache directory, which setupExternalCacheDir picks.
 * The write happens inside the constructor, so building an ImageSaver is the save itself. The
 * fields only keep the bitmap and the file name used by that call. IO errors are printed and the
 * constructor returns normally either way.
 */
package com.dorvatia.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageSaver {
    String imageName;
    Bitmap image;

    public ImageSaver(Bitmap image, String imageName, Context context) {
        this.image = image;
        this.imageName = imageName;

        saveImage(context);
    }

    private void saveImage(Context context) {
        File direccion = setupExternalCacheDir(context);
        // mkdirs returns false when the directory already exists; that result is ignored here.
        direccion.mkdirs();

        Log.i("Rubio", "imageName: " + imageName);
        File archivo = new File(direccion, imageName);
        try {
            // If the file already exists, createNewFile leaves it, and the FileOutputStream
            // truncates it, so the new image replaces the old one.
            archivo.createNewFile();
            OutputStream os = new FileOutputStream(archivo);
            try {
                // PNG is lossless, so compress ignores the quality value 90.
                image.compress(Bitmap.CompressFormat.PNG, 90, os);
            } finally {
                // Closing in finally releases the file even when compress throws.
                os.close();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the external cache when storage is mounted and the internal files directory otherwise,
     * or when the system has no external cache directory to give.
     * Before Froyo the cache path is built by hand.
     */
    public static File setupExternalCacheDir(Context context) {
        File extCacheDir;
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                extCacheDir = context.getExternalCacheDir();
                if (extCacheDir == null) {
                    extCacheDir = context.getFilesDir();
                }
            } else {
                extCacheDir = new File(
                        Environment.getExternalStorageDirectory(),
                        "/Android/data/" + context.getPackageName()
                                + "/cache/");
                extCacheDir.mkdirs();
            }
        } else {
            extCacheDir = context.getFilesDir();
        }
        return extCacheDir;
    }

}
