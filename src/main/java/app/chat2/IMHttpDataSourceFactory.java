package app.chat2;

import app.core.IMKit;

import ja.j0_2;
import ja.t_2;
import ja.y_2;

import java.util.HashMap;
import java.util.Map;

public class IMHttpDataSourceFactory extends y_2.a_2 {
    public final String userAgent;
    public final int connectTimeoutMillis;
    public final int readTimeoutMillis;
    public final boolean allowCrossProtocolRedirects;

    public IMHttpDataSourceFactory(String userAgent, j0_2 listener) {
        this(userAgent, listener, 8000, 8000, true);
    }

    public IMHttpDataSourceFactory(String userAgent, j0_2 listener, int connectTimeoutMillis, int readTimeoutMillis, boolean allowCrossProtocolRedirects) {
        this.userAgent = userAgent;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
        Map<String, String> defaultRequestProperties = new HashMap<>();
        defaultRequestProperties.put("IM-CLIENT-KEY", IMKit.getInstance().getApiKey());
        defaultRequestProperties.put("CLIENT_KEY", IMKit.getInstance().getApiKey());
        defaultRequestProperties.put("IM-Authorization", IMKit.getInstance().getToken());
        this.d(defaultRequestProperties);
    }

    @Override
    public t_2 c(y_2.g_2 request) {
        IMKit.logDebug("IMHttpDataSourceFactory", "createDataSourceInternal");

        t_2 dataSource = new t_2(this.userAgent, this.connectTimeoutMillis, this.readTimeoutMillis, this.allowCrossProtocolRedirects, request);
        return dataSource;
    }
}
