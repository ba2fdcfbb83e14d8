/*
 * Loads remote images into ImageViews with Picasso, either through its shared default instance or
 * through a one-off Picasso backed by a custom OkHttp client for images that need cookies, a
 * Referer header and TLS 1.2. The custom client is derived from one lazily built base client, so
 * all such loads share its disk cache, and logging, Referer, cookie and CustomSSLSocketFactory
 * settings are layered on top per call. getNonAddedPath gives repeated cookie names distinct paths
 * so none overwrites another in the cookie store, and each one-off Picasso shuts itself down when
 * its single load ends.
 */
package com.torsania.khenshin;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AsyncRemoteImageViewLoader {

    private static final String TAG = AsyncRemoteImageViewLoader.class.getSimpleName();

    /**
     * Holds the one response cache, dispatcher and connection pool that every complex image load
     * shares; each load builds on it with its own interceptors, cookies and TLS setup.
     */
    private static OkHttpClient baseClient;

    /**
     * Uses the process-wide Picasso from with(context) and its default downloader, so no cookies,
     * Referer or TLS settings apply here; a null view is ignored.
     */
    public static void downloadSimpleImage(Context context, ImageView imageView, String imageUrl){
        if (imageView == null) return;
        Picasso.with(context)
                .load(imageUrl)
                .placeholder(R.drawable.ic_image)
                .into(imageView);
    }


    /**
     * cookies is a semicolon-separated list of name=value pairs, and either it or refererUrl may
     * be null to skip that step; each call builds its own client and Picasso, so what is set here
     * stays with this load.
     */
    public static void downloadComplexImage(Context context, ImageView imageView, final String imageUrl, String cookies, final String refererUrl){
        if (imageView == null) return;

        URI uri;
        // The parsed URI serves only as the key the cookies are stored under; a malformed URL is
        // logged and the method returns before the view gets even the placeholder.
        try {
            uri = new URI(imageUrl);
        } catch (URISyntaxException e) {
            LogWrapper.e(TAG, e.getMessage());
            return;
        }


        // Built on the first call only, with that call's context supplying the cache directory;
        // later calls reuse it whatever context they pass.
        if (baseClient == null) {
            int cacheSize = 100 * 1024 * 1024; // 100 MiB:

            File cacheDir = new File(context.getCacheDir(), "HttpResponseCache");
            baseClient = new OkHttpClient.Builder().cache(new Cache(cacheDir, cacheSize)).build();
        }

        // newBuilder keeps the base client's cache, connection pool and dispatcher but copies its
        // interceptor lists, so additions here never reach baseClient. As a network interceptor,
        // LoggingInterceptor sees each real request, redirects included, but not responses served
        // from the cache.
        OkHttpClient.Builder clientBuilder = baseClient.newBuilder()
                .addNetworkInterceptor(new LoggingInterceptor());


        if (refererUrl!=null){
            // Network interceptors run in the order added, so this runs after LoggingInterceptor
            // and the logged header names never include Referer.
            clientBuilder.addNetworkInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request newRequest  = chain.request().newBuilder()
                            .addHeader("Referer", refererUrl)
                            .build();
                    return chain.proceed(newRequest );
                }
            });
        }


        if(cookies!=null){
            LogWrapper.d(TAG, "COOKIES: "+cookies.split(";").length);
            try {
                CookieManager cookieManager = new CookieManager(); // this is java.net.CookieManager
                LogWrapper.d(TAG, "Cookie string: " + cookies.split(";").length);


                // Records each name=path pair already stored, so a name that repeats in the string
                // gets a different path each time.
                List<String> addedCookieNames = new LinkedList<String>();
                URL cookieUrl = new URL(imageUrl);


                // Each piece, such as "sid=abc", is parsed only for its name and value; any
                // attributes it had are replaced below.
                for (String cookieString : cookies.split(";")) {

                    HttpCookie parsedCookie = HttpCookie.parse(cookieString).get(0);
                    String cookieName = parsedCookie.getName();
                    String cookieValue = parsedCookie.getValue();

                    HttpCookie cookie = new HttpCookie(cookieName, cookieValue);
                    // The domain is the image host, so the jar returns these cookies for requests
                    // to that host.
                    cookie.setDomain(cookieUrl.getHost());

                    // HttpCookie equality compares name, domain and path, so a second "sid" placed
                    // at "/img/" instead of "/" is stored beside the first rather than replacing
                    // it.
                    String path = getNonAddedPath(cookieUrl, addedCookieNames, cookieName);
                    cookie.setPath(path);
                    addedCookieNames.add(cookieName+"="+path);

                    cookie.setVersion(0);

                    LogWrapper.d(TAG, "ADDING COOKIE: "+cookieName+" path: "+path);
                    cookieManager.getCookieStore().add(uri, cookie);
                }

                // JavaNetCookieJar adapts the java.net store for OkHttp; the loop after it only
                // logs which names would be sent for the image URL.
                JavaNetCookieJar cookieJar = new JavaNetCookieJar(cookieManager);

                List<Cookie> jarCookies = cookieJar.loadForRequest(HttpUrl.parse(imageUrl));
                for(Cookie jarCookie : jarCookies){
                    LogWrapper.d(TAG, "COOKIE: "+jarCookie.name());
                }

                clientBuilder.cookieJar(cookieJar);

            } catch (MalformedURLException e) {
                // If the image URL can't become a URL, the load continues without cookies.
                e.printStackTrace();
            }

        }


        // If the context or trust manager can't be obtained, the builder keeps the socket factory
        // inherited from baseClient.
        try {
            SSLContext sslContext = SSLContext.getDefault();
            SSLSocketFactory baseSSLSocketFactory = sslContext.getSocketFactory();

            // TLS 1.2 with the platform's default cipher suites.
            CustomSSLSocketFactory customSSLSocketFactory = new CustomSSLSocketFactory(baseSSLSocketFactory,
                    new String[] { "TLSv1.2" }, baseSSLSocketFactory.getDefaultCipherSuites());

            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted certificates;
            // OkHttp needs this X509TrustManager alongside the socket factory to check server
            // certificate chains.
            trustManagerFactory.init((KeyStore) null);
            clientBuilder.sslSocketFactory(customSSLSocketFactory, (X509TrustManager) trustManagerFactory.getTrustManagers()[0]);

        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }


        OkHttpClient client = clientBuilder.build();

        // Handed on as a Call.Factory, so shutting this loader down leaves the shared cache open.
        final Picasso picasso = new Picasso.Builder(context)
                .downloader(new OkHttp3Downloader((Call.Factory) client))
                .listener(new Picasso.Listener() {
                    @Override
                    public void onImageLoadFailed(Picasso picasso, Uri uri, Exception exception) {
                        LogWrapper.d("PICASSO", exception.getMessage());
                    }
                })
                .build();


        // The loader serves this one image, so its threads and memory cache end with the load.
        picasso.load(imageUrl)
                .placeholder(R.drawable.ic_image)
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        picasso.shutdown();
                    }

                    @Override
                    public void onError() {
                        picasso.shutdown();
                    }
                });

    }


    /**
     * Walks the image path's folders from the root and returns the first not yet recorded for
     * cookieName. For "/img/a/b.png" the split gives ["", "img", "a", "b.png"], so the candidates
     * are "/", "/img/" and "/img/a/", then the fallback "/img/a/b.png". A path of "/" or "" leaves
     * no folders to walk, so "/" comes back.
     */
    private static String getNonAddedPath(URL url, List<String> addedCookieNames, String cookieName) {
        String[] segments = url.getPath().split("/");
        String path = "/";
        if (segments.length > 0) {
            for (int i = 1; i < segments.length; i++) {
                if (!addedCookieNames.contains(cookieName + "=" + path)) {
                    LogWrapper.d(TAG, "path available " + path);
                    return path;
                } else {
                    path += (segments[i] + "/");
                }
            }
        }
        // Every folder is taken, so the image's own path is used.
        return path.length() > 1 ? path.substring(0, path.length() - 1) : path;
    }


    /**
     * Logs each request's URL, connection and header names, then the elapsed time, where 2,500,000
     * ns divided by 1e6 prints as 2.5ms; chain.connection() is available because this runs as a
     * network interceptor.
     */
    static class LoggingInterceptor implements Interceptor {
        @Override public Response intercept(Interceptor.Chain chain) throws IOException {
            Request request = chain.request();

            long t1 = System.nanoTime();
            LogWrapper.d("OkHttp", String.format("Sending request %s on %s%n%s",
                    request.url(), chain.connection(), request.headers().names()));

            Response response = chain.proceed(request);

            long t2 = System.nanoTime();
            LogWrapper.d("OkHttp", String.format("Received response for %s in %.1fms%n%s",
                    response.request().url(), (t2 - t1) / 1e6d, response.headers().names()));

            return response;
        }
    }


    /**
     * CustomSSLSocketFactory
     * <p/>
     * works only with TLS!!
     */
    public static class CustomSSLSocketFactory extends SSLSocketFactory {

        private SSLSocketFactory delegate;
        private String[] _sslEnabledProtocols;
        private String[] _sslCipherSuites;

        /**
         * delegate must be assigned first because getDefaultCipherSuites and
         * getSupportedCipherSuites read it. A null protocol list leaves sockets' own protocols
         * alone; null or empty suites mean the delegate's defaults, and a single "ALL" in any case
         * means every supported suite. The arrays are cloned, so the caller's later changes don't
         * reach the sockets.
         */
        public CustomSSLSocketFactory(SSLSocketFactory base, String[] sslEnabledProtocols,
                                      String[] sslCipherSuites) {
            this.delegate = base;
            if (null == sslEnabledProtocols) {
                _sslEnabledProtocols = null;
            } else {
                _sslEnabledProtocols = sslEnabledProtocols.clone();
            }

            if (null == sslCipherSuites || 0 == sslCipherSuites.length) {
                _sslCipherSuites = getDefaultCipherSuites();
            } else if (1 == sslCipherSuites.length && "ALL".equalsIgnoreCase(sslCipherSuites[0])) {
                _sslCipherSuites = getSupportedCipherSuites();
            } else {
                _sslCipherSuites = sslCipherSuites.clone();
            }
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return delegate.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return delegate.getSupportedCipherSuites();
        }

        /**
         * Every socket from the delegate is cast to SSLSocket before its protocols and suites are
         * narrowed.
         */
        private SSLSocket customize(Socket s) {
            SSLSocket ss = (SSLSocket) s;

            if (null != _sslEnabledProtocols) {
                ss.setEnabledProtocols(_sslEnabledProtocols);
            }

            ss.setEnabledCipherSuites(_sslCipherSuites);

            return ss;
        }

        @Override
        public Socket createSocket(Socket s, String host, int port,
                                   boolean autoClose) throws IOException {
            // OkHttp layers TLS over its already connected socket through this overload; every
            // overload passes its result through customize.
            return customize(delegate.createSocket(s, host, port, autoClose));
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException,
                UnknownHostException {
            return customize(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return customize(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost,
                                   int localPort) throws IOException, UnknownHostException {
            return customize(delegate
                    .createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress address, int port,
                                   InetAddress localAddress, int localPort) throws IOException {
            return customize(delegate.createSocket(address, port, localAddress,
                    localPort));
        }

    }
}
