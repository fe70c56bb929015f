/*
 * Lets a search screen's user supply an empty view and receive the chosen message, keyword and
 * results.
 */
package app.chat.ui;

import android.view.View;
import android.view.ViewGroup;

import app.chat.MessagePacket;

import java.util.List;

public interface ChatSearchListener {

    View createEmptyView(ViewGroup container);

    void onMessageSelected(String keyword, MessagePacket messagePacket, List<MessagePacket> messagePackets);

}
