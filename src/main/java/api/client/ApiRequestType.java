/*
 * Names the request kinds that ApiRequestClient.dispatchRequest switches on to choose a TalkApi
 * method. CheckRegistZoom, ZoomInviteRoom and verifyFCMToken have no case there and would raise
 * its RuntimeException. No shown code depends on the order of the constants.
 */
package api.client;

public enum ApiRequestType {
    uIdToLid,    //1. login action
    login,
    tokenLogin,
    setDeviceInfo,
    deleteDeviceInfo,
    getDevicePushState,
    setDevicePushState,
    chkMultiLangUsed,
    getVersion,
    passwordChangeCheck,
    chkRegistDevice,

    //organization
    getDetailUserInfo,
    getDeptUserStatus,
    getAllDeptInfo,
    getAllUserInfo,
    getDeptUserInfo,
    setProfileMessage,
    getDeleteOrganInfo,
    getAllAddJobInfo,

    getGroupList,    //groups
    getGroupMemberList,
    createGroup,
    deleteGroup,
    updateGroupTitle,
    updateGroup,

    //room message
    getRoomList,
    getRoomMessageById,
    getRoomMessageBySEQ,
    getRoomMessageALLBySEQ,
    getUserUnReadCountAll,
    getRoomMemberAll,
    setRoomTitle,
    getRoomMemberSEQ,
    getRoomMemberStatus,
    getEmoticBoxAuthToken,
    setRoomPinTypeAll,
    setRoomPinType,

    //Zoom
    CheckRegistZoom,
    ZoomInviteRoom,
    verifyFCMToken;

}
