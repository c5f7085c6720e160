package com.dorvatia.utils;

import android.content.Context;
import android.util.Base64;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;

public class CustomImageDownloader extends BaseImageDownloader {

    String TAG = "CustomImageDownloader";

    public CustomImageDownloader(Context context) {
        super(context);
    }

    /**
     * Image requests to the app's media host carry a Basic Authorization header; requests to any
     * other host go without it. NO_WRAP keeps the encoded value on one line, because a line break
     * would break the header.
     */
    @Override
    protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
        String credentials = "YOUR_USERNAME:YOUR_PASSWORD";
        String base64EncodedCredentials = Base64.encodeToString(credentials.getBytes(),Base64.NO_WRAP);
        HttpURLConnection conn = super.createConnection(url, extra);
        if (url.startsWith(RubioConstants.MEDIA_URL)) {
            conn.setRequestProperty("Authorization", "Basic " + base64EncodedCredentials);
        }
        return conn;
    }
}
