/*
 * Reads a badge number from JSON, and reports 0 when the key is absent.
 */
package app.chat;

import com.google.gson.annotations.SerializedName;

public class Badge {
    @SerializedName("badge")
    private Integer badge;

    public Integer getBadge () {
        return null == badge ? 0 : badge;
    }
}
