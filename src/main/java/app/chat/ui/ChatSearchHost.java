/*
 * Declares how a search screen receives the listener for its results.
 */
package app.chat.ui;

public interface ChatSearchHost {

    void setListener(ChatSearchListener l);

}
