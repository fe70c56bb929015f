package app.chat;

import ld.c_2;

public class Badge {
    @c_2("badge")
    private Integer badge;

    /**
     * A badge that was never set reads as 0, so callers never get null here.
     */
    public Integer getBadge () {
        return null == badge ? 0 : badge;
    }
}
