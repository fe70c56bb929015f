/*
 * Builds ExoPlayer HTTP data sources that send IMKit's client key and authorization token as
 * request headers on every request. The headers are read from IMKit once, in the constructor, and
 * set as the factory's default request properties. The base factory passes those properties into
 * createDataSourceInternal each time a source is built.
 */
package app.chat2;

import app.core.IMKit;

import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.util.HashMap;
import java.util.Map;

public class IMHttpDataSourceFactory extends HttpDataSource.BaseFactory {
    public final String userAgent;
    public final int connectTimeoutMillis;
    public final int readTimeoutMillis;
    public final boolean allowCrossProtocolRedirects;

    /**
     * Uses 8000 ms connect and read timeouts and allows redirects between http and https. The
     * TransferListener argument is not stored.
     */
    public IMHttpDataSourceFactory(String userAgent, TransferListener listener) {
        this(userAgent, listener, 8000, 8000, true);
    }

    public IMHttpDataSourceFactory(String userAgent, TransferListener listener, int connectTimeoutMillis, int readTimeoutMillis, boolean allowCrossProtocolRedirects) {
        this.userAgent = userAgent;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
        // The key and token are captured here, so a factory built before the token changes keeps
        // sending the old one.
        Map<String, String> defaultRequestProperties = new HashMap<>();
        defaultRequestProperties.put("IM-CLIENT-KEY", IMKit.getInstance().getApiKey());
        defaultRequestProperties.put("CLIENT_KEY", IMKit.getInstance().getApiKey());
        defaultRequestProperties.put("IM-Authorization", IMKit.getInstance().getToken());
        this.setDefaultRequestProperties(defaultRequestProperties);
    }

    @Override
    protected DefaultHttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties request) {
        IMKit.logDebug("IMHttpDataSourceFactory", "createDataSourceInternal");

        // Each source gets the same user agent, timeouts and redirect setting, plus the default
        // headers carried in request.
        DefaultHttpDataSource dataSource = new DefaultHttpDataSource(this.userAgent, this.connectTimeoutMillis, this.readTimeoutMillis, this.allowCrossProtocolRedirects, request);
        return dataSource;
    }
}
