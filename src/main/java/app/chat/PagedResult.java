package app.chat;

import java.util.List;
import kd.e_2;
import ld.c_2;

/**
 * One page of results. totalCount is a primitive and reads 0 when absent, while data may stay
 * null.
 */
public class PagedResult<T> {
    @c_2("totalCount")
    private int totalCount;
    @c_2("data")
    private List<T> data;

    public PagedResult () {
    }

    /*
    * data.
    * */
    public List<T> getData () {
        return data;
    }

    /*
    * Count of total.
    * */
    public int getTotalCount () {
        return totalCount;
    }

    @Override
    public String toString () {
        return new e_2().r(this);
    }
}
