package com.example.lecturasessa;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Calls the web service. When the system property {@value #SERVER} is set (for example
 * http://127.0.0.1:8080), every request goes to that server with its path kept.
 */
public class ServiceHandler {

    public static final String SERVER = "lecturasessa.server";

    /**
     * Sends params URL-encoded in the query string. method is GET (1), the one the app uses.
     * Returns the response body, or null when the server can't be reached.
     */
    public String makeServiceCall(String url, int method, List<NameValuePair> params) {
        try {
            String address = url;
            String server = System.getProperty(SERVER);
            if (server != null) {
                address = server + new URL(url).getPath();
            }
            StringBuilder query = new StringBuilder();
            for (NameValuePair param : params) {
                // The first pair opens with "?" and the rest join with "&", so an empty params
                // list adds no query at all. Names and values must not be null, since
                // URLEncoder.encode throws NullPointerException, which is not caught here.
                query.append(query.length() == 0 ? "?" : "&")
                        .append(URLEncoder.encode(param.getName(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(address + query).openConnection();
            // HttpURLConnection throws IOException here for 4xx and 5xx statuses, so those also
            // end in null.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                // Always decoded as UTF-8, whatever Content-Type the server sends.
                return body.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Logs the url the caller gave, not the rewritten address.
            Log.e("ServiceHandler", "makeServiceCall " + url, e);
            return null;
        }
    }
}
