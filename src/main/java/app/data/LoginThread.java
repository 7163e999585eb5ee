/*
 * Runs the post-login data sync on a worker thread and reports progress to the caller's Handler.
 * Each report is a Bundle holding progressRunning, a percentage, and progressRunningMsg, a text.
 * setCredentials must be called before start. run fetches the push state, refreshes groups and
 * members, then marks five steps in a LoginStepTracker as each one returns; when all are done,
 * finishLogin refreshes the room list and reports 100.
 */
package app.data;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.belrazo.eztalk.R;

import app.chat.common.ChatCommonHelper;
import app.chat.common.UserSession;
import app.chat.common.ValueCallback;
import app.chat2.DetailUserInfo;
import app.chat2.RoomManager;
import app.db.ChatDatabase;
import app.security.Logger;

public class LoginThread extends Thread {
	private ChatDatabase settings = ChatDatabase.getInstance();
	/**
	 * When set before start, run first deletes all stored message info.
	 */
	private boolean			progressEnabled = false;

	private String			loginId;
	private String			companyId;
	private String			password;

	private Handler 		handler;
	private Context			context;
	private Resources		resources;

	/**
	 * Counts the five login steps. progress starts at 50 and each of the four sync steps adds 10;
	 * for example, departments then users send 60 then 70, and with all four done it reaches 90
	 * before finishLogin reports 100. The user-info step adds nothing. Any completion after all
	 * flags are set calls finishLogin again.
	 */
	private class LoginStepTracker {
		private boolean userInfoLoaded = false;
		private boolean departmentsSynced = false;
		private boolean usersSynced = false;
		private boolean addJobsSynced = false;
		private boolean roomMessagesSynced = false;
		private int progress = 50;
		private RoomDataSource resultHolder;
		private String progressMessage;

		public LoginStepTracker(RoomDataSource resultHolder) {
			this.resultHolder = resultHolder;
		}

		void advanceIfReady() {
			boolean allDone = (userInfoLoaded && departmentsSynced && usersSynced && addJobsSynced && roomMessagesSynced);
			if (allDone) {
				finishLogin(resultHolder);
			} else {
				// If the user-info step completes first, this sends 50 with a null message, since
				// progressMessage is not yet set.
				sendProgress(progress, progressMessage);
			}
		}

		void completeDepartments() {
			departmentsSynced = true;
			progress += 10;
			progressMessage = resources.getString(R.string.loginThread_5);
			advanceIfReady();
		}

		void completeAddJobs() {
			addJobsSynced = true;
			progress += 10;
			progressMessage = resources.getString(R.string.loginThread_8);
			advanceIfReady();
		}

		void completeRoomMessages() {
			roomMessagesSynced = true;
			progress += 10;
			progressMessage = resources.getString(R.string.loginThread_7);
			advanceIfReady();
		}

		void completeUsers() {
			usersSynced = true;
			progress += 10;
			progressMessage = resources.getString(R.string.loginThread_6);
			advanceIfReady();
		}

		void completeUserInfo() {
			userInfoLoaded = true;
			advanceIfReady();
		}
	}

	public LoginThread(Context context, Handler handler) {
		this.handler = handler;
		this.context = context;
		this.resources = context.getResources();
	}

	private void finishLogin(RoomDataSource resultHolder) {
		RoomManager.getInstance().clearRooms();
		RoomManager.getInstance().clearSortedRooms();
		RoomManager.getInstance().clearRoomInfoMap();

		ChatCommonHelper.refreshRoomList(context, loginId, companyId, password, settings, resultHolder, false);

		// run blanks this preference at start and sets the current time only here, so it stays
		// empty while a sync runs or after one stopped early.
		ChatCommonHelper.putPref(context, "asyk_setting_time", String.valueOf(System.currentTimeMillis()));
		sendProgress(100, resources.getString(R.string.loginThread_7));
	}

	private void handleLoginResult(LoginStepTracker resultListener, DetailUserInfo detailUser) {
		// A null detail user leaves UserSession unchanged, but the step still counts as done so
		// the login can finish.
		if(detailUser != null) {
			UserSession.setUserInfo(detailUser);
			UserSession.sessionKey = context.getString(R.string.common_write_to_me);
			UserSession.loginName = password;
		}

		resultListener.completeUserInfo();
	}

	public void setCredentials(String loginId, String companyId, String password) {
		this.loginId = loginId;
		this.companyId = companyId;
		this.password = password;
	}

	/**
	 * Failures to post, such as a null handler, are only logged; the debug line is written either
	 * way.
	 */
	private void sendProgress(int progress, String message) {
		try {
			Message msg = handler.obtainMessage();
			Bundle bundle = new Bundle();
			bundle.putInt("progressRunning", progress);
			bundle.putString("progressRunningMsg", message);
			msg.setData(bundle);
			handler.sendMessage(msg);
		} catch(Exception e) {
			Logger.logException(e);
		}
		
		Logger.debug("sendProgressRunning : " + progress);
	}
	
	@Override
	public void run() {
		// Thread.run does nothing here, since no Runnable was passed to the constructor.
		super.run();
		
		try {
			ChatCommonHelper.putPref(context, "asyk_setting_time", "");
			int language = ChatCommonHelper.getUserLanguage(context);
			sendProgress(0, resources.getString(R.string.loginThread_1));

			AuthApi authApi = new AuthApi(context, loginId, companyId, password);
			boolean pushState = authApi.isPushStateOn(loginId, companyId);
			ChatCommonHelper.putPref(context, "pushenable", pushState);
			
			// progressEnabled defaults to false, so by default messages are kept and the 10
			// percent report is skipped.
			if(progressEnabled) {
				settings.deleteAllMessageInfo();
				sendProgress(10, resources.getString(R.string.loginThread_1));
			}
			
			Logger.debug("pCompanyID : " + companyId);

			sendProgress(20, resources.getString(R.string.loginThread_1));
			
			GroupService groupService = new GroupService(context, loginId, companyId, password);
			GroupMemberService groupMemberService = new GroupMemberService(context, loginId, companyId, password);
			sendProgress(30, resources.getString(R.string.loginThread_2));
			groupService.refreshGroupInfo(loginId, companyId, true, settings);

			sendProgress(40, resources.getString(R.string.loginThread_3));
			groupMemberService.getGroupMembers(loginId, companyId, ChatCommonHelper.getUserLanguage(context), true, settings);

			DeptSyncTask deptSyncTask = new DeptSyncTask(context, loginId, companyId, password);
			OrgUserInfoService orgUserInfoService = new OrgUserInfoService(context, loginId, companyId, password);
			AddJobSyncTask addJobSyncTask = new AddJobSyncTask(context, loginId, companyId, password);

			RoomDataSource roomDataSource = new RoomDataSource(context, loginId, companyId, password, settings);

			LoginStepTracker resultListener = new LoginStepTracker(roomDataSource);

			// The detail-info callback marks the user-info step, while each call below marks its
			// own step as soon as it returns.
			orgUserInfoService.requestDetailInfo(loginId, companyId, language, settings, detailUser -> handleLoginResult(resultListener, detailUser));

			deptSyncTask.syncDepartments(settings, companyId, language, false);

			resultListener.completeDepartments();

			orgUserInfoService.saveOrgUserInfo(settings, companyId, language);

			resultListener.completeUsers();

			addJobSyncTask.syncAddJobs(settings, companyId, language);

			resultListener.completeAddJobs();

			// Any onProgress call, whatever its state, marks the room-message step done; onResult
			// is ignored.
			roomDataSource.getRoomMessagesByIdAsync(loginId, companyId, true, new ValueCallback() {
				@Override
				public void onResult(Object result) {}

				@Override
				public void onProgress(int state) {
					resultListener.completeRoomMessages();
				}
			});
		} catch(Exception e) {
			// An exception stops the remaining steps without sending further progress, so
			// finishLogin may never run.
			e.printStackTrace();
		}
	}

	public void onSyncStart(boolean withProfile) {
	}

	public void onSyncEnd(boolean withProfile) {
	}

	public void onSyncPause(boolean withProfile) {
	}

	public void setProgressEnabled(boolean enabled) {
		this.progressEnabled = enabled;
	}
}
