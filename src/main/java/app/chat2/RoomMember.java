/*
 * Holds one member's data within a room: identity, display names, department, per-room message
 * sequence counters, exit flag and profile images. copy() duplicates every field, so the copy can
 * be changed without touching the original. getImagePathOrDefault prefers the image in the shared
 * Multi_Dex.userInfoCache over the value passed in.
 */
package app.chat2;

import com.belrazo.eztalk.common.util.Multi_Dex;

public class  RoomMember {
	/**
	 * Assigns all 22 fields; a field added to the class must also be added here, or copies will
	 * carry its default value.
	 */
	public RoomMember copy(){
        RoomMember its = new RoomMember();
        its.encodedMemberId	= encodedMemberId;
        its.memberId 		= memberId;
        its.memberName 		= memberName;
        its.position 		= position;
        its.title 			= title;
        its.deptName		= deptName;
        its.deptId 			= deptId;
        its.msgSequence 		= msgSequence;
        its.regDate 			= regDate;
        its.startMseq 		= startMseq;
        its.nowMseq 			= nowMseq;
        its.roomId			= roomId;
        its.roomMaxMseq 		= roomMaxMseq;
        its.exitRoom 		= exitRoom;
        its.roomType			= roomType;
        its.roomName			= roomName;
        its.name1 			= name1;
        its.name2 			= name2;
        its.profileImage 	= profileImage;
        its.profileImageSmall = profileImageSmall;
        its.status 			= status;
        its.status2 			= status2;
        return its;
    }

    public String encodedMemberId;
	public long	msgSequence = 0;
	public long	startMseq = 0; // 이 대화방에 입장한 최초의 Msg_seq
	public long	roomMaxMseq = 0;
	public long	nowMseq = 0;				// 현재의 Msg_seq
	public boolean exitRoom = false;			// 존재여부(나갔는가)
	public int    roomType = 1;
	/**
	 * roomName, like deptId below, has no initial value and stays null until set, unlike the
	 * fields set to "".
	 */
	public String roomId="", roomName;				// 대화방에 ID
	public String	memberId="", memberName="";
	public String	position="";
	public String	title="";
	public String  deptName="";
	public String  deptId;
	public String	regDate="";					// 방에 들어온 날짜.
    public String name1="", name2="";
    public String      profileImage="", profileImageSmall="";
    public String      status = "0";
    /**
     * Read from Multi_Dex.DEFAULT_STATUS each time an instance is created.
     */
    public String      status2 = Multi_Dex.DEFAULT_STATUS;

    /**
     * Returns the cached user's profile_image_ whenever memberId is in the cache, even when that
     * image is null or empty. defaultValue applies only when the cache is null or lacks the id.
     */
    public String getImagePathOrDefault(String defaultValue){
        String result = defaultValue;

        if(Multi_Dex.userInfoCache!=null && Multi_Dex.userInfoCache.containsKey(memberId)){
            result = Multi_Dex.userInfoCache.get(memberId).profile_image_;
        }

        return result;
    }

    public void setExitRoom(boolean exit){
        exitRoom = exit;
    }

    // toString 메소드 오버라이드
    @Override
    public String toString() {
        return "RoomMember{" +
                "encode_member_id='" + encodedMemberId + '\'' +
                ", member_id='" + memberId + '\'' +
                ", member_name='" + memberName + '\'' +
                ", position='" + position + '\'' +
                ", title='" + title + '\'' +
                ", dept_name='" + deptName + '\'' +
                ", dept_id='" + deptId + '\'' +
                ", msg_sequence=" + msgSequence +
                ", regdate='" + regDate + '\'' +
                ", start_mseq=" + startMseq +
                ", now_mseq=" + nowMseq +
                ", room_id='" + roomId + '\'' +
                ", room_max_mseq=" + roomMaxMseq +
                ", exit_room=" + exitRoom +
                ", room_type=" + roomType +
                ", room_name='" + roomName + '\'' +
                ", name1='" + name1 + '\'' +
                ", name2='" + name2 + '\'' +
                ", profile_image_='" + profileImage + '\'' +
                ", profile_image_s_='" + profileImageSmall + '\'' +
                ", status='" + status + '\'' +
                ", status2='" + status2 + '\'' +
                '}';
    }
}
