/*
 * Runs the shared MessageCache singleton through one room's lifecycle, then checks the DataHolder
 * hand-off. Because the cache is shared, the test clears the room at the start and at the end so
 * runs cannot see each other's messages.
 */
package app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Messages being sent wait in the cache per room; screens hand data on once through DataHolder. */
@RunWith(RobolectricTestRunner.class)
public class OutgoingMessageCacheTest {

    /**
     * In these tests messages differ only in type and code.
     */
    private static HashMap<String, String> message(String type, String code) {
        HashMap<String, String> m = new HashMap<>();
        m.put("MsgType", type);
        m.put("MsgCode", code);
        return m;
    }

    @Test
    public void sendingSentAndFailedMessages() {
        MessageCache cache = MessageCache.getInstance();
        cache.clearRoom("R1");
        HashMap<String, String> text = message("1", "a");
        HashMap<String, String> upload = message("97", "b");
        HashMap<String, String> photo = message("4", "c");
        cache.addMessage("R1", text);
        cache.addMessage("R1", upload);
        cache.addMessage("R1", photo);
        // Adding writes the status into the caller's own map, which is why the test reads it from
        // photo itself.
        assertEquals("2", photo.get("MsgSendStatus"));
        assertEquals(3, cache.getMessages("R1").size());

        // the server's echo of "a" arrives: it leaves the cache, the echoed item is marked sent
        HashMap<String, String> echo = message("1", "a");
        // echo is a separate map with the same type and code, so removal matches by content, and
        // the status is written onto echo.
        cache.removeMessage("R1", echo);
        assertEquals("1", echo.get("MsgSendStatus"));
        assertEquals(2, cache.getMessages("R1").size());

        // the connection drops: uploads in progress go, the rest are marked failed
        cache.failUnsentMessages("R1");
        // Of the two remaining messages, the one of type 97 is dropped and the photo stays with
        // status 3.
        assertEquals(1, cache.getMessages("R1").size());
        assertEquals("3", photo.get("MsgSendStatus"));
        cache.clearRoom("R1");
        assertNull(cache.getMessages("R1"));
    }

    @Test
    public void handOffIsACopyTakenOnce() {
        ArrayList<String> ids = new ArrayList<>();
        ids.add("bob@belrazo");
        String key = DataHolder.store(ids);
        ids.add("carol@belrazo");
        // A size of 1 shows that store kept a copy taken before the second add. The null from the
        // second take shows that each key works only once.
        assertEquals(1, ((ArrayList<?>) DataHolder.take(key)).size());
        assertNull(DataHolder.take(key));
        // retrieve also returns what was stored, and take on a null key yields null.
        assertEquals("R2", DataHolder.retrieve(DataHolder.store("R2")));
        assertNull(DataHolder.take(null));
    }
}
