/*
 * Sends a JSON body with POST or PUT and turns the reply into a Response holding the status code,
 * status text, body text and headers. send opens one connection per call, writes the body as
 * UTF-8, reads the reply from the input stream for codes below 400 and from the error stream
 * otherwise, and always disconnects. No state is shared between calls apart from the fixed
 * timeout.
 */
package co.ralbevio.mobile.push.sdk.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * JSON requests to the server over HttpURLConnection. Called from job and alarm threads.
 */
public class HttpHelper {
    /**
     * Applies to both connecting and reading, so a stalled request gives up after 30 seconds at
     * either stage with an IOException.
     */
    private static final int TIMEOUT_MILLIS = 30 * 1000;

    public static Response postJson(String url, String jsonBody) throws IOException {
        return send("POST", url, jsonBody);
    }

    public static Response putJson(String url, String jsonBody) throws IOException {
        return send("PUT", url, jsonBody);
    }

    private static Response send(String method, String url, String jsonBody) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // A null body sends no payload; only a non-null body turns on output and opens the
            // request stream.
            if (jsonBody != null) {
                connection.setDoOutput(true);
                // The try-with-resources closes the output stream, which finishes the request body
                // before the status is asked for.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(jsonBody.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // getInputStream throws for error statuses, hence the split; a 404 is read from the
            // error stream, which can be null, and read turns that into "".
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            // The Response is built before the finally block disconnects, because its constructor
            // copies the header fields from the live connection.
            return new Response(code, connection.getResponseMessage(), read(in), connection);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads the stream to its end as UTF-8 text and closes it; no stream reads as "".
     */
    public static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            // Text is decoded only once the whole stream is buffered, so a multibyte UTF-8
            // character split across two 4096-byte reads stays intact.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        }
    }

    /**
     * The response message is the body, "" when there is none; the HTTP response message is the
     * status text.
     */
    public static class Response {
        private final int httpResponseCode;
        private final String httpResponseMessage;
        private final String responseMessage;
        private final Map<String, List<String>> headers;

        Response(int httpResponseCode, String httpResponseMessage, String responseMessage, HttpURLConnection connection) {
            this.httpResponseCode = httpResponseCode;
            this.httpResponseMessage = httpResponseMessage;
            this.responseMessage = responseMessage;
            this.headers = connection.getHeaderFields();
        }

        public int getHttpResponseCode() {
            return httpResponseCode;
        }

        public String getHttpResponseMessage() {
            return httpResponseMessage;
        }

        public String getResponseMessage() {
            return responseMessage;
        }

        /**
         * 200, 202 and 204 count as success.
         */
        public boolean isSuccess() {
            // Other 2xx codes, such as 201, count as failure here.
            return httpResponseCode == HttpURLConnection.HTTP_OK || httpResponseCode == HttpURLConnection.HTTP_ACCEPTED
                    || httpResponseCode == HttpURLConnection.HTTP_NO_CONTENT;
        }

        /**
         * Null when the header is absent. Names match regardless of case.
         */
        public String getHttpResponseHeaderValue(String name) {
            // A linear scan, because the stored keys may differ in case from name; the status line
            // sits under a null key, which equalsIgnoreCase never matches.
            for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                if (name.equalsIgnoreCase(header.getKey()) && !header.getValue().isEmpty()) {
                    return header.getValue().get(0);
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return httpResponseCode + " " + httpResponseMessage + ": " + responseMessage;
        }
    }
}
