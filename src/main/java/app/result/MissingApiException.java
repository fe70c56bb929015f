/*
 * Unchecked exception naming a missing ApiKey. Its message is built on demand as "Missing "
 * followed by the key's string form.
 */
package app.result;

import api.ApiKey;

public final class MissingApiException extends UnsupportedOperationException {
    private final ApiKey apiKey;

    public MissingApiException(ApiKey apiKey) {
        this.apiKey = apiKey;
    }

    @Override
    public String getMessage() {
        return "Missing ".concat(String.valueOf(this.apiKey));
    }
}
