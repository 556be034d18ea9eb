/*
 * Static HTTP helpers: one opens a GET connection, two send a POST with a form or JSON body
 * through Apache HttpClient, and two read a response body into a string. Failures are caught and
 * printed rather than thrown, so the request helpers return null and the readers return whatever
 * text was read, possibly empty. NetworkTask picks the reader that matches the object a request
 * helper returned.
 */
package app.network;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpHelper {

    /**
     * One extra request header for postJson; entries are added in array order.
     */
    public static class HeaderPair {
        public String name;
        public String value;
    }

    public static HttpURLConnection openGetConnection(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) (new URL(url)).openConnection();
            conn.setRequestMethod("GET");
            // connect() sends the request, and the caller reads the status and body from the
            // returned open connection. Any failure, such as a malformed URL, gives null.
            conn.connect();
            return conn;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static HttpResponse postForm(String url, List<NameValuePair> params) {
        if (url == null || params == null) {
            return null;
        }
        try {
            // A new client is made per call, so no connection or cookie state is shared between
            // requests.
            HttpClient client = new DefaultHttpClient();
            HttpPost poster = new HttpPost(url);
            poster.setEntity(new UrlEncodedFormEntity(params));
            return client.execute(poster);
        } catch (Exception ex) {
            System.out.println(ex.toString());
        }
        return null;
    }

    public static HttpResponse postJson(String url, org.json.JSONObject json, HeaderPair[] headers) {
        if (url == null || json == null) {
            return null;
        }
        try {
            HttpClient client = new DefaultHttpClient();
            HttpPost poster = new HttpPost(url);
            // A null array means no extra headers; a null entry inside it throws, which is caught
            // and gives null.
            if (headers != null) {
                for (HeaderPair header : headers) {
                    poster.addHeader(header.name, header.value);
                }
            }
            StringEntity entity = new StringEntity(json.toString());
            // The type is set on the entity, which the client sends as the Content-Type header.
            entity.setContentType("application/json");
            poster.setEntity(entity);
            return client.execute(poster);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static String readConnectionBody(HttpURLConnection connection) {
        InputStream is = null;
        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();
        try {
            is = connection.getInputStream();
            reader = new BufferedReader(new InputStreamReader(is));
            String line;
            // readLine strips line breaks, so a body "a\nb" comes back as "ab".
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Both the stream and its reader are closed; an error here is only printed.
            try {
                if (is != null) {
                    is.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        String response = sb.toString();
        Log.d("HttpPosterParser", response);
        return sb.toString();
    }

    public static String readResponseBody(HttpResponse response) {
        InputStream is = null;
        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();
        try {
            is = response.getEntity().getContent();
            reader = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return sb.toString();
    }
}
