// Replacement of the link-preview library's result (see TextCrawler).
package com.leocardz.link.preview.library;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a page's title, description and at most one image; only fill sets success.
 */
public class SourceContent {
    private final List<String> images = new ArrayList<>();
    private String title = "";
    private String description = "";
    private boolean success;

    public List<String> getImages() {
        return images;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public boolean isSuccess() {
        return success;
    }

    void fill(String title, String description, String image) {
        this.title = title;
        this.description = description;
        if (!image.isEmpty()) images.add(image);
        this.success = true;
    }
}
