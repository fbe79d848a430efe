/*
 * Builds a URL-encoded form from a list of name/value pairs, POSTs it with 30-second connect and
 * read timeouts, and reads the whole reply into a string. It keeps no state between calls, so each
 * call opens and closes its own connection.
 */
package weldefen.android.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

public class HttpConnection {

    private static final String CHARSET = "UTF-8";

    private static final int TIMEOUT = 30000;

    /**
     * Posts the pairs as a UTF-8 form and returns the reply's body. A failed connection or an
     * answer other than 200 throws an IOException.
     */
    public static String syncConnect(String url, List<NameValuePair> params) throws IOException {
        // Pairs are joined with '&' and each name and value is encoded as UTF-8, e.g. ("a","x
        // y"),("b",null) gives "a=x+y&b=". A null value leaves the value empty, and an empty list
        // sends an empty body.
        StringBuilder form = new StringBuilder();
        for (NameValuePair pair : params) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(pair.getName(), CHARSET)).append('=');
            if (pair.getValue() != null) {
                form.append(URLEncoder.encode(pair.getValue(), CHARSET));
            }
        }
        // The connection is opened before the try so that the finally block disconnects it on
        // every path, the error throw included.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET);
            OutputStream out = conn.getOutputStream();
            out.write(form.toString().getBytes(CHARSET));
            out.close();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode() + " from " + url);
            }
            InputStream in = conn.getInputStream();
            // The body is decoded as UTF-8 only once every byte is in, so a multi-byte character
            // split across two 4096-byte reads stays whole.
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
            in.close();
            return body.toString(CHARSET);
        } finally {
            conn.disconnect();
        }
    }
}
