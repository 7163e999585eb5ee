/*
 * Holds one shared set of group lists: the full room list, a pending list, and search results
 * built from the full list. Lookups scan a list in order and return the first group whose title or
 * group id matches. The favorite group is the one whose title equals the session's favorite key.
 * filterRooms rebuilds searchResults from rooms, so rooms must be filled first, and each call
 * throws away the previous results. Most methods catch any exception and fall back to null, false,
 * an empty string or a partly built list.
 */
package app.chat2;

import app.chat.common.UserSession;
import app.data.GroupService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class RoomDataStore {
    /**
     * Created once when the class loads; the private constructor leaves getInstance as the only
     * way to reach it.
     */
    private static final RoomDataStore instance = new RoomDataStore();

    // 원본 그룹 리스트
    public ArrayList<GroupInfo> rooms = null;

    public ArrayList<GroupInfo> pendingRooms = null;

    // 검색 결과 (방 단위로 묶어서 보여주기 위한 리스트)
    public ArrayList<GroupInfo> searchResults = null;

    /**
     * All three lists start empty rather than null, so the loops below can call size() without a
     * null check.
     */
    private RoomDataStore() {
        this.rooms = new ArrayList<GroupInfo>();
        this.pendingRooms = new ArrayList<GroupInfo>();
        this.searchResults = new ArrayList<GroupInfo>();
    }

    /**
     * Clears each group's members before dropping the group from rooms; pendingRooms and
     * searchResults are not touched.
     */
    public void releaseAll(){
        try{
            for (int i = 0; i < rooms.size(); i++) {
                GroupInfo e = rooms.get(i);
                if (e != null)
                    e.clearMembers();
            }
            rooms.clear();
        } catch (Exception ignore) {}
    }

    /**
     * Returns the first group in list order whose title equals key, or null when none does; a null
     * key also ends in null through the caught exception.
     */
    public GroupInfo findRoomByTitle(String key) {
        GroupInfo room = null;
        try {
            for (int i = 0; i < rooms.size(); i++) {
                room = rooms.get(i);
                if (room == null)
                    continue;
                if (key.equals(room.title))
                    return room;
            }
        } catch (Exception ignore) {}

        return null;
    }

    /**
     * Returns the favorite group's id, or an empty string when no group carries the favorite
     * title.
     */
    public String getFavoriteGroupId(){
        String ret = "";
        try {
            GroupInfo room = findRoomByTitle(UserSession.favoriteKey);
            if(room!=null)
                ret = room.group_id;
        }
        catch (Exception ignore) {}

        return ret;
    }

    /**
     * Compares key with groupId. This is the counterpart of findRoomByTitle, which compares titles.
     */
    public GroupInfo findRoomByGroupId(String key) {
        GroupInfo room = null;
        try {
            for (int i = 0; i < rooms.size(); i++) {
                room = rooms.get(i);
                if (room == null)
                    continue;
                if (key.equals(room.group_id))
                    return room;
            }
        } catch (Exception ignore) {}

        return null;
    }

    /**
     * Matches titles against GroupService.getFavoriteGroupKey(), while the lookups on rooms use
     * UserSession.favoriteKey.
     */
    public GroupInfo findMyRoomInResults() {
        GroupInfo p;
        try {
            for (int i = 0; i < searchResults.size(); i++) {
                p = searchResults.get(i);
                if (p == null)
                    continue;
                if (p.title.equals(GroupService.getFavoriteGroupKey()))
                    return p;
            }
        } catch (Exception ignore) {}
        return null;
    }

    /**
     * Matches on group_id; filterRooms uses it to find a result group that has already been
     * created, so it can append to it.
     */
    public GroupInfo findSearchResultByGroupId(String name) {
        GroupInfo p;
        try {
            for (int i = 0; i < searchResults.size(); i++) {
                p = searchResults.get(i);
                if (p == null)
                    continue;
                if (p.group_id.equals(name))
                    return p;
            }
        } catch (Exception ignore) {}
        return null;
    }

    /**
     * True only when the favorite group exists, its updateCount() is above zero and it contains
     * userId; otherwise false, including on any exception.
     */
    public boolean isFavoriteMember(String userId) {
        try {
            GroupInfo room = findRoomByTitle(UserSession.favoriteKey);

            if (room != null && room.updateCount() > 0 && room.containsMember(userId))
                return true;
        } catch (Exception ignore) {}

        return false;
    }

    // 검색 결과를 생성할 때, 개인 멤버 단위가 아니라 방(그룹) 단위로 묶어서 searchResults 생성
    public void filterRooms(String keyword) {
        try {
            // Old results are cleared before the keyword check, so an empty keyword leaves
            // searchResults empty.
            searchResults.clear();
            keyword = keyword.toLowerCase(Locale.getDefault());
            if (keyword.isEmpty())
                return;

            GroupInfo room;
            for (int i = 0; i < rooms.size(); i++) {
                room = rooms.get(i);
                if (room == null)
                    continue;
                for (DetailUserInfo member : room.members) {
                    if (member == null)
                        continue;
                    String name = member.name_.toLowerCase();
                    String name1 = member.name1_.toLowerCase();
                    String name2 = member.name2_.toLowerCase();

                    // A member matches when any of its three names contains the keyword after
                    // lowercasing, e.g. keyword "ki" matches name "Kim".
                    if (name.contains(keyword) || name1.contains(keyword) || name2.contains(keyword)) {

                        // Result groups are looked up by group id, so several matching members of
                        // one group gather into a single result entry instead of one entry each.
                        GroupInfo matchRoom = findSearchResultByGroupId(member.group_id_);
                        if (matchRoom == null) {
                            // 처음 매칭된 방이면 새로운 GroupInfo 생성
                            matchRoom = new GroupInfo();
                            matchRoom.user_id = room.user_id;
                            matchRoom.group_id = room.group_id;
                            matchRoom.title = room.title;
                            matchRoom.companyId = room.companyId;
                            matchRoom.members.add(member);
                            searchResults.add(matchRoom);
                        } else {
                            // 이미 해당 방이 있으면 해당 멤버만 추가
                            matchRoom.members.add(member);
                        }
                    }
                }
            }

            // The favorite group is taken out before sorting and put back at index 0 afterwards,
            // so when present it heads the results and the rest follow in title order.
            GroupInfo myRoom = findMyRoomInResults();

            if (myRoom != null)
                searchResults.remove(myRoom);

            Collections.sort(searchResults, new Comparator<GroupInfo>() {
                @Override
                public int compare(GroupInfo o1, GroupInfo o2) {
                    // Plain String.compareTo is case-sensitive and orders by UTF-16 code units,
                    // e.g. "Zeta" sorts before "alpha".
                    return o1.title.compareTo(o2.title);
                }
            });

            if (myRoom != null)
                searchResults.add(0, myRoom);
        } catch (Exception ignore) {}
    }

    /**
     * Changes userId's favorite state in the group titled with the session's favorite key, and
     * does nothing when no such group exists.
     */
    public void setFavoriteMember(String userId, boolean isFavorite) {
        GroupInfo room;
        try {
            room = findRoomByTitle(UserSession.favoriteKey);
            // Unlike isFavoriteMember, an updateCount() of zero is accepted here.
            if (room != null && room.updateCount() >= 0)
                room.updateMember(userId, isFavorite);
        } catch (Exception ignore) {}
    }

    public static RoomDataStore getInstance() {
        return instance;
    }

    /**
     * Getters return the live lists, so changes a caller makes go straight into the store.
     */
    public ArrayList<GroupInfo> getRooms() {
        return rooms;
    }

    public ArrayList<GroupInfo> getPendingRooms() {
        return pendingRooms;
    }

    public ArrayList<GroupInfo> getSearchResults() {
        return searchResults;
    }
}
