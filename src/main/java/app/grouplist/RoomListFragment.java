/*
 * Shows the signed-in user's chat rooms in a list, keeps the list current, and opens the chat,
 * room-settings and room-creation screens. Room data lives in RoomManager. A broadcast receiver
 * reloads that data into memory and then starts a RoomLoadTask, which runs any active search off
 * the main thread and gives the sorted rooms or the search results to the adapter. A synchronized
 * refreshing flag lets only one load run at a time. The watcher and the task share the static
 * search text and flag. Results from the screens this fragment starts come back through
 * onActivityResult, and several of them end in onResumeFragment.
 */
package app.grouplist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.belrazo.eztalk.EZTalkChatMainActivity;
import com.belrazo.eztalk.EZTalkRoomSettingActivity;
import com.belrazo.eztalk.EZTalkSelectDeptActivity;
import com.belrazo.eztalk.R;
import com.belrazo.eztalk.common.util.Multi_Dex;

import app.chat.DataHolder;
import app.chat.FavoriteRoomManager;
import app.chat.common.ChatCommonHelper;
import app.chat.common.AppLog;
import app.chat.common.UserSession;
import app.chat.list.RoomListAdapter;
import app.chat2.RoomInfo;
import app.chat2.RoomManager;
import app.db.ChatDatabase;
import app.security.Logger;
import app.socket.SocketCommon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class RoomListFragment extends Fragment implements AdapterView.OnItemClickListener, FragmentLifecycleListener, AdapterView.OnItemLongClickListener {


	private ListView roomListView = null;
	/**
	 * Package-visible so RoomListListener can read room ids from it. It is created once per
	 * fragment instance and kept when the view is recreated.
	 */
	RoomListAdapter roomListAdapter = null;


	private LinearLayout      searchLayout;       // search_parent
	private EditText          searchEdit;         // et_search
	private TextWatcher       searchWatcher;

	/**
	 * Static, so the search state outlives any one fragment instance and is shared by all of them.
	 * RoomLoadTask reads it to choose between search results and the full sorted list.
	 */
	private static boolean    searchActive = false;

	/**
	 * Holds the lowercased, edge-stripped query. If it is non-empty on resume, onResumeFragment
	 * clears the search instead of asking the server for a refresh.
	 */
	private static String searchText = "";

	/**
	 * Null means not registered. onCreateView checks this so it registers only once, and onDestroy
	 * nulls it after unregistering.
	 */
	private RoomListNotiReceiver  notiReceiver = null;
	private TextView          emptyTextView = null;       // tv_nodata
	/**
	 * True means the search bar should show. The toolbar search item flips it, and every resume
	 * resets it to false.
	 */
	private Boolean searchToggled  = false;         // actionbar_search 버튼 토글

	/**
	 * Set to the host activity in onCreateView. The receiver, the refresh broadcast and
	 * RoomListListener all send or show through it.
	 */
	Context context;

	private static Handler mainHandler = new Handler(Looper.getMainLooper());
	private String TAG = "EZTalkRoomListFragment";

	/// 방목록
	private boolean refreshing = false;
	/**
	 * Gate for attaching the empty-state view. Each resume resets it to false; every finished
	 * RoomLoadTask and a resume that clears the search set it true. The delayed check attaches the
	 * view only while it is still false.
	 */
	private boolean searchCleared = false;
	/**
	 * Uptime of the last item click, including ignored ones. It starts at 0, so the first click
	 * always passes the one-second check.
	 */
	private long lastClickTime = 0;

	// 방목록 초기화 조건 처리함수
	private void setEmptyViewIfIdle() {
		// Runs 500 ms after a resume. Example: a resume at T whose load finishes at T+200 sets
		// searchCleared first, so nothing is attached at T+500. If no load finishes in that
		// window, the "no data" view is attached.
		if (!searchCleared && roomListView != null && emptyTextView != null) {
			roomListView.setEmptyView(emptyTextView);
		}
	}

	// 통합 방목록 refresh 함수
	private void sendRoomListRefresh() {
		Logger.debug("refreshRoomList!! : " + Multi_Dex.needRoomListRefresh);

		// One-shot flag that is consumed before broadcasting, so repeated resumes send at most one
		// API refresh each time the flag is set true.
		if (!Multi_Dex.needRoomListRefresh) {
			return;
		}
		Multi_Dex.needRoomListRefresh = false;

		// 통합 방목록 다시 그려주도록 Broadcast 전송 ==> API 호출
		Intent intent = new Intent();
		intent.setAction("ROOM_LIST_REFRESH_API");
		// This fragment's own receiver picks the action up and fetches the room list from the
		// server on a worker thread.
		context.sendBroadcast(intent);
	}

	// 방목록 쓰레드 처리 관련
	private synchronized  boolean isRefreshing(){
		// Synchronized because the API branch can construct RoomLoadTask, which reads and sets
		// this flag, from a worker thread, while onPostExecute clears it on the main thread.
		return refreshing;
	}

	private synchronized  void setRefreshing(boolean isRefreshing){
		refreshing = isRefreshing;
	}

	// Broadcast Receiver
	private class RoomListNotiReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String actionName = intent.getAction();

			Logger.debug("RoomListNotiReceiver actionName : " + actionName);

			// The socket and plain refresh actions do the same work. Each rebuilds the in-memory
			// room list, stores the new total unread count in Multi_Dex and announces it with
			// ACTION_UPDATE_UNREAD_COUNT. The list redraw comes from the shared step at the end of
			// onReceive.
			if(actionName.equals("ROOM_LIST_REFRESH_SOCKET"))
			{
				RoomManager.getInstance().reloadRoomList();
				Multi_Dex.totalUnreadCount = RoomManager.getInstance().getTotalUnreadCount();

				Intent intent2 = new Intent();
				intent2.setAction("ACTION_UPDATE_UNREAD_COUNT");
				RoomListFragment.this.context.sendBroadcast(intent2);
			}

			else if(actionName.equals("ROOM_LIST_REFRESH")){
				// Only this action records a timing checkpoint; otherwise it matches the socket
				// branch.
				ChatCommonHelper.recordTimeCheckpoint("ROOM_LIST_REFRESH1");

				RoomManager.getInstance().reloadRoomList();
				Multi_Dex.totalUnreadCount = RoomManager.getInstance().getTotalUnreadCount();
				Intent intent2 = new Intent();
				intent2.setAction("ACTION_UPDATE_UNREAD_COUNT");
				RoomListFragment.this.context.sendBroadcast(intent2);

			}

			// 통합 방목록 API 호출
			else if(actionName.equals("ROOM_LIST_REFRESH_API")){
				try {
					// The server fetch and the memory reload run on a new thread, and this branch
					// starts its own RoomLoadTask there after the fetch, so the shared reload at
					// the end skips this action. An exception in the fetch ends the thread
					// silently with no redraw.
					new Thread(new Runnable(){
						@Override
						public void run() {
							// 채팅방 목록 refresh 함수
							try {
								// server api
								ChatCommonHelper.refreshRoomList(context, UserSession.userId, UserSession.compId, UserSession.loginName, ChatDatabase.getInstance(), null, true);

								RoomManager.getInstance().reloadRoomList();				// 갱신된 방정보 메모리에 반영

								// 방목록을 다시 로딩해준다.
								new RoomLoadTask();

							}catch (Exception e){}

						}
					}).start();
				}catch (Exception e){
				}

			}

			// 방열기
			else if(actionName.equals("ROOM_OPEN")){
				try {
					// While a room is being created, the broadcast is ignored completely. The
					// return also skips the list reload at the end and leaves createdRoomId as it
					// is.
					if(Multi_Dex.creatingRoom)
						return;

					RoomInfo roomInfo = null;

					// The room to open is picked in a fixed priority: the first-message room id,
					// then the created room id, then the current room id. An empty string means
					// unset, and an id that RoomManager does not know opens nothing.
					if(!Multi_Dex.firstMessageRoomId.equals(""))
						roomInfo = RoomManager.getInstance().getRoom(Multi_Dex.firstMessageRoomId);

					else if(!Multi_Dex.createdRoomId.equals(""))
						roomInfo = RoomManager.getInstance().getRoom(Multi_Dex.createdRoomId);

					else if(!Multi_Dex.currentRoomId.equals(""))
						roomInfo = RoomManager.getInstance().getRoom(Multi_Dex.currentRoomId);

					if(roomInfo != null) {
						String roomID = roomInfo.roomId;
						String roomStartID = Long.toString(roomInfo.startMseq);
						String roomType = Integer.toString(roomInfo.roomType);
						String maxseq =  Long.toString(roomInfo.roomMaxMseq);

						if (!TextUtils.isEmpty(roomID) && !TextUtils.isEmpty(roomStartID) && !TextUtils.isEmpty(roomType)) {
							Intent chatIntent = new Intent(RoomListFragment.this.getActivity(), EZTalkChatMainActivity.class);
							chatIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);

							chatIntent.putExtra("chatMode", 2);
							chatIntent.putExtra("chatRoomId", roomID);
							chatIntent.putExtra("chatStartID", roomStartID);
							chatIntent.putExtra("roomType", Integer.parseInt(roomType));
							chatIntent.putExtra("maxseq", maxseq);

							// Code 993 makes onActivityResult call onResumeFragment when the chat screen
							// returns.
							RoomListFragment.this.startActivityForResult(chatIntent, 993);
						}
					}

					// Only createdRoomId is cleared, whether or not a chat was started.
					// firstMessageRoomId and currentRoomId keep their values.
					Multi_Dex.createdRoomId = "";
				}catch (Exception e){
				}

			}

			// Every action except the API one reloads the list here, on the main thread where the
			// receiver runs. A ROOM_OPEN that opened nothing still reloads.
			if(!actionName.equals("ROOM_LIST_REFRESH_API"))
			{
				// 방목록 재로딩
				new RoomLoadTask();
			}

		}
	}

	/**
	 * Created and started in one step. The constructor returns without executing if a load is
	 * already running, so a request that arrives mid-load is dropped, not queued. The running load
	 * still reads RoomManager's current lists when it finishes.
	 */
	private class RoomLoadTask extends AsyncTask<Void, Void, Boolean> {

		private String logTag;

		public RoomLoadTask() {
			logTag = "RoomAsyncTask ";
			Logger.debug(logTag + ": " + isRefreshing());

			if(isRefreshing()){
				Logger.debug("ROOM LIST REFESHING...");
				return ;
			}

			setRefreshing(true);
			this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		}

		/**
		 * Passes the count, then the list, to the adapter. If this throws, the error is only
		 * logged and the adapter keeps its previous rows.
		 */
		private void drawList(ArrayList<RoomInfo> sortedList){
			try {


				if (roomListAdapter != null) {
					roomListAdapter.setCount(sortedList.size());
					roomListAdapter.setRooms(sortedList);
				}
			}catch (Exception e) {
				Logger.debug(logTag + "drawList ERROR : " + e.toString());
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Only the search runs in the background. Its results, like the full list, are read
			// back from RoomManager in onPostExecute.
			if(searchActive && searchText != null & !searchText.isEmpty())
				RoomManager.getInstance().searchRooms(searchText);
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				// Draws only when the database exists and a user id is set. Otherwise the list
				// stays as it was, but the flag is still cleared below, so the next request can
				// run.
				if (ChatDatabase.getInstance() != null) {
					if (UserSession.userId != null && !UserSession.userId.isEmpty()) {
						if(searchActive)
							drawList(RoomManager.getInstance().getSearchResults());
						else
							drawList(RoomManager.getInstance().getSortedRooms());
					}
				}
			}catch (Exception e) {
				Logger.debug(logTag + "ERROR : " + e.toString());
				AppLog.logException(e, TAG, logTag  , "onPostExecute");
			}
			setRefreshing(false);

			// Marks that a load has finished, which stops the pending delayed empty-view attach
			// from firing.
			searchCleared = true;

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.debug("RoomListFragment View onCreateView");


		context = getActivity();
		setHasOptionsMenu(true);

		View rootView = inflater.inflate(R.layout.fragment_roomlist, container, false);

		roomListView = rootView.findViewById(R.id.lv_RoomList);
		searchLayout = rootView.findViewById(R.id.search_parent);
		searchEdit = rootView.findViewById(R.id.et_search);

		emptyTextView = rootView.findViewById(R.id.tv_nodata);

		// Seeded from the database's room list the first time only. The listener and the ListView
		// binding are redone on every view creation.
		if(roomListAdapter == null)
			roomListAdapter = new RoomListAdapter(rootView.getContext() , ChatDatabase.getInstance().getRoomList());

		if (roomListAdapter != null) {
			roomListAdapter.setListener(roomListListener);
			roomListView.setAdapter(roomListAdapter);
		}


		// 챗 대화방 검색
		if(searchEdit != null) {
			searchEdit.setSingleLine();
			// Built here, but attached only by updateSearchBar while the bar is shown.
			searchWatcher = new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					Logger.debug("afterTextChanged");

					searchText = searchEdit.getText().toString().toLowerCase(Locale.getDefault());

					try {
						// Search turns on only for non-empty cleaned text while the field has
						// focus, so clearing the field from code with no focus always gives the
						// full list.
						searchActive = false;

						//전후 공백 제거
						searchText = searchText.trim();

						//공백만 입력된 경우에는 전체목록 반환
						searchText = searchText.replaceAll("(^\\p{Z}+|\\p{Z}+$)","");
						if(!searchText.isEmpty() && searchEdit.isFocused())
							searchActive = true;

						// Every edit asks for a load, and the request is dropped if one is already
						// running.
						new RoomLoadTask();

					}catch (Exception e){}
				}
			};
		}

		if(roomListView != null) {
			roomListView.setOnItemClickListener(this);
			roomListView.setOnItemLongClickListener(this);

		}

		// Registered only once per fragment instance, even when the view is recreated, until
		// onDestroy unregisters it.
		if (notiReceiver == null) {
			Logger.debug("this.pRoomListNotiReceiver is null");
			notiReceiver = new RoomListNotiReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("ROOM_LIST_REFRESH_API");
			intentFilter.addAction("ROOM_LIST_REFRESH");
			intentFilter.addAction("ROOM_LIST_REFRESH_SOCKET");
			intentFilter.addAction("ROOM_OPEN");

			// RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app or the system.
			// Registration is on the activity, so unregistering must use the same activity.
			this.getActivity().registerReceiver(notiReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		}

		ChatCommonHelper.onViewShown(getContext(), rootView);

		// Toggle Search Bar
		updateSearchBar();

		return rootView;
	}

	@Override
	public void onDestroyView() {
		Logger.debug("EZTalkRoomList onDestroyView!");
		super.onDestroyView();
		if (SocketCommon.socket != null) {
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The receiver registered once for this instance goes with it; a later view registers anew.
		if (notiReceiver != null) {
			getActivity().unregisterReceiver(notiReceiver);
			notiReceiver = null;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Takes the item at index 2 by position and sets its icon from the adapter's edit mode.
		// onResumeFragment invalidates the menu so this runs again after a return.
		MenuItem editMode = menu.getItem(2);
		if(editMode != null){
			editMode.setIcon(roomListAdapter.isEditMode() ? R.drawable.n_btn_setting_on : R.drawable.n_btn_setting);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			// Request code 200 brings the chosen users back to onActivityResult, which opens an
			// existing room or creates a new one.
			case R.id.actionbar_room_add:
				Intent intent = new Intent(getActivity(), EZTalkSelectDeptActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				startActivityForResult(intent, 200);
				return true;
			case R.id.actionbar_room_mod:
				// Edit mode lives in the adapter; the icon only mirrors it.
				roomListAdapter.toggleEditMode();
				item.setIcon(ContextCompat.getDrawable(context, roomListAdapter.isEditMode() ? R.drawable.n_btn_setting_on : R.drawable.n_btn_setting));
				return true;
			case R.id.actionbar_search:
				if(searchLayout != null)
				{
					// Flips only when the search layout exists. updateSearchBar then either shows
					// the bar and attaches the watcher, or hides it and clears the query.
					searchToggled = !searchToggled;
					item.setIcon(ContextCompat.getDrawable(context, searchToggled ? R.drawable.n_btn_search_on : R.drawable.n_btn_search));

					updateSearchBar();
				}
				return true;
		}

		// Returning false leaves unmatched items to other handlers.
		return false;
	}

	@Override
	public void onPauseFragment() 
	{
		// Hides the soft keyboard using the search field's window token. If the search field is
		// missing, the call throws and the exception is logged.
		if (getActivity() == null)
		{
            Logger.debug(TAG + " : onResumeFragment : getActivity IS NULL");
		}
		else 
		{
            try {
                Activity a = getActivity();
                InputMethodManager imm = (InputMethodManager)(a.getSystemService(Context.INPUT_METHOD_SERVICE));
                imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
            } catch (Exception err) {
                AppLog.logException(err, TAG, "onPauseFragment");
            }
		}
	}
	
	@Override
	public void onResumeFragment() 
	{
		Logger.debug("onResumeFragment f> RoomList Refresh");

		if (getActivity() == null) 
		{
			
		}
		else 
		{

			// Makes onCreateOptionsMenu run again, so the edit-mode icon matches the adapter.
			getActivity().invalidateOptionsMenu();
			// 검색창 문구 보정
			if (searchEdit != null)
			{
				searchEdit.setHint(getResources().getString(R.string.common_search));
			}

			// Order matters: searchCleared is reset before the delayed check is scheduled, and
			// before the branch below may set it true again.
			updateEmptyText();
			searchCleared = false;
			scheduleEmptyViewUpdate();

			try {
				// Clearing a non-empty search runs the watcher, attached or not, which resets the
				// search and reloads the full list. In that case the server refresh is skipped on
				// this resume.
				if (!searchText.isEmpty()) {
					// 검색 언어 삭제.
					searchEdit.removeTextChangedListener(searchWatcher);
					searchEdit.setText("");
					searchWatcher.afterTextChanged(searchEdit.getText());
					searchCleared = true;

				} else {
					// 통합 방목록 Refresh 함수
					sendRoomListRefresh();
				}
			} catch (Exception e) {
			}

			// Toggle Search Bar
			searchToggled = false;
			// Every resume hides the search bar, which also clears the field and detaches the
			// watcher.
			updateSearchBar();
		}
	}

	private void updateEmptyText()
	{
		if (emptyTextView != null)
		{
			emptyTextView.setText(getResources().getString(R.string.roomList_no_data));
		}
	}

	private void scheduleEmptyViewUpdate()
	{
		// The Handler uses the calling thread's looper. A load that finishes within the 500 ms
		// sets searchCleared first, and the empty view is then not attached.
		new Handler().postDelayed(() -> setEmptyViewIfIdle(), 500);
	}

	public void updateSearchBar()
	{
		if(searchLayout != null)
		{
			// When the bar is shown, the watcher is attached with addTextChangedListener on each
			// call.
			searchLayout.setVisibility(searchToggled ? View.VISIBLE : View.GONE);

			if(searchLayout.getVisibility() == View.GONE)
			{
				// The text is emptied before the watcher is removed, so an attached watcher sees
				// the clear, turns search off and reloads the full list.
				if(searchEdit != null) {
				    // 검색 언어 삭제.
					searchEdit.setText("");
					searchEdit.clearFocus();
					searchEdit.removeTextChangedListener(searchWatcher);
				}
			}
			else
				searchEdit.addTextChangedListener(searchWatcher);
		}

	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Clicks within 1000 ms of the previous click are ignored, and an ignored click still
		// moves lastClickTime. Example: clicks at 10,000, 10,600 and 11,400 ms give gaps of 600
		// and 800, so only the first click opens a room.
		long clickTime = SystemClock.uptimeMillis();
		long t = clickTime - lastClickTime;
		lastClickTime = clickTime;

		Logger.debug("onItemClick : " + t + " | " + 1000);

		if(t < 1000)
			return;

		try {
			RoomInfo selectedRoom = roomListAdapter.getRoom(position);

			String selRoomID = selectedRoom.roomId;
			// Recorded before the field checks, so it is set even if no chat starts. ROOM_OPEN
			// falls back to this id.
			Multi_Dex.currentRoomId = selRoomID;		// 현재 채팅 중인 roomid 기록
			String selRoomStartID = Long.toString(selectedRoom.startMseq);
			String selRoomType = Integer.toString(selectedRoom.roomType);
			String maxseq =  Long.toString(selectedRoom.roomMaxMseq);

			Logger.debug("onItemClick");

			if (!TextUtils.isEmpty(selRoomID) && !TextUtils.isEmpty(selRoomStartID) && !TextUtils.isEmpty(selRoomType)) {
				Logger.debug("onItemClick : " + selRoomID + " | " + selRoomStartID + " | " + selRoomType);

				Intent intent = new Intent(context, EZTalkChatMainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

				// Mode 2 opens an existing room; onActivityResult uses mode 1 when it creates one.
				intent.putExtra("chatMode", 2);
				intent.putExtra("chatRoomId", selRoomID);
				intent.putExtra("chatStartID", selRoomStartID);
				intent.putExtra("roomType", Integer.parseInt(selRoomType));
				intent.putExtra("maxseq", maxseq);

				startActivityForResult(intent, 993);
			}
		}
		catch(Exception e)
		{
			Logger.logWithCaller("EZTalkChatMainActivity ERROR : " + e);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
		RoomInfo selectedRoom = roomListAdapter.getRoom(position);
		// Push appears only when usePushSetting is on, pin and exit always appear, and setting
		// appears only for room types 2 and 3, giving two to four options.
		String roomType = Integer.toString(selectedRoom.roomType);

		// Labels name the action that flips the current state. For example, a room with push on is
		// offered the alarm-off label.
		String strPush = selectedRoom.isPush ? getString(R.string.title_alarm_off) : getString(R.string.title_alarm_on);
		String strFixroom = selectedRoom.fixRoom ? getString(R.string.title_unfix_chatroom) : getString(R.string.title_fix_chatroom);
		String strSetting = getString(R.string.tabpage_setting);
		String strExit = getString(R.string.common_exit);

		// The code selects the branch in the click handler; the label is the shown text.
		class OptionItem {
			public OptionItem(String _code, String _title) {
				code = _code;
				label = _title;
			}

			String label;
			String code;
		}

		//"옵션 선택"
		ArrayList<OptionItem> optItems = new ArrayList<>();

		// 알림
		if(Multi_Dex.usePushSetting)
		optItems.add(new OptionItem("push", strPush));

		// 상단고정
		optItems.add(new OptionItem("pin", strFixroom));

		// 방설정
		if(roomType.equals("2") || roomType.equals("3"))
			optItems.add(new OptionItem("setting", strSetting));

		// 채팅방나가기
		optItems.add(new OptionItem("exit", strExit));


		// Adapter 적용
		alertDialog.setAdapter(new ArrayAdapter<OptionItem>(getContext(), R.layout.option_dialog_row, optItems) {

			// One holder field is shared by all rows, and getView reassigns it from the tag or
			// from a new inflate before each use.
			OptionRowHolder holder;

			private class OptionRowHolder {
				TextView  titleView;
				View divider;
				ImageView iconView;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				OptionItem item;

				if (convertView == null) {
					convertView = inflater.inflate(R.layout.option_dialog_row, null);

					holder = new OptionRowHolder();
					holder.titleView = convertView.findViewById(R.id.tv_title);
					holder.divider = convertView.findViewById(R.id.v_line);
					holder.iconView = convertView.findViewById(R.id.img_icon);

					convertView.setTag(holder);
				} else {
					holder = (OptionRowHolder) convertView.getTag();
				}

				item = optItems.get(position);

				if (holder.titleView != null) {
					holder.titleView.setText(item.label);
				}

				if (holder.divider != null) {
					// The divider line is shown only on the last row.
					holder.divider.setVisibility((position == optItems.size() - 1) ? View.VISIBLE : View.GONE);
				}

				if (holder.iconView != null) {
					// Icons start hidden. Only push and pin rows show one, tinted grey, with the
					// drawable chosen from the room's current state.
					holder.iconView.setVisibility(View.GONE);
				}

				if(item.code.equals("push") && selectedRoom != null){
					// 알림 (N_Icon_Swipe_Notifications_On-> icon_with_notification || N_Icon_Swipe_Notifications-> icon_no)
					int iconId = selectedRoom.isPush ? R.drawable.n_icon_swipe_notifications : R.drawable.n_icon_swipe_notifications_on;
					if (holder.iconView != null) {
						holder.iconView.setColorFilter(Color.parseColor("#afafaf"), PorterDuff.Mode.SRC_IN);
						holder.iconView.setVisibility(View.VISIBLE);
						holder.iconView.setImageDrawable(ContextCompat.getDrawable(context,iconId));
					}
				}else if(item.code.equals("pin") && selectedRoom != null){
					// 상단고정 ( N_Icon_Swipe_Pin_On-> icon_with_pin, N_Icon_Swipe_Pin-> icon_with_no_pin)
					int iconId = selectedRoom.fixRoom ? R.drawable.n_icon_swipe_pin : R.drawable.n_icon_swipe_pin_on;
					if (holder.iconView != null) {
						holder.iconView.setColorFilter(Color.parseColor("#afafaf"), PorterDuff.Mode.SRC_IN);
						holder.iconView.setVisibility(View.VISIBLE);
						holder.iconView.setImageDrawable(ContextCompat.getDrawable(context,iconId));
					}
				}

				return convertView;
			}
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which indexes optItems, in the same order as the rows.
				OptionItem item = optItems.get(which);
				Logger.debug("CLICK OPTION CODE : [" + which + "] " + item.code);

				switch (item.code) {
					case "push" :
						// 푸시 설정/해제
						if (selectedRoom != null) {
							// Toggles the flag on the room object, stores it with addRoom, sends
							// the new setting over the socket and redraws, without waiting for a
							// reply.
							if(selectedRoom.isPush)
								selectedRoom.isPush = false;
							else
								selectedRoom.isPush = true;

							// 새로운 Room 정보 적용
							RoomManager.getInstance().addRoom(selectedRoom);

							// Socket Push 설정 요청
							SocketCommon.requestRoomPush(selectedRoom.roomId, UserSession.userId, selectedRoom.isPush);

							// Refresh Draw List
							if(roomListAdapter != null)
								roomListAdapter.notifyDataSetChanged();

						}
						break;
					case "pin" :
						// 상단고정 설정/해제
						try
						{
							if (selectedRoom != null)
							{
								// Removes or sets the favorite according to fixRoom. The list is
								// not redrawn here.
								if (selectedRoom.fixRoom)
								{
									FavoriteRoomManager.removeFavoriteRoom(context, selectedRoom.roomId);
								}
								else
								{
									FavoriteRoomManager.setFavoriteRoom(context, selectedRoom.roomId);
								}
							}
						}
						catch (Exception e)
						{
							Logger.logException(e);
						}
						break;
					case "setting" :
						// 설정
						RoomInfo _selectedRoom = roomListAdapter.getRoom(position);

						// Reads the room again by the long-pressed position. The settings screen
						// returns with request 110, which makes onActivityResult call
						// onResumeFragment.
						String selRoomID = _selectedRoom.roomId;
						String selRoomTitle = _selectedRoom.roomTitle;

						if (!TextUtils.isEmpty(selRoomID) && !TextUtils.isEmpty(selRoomTitle)) {
							Intent intent = new Intent(getActivity(), EZTalkRoomSettingActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);

							intent.putExtra("RoomID", selRoomID);
							intent.putExtra("RoomTitle", selRoomTitle);
							startActivityForResult(intent, 110);
						}
						break;
					// The confirmation dialog and the socket exchange are handled by
					// RoomListListener.exitRoom.
					case "exit" :
						// 방 나가기
						roomListListener.exitRoom(position);
						break;
				}

				// The dialog is dismissed after every option.
				dialog.dismiss();
			}
		});

		alertDialog.show();

		// Returning true consumes the long press, so no item click follows it.
		return true;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Logger.debug(TAG + "onActivityCreated");

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Logger.debug("resultCode : " + resultCode + " | requestCode : " + requestCode );

		// Request 993 or 110, or a result code of 993, refreshes through onResumeFragment and
		// stops here, whatever the result, before the RESULT_OK check.
		if (requestCode == 993 || resultCode == 993 || requestCode == 110)
		{
			Logger.debug("Chat Exit");

			this.onResumeFragment();

			return;
		}

		if (resultCode != Activity.RESULT_OK) {
			// CANCEL BUTTON
			return;
		}

		if (requestCode == 200)
		{
			// Non-OK results have already returned, so data is used here without a null check.
			Bundle bundle = data.getExtras();				// bundle 선언
			Intent intent = new Intent(getActivity(), EZTalkChatMainActivity.class);	// Intent intent 선언
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
			ArrayList<HashMap<String, String>> users = (ArrayList<HashMap<String, String>>) DataHolder.take(bundle.get("select_deptlist_request_users"));
			String roomname = (String) DataHolder.retrieve(data.getStringExtra("RoomName"));		// 생성할 방 이름

			//1:1대화
			if(users.size() == 1) {
				// 내부 대화시에 존재 여부 확인
				// 존재시 해당방열기
				if (users.get(0).get("UserID").equalsIgnoreCase(UserSession.userId)) {
					// One selected user whose id matches the signed-in id (case-insensitive) means
					// a memo room to oneself. An existing single room is opened in chat mode 2;
					// otherwise a new one is created in mode 1 with only the user's own cached
					// info.
					RoomInfo memoRoomInfo = RoomManager.getInstance().getSingleRoom();
					// 기존 방열기
					if (memoRoomInfo != null) {
						try {
							Logger.debug("\ub0b4\uac8c\uc4f4\ubc29\uc774 \uc874\uc7ac");
							String selRoomID = memoRoomInfo.roomId;
							String selRoomStartID = Long.toString(memoRoomInfo.startMseq);
							String selRoomType = Integer.toString(memoRoomInfo.roomType);
							ChatCommonHelper.getPrefInt(context, "badge_count", 0);

							if (!TextUtils.isEmpty(selRoomID) && !TextUtils.isEmpty(selRoomStartID) && !TextUtils.isEmpty(selRoomType)) {
								Logger.debug("selRoomID : " + selRoomID + " | " + "selRoomStartID : " + selRoomStartID + " | " + "selRoomType : " +  selRoomType);


								intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
								// Overwritten below by the stored room type.
								intent.putExtra("roomType", 0);			// memo
								intent.putExtra("chatMode", 2);
								intent.putExtra("chatRoomId", selRoomID);
								intent.putExtra("chatStartID", selRoomStartID);
								intent.putExtra("roomType", Integer.parseInt(selRoomType));
							}
						}
						catch (Exception e)
						{
							AppLog.logException(e, TAG, "btn_userinfo_onebychat");
						}
					}
					// 신규 내게쓰기 방생성
					else {
						// While set, this flag makes the receiver ignore ROOM_OPEN broadcasts.
						Multi_Dex.creatingRoom = true;
						HashMap<String, String> user = Multi_Dex.userInfoCache.get(UserSession.userId).toMap();			// 본인  Map

						intent.putExtra("roomType", 0);		// 0 : 내게쓰기 , 1 : 1:1대화 , 2:다자대화
						intent.putExtra("chatMode", 1);
						ArrayList<HashMap<String, String>> selected = new ArrayList();
						selected.add(user);			// 선택 된 유저가 본인일 경우에는 본인 정보만 setting한다.
						intent.putExtra("chatRoomUsers",    DataHolder.store(selected));
					}

					startActivityForResult(intent, 993);
				}
				// 1:1 대화
				// 존재시 해당방 존재
				else {
					Logger.debug("1:1 \ub300\ud654");		// 1:1 대화일 경우는 무조건 기존방열기 혹은 신규 방열기임.

					intent.putExtra("roomType", 1);		// 0 : 내게쓰기 , 1 : 1:1대화 , 2:다자대화
					// For another single user, an existing one-to-one room with that member is
					// opened in mode 2 with its start and max sequence; otherwise a new room is
					// created in mode 1.
					RoomInfo single = RoomManager.getInstance().findRoomBySingleMemberId(users.get(0).get("UserID"));

					// 신규 방 생성
					if (single == null) {
						Multi_Dex.creatingRoom = true;
						Logger.debug("1:1 \ub300\ud654 \uc0c8\ub85c\ub9cc\ub4ec");
						intent.putExtra("chatMode", 1);		//  1:1대화 , 다자 대화
						intent.putExtra("chatRoomUsers",    DataHolder.store(users));

						startActivityForResult(intent, 993);
					}
					else {
						Logger.debug("1:1 \ub300\ud654 \uae30\uc874\ubc29");
						intent.putExtra("chatMode", 2); 	// ROOM_CHAT_UI
						intent.putExtra("chatRoomId", single.roomId); // chatroomid
						intent.putExtra("chatStartID", String.valueOf(single.startMseq)); // startmseq
						intent.putExtra("maxseq", String.valueOf(single.roomMaxMseq)); // roomMaxSeq -> maxSeq

						startActivityForResult(intent, 993);

					}
				}
			}
			//그룹대화 신규방
			else if (users.size() > 1) {
				Logger.debug("\uadf8\ub8f9\ub300\ud654");
				// Two or more users always create a new room of type 2 with the chosen name. An
				// empty selection starts nothing.
				Multi_Dex.creatingRoom = true;

				intent.putExtra("chatMode", 1);		//  1:1대화 , 다자 대화
				intent.putExtra("roomType", 2);		// 0 : 내게쓰기 , 1 : 1:1대화 , 2:다자대화
				intent.putExtra("chatRoomUsers", DataHolder.store(users));
				intent.putExtra("RoomName",    DataHolder.store(roomname));

				startActivityForResult(intent, 993);
			}
		}
	}


	/**
	 * Declared last, but field initializers run at construction, so it is already set when
	 * onCreateView gives it to the adapter.
	 */
	private RoomListAdapter.RoomActionListener roomListListener = new RoomListListener(this);

	@Override
	public void onPause() {
		super.onPause();
	}
}
