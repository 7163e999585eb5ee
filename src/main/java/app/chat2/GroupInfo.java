/*
 * Represents a named group of users with a member list, a display count kept as a string, and an
 * expanded flag for the UI. Member lookup and removal match by user id, relying on
 * DetailUserInfo.equals. count changes only when updateCount is called after members are edited.
 */
package app.chat2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class GroupInfo {
    public String user_id;
    public String group_id;
    public String title;
    public String count;
    public String companyId;

    public boolean expanded = false;

    public ArrayList<DetailUserInfo> members;

    public GroupInfo() {
        members = new ArrayList<>();
    }

    public int updateCount() {
        count = String.valueOf(members.size());
        return members.size();
    }

    /**
     * Null entries are skipped; an exception from the loop is swallowed and reported as not found.
     */
    public boolean containsMember(String userId) {
        try {
            for (DetailUserInfo info : members) {
                if(info != null && info.user_id_.equals(userId)) {
                    return true;
                }
            }
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Adding always appends a new stub holding only the id, even when that user is already a
     * member, and removing drops only the first member with that id. Every remaining member with
     * that id then gets the favorite flag. Any exception is swallowed.
     */
    public void updateMember(String userId, boolean isFavorite) {
        try {
            DetailUserInfo info = new DetailUserInfo();
            info.user_id_ = userId;

            if (isFavorite) {
                members.add(info);
            } else {
                members.remove(info);
            }

            for (DetailUserInfo searchInfo : members) {
                if (searchInfo != null && searchInfo.user_id_.equals(userId)) {
                    searchInfo.setFavorite(isFavorite);
                }
            }
        } catch (Exception e) {
        }

    }

    public void clearMembers() {
        members.clear();
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    /**
     * Sorts by name_ with String.compareTo, which is case-sensitive. Stubs added by updateMember
     * have name_ "" and so sort first. An exception from a null name_ is swallowed.
     */
    public void sortMembers() {
        try {
            Collections.sort(members, new Comparator<DetailUserInfo>() {
                @Override
                public int compare(DetailUserInfo t1, DetailUserInfo t2) {
                    return t1.name_.compareTo(t2.name_);
                }
            });
        } catch (Exception e) {
        }
    }

    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public String toString() {
        return "GroupInfo{" +
                "user_id_='" + user_id + '\'' +
                ", group_id_='" + group_id + '\'' +
                ", title_='" + title + '\'' +
                ", count_='" + count + '\'' +
                ", compony_id_='" + companyId + '\'' +
                ", Expanded=" + expanded +
                ", group_member_=" + members +
                '}';
    }
}
