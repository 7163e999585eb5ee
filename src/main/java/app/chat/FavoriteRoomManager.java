/*
 * Keeps the pinned chat rooms in a static map from room id to display order, mirrors them in
 * TBL_FAVORITE_ROOM_MASTER and reports them to the server through RoomDataSource.notifyPinTypeAll.
 * syncRoomListFix loads the map from the database, and the other methods read it afterwards. Every
 * list sent to the server comes from rebaseRoomList, which renumbers all rooms 1..n by their
 * current order and re-inserts their rows. Adding a room changes local state before the server
 * reply and undoes it on failure, while removing one waits for an "OK".
 */
package app.chat;

import android.content.Context;
import android.content.Intent;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import app.chat.common.ChatCommonHelper;
import app.chat.common.UserSession;
import app.chat2.EmoticonManager;
import app.data.RoomDataSource;
import app.db.ChatDatabase;
import app.security.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteRoomManager {
    /**
     * Maps room id to display order, kept as a decimal string; it stays null until syncRoomListFix
     * assigns it.
     */
    public static HashMap<String, String> favoriteRooms;

    /**
     * Renumbers the whole map as a side effect; an empty id sends only the existing rooms, and a
     * non-empty one puts that room first.
     */
    public static JSONArray getFavoriteRooms(String newFavoriteRoomId) {
        JSONArray result = rebaseRoomList(newFavoriteRoomId);

        Logger.debug("favoriteData : " + favoriteRooms);

        return result;
    }

    public static void syncRoomListFix(Context c) {
        favoriteRooms = ChatDatabase.getInstance().getFavoriteRoomList();
        Logger.debug("ROOM LIST FIX -> "+FavoriteRoomManager.favoriteRooms.size()+" | "+true);

        // The flag records that the local list has reached the server, so later calls skip the
        // push.
        Boolean isSync = ChatCommonHelper.getPref(c, "ROOM_LIST_FIX_SYNC", false);
        Logger.debug("IS ROOM FIX SYNC B : " + isSync);

        if (!isSync) {
            // An empty map has nothing to push, so the flag is set without a request.
            if (FavoriteRoomManager.favoriteRooms.size() == 0) {
                ChatCommonHelper.putPref(c, "ROOM_LIST_FIX_SYNC", true);
            } else {
                RoomDataSource roomDS = new RoomDataSource(c, UserSession.userId, UserSession.compId, UserSession.loginName);
                roomDS.notifyPinTypeAll(UserSession.userId, UserSession.compId, FavoriteRoomManager.getFavoriteRooms(""), new EmoticonManager.Callback() {
                    @Override
                    public void onResult(Object re) {
                        // Any other reply leaves the flag false, so the next call retries the
                        // push.
                        if (re.equals("OK")) {
                            ChatCommonHelper.putPref(c, "ROOM_LIST_FIX_SYNC", true);
                        }
                    }
                });
            }
        }

        Logger.debug("IS ROOM FIX SYNC A : "+ ChatCommonHelper.getPref(c, "ROOM_LIST_FIX_SYNC", false));
    }

    // 즐겨찾기 목록을 값 기준으로 정렬해 순서를 다시 매기고, 고정 요청용 JSON 배열을 만든다.
    public static JSONArray rebaseRoomList(String newFavoriteRoomId) {
        Logger.debug("FavoriteRoom rebaseRoomList -> "+ favoriteRooms.size());

        JSONArray results = new JSONArray();
        try {
            // Entries are copied before sorting because the map is cleared and rebuilt from this
            // list below.
            List<Map.Entry<String, String>> sortedEntries = new LinkedList<>(favoriteRooms.entrySet());
            Collections.sort(sortedEntries, new Comparator<Map.Entry<String, String>>() {
                @Override
                public int compare(Map.Entry<String, String> o1, Map.Entry<String, String> o2) {
                    // 값 기준 오름차순 정렬
                    return Long.valueOf(o1.getValue()).compareTo(Long.valueOf(o2.getValue()));
                }
            });

            // From here on size() counts the rooms already re-added, so size()+1 is the next order
            // number.
            favoriteRooms.clear();

            if (!newFavoriteRoomId.isEmpty()) {
                String regdate = String.valueOf(favoriteRooms.size() + 1);

                JSONObject obj = new JSONObject();
                obj.put("roomid", newFavoriteRoomId);
                obj.put("pinType", 1);
                obj.put("displayOrder", Integer.valueOf(regdate));
                results.put(obj);

                // The new room gets its row through addFavoriteRoom, as the existing rooms do.
                addFavoriteRoom(newFavoriteRoomId, regdate);
            }

            for (Map.Entry<String, String> entry : sortedEntries) {
                String roomId = entry.getKey();
                // addFavoriteRoom puts into the map, so size() grows by one each pass; with
                // {A:"3", B:"1"} and new room N, the orders come out N=1, B=2, A=3.
                String regdate = String.valueOf(favoriteRooms.size() + 1);

                addFavoriteRoom(entry.getKey(), regdate);

                JSONObject obj = new JSONObject();
                obj.put("roomid", roomId);
                obj.put("pinType", 1);
                obj.put("displayOrder", Integer.valueOf(regdate));
                results.put(obj);

                favoriteRooms.put(roomId, regdate);
            }
        } catch (Exception e) {
            // A non-numeric order value or a failed insert ends the work here, and the array built
            // so far is returned, with the map possibly only partly rebuilt.
            Logger.debug("getRoomFavoriteList error : " + e);
        }

        return results;
    }

    public static void removeFavoriteRoom(Context c, String roomId) throws JSONException {
        if (!isFavoriteRoom(roomId)) return;

        RoomDataSource roomDS = new RoomDataSource(c, UserSession.userId, UserSession.compId, UserSession.loginName);

        // The full renumbered list is sent, and the removed room is flagged with pinType 99
        // instead of being left out.
        JSONArray json = FavoriteRoomManager.getFavoriteRooms("");
        for (int i = 0; i < json.length(); i++) {
            JSONObject item = (JSONObject) json.get(i);
            String _roomId = item.getString("roomid");
            if (_roomId.equals(roomId)) {
                // The item belongs to the array, so this change is what the server receives.
                item.put("pinType", 99);

                break;
            }
        }

        roomDS.notifyPinTypeAll(UserSession.userId, UserSession.compId, json, new EmoticonManager.Callback() {
            @Override
            public void onResult(Object re) {
                try {
                    if (re.equals("OK")) {
                        // The row and the map entry go only after the server accepts; on any other
                        // reply the room stays pinned and the list is renumbered again.
                        ChatDatabase.getInstance().deleteWhereEquals("TBL_FAVORITE_ROOM_MASTER", "ROOMID", roomId);

                        FavoriteRoomManager.favoriteRooms.remove(roomId);

                        Logger.debug("FAVORIT LIST[ "+favoriteRooms.size()+" ] : "+FavoriteRoomManager.favoriteRooms);

                        Intent _intent = new Intent();
                        _intent.setAction("ROOM_LIST_REFRESH_API");
                        c.sendBroadcast(_intent);
                    } else {
                        FavoriteRoomManager.rebaseRoomList("");
                    }
                } catch (Exception e) {
                    Logger.debug("removeFavoriteRoom error : " + e);
                }
            }
        });
    }

    /**
     * The order number goes into the REGDATE column, and the row is written before the map, so an
     * insert exception leaves the map unchanged.
     */
    public static void addFavoriteRoom(String roomId, String displayOrder) throws Exception {
        HashMap<String, String> insertData = new HashMap<String, String>();
        insertData.put("ROOMID", roomId);
        insertData.put("REGDATE", displayOrder);
        insertData.put("USERID", UserSession.userId);
        insertData.put("COMPID", UserSession.compId);
        ChatDatabase.getInstance().insertRow("TBL_FAVORITE_ROOM_MASTER", insertData);

        favoriteRooms.put(roomId, displayOrder);
    }

    /**
     * The room is placed first and added to the map and the table before the server replies. A
     * repeat call meanwhile returns early.
     */
    public static void setFavoriteRoom(Context c, String roomId) {
        if (isFavoriteRoom(roomId)) return;

        final RoomDataSource roomDS = new RoomDataSource(c, UserSession.userId, UserSession.compId, UserSession.loginName);

        // Passing roomId inserts it first with order 1 and pushes the others down before the
        // request goes out.
        JSONArray json = FavoriteRoomManager.getFavoriteRooms(roomId);

        roomDS.notifyPinTypeAll(UserSession.userId, UserSession.compId, json, new EmoticonManager.Callback() {
            @Override
            public void onResult(Object re) {
                try {
                    if (re.equals("OK")) {
                        Intent _intent = new Intent();
                        _intent.setAction("ROOM_LIST_REFRESH_API");
                        c.sendBroadcast(_intent);
                    } else {
                        // Undoes the early insert made by getFavoriteRooms, then renumbers so the
                        // gap left at order 1 closes.
                        FavoriteRoomManager.favoriteRooms.remove(roomId);

                        ChatDatabase.getInstance().deleteWhereEquals("TBL_FAVORITE_ROOM_MASTER", "ROOMID", roomId);

                        FavoriteRoomManager.rebaseRoomList("");
                    }
                } catch (Exception e) {
                    Logger.debug("setFavoriteRoom error : " + e);
                }
            }
        });
    }

    /**
     * Checks the in-memory map only, not the table.
     */
    public static boolean isFavoriteRoom(String roomId) {
        return favoriteRooms.containsKey(roomId);
    }
}
