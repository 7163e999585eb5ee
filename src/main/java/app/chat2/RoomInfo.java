/*
 * Models one chat room for the room list: message sequence counters, preview fields for the last
 * message, display strings and a map of members keyed by member id. The title, the joined member
 * names, the active member count and the one-to-one partner id are computed from that map on
 * request. Those computations skip the current user (myId) and members flagged as exited, with
 * exceptions noted at each method. roomType decides how the title is built. The copy constructor
 * shares the members map with its source instead of cloning it.
 */
package app.chat2;

import android.text.TextUtils;

import app.chat.common.UserSession;
import app.db.ChatDatabase;
import app.security.Logger;

import com.belrazo.eztalk.common.util.Multi_Dex;

import java.util.ArrayList;
import java.util.HashMap;

public class RoomInfo {
    public int     roomType;

    public String   sortName;
    public boolean isPush;

    public String	lastUserImage;
    public long	lastMsgSeq = 0;			// 대화방에서 보낸 마지막 Msg_seq
    public int    unreadCount = 0;			// 안읽은 메세지 개수
    public String   roomTitle;				// 채팅방 타이틀
    public String  timeString;				// 시간출력용 문자열
    public String  strHour;				// 시간출력용 문자열
    public String  strMinute;				// 시간출력용 문자열
    public String  strMsgAm;				// "오전 시계출력 문자열"
    public String  strMsgPm;				// "오후 시계출력 문자열
    public String  roomId;
    public String  asciiRoomId;           	// Room Id를 Ascii 문자열
    /**
     * Keyed by member id; getMember and getMemberName look members up by that key.
     */
    public HashMap<String, RoomMember> members = new HashMap<String, RoomMember>();

    public String   lastMsgUserId;   		// 가장 마지막 메세지를 보낸 유저 ID
    public String   lastMsg;   				// 가장 마지막 메세지
    public String   lastMsgDate;  			// 가장 마지막 메세지가 보내진 시간

    public int    totalMemberCount;

    public boolean notice;
    public boolean renewMember = false;		// 참석자 변동시
    public boolean renewMemberInfo = false;
    public long	startMseq = 0;
    public long	roomMaxMseq = 0;			// 현재 대화방의 마지막 순번
    public long roomReadAllMseq = 0;			// 방안의 모든 멤버가 방안의 메시지를 읽은 순번
    public long oldRoomMaxMseq = 0;			// 이전 대화방의 마지막 순번
    int		device;
    public String   senderId;
    public String   deptId;
    public String   myId;   				// userSession.userId;

    public long fromMsgSeq = 0;
    public long toMsgSeq = 0;

    public String lastMsgType="";

    /**
     * When not empty, this overrides every computed title in updateRoomTitle.
     */
    public String userDefineRoomName = "";

    public boolean fixRoom=false;
    public boolean hasMessage=false;
    /**
     * Title that updateRoomTitle uses for a room that is neither type 0 nor 1 when
     * getMemberCount() is 1.
     */
    public String defaultRoomName="";
    /**
     * Placeholder that getMemberNames and updateRoomTitle use for members with no name.
     */
    public String unknownMemberName = "";

    /**
     * Set by updateSingleRoomMember; null until that method runs, and empty for rooms it treats as
     * groups.
     */
    public String singleRoomMemberId;

    /**
     * myId is read from UserSession.userId once, when the object is built, and is not refreshed
     * later. roomType starts at 1, and notice and isPush start true.
     */
    public RoomInfo() {
        members = new HashMap<String, RoomMember>();

        roomType = 1;
        lastMsg = "";
        lastMsgSeq = 0;
        unreadCount = 0;
        myId = UserSession.userId;
        members = new HashMap<String, RoomMember>();
        notice = true;
        renewMember = false;
        renewMemberInfo = false;
        startMseq = 0;
        roomMaxMseq = 0;
        oldRoomMaxMseq = 0;
        roomReadAllMseq = 0;
        device = 0;
        fromMsgSeq = 0;
        toMsgSeq = 0;
        lastMsgType = "";
        userDefineRoomName = "";
        fixRoom = false;
        hasMessage = false;
        defaultRoomName = "";
        unknownMemberName = "";
        isPush = true;
        lastUserImage = "";
        sortName = "";
    }

    /**
     * Joins the names of members other than myId who have not exited, separated by ", ", and puts
     * unknownMemberName in place of an empty or null name. Order follows HashMap iteration, which
     * is unspecified. E.g. me, "Ann" and a member with an empty name give "Ann, " followed by
     * unknownMemberName.
     */
    public String getMemberNames(){
        String result = "";
        boolean sep = false;
        for (RoomMember value : members.values()) {
            if(!value.memberId.equals(myId) && !value.exitRoom){
                if(sep) result+=", ";
                if(value.memberName!=null && !value.memberName.isEmpty()) {
                    result += value.memberName;
                }else{
                    result += unknownMemberName;
                }
                sep = true;
            }
        }

        return result;
    }

    /**
     * Collects the profile paths of members other than UserSession.userId who are still in the
     * room, using "default_image" for an empty path. The size check runs after each add, so the
     * loop stops once four entries are in; e.g. six such members give four comma-joined paths.
     */
    public String getProfileImageList(){
        ArrayList<String> profileList = new ArrayList<>();

        for (RoomMember value : members.values()) {
            if(!value.memberId.equals(UserSession.userId) && !value.exitRoom) {
                String path = (!TextUtils.isEmpty(value.profileImage)) ? value.profileImage : "default_image";
                profileList.add(path);
            }
            if(profileList.size()>3){
                break;
            }
        }

        return TextUtils.join(",", profileList);
    }

    /**
     * Counts members that have not exited. When that count is zero but totalMemberCount is
     * positive, totalMemberCount is returned instead. E.g. an empty map with totalMemberCount 5
     * gives 5, while three present and two exited members give 3.
     */
    public int getMemberCount(){

        int count = 0;

        try{
            // A null map counts as zero and then reaches the totalMemberCount fallback below.
            if(members==null)
                count = 0;
            else {
                for (RoomMember member : members.values()) {
                    if (!member.exitRoom)
                        count++;
                }
            }
        }catch (Exception ex){
            Logger.logWithCaller("GetRoomMemberCount ERROR : " + ex);
        }

        if(count==0 && totalMemberCount>0){
            count = totalMemberCount;
        }

        return count;
    }

    /**
     * Builds one string map per member for list views, under the keys below. Members missing from
     * Multi_Dex.userInfoCache or marked deleted there are left out. Exited members are kept only
     * when roomType is 1, and then carry DelFlag "Y".
     */
    public ArrayList<HashMap<String, String>> getMemberMaps(){

        ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();

        try{
            for (RoomMember value : members.values()) {

                DetailUserInfo detail = Multi_Dex.userInfoCache.get(value.memberId);

                // 사용자 정보가 없거나 삭제된 사용자는 제외
                if(detail == null || detail.isDeleted){
                    continue;
                }

                if (roomType == 1 || !value.exitRoom) {
                    HashMap<String, String> map;
                    map = new HashMap<String, String>();
                    map.put("UserID",         value.memberId);
                    map.put("DisplayName",    value.memberName);
                    map.put("Position",       value.position);
                    map.put("ImgPath_s", value.profileImageSmall);
                    // The member's own profileImage is only the fallback. detail was found above,
                    // so getImagePathOrDefault returns the cached user's image here.
                    map.put("ImgPath", value.getImagePathOrDefault(value.profileImage));
                    map.put("DeptID",       value.deptId);
                    map.put("DelFlag",        value.exitRoom ? "Y" : "N");
                    map.put("MSeq",           Long.toString(value.nowMseq));
                    map.put("DeptName",       value.deptName);
                    map.put("RoomType", Integer.toString(roomType));
                    map.put("status2", value.status2);

                    mList.add(map);
                }
            }
        } catch (Exception ex) {
            Logger.debug("GetRoomMemberList ERROR : " + ex);
        }
        return mList;
    }

    /**
     * Picks the first member other than myId as the one-to-one partner. More than two members, or
     * a roomType other than 1, sets it to an empty string. When there is no other member, the
     * field keeps its previous value.
     */
    public void updateSingleRoomMember(){
        try {
            if (members.size() > 2 || roomType != 1) {
                singleRoomMemberId = "";
                return;
            }

            for (RoomMember value : members.values()) {
                if (!value.memberId.equals(myId)) {
                    singleRoomMemberId = value.memberId;
                    break;
                }
            }
        }catch (Exception ex){
        }

    }

    /**
     * Precedence: a non-empty userDefineRoomName wins. Otherwise roomType 0 takes
     * UserSession.sessionKey, roomType 1 is built from member names, and any other type either
     * uses defaultRoomName or joins the names of the members.
     */
    public void updateRoomTitle(){
        try {
            if (!userDefineRoomName.isEmpty()) {
                roomTitle = userDefineRoomName;
            } else {
                if (roomType == 0) {
                    roomTitle = UserSession.sessionKey;
                } else if (roomType == 1) {
                    // The stored name is only a fallback; the loop below overwrites it whenever
                    // another member has a name, so the last named member in map order wins.
                    roomTitle = ChatDatabase.getInstance().getRoomName(roomId);

                    for (RoomMember value : members.values()) {
                        if (value.memberId.equals(myId)) {
                            continue;
                        }
                        if (value.memberName != null && !value.memberName.isEmpty()) {
                            roomTitle = value.memberName;
                        }
                    }
                } else {
                    // getMemberCount can return totalMemberCount, so e.g. an empty map with
                    // totalMemberCount 1 also gets defaultRoomName.
                    if (getMemberCount() == 1) {
                        roomTitle = defaultRoomName;
                    } else {
                        // Same joining rule as getMemberNames, built directly into roomTitle.
                        roomTitle = "";

                        boolean sep = false;

                        for (RoomMember value : members.values()) {
                            if (!value.memberId.equals(myId) && !value.exitRoom) {
                                if (sep) roomTitle += ", ";
                                if (value.memberName != null && !value.memberName.isEmpty()) {
                                    roomTitle += value.memberName;
                                } else {
                                    roomTitle += unknownMemberName;
                                }
                                sep = true;
                            }
                        }
                    }
                }
            }
        }catch(Exception ex){
        }
    }

    /**
     * True when a member who has not exited has a lowercased name containing keyword. Only the
     * name is lowercased, so matching ignores case only for a lowercase keyword. A null or empty
     * keyword gives false.
     */
    public boolean hasMemberNamed(String keyword){
        try{
            if(!TextUtils.isEmpty(keyword)) {
                for (RoomMember member : members.values()) {
                    if (!member.exitRoom && member.memberName.toLowerCase().contains(keyword)) {
                        return true;
                    }
                }
            }
        }catch(Exception ex){
        }
        return false;
    }

    /**
     * Copies the fields one by one, but members is assigned by reference, so the copy and its
     * source share one member map and a change through either shows in both.
     */
    public RoomInfo(RoomInfo other){
        roomType=other.roomType;
        singleRoomMemberId=other.singleRoomMemberId;
        roomId=other.roomId;
        asciiRoomId=other.asciiRoomId;
        lastMsgUserId=other.lastMsgUserId;
        lastMsg=other.lastMsg;
        lastMsgSeq=other.lastMsgSeq;
        lastMsgDate=other.lastMsgDate;
        unreadCount=other.unreadCount;
        roomTitle=other.roomTitle;
        myId=other.myId;
        senderId=other.senderId;
        members=other.members;
        strHour=other.strHour;
        strMinute=other.strMinute;
        timeString=other.timeString;
        notice=other.notice;
        renewMember=other.renewMember;
        renewMemberInfo=other.renewMemberInfo;
        startMseq=other.startMseq;
        roomMaxMseq=other.roomMaxMseq;
        oldRoomMaxMseq=other.oldRoomMaxMseq;
        roomReadAllMseq=other.roomReadAllMseq;
        device=other.device;
        deptId=other.deptId;
        strMsgAm=other.strMsgAm;
        strMsgPm=other.strMsgPm;
        fromMsgSeq=other.fromMsgSeq;
        toMsgSeq=other.toMsgSeq;
        lastMsgType=other.lastMsgType;
        userDefineRoomName=other.userDefineRoomName;
        fixRoom=other.fixRoom;
        hasMessage=other.hasMessage;
        defaultRoomName=other.defaultRoomName;
        unknownMemberName=other.unknownMemberName;
        isPush=other.isPush;
        totalMemberCount=other.totalMemberCount;
        lastUserImage = other.lastUserImage;
    }

    public RoomMember getMember(String mid){
        return members.get(mid);
    }

    /**
     * Requires mid to be a key in members; otherwise get returns null and reading memberName
     * throws NullPointerException.
     */
    public String getMemberName(String mid) {
        return members.get(mid).memberName;
    }

    @Override
    public String toString() {
        // members is printed through HashMap.toString, which calls RoomMember.toString for each
        // value.
        return "RoomInfo{" +
                "room_type=" + roomType +
                ", single_room_member_id='" + singleRoomMemberId + '\'' +
                ", room_id='" + roomId + '\'' +
                ", ascii_room_id='" + asciiRoomId + '\'' +
                ", last_msg_user_id='" + lastMsgUserId + '\'' +
                ", last_msg='" + lastMsg + '\'' +
                ", last_msg_seq=" + lastMsgSeq +
                ", last_msg_date='" + lastMsgDate + '\'' +
                ", unread_count=" + unreadCount +
                ", room_title='" + roomTitle + '\'' +
                ", my_id='" + myId + '\'' +
                ", sender_id='" + senderId + '\'' +
                ", map_room_member=" + members +
                ", strHour='" + strHour + '\'' +
                ", strMinute='" + strMinute + '\'' +
                ", timeString='" + timeString + '\'' +
                ", notice=" + notice +
                ", bRenew_room_member=" + renewMember +
                ", bRenew_room_member_info=" + renewMemberInfo +
                ", start_mseq=" + startMseq +
                ", room_max_mseq=" + roomMaxMseq +
                ", old_room_max_mseq=" + oldRoomMaxMseq +
                ", room_read_all_mseq=" + roomReadAllMseq +
                ", device=" + device +
                ", dept_id='" + deptId + '\'' +
                ", STR_MSG_AM='" + strMsgAm + '\'' +
                ", STR_MSG_PM='" + strMsgPm + '\'' +
                ", from_msg_seq=" + fromMsgSeq +
                ", to_msg_seq=" + toMsgSeq +
                ", last_msg_type='" + lastMsgType + '\'' +
                ", user_define_room_name='" + userDefineRoomName + '\'' +
                ", fix_room=" + fixRoom +
                ", has_message=" + hasMessage +
                ", default_room_name='" + defaultRoomName + '\'' +
                ", unknown_member_name='" + unknownMemberName + '\'' +
                ", isPush=" + isPush +
                ", last_user_image=" + lastUserImage +
                '}';
    }
}
