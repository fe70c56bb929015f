/*
 * Builds Retrofit service proxies on OkHttp clients configured from IMKit's singleton state.
 * createService attaches an interceptor that does three things: it short-circuits requests while
 * the transport is offline, adds the API key, token and custom headers, and reports 401 responses
 * to the error listener. For TLS, sandbox mode uses a context built by createSslSocketFactory
 * around sandboxTrustManager, which defers each certificate decision to the platform's default
 * trust manager. Outside sandbox mode, IMKit's own factory, trust manager and verifier are used
 * when they are set. Responses are parsed with IMKit's shared Gson instance.
 */
package app.core;

import android.text.TextUtils;
import android.util.Log;


import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ServiceGenerator {

    /**
     * Each check is delegated to the platform's default X509 trust manager, so that manager
     * decides whether a certificate chain is accepted or rejected.
     */
    public static class TrustAllCertificates implements X509TrustManager {
        private final X509TrustManager platformTrustManager = loadPlatformTrustManager();

        /**
         * A null KeyStore makes the factory use the system default trust store. The first
         * X509TrustManager found wins. Because sandboxTrustManager is static, a failure here fails
         * ServiceGenerator's class initialisation.
         */
        private static X509TrustManager loadPlatformTrustManager() {
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore) null);
                for (TrustManager tm : tmf.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        return (X509TrustManager) tm;
                    }
                }
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
            throw new IllegalStateException("No X509TrustManager available");
        }

        @Override
        public void checkClientTrusted(X509Certificate[] x509Certificates,
                                       String s) {
            try {
                platformTrustManager.checkClientTrusted(x509Certificates, s);
            } catch (CertificateException e) {
                // The overriding signature declares no checked exception, so sneakyThrow passes
                // the original CertificateException up unchanged and a rejected chain still fails
                // the TLS handshake.
                throw sneakyThrow(e);
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] x509Certificates,
                                       String s) {
            try {
                platformTrustManager.checkServerTrusted(x509Certificates, s);
            } catch (CertificateException e) {
                throw sneakyThrow(e);
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return platformTrustManager.getAcceptedIssuers();
        }

        // Rethrows checked exceptions without declaring them
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // Generics erase T, so the cast is unchecked and the compiler treats the throw as
            // unchecked. The method never returns, and its RuntimeException return type lets
            // callers write "throw sneakyThrow(e)" to satisfy flow analysis.
            throw (T) thrown;
        }
    }

    /**
     * Built during ServiceGenerator's class initialisation and shared by every sandbox client and
     * by createSslSocketFactory.
     */
    public static final TrustAllCertificates sandboxTrustManager = new TrustAllCertificates();

    /**
     * Uses no key managers (null) and sandboxTrustManager for trust. Any failure is printed and
     * swallowed, so the caller gets null rather than an exception.
     */
    public static SSLSocketFactory createSslSocketFactory() {
        SSLSocketFactory ssfFactory = null;
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, new TrustManager[]{sandboxTrustManager}, new SecureRandom());
            ssfFactory = sc.getSocketFactory();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ssfFactory;
    }

    /**
     * Returns null for a null or empty base URL instead of throwing. Each call builds its own
     * client, but the interceptor reads IMKit state on every request, so later key, token
     * or header changes reach existing services.
     */
    public static <S> S createService(Class<S> serviceClass, final String baseurl) {
        // A null or empty base URL is logged and null is returned, so callers get no service to
        // use.
        if (TextUtils.isEmpty(baseurl)){
            Log.e("ServiceGenerator", "empty baseurl");
            return null;
        }

        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();

        httpClientBuilder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                // Offline mode returns before any network access with a synthetic HTTP 498
                // response whose JSON body carries RC, RM and result fields. Callers receive it
                // through the normal response path instead of as an IOException.
                if (IMKit.getInstance().getTransportType() == IMKit.TransportType.Offline) {
                    Log.w("OkHttpInterceptor", "connectivity offline");
                    Response offlineResponse = new Response.Builder()
                            .protocol(Protocol.HTTP_1_1)
                            .request(chain.request())
                            .code(498)
                            .message("Connectivity is set to Offline")
                            .body(ResponseBody.create(MediaType.parse("application/json"), "{\"RC\":498, \"RM\":\"Connectivity is set to Offline\", \"result\":null}"))
                            .build();
                    return offlineResponse;
                }
                Request original = chain.request();


                // header() replaces any value of the same name already on the request; the method
                // and body are copied explicitly from the original request.
                Request.Builder requestBuilder = original.newBuilder()
                        .header("IM-CLIENT-KEY", IMKit.getInstance().getApiKey())
                        .header("CLIENT_KEY", IMKit.getInstance().getApiKey())
                        .method(original.method(), original.body());


                // The authorization header is added only when a token is present; an empty token
                // adds nothing.
                if (!TextUtils.isEmpty(IMKit.getInstance().getToken())){
                    requestBuilder.header("IM-Authorization", IMKit.getInstance().getToken());
                }

                // Custom headers are applied last, so one that shares a name with the key or
                // authorization headers overrides them.
                for (Map.Entry<String,String> entry: IMKit.getInstance().getHeaders().entrySet()) {
                    requestBuilder.header(entry.getKey(), entry.getValue());
                }
                Response response = chain.proceed(requestBuilder.build());
                IMKit.logDebug("OkHttpInterceptor", "response status =" + response.code() + ":" + response.message());
                IMKit.logDebug("OkHttpInterceptor", "response.body().contentType()=" + response.body().contentType());
                IMKit.logDebug("OkHttpInterceptor", "response.body().contentLength()=" + response.body().contentLength());
                // A 401 is only reported to the error listener, when one is set; the response
                // itself is still returned to the caller unchanged.
                if (response.code() == 401 ){
                    Log.w("OkHttpInterceptor", "Authorization Error");
                    //通知应用层_登陆失败
                    ErrorListener tmpErrorListener = IMKit.getInstance().getErrorListener();
                    if (tmpErrorListener != null) {
                        ApiException err = new ApiException(response.code(), "Authorization Error");
                        tmpErrorListener.onError(err);
                    }
                }


                return response;
            }
        });
        // Redirects are not followed, so 3xx responses, including HTTP to HTTPS hops, reach the
        // caller as they are.
        httpClientBuilder.followRedirects(false).followSslRedirects(false);

        //不同类型的超时设置
        httpClientBuilder.connectTimeout(30L, TimeUnit.SECONDS).readTimeout(60L, TimeUnit.SECONDS).writeTimeout(120L, TimeUnit.SECONDS);

        // Sandbox mode uses sandboxTrustManager and the platform default hostname verifier.
        // Otherwise a custom factory applies only when both it and its trust manager are set,
        // because the builder takes them as a pair. The verifier is set independently.
        if (IMKit.getInstance().isSandbox()) {
            // The verifier looks up HttpsURLConnection's default at each verification, so a
            // default replaced later also applies to clients already built.
            httpClientBuilder.sslSocketFactory(createSslSocketFactory(), sandboxTrustManager).hostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String s, SSLSession sslSession) {
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
                }
            });
        } else {
            if (IMKit.getInstance().getSocketFactory() != null && IMKit.getInstance().getTrustManager() != null) {
                httpClientBuilder.sslSocketFactory(IMKit.getInstance().getSocketFactory(), IMKit.getInstance().getTrustManager());
            }
            if (IMKit.getInstance().getHostnameVerifier() != null) {
                httpClientBuilder.hostnameVerifier(IMKit.getInstance().getHostnameVerifier());
            }
        }
        OkHttpClient client = httpClientBuilder.build();
        client.dispatcher().cancelAll();

        // baseUrl parses the string here, outside the try. Retrofit rejects a malformed URL, or
        // one whose path does not end in "/", with IllegalArgumentException.
        Retrofit.Builder builder =
                new Retrofit.Builder()
                        .baseUrl(baseurl)
                        .client(client)
                        .addConverterFactory(GsonConverterFactory.create(IMKit.gson));
        try{
            Retrofit retrofit = builder.build();
            // create returns a dynamic proxy for serviceClass; Retrofit throws
            // IllegalArgumentException when serviceClass is not an interface.
            return retrofit.create(serviceClass);
        }catch(Exception e ){
            throw e;
        }
    }

}
