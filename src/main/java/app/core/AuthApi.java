package app.core;

import java.util.Map;

import zj.a_2;
import zj.o_2;
import app.chat.AuthToken;

public interface AuthApi {

    /**
     * Requests a signed auth token, wrapped in the common ApiResponse.
     */
    @o_2("auths/sign/v2")
    xj.b_2<ApiResponse<AuthToken>> signAuth(@a_2 Map<String, Object> data);
}
