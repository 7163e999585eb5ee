/*
 * Single shared store that keeps every known room in roomInfoMap, keyed by room id, and builds
 * display lists from it. reloadRoomList copies the rooms that have a last message into rooms.
 * sortRooms then orders them newest first, moves favorite rooms to the front by sortName, and
 * rebuilds rooms and sortedRooms from fresh copies. searchRooms, toJsonRecentRooms and
 * getTotalUnreadCount read rooms, so they reflect roomInfoMap only as of the last reload. Drafts
 * that have not been sent are cached per room in memory and mirrored to preferences under keys
 * prefixed "UNSENT_".
 */
package app.chat2;

import android.content.Context;

import app.chat.FavoriteRoomManager;
import app.chat.common.ChatCommonHelper;
import app.config.Config;
import app.security.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class RoomManager {
    private static final RoomManager instance = new RoomManager();
    // 주요 리스트
    private ArrayList<RoomInfo> rooms = null;
    /**
     * Replaced by a new list on each sortRooms, so a caller holding an earlier list keeps the old
     * contents.
     */
    private ArrayList<RoomInfo> sortedRooms = null;
    /**
     * specialRooms and otherRooms hold the favorites and the rest during sortRooms; both are
     * cleared at its start.
     */
    private ArrayList<RoomInfo> specialRooms = null;
    private ArrayList<RoomInfo> searchResults = null;
    private HashMap<String, RoomInfo> roomInfoMap = null;
    private ArrayList<RoomInfo> otherRooms = null;

    /**
     * Created lazily on the first get or set; maps a room id to its draft text.
     */
    private HashMap<String, String> unsentMessages;

    // 생성자
    private RoomManager() {
        roomInfoMap = new HashMap<>();
        sortedRooms = new ArrayList<>();
        rooms = new ArrayList<>();
        searchResults = new ArrayList<>();
        otherRooms = new ArrayList<>();
        specialRooms = new ArrayList<>();
    }

    // roomType 이 0 인 방 찾기
    public RoomInfo getSingleRoom() {
        try {
            // Map iteration order is unspecified, so with several type-0 rooms any one of them may
            // be returned.
            for (RoomInfo item : roomInfoMap.values()) {
                if (item == null)
                    continue;
                if (item.roomType == 0)
                    return item;
            }
        } catch (Exception ex) {}

        return null;
    }

    /**
     * Sums over rooms, not roomInfoMap, so only rooms that passed the last reloadRoomList are
     * counted.
     */
    public int getTotalUnreadCount() {
        int count = 0;
        for (RoomInfo item : rooms) {
            if (item == null)
                continue;
            count += item.unreadCount;
        }
        return count;
    }

    public RoomInfo findRoomBySingleMemberId(String memberId) {
        try {
            for (RoomInfo item : roomInfoMap.values()) {
                if (item == null)
                    continue;
                if (item.singleRoomMemberId.equals(memberId))
                    return item;
            }
        } catch (Exception ex) {}

        return null;
    }

    // roomInfoMap 에서 메세지가 있는 방만 rooms 로 다시 구성
    public void reloadRoomList() {
        try {
            clearRooms();
            Iterator<RoomInfo> it = roomInfoMap.values().iterator();

            RoomInfo item;
            Logger.debug("room_info_map : "+ roomInfoMap.size());
            while (it.hasNext()) {
                item = it.next();
                // Rooms with an empty lastMsg are skipped. The rest are kept only when startMseq
                // is at most lastMsgSeq, e.g. startMseq 10 with lastMsgSeq 8 is left out.
                if (item == null || item.lastMsg.isEmpty())
                    continue;
                if (item.startMseq <= item.lastMsgSeq)
                    rooms.add(item);
            }
            sortRooms();
        } catch (Exception ex) {
            Logger.debug("ReSetRoomList ERROR : " + ex);
        }
    }

    // rooms 정렬 후 sortedRooms 생성
    public void sortRooms() {
        try {
            otherRooms.clear();
            specialRooms.clear();

            Collections.sort(rooms, new Comparator<RoomInfo>() {
                @Override
                public int compare(RoomInfo lhs, RoomInfo rhs) {
                    // Reverse string order puts the greater lastMsgDate first; for fixed-width
                    // digit timestamps, that means the newest first.
                    return rhs.lastMsgDate.compareTo(lhs.lastMsgDate);
                }
            });

            RoomInfo item;
            ArrayList<RoomInfo> sortedSpecial = new ArrayList<RoomInfo>();

            for (int i = 0; i < rooms.size(); i++) {
                item = rooms.get(i);
                if(FavoriteRoomManager.isFavoriteRoom(item.roomId)){
                    specialRooms.add(item);
                }else{
                    otherRooms.add(item);
                }
            }

            // Favorites are re-sorted by sortName, their display order in decimal digits, so a
            // shorter one is the smaller number. Collections.sort is stable, so favorites with an
            // equal sortName stay newest first.
            Collections.sort(specialRooms, new Comparator<RoomInfo>() {
                @Override
                public int compare(RoomInfo lhs, RoomInfo rhs) {
                    // E.g. "9" sorts before "10" because it is shorter, while "10" and "12" fall
                    // back to string order.
                    if (lhs.sortName.length() != rhs.sortName.length())
                        return lhs.sortName.length() - rhs.sortName.length();
                    return lhs.sortName.compareTo(rhs.sortName);
                }
            });

            // Favorites come first, then the remaining rooms in newest-first order.
            sortedSpecial.addAll(specialRooms);
            sortedSpecial.addAll(otherRooms);

            // rooms and sortedRooms each get their own RoomInfo copies, but each copy still shares
            // its room's members map with the entry in roomInfoMap.
            rooms.clear();
            sortedRooms = new ArrayList<RoomInfo>();
            for (int i = 0; i < sortedSpecial.size(); i++) {
                item = sortedSpecial.get(i);
                sortedRooms.add(new RoomInfo(item));
                rooms.add(new RoomInfo(item));
            }
        } catch (Exception ex) {
            Logger.debug("ROOM SORT ERROR -> " + ex);
        }
    }

    /**
     * Fills searchResults with rooms whose lowercased title contains key or whose active members
     * match it; an empty key leaves the results empty. rooms is re-sorted newest first here, which
     * replaces the favorites-first order sortRooms gave it.
     */
    public void searchRooms(String key) {
        RoomInfo item;
        try {
            searchResults.clear();
            if (key.isEmpty())
                return;

            Collections.sort(searchResults, new Comparator<RoomInfo>() {
                @Override
                public int compare(RoomInfo lhs, RoomInfo rhs) {
                    return rhs.lastMsgDate.compareTo(lhs.lastMsgDate);
                }
            });

            Collections.sort(rooms, new Comparator<RoomInfo>() {
                @Override
                public int compare(RoomInfo lhs, RoomInfo rhs) {
                    return rhs.lastMsgDate.compareTo(lhs.lastMsgDate);
                }
            });

            for (int i = 0; i < rooms.size(); i++) {
                item = rooms.get(i);
                if (item == null)
                    continue;

                if(item.roomTitle.toLowerCase().contains(key) || item.hasMemberNamed(key))
                    searchResults.add(item);
            }
        } catch (Exception ex) {}
    }

    /**
     * m is stored by reference, so later changes to it show here. The old map is cleared unless it
     * is m itself.
     */
    public void  setRoomInfoMap(HashMap<String, RoomInfo> m){
        if (roomInfoMap != m) roomInfoMap.clear();
        roomInfoMap = m;
    }

    /**
     * Builds a JSON object of "roomId|lastMsgSeq" values, in rooms order. Only rooms whose
     * lastMsgDate, parsed as yyyyMMddHHmmss, is later than the current time minus
     * Config.recentDays days are included. A date that fails to parse ends the loop, and the
     * object built so far is returned.
     */
    public JSONObject toJsonRecentRooms(){
        JSONObject ret = new JSONObject();
        try {
            RoomInfo info;
            Iterator it = rooms.iterator();
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");

            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_MONTH, -Config.recentDays);
            while (it.hasNext()) {
                info = (RoomInfo)it.next();
                long roomTime = format.parse("" + info.lastMsgDate).getTime();
                if (cal.getTime().getTime() < roomTime) {
                    String value = info.roomId + "|" + info.lastMsgSeq;
                    // Each put adds one new key, so ret.length() + 1 gives the keys "1", "2", "3"
                    // in turn.
                    ret.put(""+(ret.length() + 1), value.trim());
                }
            }
        } catch (ParseException e) {
            Logger.logException(e);
        } catch (JSONException e) {
            Logger.logException(e);
        }

        return ret;
    }

    /**
     * Reads preferences only on the first request for a room, then caches the result, an empty
     * string included. Later preference changes made other than through setUnsentMessage are not
     * seen.
     */
    public String getUnsentMessage(Context context, String roomId){
        if(unsentMessages==null){
            unsentMessages = new HashMap<>();
        }
        String msg = "";
        if(unsentMessages!=null) {
            if (unsentMessages.containsKey(roomId)) {
                msg = unsentMessages.get(roomId);
            } else {
                msg = ChatCommonHelper.getPref(context, "UNSENT_" + roomId, "");
                unsentMessages.put(roomId, msg);
            }
        }
        Logger.debug("GET UNSENT MESSAGE["+roomId+"] : " + msg);
        return msg;
    }

    /**
     * Writes the draft both to the cache and to preferences, so getUnsentMessage finds it whether
     * or not the cache already holds the room.
     */
    public void setUnsentMessage(Context context, String roomId, String message){
        if(unsentMessages==null){
            unsentMessages = new HashMap<>();
        }
        if(unsentMessages!=null) {
            unsentMessages.put(roomId, message);
        }
        ChatCommonHelper.putPref(context, "UNSENT_"+roomId, message);
        Logger.debug("SET UNSENT MESSAGE["+roomId+"] : " + message);
    }

    // Getter 메소드
    public static RoomManager getInstance() {
        return instance;
    }

    /**
     * Replaces any room with the same roomId; rooms and sortedRooms reflect the change only after
     * the next reloadRoomList.
     */
    public void addRoom(RoomInfo room) {
        roomInfoMap.put(room.roomId, room);
    }

    public void removeRoom(String key) {
        roomInfoMap.remove(key);
    }

    public RoomInfo getRoom(String key) {
        return roomInfoMap.get(key);
    }

    public ArrayList<RoomInfo> getSortedRooms() {
        return sortedRooms;
    }

    public HashMap<String, RoomInfo> getRoomInfoMap() {
        return roomInfoMap;
    }

    public ArrayList<RoomInfo> getSearchResults() {
        return searchResults;
    }

    // 필요한 경우 초기화를 위한 메소드
    public void clearRooms() {
        // Empties rooms only; reloadRoomList calls this before refilling it.
        if (rooms != null) {
            rooms.clear();
        }
    }

    public void clearSortedRooms() {
        if (sortedRooms != null) {
            sortedRooms.clear();
        }
    }

    public void clearRoomInfoMap() {
        if (roomInfoMap != null) {
            roomInfoMap.clear();
        }
    }
}
