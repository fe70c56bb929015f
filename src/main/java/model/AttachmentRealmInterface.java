/*
 * Getter and setter pairs for an attachment's stored fields. The numeric fields use boxed Integer
 * and Long, so each can be null when a value was never stored.
 */
package model;

/**
 * Accessors of the fields that Attachment keeps in the Realm store.
 */
public interface AttachmentRealmInterface {
    void setFileId(String id);
    void setChunkSize(Integer chunkSize);
    void setUploadDateMs(Long date);
    void setBucketName(String bucketName);
    void setClient(String client);
    void setMimeType(String mimeType);
    void setLength(Integer length);
    String getFileId();
    String getClient();
    String getBucketName();
    String getMimeType();
    Integer getLength();
    Integer getChunkSize();
    Long getUploadDateMs();
}
