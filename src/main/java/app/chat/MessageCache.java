/*
 * Holds the outgoing chat messages still awaiting delivery for each cache key, as field maps whose
 * MsgSendStatus the cache sets: "2" on add, "1" when removed as delivered and "3" when failed.
 * failUnsentMessages drops MsgType "97" entries and fails the rest in place. One instance is
 * shared through getInstance.
 */
package app.chat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageCache {
    private Map<String, List<HashMap<String, String>>> chatMessages = new HashMap<>();

    public void failUnsentMessages(String cacheKey) {
        // A null, empty or unknown key has no list to update, so the remove only clears that key
        // if it is present.
        if (chatMessages.containsKey(cacheKey) == false || cacheKey == null || cacheKey.isEmpty()) {
            chatMessages.remove(cacheKey);
        } else {
            List<HashMap<String, String>> messages = chatMessages.get(cacheKey);
            List<HashMap<String, String>> uploadingMeta = new ArrayList<>();

            for (HashMap<String, String> item : messages) {
                if (item.get("MsgType").equals("97")) {
                    uploadingMeta.add(item);
                } else {
                    item.put("MsgSendStatus", "3");
                }
            }

            // Removal waits until after the loop because removing from a list during its for-each
            // would throw ConcurrentModificationException.
            messages.removeAll(uploadingMeta);
        }
    }

    public List<HashMap<String, String>> getMessages(String cacheKey) {
        if (chatMessages != null && cacheKey != null && cacheKey.isEmpty() == false && chatMessages.containsKey(cacheKey)) {
            return chatMessages.get(cacheKey);
        } else {
            return null;
        }
    }

    public void addMessage(String cacheKey, HashMap<String, String> item) {
        List<HashMap<String, String>> messages;

            if (!chatMessages.containsKey(cacheKey)) {
                messages = new ArrayList<>();
            } else {
                messages = chatMessages.get(cacheKey);
            }

            // The caller's own map is marked and stored, not a copy of it.
            item.put("MsgSendStatus", "2");

            messages.add(item);
            chatMessages.put(cacheKey, messages);
    }

    public void removeMessage(String cacheKey, HashMap<String, String> item) {
        if (!chatMessages.containsKey(cacheKey)) {
            return;
        }

        List<HashMap<String, String>> messages = chatMessages.get(cacheKey);

        for (Map<String, String> message : messages) {
            if (message.get("MsgCode").equals(item.get("MsgCode"))) {
                // The status goes on the passed-in item, and the break must follow remove because
                // continuing the for-each over the changed list would throw.
                item.put("MsgSendStatus", "1");
                messages.remove(message);
                break;
            }
        }
    }

    private MessageCache() {
    }

    public static MessageCache getInstance() {
        return MessageCache.SingletonHolder.instance;
    }

    public void clearRoom(String roomid) {
        chatMessages.remove(roomid);
    }

    /**
     * The holder class, and with it the instance, is initialized on the first getInstance call.
     */
    private static class SingletonHolder {
        private static final MessageCache instance = new MessageCache();
    }
}
