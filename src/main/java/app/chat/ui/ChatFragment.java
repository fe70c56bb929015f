package app.chat.ui;

import androidx.fragment.app.Fragment;

/**
 * The chat screen of one room; its arguments are "room_id" and "title".
 */
public class ChatFragment extends Fragment {
}
