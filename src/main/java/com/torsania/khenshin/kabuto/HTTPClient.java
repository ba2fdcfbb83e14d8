/*
 * Gives the Kikaiju script an HTTP client whose calls block and return each reply as a JSON
 * string. Each call first records its URL on Kabuto, then builds an OkHttp request. get sends a
 * plain GET, postJson and postJsonWithHeaders send a JSON body, and post sends a form built from a
 * JSON array of objects. All calls share one OkHttp client with a persistent cookie jar that is
 * emptied at construction, so cookies carry across calls made through one instance. GET requests
 * pass through an interceptor that retries them.
 */
package com.torsania.khenshin.kabuto;

import android.util.Log;

import com.torsania.khenshin.Khenshin;
import com.torsania.khenshin.Util;
import com.franmontiel.persistentcookiejar.ClearableCookieJar;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class HTTPClient implements NetworkInterface {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final String TAG = HTTPClient.class.getSimpleName();

    private ClearableCookieJar cookieJar;
    private OkHttpClient client;
    private Gson gson;
    private Khenshin khenshin;

    HTTPClient(Khenshin khenshin) {
        this.khenshin = khenshin;
        CookieManager manager = new CookieManager();
        manager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        // Cookies are persisted through shared preferences of the Khenshin context; clearing them
        // here means a new client starts without cookies stored by an earlier one.
        cookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(khenshin));
        cookieJar.clear();
        // retryOnConnectionFailure lets OkHttp itself retry some connection failures, beneath the
        // interceptor's own GET attempts.
        OkHttpClient.Builder builder = new OkHttpClient.Builder().cookieJar(cookieJar).retryOnConnectionFailure(true);
        builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                Response response = null;
                // Only GET is repeated; any other method is sent once, so a POST is never resent
                // by this interceptor.
                if ("GET".equals(request.method())) {
                    // GET requests are retried up to 3 times until a successful response
                    boolean responseOK = false;
                    int tryCount = 0;
                    // A non-2xx response is retried too, after it is closed. Example: three 500
                    // replies mean three calls, and the last 500 is returned as is. When the last
                    // attempt gets no reply, its error is thrown.
                    IOException failure = null;
                    while (!responseOK && tryCount < 3) {
                        try {
                            // The earlier unsuccessful response is closed before the next attempt
                            // so its connection is released.
                            if (response != null) {
                                response.close();
                                response = null;
                            }
                            response = chain.proceed(request);
                            responseOK = response.isSuccessful();
                            tryCount++;
                        } catch (Exception e) {
                            Log.d("intercept", "Request is not successful - " + tryCount);
                            tryCount++;
                            failure = e instanceof IOException ? (IOException) e : new IOException(e);
                        }
                    }
                    if (response == null) throw failure;
                } else {
                    response = chain.proceed(request);
                }

                return response;
            }

        });
        client = builder.build();
        GsonBuilder gsonBuilder = new GsonBuilder();
        gson = gsonBuilder.create();
    }


    @Override
    public String get(String url) {
        Log.d(TAG, "getting " + url);
        setCurrentUrl(url);
        Request request = new Request.Builder().url(url).build();
        return getHttpResponseAsJSONString(request);
    }

    private void setCurrentUrl(String url) {
        khenshin.getKabuto().setCurrentUrl(url);
    }

    @Override
    public String postJsonWithHeaders(String url, String dataAsJson, String headersAsJson) {
        setCurrentUrl(url);
        RequestBody body = RequestBody.create(JSON, dataAsJson);
        Request.Builder requestBuilder = new Request.Builder().url(url).post(body);
        Map<String, String> headers = new HashMap();
        // The headers JSON is read as a flat object of names to values, and "{}" yields no extra
        // headers.
        headers = gson.fromJson(headersAsJson, headers.getClass());
        for (String key : headers.keySet()) {
            requestBuilder.addHeader(key, headers.get(key));
        }
        Request request = requestBuilder.build();
        return getHttpResponseAsJSONString(request);
    }

    @Override
    public String postJson(String url, String dataAsJson) {
        // Same as postJsonWithHeaders with an empty header object.
        return postJsonWithHeaders(url, dataAsJson, "{}");
    }

    /**
     * Runs the request synchronously on the caller's thread and packs the reply as {body, status,
     * url, headers}. url is the final request's URL, so after a redirect it differs from the URL
     * that was requested. Any exception, including a network error left over after the GET
     * retries, yields "{}". The script then sees no status field at all rather than an error.
     */
    private String getHttpResponseAsJSONString(Request request) {
        String toReturn = null;
        try {
            Response response = client.newCall(request).execute();
            JSONObject resultObject = new JSONObject();
            resultObject.put("body", response.body().string());
            resultObject.put("status", response.code());
            resultObject.put("url", response.request().url().toString());
            JSONObject headersObject = new JSONObject();
            for (String key : response.headers().names()) {
                // response.header gives a single value per name, so a header sent several times,
                // such as Set-Cookie, appears here only once.
                headersObject.put(key, response.header(key));
            }
            resultObject.put("headers", headersObject);
            // Stores the SHA-1 of the leaf certificate on the current task; a plain http reply has
            // no handshake and leaves it as it is.
            List<Certificate> certificates = response.handshake() != null ? response.handshake().peerCertificates() : new ArrayList<Certificate>();
            if (certificates.size() > 0) {
                try {
                    khenshin.currentTask.certificateFingerprint = Util.sha1(certificates.get(0).getEncoded());
                } catch (CertificateEncodingException e) {
                    e.printStackTrace();
                }
            }
            toReturn = resultObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
            toReturn = "{}";
        }
        return toReturn;
    }

    @Override
    public String post(String url, String dataAsJson) {
        setCurrentUrl(url);
        // The form data must be a JSON array of objects. For example, [{"user":"a"},{"pin":"1"}]
        // gives the body user=a&pin=1, so the objects keep their array order and a field name may
        // repeat.
        Map<String, String>[] fields = new HashMap[]{};
        fields = gson.fromJson(dataAsJson, fields.getClass());
        FormBody.Builder formBuilder = new FormBody.Builder();
        for (Map<String, String> field : fields) {
            for (String key : field.keySet()) {
                formBuilder.add(key, field.get(key));
            }
        }
        Request request = new Request.Builder().url(url).post(formBuilder.build()).build();
        return getHttpResponseAsJSONString(request);
    }
}
