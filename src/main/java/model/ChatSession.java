package model;

/**
 * Accessors of the fields that StringValue keeps in the Realm store.
 */
public interface ChatSession {
    void setValue(String value);
    String getStringValue();
}
