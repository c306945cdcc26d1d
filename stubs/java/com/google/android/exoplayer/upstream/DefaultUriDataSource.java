// Stand-in for ExoPlayer 1.x's DefaultUriDataSource: ExoPlayer 1.x is not served. It opens http(s)
// URIs through HttpURLConnection with the user agent, content URIs through the ContentResolver and
// any other URI as a local file path.
package com.google.android.exoplayer.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DefaultUriDataSource {
    private final Context context;
    private final String userAgent;
    private HttpURLConnection connection;
    private InputStream stream;

    public DefaultUriDataSource(Context context, String userAgent) {
        this.context = context;
        this.userAgent = userAgent;
    }

    /**
     * Takes a bare Uri, where ExoPlayer 1.x's open takes a DataSpec and returns the length, and it
     * has no asset branch, so asset URIs, which 1.x reads from the app's assets, fall to the file
     * branch here.
     */
    public void open(Uri uri) throws IOException {
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setRequestProperty("User-Agent", userAgent);
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                close();
                throw new IOException("Response code " + code + " for " + uri);
            }
            stream = connection.getInputStream();
        } else if ("content".equals(scheme)) {
            stream = context.getContentResolver().openInputStream(uri);
        } else if (uri.getPath() != null) {
            stream = new FileInputStream(uri.getPath());
        } else {
            throw new FileNotFoundException(uri.toString());
        }
    }

    public void close() throws IOException {
        try {
            if (stream != null) {
                stream.close();
            }
        } finally {
            stream = null;
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
        }
    }
}
