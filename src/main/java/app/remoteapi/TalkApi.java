package app.remoteapi;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

import java.util.Map;

public interface TalkApi extends ApiService {
    @POST("OrgUserInfo/GetDeptUserInfo")
    Call<String>getDeptUserInfo(@HeaderMap Map<String, String> header, @Body String jsonText);  /* 부서별 정보 */

    @POST("Room/GetRoomMemberStatus")
    Call<String>getRoomMemberStatus(@HeaderMap Map<String, String> header, @Body String jsonText);  /* 대화방 멤버 상태정보 */

    @POST("OrgUserInfo/SetProfileMessage")
    Call<String>setProfileMessage(@HeaderMap Map<String, String> header, @Body String jsonText);  /* 사용자 프로파일 메시지 Update */

    /**
     * The path keeps the server's spelling GetUserUnReadCountAll, which differs from the Java name
     * in case; when the endpoint changes, edit the annotation rather than the method name.
     */
    @POST("Room/GetUserUnReadCountAll")
    Call<String>getUserUnreadCountAll(@HeaderMap Map<String, String> header, @Body String jsonText);  /* 사용자 안읽은 메시지 수를 획득 */

    /**
     * This is a separate endpoint from SetRoomPinType below, which has the same description; the
     * All suffix is part of the path itself.
     */
    @POST("Room/SetRoomPinTypeAll")
    Call<String>setRoomPinTypeAll(@HeaderMap Map<String, String> header, @Body String jsonText);  /* 고정 대화방 변경 */

    @POST("GroupMember/GetGroupMemberList")
    Call<String>getGroupMemberList(@HeaderMap Map<String, String> header, @Body String jsonText);  /* 그룹 멤버 목록 획득 */

    @POST("Authentication/SetDeviceInfo")
    Call<String>setDeviceInfo(@HeaderMap Map<String, String> header, @Body String jsonText);  /* 단말 정보 Update */

    @POST("Room/SetRoomTitle")
    Call<String>setRoomTitle(@HeaderMap Map<String, String> header, @Body String jsonText);  /* 대화방 명 Update */

    @POST("Group/UpdateGroup")
    Call<String>updateGroup(@HeaderMap Map<String, String> header, @Body String jsonText);  /* 그룹 변경 */

    @POST("OrgUserInfo/GetDeleteOrganInfo")
    Call<String>getDeleteOrganInfo(@HeaderMap Map<String, String> header, @Body String jsonText);  /* 삭제된 조직 정보 획득 */

    @POST("Room/SetRoomPinType")
    Call<String>setRoomPinType(@HeaderMap Map<String, String> header, @Body String jsonText);  /* 고정 대화방 변경 */

    @POST("Group/DeleteGroup")
    Call<String>deleteGroup(@HeaderMap Map<String, String> header, @Body String jsonText);  /* 그룹 삭제 */

    /**
     * Posts to the UIDtoLID endpoint under Authentication, with the same header and text-body
     * convention as the other methods.
     */
    @POST("Authentication/UIDtoLID")
    Call<String>uidToLid(@HeaderMap Map<String, String> header, @Body String jsonText);

    @POST("OrgDeptInfo/GetAllDeptInfo")
    Call<String>getAllDeptInfo(@HeaderMap Map<String, String> header, @Body String jsonText);

    /**
     * Login and TokenLogin further down are separate endpoints with the same signature. Both take
     * the body as opaque text, so field names are checked only by the server.
     */
    @POST("Authentication/Login")
    Call<String>login(@HeaderMap Map<String, String> header, @Body String jsonText);  /* 로그인 */

    @POST("Room/GetRoomMemberAll")
    Call<String>getRoomMemberAll(@HeaderMap Map<String, String> header, @Body String jsonText);  /* 대화방 멤버 전체 취득 */

    @POST("Group/GetGroupList")
    Call<String>getGroupList(@HeaderMap Map<String, String> header, @Body String jsonText);  /* 그룹 리스트 획득 */

    @POST("OrgUserInfo/GetDetailUserInfo")
    Call<String>getDetailUserInfo(@HeaderMap Map<String, String> header, @Body String jsonText);  /* 사용자 상세 정보 획득 */

    /**
     * Version and API info are separate calls: this one posts a body, while AuthApi.getApiInfo
     * sends headers only.
     */
    @POST("Authentication/GetVersion")
    Call<String>getVersion(@HeaderMap Map<String, String> header, @Body String jsonText);  /* 버전정보 획득 */

    @POST("Authentication/GetDevicePushState")
    Call<String>getDevicePushState(@HeaderMap Map<String, String> header, @Body String jsonText);  /* 알람 설정 획득 */

    @POST("Authentication/TokenLogin")
    Call<String>tokenLogin(@HeaderMap Map<String, String> header, @Body String jsonText);  /* token로그인 */

    /**
     * Posts to GetRoomMessageALLBySEQ with its mixed casing; getRoomMessageBySeq further down is a
     * different endpoint without ALL.
     */
    @POST("Room/GetRoomMessageALLBySEQ")
    Call<String>getRoomMessageAllBySeq(@HeaderMap Map<String, String> header, @Body String jsonText);  /* 대화방 메시지 전체 획득 (메시지 타임번호) */

    @POST("Authentication/GetEmoticBoxAuthToken")
    Call<String>getEmoticBoxAuthToken(@HeaderMap Map<String, String> header, @Body String jsonText);  /* 이모티콘 박스 인증토큰 */

    @POST("Group/CreateGroup")
    Call<String>createGroup(@HeaderMap Map<String, String> header, @Body String jsonText);  /* 그룹 만들기 */

    @POST("Room/GetRoomMessageByID")
    Call<String>getRoomMessageById(@HeaderMap Map<String, String> header, @Body String jsonText);  /* 대화방 메시지 1건 획득 (메시지 ID) */

    @POST("Room/GetRoomList")
    Call<String>getRoomList(@HeaderMap Map<String, String> header, @Body String jsonText);  /* 대화방 리스트 획득 */

    @POST("OrgUserInfo/GetAllAddJobInfo")
    Call<String>getAllAddJobInfo(@HeaderMap Map<String, String> header, @Body String jsonText);

    @POST("Authentication/SetDevicePushState")
    Call<String>setDevicePushState(@HeaderMap Map<String, String> header, @Body String jsonText);  /* 알람 설정 Update */

    @POST("Authentication/ChkMultiLangUsed")
    Call<String>checkMultiLangUsed(@HeaderMap Map<String, String> header, @Body String jsonText);  /* 다국어 여부 확인 */

    @POST("OrgUserInfo/GetAllUserInfo")
    Call<String>getAllUserInfo(@HeaderMap Map<String, String> header, @Body String jsonText);  /* 사용자 전체 정보 획득 */

    /**
     * The path spells PassWord with a capital W and the method name does not, so a case-sensitive
     * search will not match the two.
     */
    @POST("Authentication/PassWordChangeCheck")
    Call<String>passwordChangeCheck(@HeaderMap Map<String, String> header, @Body String jsonText);

    @POST("Authentication/DeleteDeviceInfo")
    Call<String>deleteDeviceInfo(@HeaderMap Map<String, String> header, @Body String jsonText);

    /**
     * The path abbreviates to ChkRegistDevice while the method name spells out check; search by
     * the annotation string to find server-side references.
     */
    @POST("Authentication/ChkRegistDevice")
    Call<String>checkRegistDevice(@HeaderMap Map<String, String> header, @Body String jsonText);  /* 디바이스 등록 확인 */

    @POST("OrgUserInfo/GetDeptUserStatus")
    Call<String>getDeptUserStatus(@HeaderMap Map<String, String> header, @Body String jsonText);  /* 부서별 사용자 현재 상태 획득 */

    @POST("Room/GetRoomMemberSEQ")
    Call<String>getRoomMemberSeq(@HeaderMap Map<String, String> header, @Body String jsonText);  /* 대화방 멤버 시퀀스 획득 */

    @POST("Room/GetRoomMessageBySEQ")
    Call<String>getRoomMessageBySeq(@HeaderMap Map<String, String> header, @Body String jsonText);  /* 대화방 메시지 전체 획득 (메시지 SEQ 번호) */

    /**
     * This is separate from UpdateGroup above; it posts to UpdateGroupTitle with the same
     * text-body convention.
     */
    @POST("Group/UpdateGroupTitle")
    Call<String>updateGroupTitle(@HeaderMap Map<String, String> header, @Body String jsonText);
}
