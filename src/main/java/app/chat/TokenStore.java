/*
 * Holds a label, a summary and an ordered list of key-value entries that addToken builds up.
 */
package app.chat;

import java.util.ArrayList;
import java.util.List;

public class TokenStore {
    /**
     * Key-value pair whose two parts are fixed at construction.
     */
    public static class Entry {
        private String key;
        private String value;

        public Entry (String key, String value) {
            this.key = key;
            this.value = value;
        }

        /*
        * key
        * */
        public String getKey () {
            return key;
        }

        /*
        * value
        * */
        public String getValue () {
            return value;
        }
    }


    /**
     * The label and summary start empty rather than null, and the token list starts empty.
     */
    private String label = "";
    private String summary = "";
    private List<Entry> tokens = new ArrayList<>();


    public TokenStore() {
    }

    /*
    * add new one token.
    * */
    public void addToken (Entry token) {
        // Appends in call order and keeps duplicates.
        tokens.add(token);
    }

    /*
    * retrieve all tokens.
    * */
    public List<Entry> getTokens () {
        // Returns the live list, so changes the caller makes show up in the store.
        return tokens;
    }

    public String getLabel () {
        return label;
    }

    public String getSummary () {
        return summary;
    }

    public void setLabel (String label) {
        this.label = label;
    }


    public void setSummary (String summary) {
        this.summary = summary;
    }
}
