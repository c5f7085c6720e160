package com.dorvatia.utils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helpers to read files from the app's storage.
 */
public class FileUtils {

    /**
     * Returns the whole text of the file, read as UTF-8. A missing or unreadable file throws.
     */
    public static String getJsonFromFile(String path) throws IOException {
        InputStream is = new FileInputStream(path);
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8 * 1024];
            int read;
            while ((read = is.read(buffer)) != -1) {
                bos.write(buffer, 0, read);
            }
            return bos.toString("UTF-8");
        } finally {
            is.close();
        }
    }
}
