package app.chat.ui;

import android.content.Context;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows the soft keyboard for the chat message input. Does nothing when getContext() is null, and any error
 * from the input method service is logged.
 */
public class ShowKeyboardTask implements Runnable {

    public final ChatFragment fragment;

    public ShowKeyboardTask(ChatFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (fragment.getContext() == null) {
            return;
        }

        try {
            InputMethodManager imm = (InputMethodManager) fragment.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(fragment.messageInput, InputMethodManager.SHOW_IMPLICIT);
            }
        } catch (Exception e) {
            Log.e("ChatFragment", "showKeyboard", e);
        }
    }

}
