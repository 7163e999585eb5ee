/*
 * Carries out leaving a room from the list. exitRoom asks the user to confirm, checks the socket
 * and network, remembers the room id, asks for the server room info and then sends the exit
 * request. A successful server-info reply re-authorizes the pending room, and the member-left
 * callback deletes that room's local chat data.
 */
package app.grouplist;

import android.view.View;
import android.widget.Toast;

import com.belrazo.eztalk.R;
import com.belrazo.eztalk.customview.ConfirmDialog;

import app.chat.common.ChatCommonHelper;
import app.chat.common.UserSession;
import app.chat.list.RoomListAdapter;
import app.chat2.RoomInfo;
import app.chat2.RoomMember;
import app.chat2.TalkMessage;
import app.db.ChatDatabase;
import app.security.Logger;
import app.socket.SocketCommon;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Room actions for RoomListFragment. Only the exit flow is handled. It spans exitRoom,
 * onServerInfo and onRoomJoin (the socket's member-left callback), linked by pendingRoomId.
 */
class RoomListListener implements RoomListAdapter.RoomActionListener {
	RoomListFragment fragment;
	/**
	 * Null when no exit is in progress. It stays set if the deletion fails or no matching reply
	 * arrives, so a later successful server-info reply re-requests auth for it.
	 */
	String pendingRoomId;

	RoomListListener(RoomListFragment fragment) {
		this.fragment = fragment;
		pendingRoomId = null;
	}

	@Override
	public void onServerInfo(Boolean success, String serverName, int people) {
		if(success){
			if(pendingRoomId != null){
				// Uses whichever room id is pending when the reply arrives. With none pending, the
				// reply is ignored.
				SocketCommon.requestRoomAuth(UserSession.userId, UserSession.loginName, pendingRoomId, UserSession.compId);
			}
		}
	}

	@Override public void onRoomList(String responseBody, JSONArray rooms) {}

	@Override
	public void onRoomInfo(RoomInfo roomInfo) {

	}

	@Override
	public void onError(String message, String info) {

	}

	@Override
	public void onLoginResult(Boolean success) {

	}

	@Override
	public void onUserListUpdate(String responseBody, ArrayList<RoomMember> roomUsers) {

	}

	@Override
	public void onRoomCreated(int roomType, String room_id, String start_mseq, ArrayList<HashMap<String, String>> users) {

	}

	@Override
	public void onRoomEvent(String type, String room_id, String userid) {
	}
	@Override
	public void onChatRoomInfo(TalkMessage message, String jsonData) {
	}

	@Override
	public void onMessageReceived(final HashMap< String, String> message) {

	}

	@Override
	public void onJsonReceived(JSONObject info) {
	}

	@Override
	public void onSocketClosed() {
	}

	@Override
	public void onMemberUpdate(String response, ArrayList<RoomMember> members) {
	}

	@Override
	public void onRoomJoin(String response, String userId){
		Logger.debug("response_Room_Exit : " + response + " userId : " + userId);

		// 대화내용 삭제
		if(response.equals(pendingRoomId) && userId.equals(UserSession.userId)
				&& ChatDatabase.getInstance().deleteChatData(pendingRoomId, UserSession.compId)){
			pendingRoomId = null;
		}

	}

	@Override
	public void exitRoom(final int position) {
		ConfirmDialog dialog = new ConfirmDialog(fragment.getActivity());
		dialog.setOkText(fragment.getString(R.string.common_yes));
		dialog.setCancelText(fragment.getString(R.string.common_no));
		dialog.setContent(R.string.room_confirm_exit);
		dialog.setOkListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();

				// Offline, the toast is shown and no state changes.
				if (!SocketCommon.running || !ChatCommonHelper.isNetworkConnected(fragment.context)) {
					Toast.makeText( fragment.context, fragment.getString(R.string.common_not_network), Toast.LENGTH_SHORT).show();
					return;
				}

				// The id is read from the adapter by position when the user confirms, not when the
				// dialog opens.
				pendingRoomId = fragment.roomListAdapter.getRoomId(position);
				if (pendingRoomId == null)
					return;

				SocketCommon.checkServerRoomInfo(pendingRoomId);
				// Spaces the info request and the exit request 300 ms apart. An interrupt only
				// ends the wait early.
				try {
					Thread.sleep(300);
				} catch(Exception e){
				}

				// 나가기 요청
				SocketCommon.requestRoomExit(pendingRoomId, UserSession.userId );
			}
		});

		dialog.show();
	}

}
