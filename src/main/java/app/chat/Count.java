/*
 * JSON count holder whose getter reports 0 when the value is missing.
 */
package app.chat;

public class Count {
    private Integer count;

    public Count () {
    }

    public Integer getCount () {
        return null == count ? 0 : count;
    }
}
