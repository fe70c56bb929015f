/*
 * Gson target for one page of results: the "data" list and the overall "totalCount". A missing
 * count reads as 0, and a missing list as null.
 */
package app.chat;

import java.util.List;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class PagedResult<T> {
    @SerializedName("totalCount")
    private int totalCount;
    @SerializedName("data")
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
        return new Gson().toJson(this);
    }
}
