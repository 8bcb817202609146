// Stand-in for the maker's common library (com.tallarix.common), written from its callers in this project.
package com.tallarix.common.util.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * HTTP GET through HttpURLConnection.
 */
public class HttpUtils {

    private HttpUtils() { }

    /**
     * Opens, but does not connect, a GET connection with the given timeouts in milliseconds.
     */
    public static HttpURLConnection setupHttpGetConnection(URL url, int connectTimeout, int readTimeout)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        return connection;
    }

    /**
     * @return the body of a successful (2xx) answer as UTF-8 text
     * @throws IOException if the server cannot be reached or answers with another status
     */
    public static String doHttpGet(URL url, int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = setupHttpGetConnection(url, connectTimeout, readTimeout);
        try {
            int status = connection.getResponseCode();
            if (status / 100 != 2) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            try (InputStream body = connection.getInputStream()) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int read; (read = body.read(buffer)) != -1; ) {
                    text.write(buffer, 0, read);
                }
                return new String(text.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }
}
