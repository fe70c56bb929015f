/*
 * Lists the stored messages of one room whose text contains a keyword, ignoring case, newest
 * first. newInstance puts the room id and first keyword in the arguments. onStart runs
 * loadMessages when the adapter is empty, and a query submitted in the toolbar search view
 * replaces the keyword and runs it again. When nothing matches, an empty view from the listener,
 * or the default layout, is added to the root container. Tapping a result hands the keyword, the
 * tapped message and all results to the listener.
 */
package app.chat.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.IMKit;

import app.chat.MessagePacket;

import adapter.MessageSearchAdapter;

import app.ui.LayoutRes;
import app.ui.MenuRes;
import app.ui.StringIds;
import app.ui.TextItemViewHolder;
import app.ui.ViewIds;

import io.realm.Case;
import io.realm.Sort;

import java.util.ArrayList;

public class ChatSearchFragment extends Fragment implements ChatSearchHost {

    public MessageSearchAdapter adapter;
    public RecyclerView recyclerView;
    public View emptyView;
    public ViewGroup container;

    public String keyword;
    public ChatSearchListener listener;


    /**
     * Inserts each adapter result at index 0, so the list passed to the listener runs oldest
     * first; e.g. results C, B, A (newest first) become A, B, C. Nothing happens without a
     * listener.
     */
    public TextItemViewHolder.ItemListener resultListener = new TextItemViewHolder.ItemListener() {

        @Override
        public void onItemClick(TextItemViewHolder viewHolder, MessagePacket packet) {

            if (listener != null) {
                io.realm.RealmResults<MessagePacket> results = adapter.getMessages();
                ArrayList<MessagePacket> messagePackets = new ArrayList<>(results.size());
                for (MessagePacket messagePacket : results) {
                    messagePackets.add(0, messagePacket);
                }
                listener.onMessageSelected(keyword, packet, messagePackets);
            }
        }

    };

    /**
     * Empties the search field only when it has text, then passes null to the adapter; the stored
     * keyword and any empty view are left as they are.
     */
    private void clearSearch(SearchView searchView, View view) {
        EditText editText = searchView.findViewById(ViewIds.searchSrcText);
        if (editText != null) {
            if (editText.getText().length() > 0) {
                editText.setText("");
            }
        }
        adapter.setMessages(null);
    }

    /**
     * The arguments are the only place the room id is kept; loadMessages reads it from them on
     * each run.
     */
    public static ChatSearchFragment newInstance(String roomId, String keyword){
        Bundle args = new Bundle();
        args.putString("room_id", roomId);
        args.putString("keyword", keyword);

        ChatSearchFragment fragment = new ChatSearchFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        adapter = new MessageSearchAdapter();
        adapter.setListener(resultListener);
        getArguments().getString("room_id");
        keyword = getArguments().getString("keyword");

    }

    /**
     * Clearing first keeps items already in the menu from piling up with the inflated search menu;
     * setupSearchView returns early if the item has no SearchView.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (menu != null) {
            menu.clear();
        }
        inflater.inflate(MenuRes.chatSearchMenu, menu);
        MenuItem searchItem = menu.findItem(ViewIds.menuSearch);
        if (searchItem != null) {
            SearchView searchView = (SearchView) androidx.core.view.MenuItemCompat.getActionView(searchItem);
            setupSearchView(searchView);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        container = (ViewGroup) inflater.inflate(LayoutRes.chatSearchFragment, parent, false);
        recyclerView = container.findViewById(ViewIds.searchResultList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);



        return container;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only an empty adapter triggers a load, so returning to the fragment keeps the shown
        // results, while a search that found nothing runs again at each start.
        if (adapter.getItemCount() == 0) {
            loadMessages();
        }
    }

    @Override
    public void setListener(ChatSearchListener listener) {
        this.listener = listener;
    }

    /**
     * Queries Realm for the room's messages whose message field contains the keyword in any case,
     * sorted by messageTime descending, and gives keyword and results to the adapter. Any
     * exception, from the query or from the view work, is logged and ends the method.
     */
    public final void loadMessages(){
        IMKit.logDebug("ChatSearchFragment", "loadMessages");

        try {
            io.realm.RealmResults<MessagePacket> messages = IMKit.getInstance().getRealm().where(MessagePacket.class)
                    .equalTo("room", getArguments().getString("room_id"))
                    .contains("message", keyword, Case.INSENSITIVE)
                    .sort("messageTime", Sort.DESCENDING)
                    .findAll();
            adapter.setKeyword(keyword);
            adapter.setMessages(messages);

            // With zero matches, a listener-made empty view wins; otherwise the default layout is
            // inflated against the container.
            if (messages.size() == 0) {
                View view = null;
                if (listener != null) {
                    view = listener.createEmptyView(container);
                }
                if (view == null) {
                    view = LayoutInflater.from(getContext()).inflate(LayoutRes.emptyListView, container, false);
                }
                // The previous search's empty view goes before the new one is added.
                if (emptyView != null && emptyView.getParent() == container) {
                    container.removeView(emptyView);
                }
                emptyView = view;

                // The parent check keeps the same view from being added twice; a failing addView,
                // such as one for a view that already has another parent, is only logged.
                if (emptyView.getParent() != container) {
                    try {
                        container.addView(emptyView);
                    } catch (Exception e) {
                        Log.e("ChatSearchFragment", "add empty list view", e);
                    }
                }
            } else {
                // With results, any empty view is taken out of the container and forgotten, so the
                // next empty search builds a fresh one.
                if (emptyView != null) {
                    if (emptyView.getParent() == container) {
                        container.removeView(emptyView);
                    }
                    emptyView = null;
                }
            }
        }
        catch (Exception e) {
            Log.e("ChatSearchFragment", "loadMessages", e);
        }
    }

    public void setupSearchView(SearchView searchView) {
        if (searchView == null) {
            return;
        }
        // The field is shown expanded but without focus.
        searchView.setIconified(false);
        searchView.setQueryHint(getString(StringIds.searchHint));
        searchView.clearFocus();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Only submission searches; text changes return false and leave handling to the
                // SearchView.
                keyword = s;
                loadMessages();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }
        });

        // The close button's own click handling is replaced by clearSearch.
        View clearButton = searchView.findViewById(ViewIds.searchCloseButton);
        if (clearButton != null) {
            clearButton.setOnClickListener(view -> clearSearch(searchView, view));
        }
    }
}
