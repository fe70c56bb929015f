package app.core;

import java.util.Map;

import zj.a_2;
import zj.i_2;
import zj.o_2;

/**
 * Posts app logs; the Void result type means no response data.
 */
public interface AppLogApi {
    @o_2("applog")
    xj.b_2<Void> postAppLog(@i_2("IM-CLIENT-KEY") String clientKey, @a_2 Map<String, Object> body);
}
