/*
 * Tests PrefHelper.parseFolders as plain JUnit, with no Android runtime. The input mixes folder
 * entries keyed by folder key, a folders-meta entry giving names and order, and an unrelated key.
 * Folders are expected to follow the meta order and names, wherever meta sits in the list, and
 * each takes its rooms from its own entry.
 */
package app.core;

import static org.junit.Assert.*;

import app.chat.TokenStore;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PrefHelperTest {

    /**
     * Gson's parseString is lenient, which lets the fixtures use single quotes and bare keys.
     */
    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    @Test public void foldersTakeRoomsFromTheirEntriesAndNamesAndOrderFromMeta() {
        List<JsonObject> prefs = new ArrayList<>();
        prefs.add(json("{key:'folder_2', data:{children:[{id:'r3', type:'room'}]}}"));
        prefs.add(json("{key:'folder_1', data:{children:[{id:'r1', type:'room'}, {id:'r2', type:'room'}]}}"));
        prefs.add(json("{key:'theme', data:'dark'}"));
        // folder_3 has no entry of its own, so it should come out with no rooms, and theme should
        // be ignored.
        prefs.add(json("{key:'folders-meta', data:[{key:'folder_1', name:'Work'}, {key:'folder_2', name:'Home'}, {key:'folder_3', name:'Empty'}]}"));
        PrefHelper.parseFolders(prefs);

        List<TokenStore> folders = PrefHelper.getFolders();
        assertEquals(3, folders.size());
        assertEquals("Work", folders.get(0).getSummary());
        // The label holds the folder key and the summary its name; each token pairs a child's id
        // with its type.
        assertEquals("folder_1", folders.get(0).getLabel());
        assertEquals("r2", folders.get(0).getTokens().get(1).getKey());
        assertEquals("room", folders.get(0).getTokens().get(1).getValue());
        assertEquals("r3", folders.get(1).getTokens().get(0).getKey());
        assertTrue(folders.get(2).getTokens().isEmpty());

        // Moving meta to the front shows the result does not depend on meta coming after the
        // folder entries.
        prefs.add(0, prefs.remove(3));
        PrefHelper.parseFolders(prefs);
        assertEquals("r2", PrefHelper.getFolders().get(0).getTokens().get(1).getKey());
        assertEquals("r3", PrefHelper.getFolders().get(1).getTokens().get(0).getKey());
    }

    @Test public void aMalformedEntryIsSkippedAlone() {
        List<JsonObject> prefs = new ArrayList<>();
        // The entry without a key is dropped. folder_1 still appears, but its only child lacks a
        // type and so adds no room.
        prefs.add(json("{data:{children:[]}}"));
        prefs.add(json("{key:'folder_1', data:{children:[{id:'r1'}]}}"));
        prefs.add(json("{key:'folders-meta', data:[{key:'folder_1', name:'Work'}]}"));
        PrefHelper.parseFolders(prefs);
        assertEquals(1, PrefHelper.getFolders().size());
        assertTrue(PrefHelper.getFolders().get(0).getTokens().isEmpty());
    }
}
