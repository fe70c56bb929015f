/*
 * Adds duration and file extension to the image value holder, so a video can go wherever an
 * ImageItem is accepted. All of its fields stay immutable.
 */
package app.media;

/**
 * A picked video ready to send: an image item whose thumbnail is a frame, with its duration in
 * milliseconds and file extension.
 */
public class VideoItem extends ImageItem {
    /**
     * Duration in milliseconds, e.g. 90000 for a 1.5 minute clip.
     */
    private final long duration;
    /**
     * Kept apart from mimeType, and nothing here keeps the two consistent.
     */
    private final String fileExtension;

    public VideoItem(String filePath, String thumbnailPath, String mimeType, int width, int height, long size, long duration, String fileExtension) {
        super(filePath, thumbnailPath, mimeType, width, height, size);
        this.duration = duration;
        this.fileExtension = fileExtension;
    }

    public long getDuration() {
        return duration;
    }

    public String getFileExtension() {
        return fileExtension;
    }
}
