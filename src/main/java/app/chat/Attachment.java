/*
 * Holds the metadata of one stored file as a Realm record that Gson also reads from and writes to
 * JSON, with each field bound to its JSON key by @SerializedName. The constructor prepares Realm
 * proxies. The interface setters and getters touch the fields directly, and the read helpers pass
 * through those getters.
 */
package app.chat;

import app.core.IMKit;
import model.AttachmentRealmInterface;
import io.realm.RealmModel;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;
import com.google.gson.annotations.SerializedName;

public class Attachment implements RealmModel, AttachmentRealmInterface {
    /**
     * Primary key taken from the JSON key "_id", so Realm keeps at most one record per file id.
     */
    @PrimaryKey
    @SerializedName("_id")
    private String fileId;
    @SerializedName("bucketName")
    private String bucketName;
    @SerializedName("mimetype")
    private String mimeType;
    /**
     * The boxed Integer and Long fields stay null when the JSON leaves out their key, so callers
     * must check them before unboxing.
     */
    @SerializedName("chunkSize")
    private Integer chunkSize;
    @SerializedName("length")
    private Integer length;
    @SerializedName("uploadDateMS")
    private Long uploadDateMs;
    @SerializedName("client")
    private String client;

    public Attachment () {
        super();
        // a managed Realm proxy gets its object context set up here
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    @Override
    public void setFileId (String id) {
        this.fileId = id;
    }

    @Override
    public void setChunkSize (Integer chunkSize) {
        this.chunkSize = chunkSize;
    }

    @Override
    public void setUploadDateMs (Long date) {
        this.uploadDateMs = date;
    }

    @Override
    public void setBucketName (String bucketName) {
        this.bucketName = bucketName;
    }

    @Override
    public void setClient (String client) {
        this.client = client;
    }

    @Override
    public void setMimeType (String mimeType) {
        this.mimeType = mimeType;
    }

    @Override
    public void setLength (Integer length) {
        this.length = length;
    }

    @Override
    public String getFileId () {
        return fileId;
    }

    @Override
    public String getClient () {
        return client;
    }

    @Override
    public String getBucketName() {
        return bucketName;
    }

    @Override
    public String getMimeType () {
        return mimeType;
    }

    @Override
    public Integer getLength () {
        return length;
    }

    @Override
    public Integer getChunkSize () {
        return chunkSize;
    }

    @Override
    public Long getUploadDateMs () {
        return uploadDateMs;
    }

    /**
     * Renders the record as JSON through the shared IMKit.gson instance rather than a fresh Gson.
     */
    @Override
    public String toString () {
        return IMKit.gson.toJson(this);
    }

    /**
     * Reads through the getter rather than the field, so a subclass that overrides getFileId, such
     * as a Realm proxy, supplies the value.
     */
    public String readFileId() {
        return getFileId();
    }

    /**
     * Takes the same getter route as readFileId, for the bucket name.
     */
    public String readBucketName() {
        return getBucketName();
    }

}
