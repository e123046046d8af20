package com.dalmeria.inevent.network;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One API request for DefAPI: query parameters, form parameters and file parts, sent with Apache
 * HttpClient to {@code <base>?<query>}.
 */
public class HttpClientHelper {

    /**
     * System property that points every API call (this class and NetworkHelper's Retrofit) at one
     * base URL, e.g. "http://127.0.0.1:8080/api/".
     */
    private static final String API_PROPERTY = "inevent.api";

    private static final String UTF8 = "UTF-8";

    private final String host;
    private final List<NameValuePair> getParams = new ArrayList<NameValuePair>();
    private final List<NameValuePair> postParams = new ArrayList<NameValuePair>();
    private final Map<String, ContentBody> multipartParams = new LinkedHashMap<String, ContentBody>();

    public HttpClientHelper(String host) {
        this.host = host;
    }

    /**
     * The API base URL, ending in "/": the inevent.api property when set, otherwise
     * https://host/ + DefAPI.PATH.
     */
    public static String getBaseUrl(String host) {
        String api = System.getProperty(API_PROPERTY);
        if (api != null && api.length() > 0) {
            return api;
        }
        return "https://" + host + "/" + DefAPI.PATH;
    }

    public void addParamForGet(String key, String value) {
        getParams.add(new BasicNameValuePair(key, value));
    }

    public void addParamForPost(String key, String value) {
        postParams.add(new BasicNameValuePair(key, value));
    }

    public void addParamForMultipart(String key, File file) {
        multipartParams.put(key, new FileBody(file));
    }

    /**
     * The bytes are sent under the file name given as the "name" query parameter (callers add it
     * first), or under the key when there is none.
     */
    public void addParamForMultipart(String key, ByteArrayOutputStream stream) {
        String filename = key;
        for (NameValuePair pair : getParams) {
            if (pair.getName().equals("name")) {
                filename = pair.getValue();
            }
        }
        multipartParams.put(key, new InputStreamBody(new ByteArrayInputStream(stream.toByteArray()), filename));
    }

    public List<NameValuePair> getParams() {
        return getParams;
    }

    public List<NameValuePair> postParams() {
        return postParams;
    }

    public String getURI() {
        String base = getBaseUrl(host);
        if (getParams.isEmpty()) {
            return base;
        }
        return base + "?" + URLEncodedUtils.format(getParams, UTF8);
    }

    public HttpResponse executeGet() throws IOException {
        return execute(new HttpGet(getURI()));
    }

    /**
     * Sends the POST parameters as a form, or as multipart fields when a file part was added.
     */
    public HttpResponse executePost() throws IOException {
        HttpPost post = new HttpPost(getURI());

        if (multipartParams.isEmpty()) {
            post.setEntity(new UrlEncodedFormEntity(postParams, UTF8));
        } else {
            MultipartEntity entity = new MultipartEntity();
            for (NameValuePair pair : postParams) {
                entity.addPart(pair.getName(), new StringBody(pair.getValue(), Charset.forName(UTF8)));
            }
            for (Map.Entry<String, ContentBody> part : multipartParams.entrySet()) {
                entity.addPart(part.getKey(), part.getValue());
            }
            post.setEntity(entity);
        }

        return execute(post);
    }

    /**
     * A server that can't be reached (refused, no route, connect timeout) is reported like an
     * unknown host, the one failure DefAPI treats as "offline" and queues for later.
     */
    private HttpResponse execute(HttpUriRequest request) throws IOException {
        try {
            return new DefaultHttpClient().execute(request);
        } catch (ConnectException | NoRouteToHostException | ConnectTimeoutException e) {
            UnknownHostException unreachable =
                    new UnknownHostException(request.getURI().getHost() + ": " + e.getMessage());
            unreachable.initCause(e);
            throw unreachable;
        }
    }
}
