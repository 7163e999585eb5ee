package app.remoteapi;

import i7.o_2;

import java.util.Map;

public interface TalkApi extends ApiService {
    @o_2("OrgUserInfo/GetDeptUserInfo")
    g7.b_2<String>getDeptUserInfo(@i7.j_2 Map<String, String> header, @i7.a_2 String jsonText);  /* 부서별 정보 */

    @o_2("Room/GetRoomMemberStatus")
    g7.b_2<String>getRoomMemberStatus(@i7.j_2 Map<String, String> header, @i7.a_2 String jsonText);  /* 대화방 멤버 상태정보 */

    @o_2("OrgUserInfo/SetProfileMessage")
    g7.b_2<String>setProfileMessage(@i7.j_2 Map<String, String> header, @i7.a_2 String jsonText);  /* 사용자 프로파일 메시지 Update */

    @o_2("Room/GetUserUnReadCountAll")
    g7.b_2<String>getUserUnreadCountAll(@i7.j_2 Map<String, String> header, @i7.a_2 String jsonText);  /* 사용자 안읽은 메시지 수를 획득 */

    @o_2("Room/SetRoomPinTypeAll")
    g7.b_2<String>setRoomPinTypeAll(@i7.j_2 Map<String, String> header, @i7.a_2 String jsonText);  /* 고정 대화방 변경 */

    @o_2("GroupMember/GetGroupMemberList")
    g7.b_2<String>getGroupMemberList(@i7.j_2 Map<String, String> header, @i7.a_2 String jsonText);  /* 그룹 멤버 목록 획득 */

    @o_2("Authentication/SetDeviceInfo")
    g7.b_2<String>setDeviceInfo(@i7.j_2 Map<String, String> header, @i7.a_2 String jsonText);  /* 단말 정보 Update */

    @o_2("Room/SetRoomTitle")
    g7.b_2<String>setRoomTitle(@i7.j_2 Map<String, String> header, @i7.a_2 String jsonText);  /* 대화방 명 Update */

    @o_2("Group/UpdateGroup")
    g7.b_2<String>updateGroup(@i7.j_2 Map<String, String> header, @i7.a_2 String jsonText);  /* 그룹 변경 */

    @o_2("OrgUserInfo/GetDeleteOrganInfo")
    g7.b_2<String>getDeleteOrganInfo(@i7.j_2 Map<String, String> header, @i7.a_2 String jsonText);  /* 삭제된 조직 정보 획득 */

    @o_2("Room/SetRoomPinType")
    g7.b_2<String>setRoomPinType(@i7.j_2 Map<String, String> header, @i7.a_2 String jsonText);  /* 고정 대화방 변경 */

    @o_2("Group/DeleteGroup")
    g7.b_2<String>deleteGroup(@i7.j_2 Map<String, String> header, @i7.a_2 String jsonText);  /* 그룹 삭제 */

    @o_2("Authentication/UIDtoLID")
    g7.b_2<String>uidToLid(@i7.j_2 Map<String, String> header, @i7.a_2 String jsonText);

    @o_2("OrgDeptInfo/GetAllDeptInfo")
    g7.b_2<String>getAllDeptInfo(@i7.j_2 Map<String, String> header, @i7.a_2 String jsonText);

    @o_2("Authentication/Login")
    g7.b_2<String>login(@i7.j_2 Map<String, String> header, @i7.a_2 String jsonText);  /* 로그인 */

    @o_2("Room/GetRoomMemberAll")
    g7.b_2<String>getRoomMemberAll(@i7.j_2 Map<String, String> header, @i7.a_2 String jsonText);  /* 대화방 멤버 전체 취득 */

    @o_2("Group/GetGroupList")
    g7.b_2<String>getGroupList(@i7.j_2 Map<String, String> header, @i7.a_2 String jsonText);  /* 그룹 리스트 획득 */

    @o_2("OrgUserInfo/GetDetailUserInfo")
    g7.b_2<String>getDetailUserInfo(@i7.j_2 Map<String, String> header, @i7.a_2 String jsonText);  /* 사용자 상세 정보 획득 */

    @o_2("Authentication/GetVersion")
    g7.b_2<String>getVersion(@i7.j_2 Map<String, String> header, @i7.a_2 String jsonText);  /* 버전정보 획득 */

    @o_2("Authentication/GetDevicePushState")
    g7.b_2<String>getDevicePushState(@i7.j_2 Map<String, String> header, @i7.a_2 String jsonText);  /* 알람 설정 획득 */

    @o_2("Authentication/TokenLogin")
    g7.b_2<String>tokenLogin(@i7.j_2 Map<String, String> header, @i7.a_2 String jsonText);  /* token로그인 */

    @o_2("Room/GetRoomMessageALLBySEQ")
    g7.b_2<String>getRoomMessageAllBySeq(@i7.j_2 Map<String, String> header, @i7.a_2 String jsonText);  /* 대화방 메시지 전체 획득 (메시지 타임번호) */

    @o_2("Authentication/GetEmoticBoxAuthToken")
    g7.b_2<String>getEmoticBoxAuthToken(@i7.j_2 Map<String, String> header, @i7.a_2 String jsonText);  /* 이모티콘 박스 인증토큰 */

    @o_2("Group/CreateGroup")
    g7.b_2<String>createGroup(@i7.j_2 Map<String, String> header, @i7.a_2 String jsonText);  /* 그룹 만들기 */

    @o_2("Room/GetRoomMessageByID")
    g7.b_2<String>getRoomMessageById(@i7.j_2 Map<String, String> header, @i7.a_2 String jsonText);  /* 대화방 메시지 1건 획득 (메시지 ID) */

    @o_2("Room/GetRoomList")
    g7.b_2<String>getRoomList(@i7.j_2 Map<String, String> header, @i7.a_2 String jsonText);  /* 대화방 리스트 획득 */

    @o_2("OrgUserInfo/GetAllAddJobInfo")
    g7.b_2<String>getAllAddJobInfo(@i7.j_2 Map<String, String> header, @i7.a_2 String jsonText);

    @o_2("Authentication/SetDevicePushState")
    g7.b_2<String>setDevicePushState(@i7.j_2 Map<String, String> header, @i7.a_2 String jsonText);  /* 알람 설정 Update */

    @o_2("Authentication/ChkMultiLangUsed")
    g7.b_2<String>checkMultiLangUsed(@i7.j_2 Map<String, String> header, @i7.a_2 String jsonText);  /* 다국어 여부 확인 */

    @o_2("OrgUserInfo/GetAllUserInfo")
    g7.b_2<String>getAllUserInfo(@i7.j_2 Map<String, String> header, @i7.a_2 String jsonText);  /* 사용자 전체 정보 획득 */

    @o_2("Authentication/PassWordChangeCheck")
    g7.b_2<String>passwordChangeCheck(@i7.j_2 Map<String, String> header, @i7.a_2 String jsonText);

    @o_2("Authentication/DeleteDeviceInfo")
    g7.b_2<String>deleteDeviceInfo(@i7.j_2 Map<String, String> header, @i7.a_2 String jsonText);

    @o_2("Authentication/ChkRegistDevice")
    g7.b_2<String>checkRegistDevice(@i7.j_2 Map<String, String> header, @i7.a_2 String jsonText);  /* 디바이스 등록 확인 */

    @o_2("OrgUserInfo/GetDeptUserStatus")
    g7.b_2<String>getDeptUserStatus(@i7.j_2 Map<String, String> header, @i7.a_2 String jsonText);  /* 부서별 사용자 현재 상태 획득 */

    @o_2("Room/GetRoomMemberSEQ")
    g7.b_2<String>getRoomMemberSeq(@i7.j_2 Map<String, String> header, @i7.a_2 String jsonText);  /* 대화방 멤버 시퀀스 획득 */

    @o_2("Room/GetRoomMessageBySEQ")
    g7.b_2<String>getRoomMessageBySeq(@i7.j_2 Map<String, String> header, @i7.a_2 String jsonText);  /* 대화방 메시지 전체 획득 (메시지 SEQ 번호) */

    @o_2("Group/UpdateGroupTitle")
    g7.b_2<String>updateGroupTitle(@i7.j_2 Map<String, String> header, @i7.a_2 String jsonText);
}
