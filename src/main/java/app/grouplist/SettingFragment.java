/*
 * Builds and runs the settings screen. onCreateView inflates the layout, wires the controls to one
 * onClick dispatcher, and fills them from stored preferences, the installed package version and
 * server calls made through the AuthApi created in loadSettings. Most choices are written straight
 * to preferences, but push state is stored only after the server callback reports success. Manual
 * sync and language change both go through checkConnectionAndSync, which fetches the user map and
 * then calls resetUserData. resetUserData starts a LoginThread whose progress messages reach
 * mHandler on the main looper. Logout deletes the device record on the server and, on status 200,
 * clears login preferences and opens the login activity.
 */
package app.grouplist;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import app.socket.LoginListener;
import app.socket.SocketCommon;
import app.socket.SocketListener;

import com.belrazo.eztalk.EZTalkLoginActivity;
import com.belrazo.eztalk.EZTalkSplashActivity;
import com.belrazo.eztalk.EZTalkUserInfoActivity;
import com.belrazo.eztalk.R;
import com.belrazo.eztalk.common.util.Multi_Dex;
import com.belrazo.eztalk.customview.ConfirmDialog;

import java.util.ArrayList;
import java.util.HashMap;

import app.data.AuthApi;
import app.data.LoginThread;
import app.data.OrgUserInfoService;

import app.chat.common.AppLog;
import app.chat.common.ChatCommonHelper;
import app.chat.common.ProgressDialogHelper;
import app.chat.common.UserSession;
import app.chat.common.ValueCallback;

import app.chat2.ChatFontUtil;
import app.chat2.RoomInfo;
import app.chat2.RoomMember;
import app.chat2.TalkMessage;

import app.imageloader.ImageLoader;
import app.imageloader.PicassoHelper;

import app.security.BiometricHelper;
import app.security.Dialogs;
import app.security.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment is its own listener for clicks, editor actions, fragment lifecycle, login and
 * socket events. Among the server and room callbacks at the end of the class, only onServerInfo
 * does any work; the rest have empty bodies.
 */
public class SettingFragment extends Fragment implements View.OnClickListener, FragmentLifecycleListener, LoginListener, TextView.OnEditorActionListener, SocketListener {
	private String logTag = "EZTalkSettingFragment";
	/**
	 * Taken from the container in onCreateView. It is used for the font-size lookup, the org
	 * service, the Picasso cache, the unread-count broadcast and mHandler's preference read, so
	 * none of those work before onCreateView has run.
	 */
	private Context context;
	/**
	 * Created in loadSettings from the current UserSession. SettingLoadTask, setPushState and the
	 * logout confirmation all call it, so they depend on loadSettings having run first.
	 */
	private AuthApi loginLib;

	private ScrollView settingSv;
	private LinearLayout setLang, versionParent, myProfileLayout,fontSize_parent,fontSize_title;
	private LinearLayout fingerLayout;
	private TextView versionTv, asyncTimeText;
	private EditText setNowPin, setChangePin, setChangeRePin;
	private ToggleButton pushToggleBtn, lockToggleBtn ,fingerToggleBtn;
	private RadioGroup setLangRadio;
	private RadioButton lang_ko, lang_en, lang_ja, lang_zh;
	private Button syncBtn, changePinBtn, versionUpdateBtn, logoutBtn;
	/**
	 * Holds the committed language code: 1 ko, 2 en, 3 ja, 4 zh, matching the userLang preference.
	 * The radio group can show a choice the user has not confirmed yet, and the cancel listener
	 * uses this value to restore the radio button.
	 */
	private int langType;

	/**
	 * Counts taps on the version row. It stops growing at 11, once the build details have been
	 * appended.
	 */
	private int versionCount = 0;
	/**
	 * Built with the no-argument constructor, so it posts to the looper of the thread that creates
	 * the fragment.
	 */
	public Handler mSelectHandler = new Handler();
	public LoginListener mSelectListener = this;
	/**
	 * Set only by the version comparison in loadSettings. It stays false if the server version is
	 * empty or the comparison throws.
	 */
	private boolean isAppUpdate = false;

	//글씨 크기 설정
    private RadioButton fontSize_small_RadioBtn,fontSize_medium_RadioBtn,fontSize_large_RadioBtn;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AppLog.logPageEntry(logTag,"onCreateView");

		// Reads the context from the container, so onCreateView expects a non-null container.
		context = container.getContext();
		View view = inflater.inflate(R.layout.fragment_setting, container, false);
		// initViews must run before loadSettings, because loadSettings writes into the view fields
		// that initViews assigns.
		initViews(view);
		loadSettings();
		ChatCommonHelper.onViewShown(getContext(),view);
		return view;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// 999 is the request code that the push toggle passes to checkPermission. Push is enabled
		// here only if the permission was granted; otherwise the toggle goes back off and
		// setPushState is never called from this path.
		if (requestCode == 999) {
			if (ChatCommonHelper.allValid(grantResults)) setPushState(true);
			else pushToggleBtn.setChecked(false);
			return;
		}
	}

	/**
	 * Looks up every control and registers this fragment as the click listener. It also styles the
	 * font-size choices and hides the font section when chat font sizing is disabled.
	 */
	private void initViews(View view){
		settingSv = view.findViewById(R.id.setting_sv);

		view.findViewById(R.id.layout_setting).setOnClickListener(this);

		myProfileLayout = view.findViewById(R.id.layout_myprofile);
		myProfileLayout.setOnClickListener(this);

		versionTv = view.findViewById(R.id.tv_version);

		pushToggleBtn = view.findViewById(R.id.toggle_push);
		pushToggleBtn.setOnClickListener(this);

		lockToggleBtn = view.findViewById(R.id.toggle_lack);
		lockToggleBtn.setOnClickListener(this);

		fingerToggleBtn = view.findViewById(R.id.toggle_finger);
		fingerToggleBtn.setOnClickListener(this);

		fingerLayout = view.findViewById(R.id.ll_toggle_finger);

		setLang = view.findViewById(R.id.setting_layout_lang);
		versionParent = view.findViewById(R.id.version_parent);

		setLangRadio = view.findViewById(R.id.radio_lang);
		// The language buttons are looked up inside the radio group. The getCheckedRadioButtonId
		// checks in onClick depend on all four being children of that group.
		lang_ko = setLangRadio.findViewById(R.id.radio_lang_ko);
		lang_en = setLangRadio.findViewById(R.id.radio_lang_en);
		lang_ja = setLangRadio.findViewById(R.id.radio_lang_ja);
		lang_zh = setLangRadio.findViewById(R.id.radio_lang_zh);

		if (lang_ko != null) lang_ko.setOnClickListener(this);
		if (lang_en != null) lang_en.setOnClickListener(this);
		if (lang_ja != null) lang_ja.setOnClickListener(this);
		if (lang_zh != null) lang_zh.setOnClickListener(this);

		versionParent.setOnClickListener(this);

		asyncTimeText = view.findViewById(R.id.tv_setting_asyntime);
		syncBtn = view.findViewById(R.id.btn_setting_asyn);
		syncBtn.setOnClickListener(this);

		setNowPin = view.findViewById(R.id.et_setting_original_pin);
		setChangePin = view.findViewById(R.id.et_setting_change_pin);
		setChangeRePin = view.findViewById(R.id.et_setting_change_repin);
		// Only the re-entry field gets the editor listener, so pressing Done there submits the
		// change. All three fields share pinWatcher, so any edit re-evaluates the button
		// background.
		setChangeRePin.setOnEditorActionListener(this);
		setNowPin.addTextChangedListener(pinWatcher);
		setChangePin.addTextChangedListener(pinWatcher);
		setChangeRePin.addTextChangedListener(pinWatcher);

		changePinBtn = view.findViewById(R.id.btn_setting_pinnumber_change);
		versionUpdateBtn = view.findViewById(R.id.btn_setting_version_update);
		changePinBtn.setOnClickListener(this);
		versionUpdateBtn.setOnClickListener(this);

		logoutBtn = view.findViewById(R.id.btn_setting_logout);
		logoutBtn.setOnClickListener(this);

        // 글씨 크기
		fontSize_small_RadioBtn = view.findViewById(R.id.radio_font_size_small);
		fontSize_medium_RadioBtn = view.findViewById(R.id.radio_font_size_medium);
		fontSize_large_RadioBtn = view.findViewById(R.id.radio_font_size_large);

		// Each radio button is drawn at the size it selects, in dp: 14, 20 and 30. These match the
		// strings onClick stores under KEY_CHAT_FONT_SIZE and the cases loadSettings reads back.
		if (fontSize_small_RadioBtn != null) fontSize_small_RadioBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat("14"));
		if (fontSize_medium_RadioBtn != null) fontSize_medium_RadioBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat("20"));
		if (fontSize_large_RadioBtn != null) fontSize_large_RadioBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat("30"));

		fontSize_small_RadioBtn.setOnClickListener(this);
		fontSize_medium_RadioBtn.setOnClickListener(this);
		fontSize_large_RadioBtn.setOnClickListener(this);

		fontSize_parent = view.findViewById(R.id.setting_font_size_parent);
		fontSize_title = view.findViewById(R.id.setting_font_size_title);

		// When font sizing is off, only the section's visibility changes; the radio buttons still
		// have their click listeners.
		if(!ChatFontUtil.isEnabled()) {
			if(fontSize_parent != null) fontSize_parent.setVisibility(View.GONE);
			if(fontSize_title != null) fontSize_title.setVisibility(View.GONE);
		}
	}

	/**
	 * Fills the views from the installed version, preferences and the server. It ends by starting
	 * the background check that decides whether the language section is shown.
	 */
	private void loadSettings(){
		try {
			PackageManager pm = getActivity().getPackageManager();
			// The version is read by a fixed package name. If that package is not found, the
			// exception is only logged and versionTv keeps its layout text.
			PackageInfo info = pm.getPackageInfo("com.belrazo.eztalk", 0);
			String versionText = getString(R.string.app_name) + " Version " + info.versionName;
			versionTv.setText(versionText);
		} catch (PackageManager.NameNotFoundException e) {
            AppLog.logException( e,logTag, "initUserData");
		}
		langType = ChatCommonHelper.getUserLanguage(getActivity());
		// A stored value outside 1 to 4 leaves every language button unchecked.
		switch (langType){
			case 1:
				lang_ko.setChecked(true);
				break;
			case 2:
				lang_en.setChecked(true);
				break;
			case 3:
				lang_ja.setChecked(true);
				break;
			case 4:
				lang_zh.setChecked(true);
				break;
		}

		//글씨 크기
		String font_size_str = ChatFontUtil.getChatFontSize(context);
		// Font sizes are compared as strings. Any value other than "14", "20" or "30" leaves all
		// three buttons unchecked.
		switch(font_size_str){
			case "14":
				if(fontSize_small_RadioBtn != null) fontSize_small_RadioBtn.setChecked(true);
				break;
			case "20":
				if(fontSize_medium_RadioBtn != null) fontSize_medium_RadioBtn.setChecked(true);
				break;
			case "30":
				if(fontSize_large_RadioBtn!=null) fontSize_large_RadioBtn.setChecked(true);
				break;
		}

		loginLib = new AuthApi(getContext(), UserSession.userId, UserSession.compId, UserSession.loginName);
		// The server's push state arrives later in onPushResult. That call overwrites both the
		// toggle and the pushenable preference, so the server value wins over anything stored
		// locally.
		loginLib.loadPushState(UserSession.userId, UserSession.compId, result -> onPushResult(result));

		// The check runs only when a server version has been received and the button exists. The
		// button is shown when isVersionOlder returns true for the built-in 2.0.22 against the
		// server version, and hidden otherwise. If the call throws, the button keeps its layout
		// visibility.
		if (!Multi_Dex.serverVersion.isEmpty() && versionUpdateBtn != null) {
			try {
				isAppUpdate = loginLib.isVersionOlder("2.0.22", Multi_Dex.serverVersion);
				Logger.debug("IS APPUPDATE [C2.0.22 | S" + Multi_Dex.serverVersion + "] -> " + isAppUpdate);
				versionUpdateBtn.setVisibility(isAppUpdate ? View.VISIBLE : View.GONE);
			} catch (Exception e) {
				e.printStackTrace();
                Logger.debug("IS APPUPDATE [2.0.22/" + Multi_Dex.serverVersion + "] -> " + e);
			}
		}

		// Both toggles default to off when their preference has never been written. They are
		// changed only locally, in onClick.
		final boolean appLockState = ChatCommonHelper.getPref(getActivity(), "lockenable", false);
		lockToggleBtn.setChecked(appLockState);

		final boolean isEnableFinger = ChatCommonHelper.getPref(getActivity(),"fingerenable", false);
		fingerToggleBtn.setChecked(isEnableFinger);

		// Asks the server off the main thread whether multiple languages are in use. The language
		// section is only ever made visible by this task, never hidden.
		new SettingLoadTask().execute();
	}

	@Override
	public void onServerInfo(Boolean socketIsConnected, String lastUserId, int lastRoomId) {
		// On a connected socket it asks the server to reload the user's mobile info, which is the
		// same request setPushState sends after a successful change.
		if (socketIsConnected) {
			SocketCommon.requestReloadUserMobileInfo2(UserSession.userId, UserSession.compId);
			mSelectHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
				}
			}, 200L);
		}
	}

	@Override
	public void onResumeFragment() {
		if (getActivity() != null) {
			getActivity().invalidateOptionsMenu();
			settingSv.smoothScrollTo(0, 0);
			setNowPin.setText("");
			setChangePin.setText("");
			setChangeRePin.setText("");
			if (Multi_Dex.needReloadSetting) {
				Multi_Dex.needReloadSetting = false;
				new ImageLoader(getActivity()).applyErrorMode(true);
			}
		}
	}

	@Override
	public void onPauseFragment() {
		// Checks for an attached activity first, because hideKeyboard calls getActivity without a
		// check.
		if (getActivity() != null) {
			hideKeyboard();
		}
	}

	@Override
	public void onClick(View view) {
		// A new ConfirmDialog is built on every click, including clicks that never show it. Each
		// branch sets up its own text and listeners on it.
		ConfirmDialog confirmDialog = new ConfirmDialog(getActivity());
		switch (view.getId()) {
			case R.id.layout_setting:
				hideKeyboard();
				break;
			case R.id.layout_myprofile: {
				Intent intent = new Intent(getActivity(), EZTalkUserInfoActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("UserID", UserSession.userId);
				startActivity(intent);
			}
			break;
			// Asks for confirmation, then starts a sync with setLang false, so the app stays on
			// this screen afterwards.
			case R.id.btn_setting_asyn: {
				confirmDialog.setOkText(getString(R.string.common_yes));
				confirmDialog.setCancelText(getString(R.string.common_no));
				confirmDialog.setContent(R.string.setting_confirm_sync);
				confirmDialog.setOkListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						confirmDialog.dismiss();
						startSync();

					}
				});
				confirmDialog.show();
				break;
			}
			case R.id.btn_setting_logout: {
				confirmDialog.setOkText(getString(R.string.common_yes));
				confirmDialog.setCancelText(getString(R.string.common_no));
				confirmDialog.setCanceledOnTouchOutside(false);
				confirmDialog.setContent(R.string.setting_logout);
				confirmDialog.setOkListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The server status arrives through onProgress and is passed to
						// handleLogoutResult; onResult is ignored. The confirmation closes right
						// after the request starts, without waiting for the reply.
						loginLib.deleteDeviceInfo(UserSession.userId, UserSession.compId, new ValueCallback() {
							@Override
							public void onProgress(int status) {
								handleLogoutResult(status);
							}

							@Override
							public void onResult(Object result) {

							}
						});
						confirmDialog.dismiss();
					}
				});
				confirmDialog.show();
				break;
			}
			case R.id.btn_setting_pinnumber_change: {
				// Checks run in a fixed order, and only the first failure is reported. Each field
				// must be exactly 4 characters (current, new, then re-entry). Then the stored PIN
				// must equal the current one, the new PIN must equal the re-entry, and the new PIN
				// must differ from the current one. For example, with stored 1234, entering
				// 1234/5678/5678 saves 5678, while 1234/1234/1234 shows setting_pin_change_error.
				String originPin = setNowPin.getText().toString();
				String changePin = setChangePin.getText().toString();
				String changeRePin = setChangeRePin.getText().toString();
				if (originPin.length() != 4) {
					confirmDialog.setContent(R.string.setting_pin_base_not_equal);
					confirmDialog.show();
				} else if (changePin.length() != 4) {
					confirmDialog.setContent(R.string.setting_not_input_pin);
					confirmDialog.show();
				} else if (changeRePin.length() != 4) {
					confirmDialog.setContent(R.string.pinInput_not_input_pin_check);
					confirmDialog.show();
				} else {
					// If no PIN is stored, the default "" can never equal a 4-character entry, so
					// the current-PIN error is shown.
					String loadPin = ChatCommonHelper.getPref(getActivity(), "LoginPinNumber", "");
					if (loadPin.equals(originPin)) {
						if (changePin.equals(changeRePin)) {
							if (changePin.equals(originPin)) {
								confirmDialog.setContent(R.string.setting_pin_change_error);
								confirmDialog.show();
							} else {
								ChatCommonHelper.putPref(getActivity(), "LoginPinNumber", changeRePin);
								confirmDialog.setContent(R.string.ImageViewer_download_ok);
								confirmDialog.show();
								if (setNowPin != null) setNowPin.setText("");
								if (setChangePin != null) setChangePin.setText("");
								if (setChangeRePin != null) setChangeRePin.setText("");
							}
						} else {
							confirmDialog.setContent(R.string.setting_pin_change_error_2);
							confirmDialog.show();
						}
					} else {
						confirmDialog.setContent(R.string.setting_pin_now_error);
						confirmDialog.show();
					}
				}
				break;
			}
			case R.id.toggle_lack: {
				// Lock and fingerprint toggles are stored locally as soon as they are tapped, with
				// no server call.
				ChatCommonHelper.putPref(getActivity(), "lockenable", lockToggleBtn.isChecked());
				break;
			}
			case R.id.toggle_finger: {
				ChatCommonHelper.putPref(getActivity(),"fingerenable", fingerToggleBtn.isChecked());
				break;
			}
			case R.id.toggle_push: {
				try {
					// Turning push on first needs the GET_ACCOUNTS permission. When
					// checkPermissions returns false, the outcome arrives in
					// onRequestPermissionsResult instead. Turning push off goes to the server
					// directly. If anything throws here, the error is only logged and the toggle
					// keeps its new position.
					boolean isSet = pushToggleBtn.isChecked();
					if (isSet) {
						if (ChatCommonHelper.checkPermissions(getActivity(), 999, getString(R.string.permission_not_GET_ACCOUNTS), new String[]{Manifest.permission.GET_ACCOUNTS})) {
							setPushState(isSet);
						}
					} else {
						setPushState(isSet);
					}
				} catch (Exception e) {
                    AppLog.logError(logTag, "onClick", "toggle_push" );
				}
				break;
			}
			case R.id.radio_lang_ko:
			case R.id.radio_lang_en:
			case R.id.radio_lang_ja:
			case R.id.radio_lang_zh: {
				confirmDialog.setOkText(getString(R.string.common_yes));
				confirmDialog.setCancelText(getString(R.string.common_no));
				confirmDialog.setCanceledOnTouchOutside(false);
				// The checked id already reflects the tapped button, so it is compared with
				// langType. For example, with langType 2, tapping English leaves isOverap true and
				// nothing opens, while tapping Japanese opens the ja confirmation.
				int langId = setLangRadio.getCheckedRadioButtonId();
				String asyncText = getString(R.string.setting_lang_confirm_ko);
				boolean isOverap = true;
				switch (langId) {
					case R.id.radio_lang_ko:
						asyncText = getString(R.string.setting_lang_confirm_ko);
						if(langType!=1){
							isOverap = false;
						}
						break;
					case R.id.radio_lang_en:
						asyncText = getString(R.string.setting_lang_confirm_en);
						if(langType!=2){
							isOverap = false;
						}
						break;
					case R.id.radio_lang_ja:
						asyncText = getString(R.string.setting_lang_confirm_ja);
						if(langType!=3){
							isOverap = false;
						}
						break;
					case R.id.radio_lang_zh:
						asyncText = getString(R.string.setting_lang_confirm_zh);
						if(langType!=4){
							isOverap = false;
						}
						break;
					default:
						isOverap = false;
						break;
				}
				// the selected language is already the current one
				if(isOverap){
					break;
				}
				confirmDialog.setContent(asyncText);

				final View.OnClickListener positiveListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The checked id is read again at confirmation time and saved both to the
						// userLang preference and to langType. checkConnectionAndSync(true) then
						// reads that preference for the request and restarts at the splash screen
						// afterwards. languageToLoad is only logged.
						confirmDialog.dismiss();
						String languageToLoad = "ko";
						int langID = setLangRadio.getCheckedRadioButtonId();
						switch (langID) {
							case R.id.radio_lang_ko:
								ChatCommonHelper.putPref(getActivity(), "userLang", 1);
								langType = 1;
								languageToLoad = "ko";
								break;
							case R.id.radio_lang_en:
								ChatCommonHelper.putPref(getActivity(), "userLang", 2);
								langType = 2;
								languageToLoad = "en";
								break;
							case R.id.radio_lang_ja:
								ChatCommonHelper.putPref(getActivity(), "userLang", 3);
								langType = 3;
								languageToLoad = "ja";
								break;
							case R.id.radio_lang_zh:
								ChatCommonHelper.putPref(getActivity(), "userLang", 4);
								langType = 4;
								languageToLoad = "zh";
								break;
						}

						Logger.debug("languageToLoad  : " + languageToLoad);

						checkConnectionAndSync(true);
					}
				};

				final View.OnClickListener negativeListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Cancelling re-checks the button that matches langType, so the radio
						// group again shows the committed language.
						confirmDialog.dismiss();
						switch (langType) {
							case 1:
								lang_ko.setChecked(true);
								break;
							case 2:
								lang_en.setChecked(true);
								break;
							case 3:
								lang_ja.setChecked(true);
								break;
							case 4:
								lang_zh.setChecked(true);
								break;
						}
					}
				};

				confirmDialog.setOkListener(positiveListener);
				confirmDialog.setCancelListener(negativeListener);
				confirmDialog.show();
			}
			break;
			case R.id.btn_setting_version_update: {
				ChatCommonHelper.showUpdateDialog(context);
			}
			break;
			case R.id.version_parent: {
				// the tenth tap on the version row appends build details
				if (versionCount > 10) {
					return;
				}
				if (versionCount == 10) {
					String temp = versionTv.getText() + "\n VC 180 | DB 13";
					versionTv.setText(temp);
				}
				versionCount = versionCount + 1;
			}
			break;
			case R.id.radio_font_size_small: {
				// The stored strings must match the cases in loadSettings for the choice to show
				// as checked next time.
				ChatCommonHelper.putPref(getActivity(),"KEY_CHAT_FONT_SIZE","14");
			} break;
			case R.id.radio_font_size_medium: {
				ChatCommonHelper.putPref(getActivity(),"KEY_CHAT_FONT_SIZE","20");
			} break;
			case R.id.radio_font_size_large: {
				ChatCommonHelper.putPref(getActivity(),"KEY_CHAT_FONT_SIZE","30");
			} break;
		}
	}

	private void startSync() {
		checkConnectionAndSync(false);
	}

	/**
	 * With no network, it only shows a dialog, and no sync or language restart happens. Otherwise
	 * it requests the user map in the language currently stored, which the language path has just
	 * updated, and passes the map to onSyncResult together with the setLang flag.
	 */
	private void checkConnectionAndSync(final boolean setLang) {
		Logger.debug("EZSocket_Common.socketIsConnected : " + (SocketCommon.socket != null && SocketCommon.socket.isConnected()) + " | " + ChatCommonHelper.isNetworkConnected(getActivity()));
		if (!ChatCommonHelper.isNetworkConnected(getActivity())) {
			Dialogs.showNoNetworkDialogWithFlag(getActivity(), false);
		} else {
			OrgUserInfoService orgService = new OrgUserInfoService(context,
					UserSession.userId, UserSession.compId, UserSession.loginName);
			orgService.requestUserMap(UserSession.userId, UserSession.compId, ChatCommonHelper.getUserLanguage(context),
					map -> onSyncResult(setLang, map));
		}
	}

	/**
	 * Stores the fetched user info, then clears caches and starts a login resync through
	 * resetUserData. When called for a language change, it then opens the splash activity with
	 * CLEAR_TOP and finishes the current activity.
	 */
	private void onSyncResult(boolean setLang, HashMap hashMap) {
		UserSession.setUserInfo(hashMap);

		resetUserData();

		if(setLang){
			Intent i = new Intent(getContext(), EZTalkSplashActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			getActivity().startActivity(i);
			getActivity().finish();
		}
	}

	/**
	 * Applies the server's push state to the toggle and to the pushenable preference.
	 */
	private void onPushResult(Boolean result) {
		pushToggleBtn.setChecked(result);
		ChatCommonHelper.putPref(getActivity(), "pushenable", result);
	}

	/**
	 * Calls isMultiLangUsed on a background thread. onPostExecute runs on the UI thread, so it can
	 * change the section's visibility directly.
	 */
	private class SettingLoadTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return loginLib.isMultiLangUsed(UserSession.userId, UserSession.compId);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				setLang.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * A progress overlay is shown before the request and removed on both callback branches and in
	 * the catch. On success, isSet is saved and a reload of mobile info is requested. On failure,
	 * the toggle is set back to !isSet and the preference is left unchanged. For example, if
	 * turning push on fails, the toggle returns to off.
	 */
	private void setPushState(boolean isSet) {
		Logger.debug("setPushState : " + isSet);
		ChatCommonHelper.showProgressOverlay(getActivity(), true);
		try {
			loginLib.setDevicePushState(UserSession.userId, isSet, UserSession.compId, new ValueCallback() {
				@Override
				public void onProgress(int status) {

				}

				@Override
				public void onResult(Object result) {
					Logger.debug("SET PUSH STATE RESULT : " + result);
					boolean ok = (boolean) result;
					ChatCommonHelper.removeProgressOverlay();
					if (ok) {
						ChatCommonHelper.putPref(getActivity(), "pushenable", isSet);
						SocketCommon.requestReloadUserMobileInfo2(UserSession.userId, UserSession.compId);
					} else {
						pushToggleBtn.setChecked(!isSet);
						final ConfirmDialog errorDialog = new ConfirmDialog(getActivity());
						errorDialog.setContent(R.string.common_not_connect_server);
						errorDialog.setOkListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								errorDialog.dismiss();
							}
						});
						errorDialog.show();
						// Set after show, so only the OK button closes this dialog.
						errorDialog.setCancelable(false);
					}
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
			ChatCommonHelper.removeProgressOverlay();
			pushToggleBtn.setChecked(!isSet);
			final ConfirmDialog errorDialog = new ConfirmDialog(getActivity());
			errorDialog.setContent(R.string.common_not_connect_server);
			errorDialog.setOkListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					errorDialog.dismiss();
				}
			});
			errorDialog.show();
			errorDialog.setCancelable(false);
		}
	}

	/**
	 * Shows a progress dialog, clears the Picasso cache and the user info cache, and blanks both
	 * sync-time preferences. The time shown later by mHandler therefore comes only from what this
	 * LoginThread run writes. It then starts the thread and raises the three refresh flags that
	 * other screens read; onResumeFragment consumes needReloadSetting.
	 */
	private void resetUserData() {
		ProgressDialogHelper.getInstance().show(getActivity());
		ProgressDialogHelper.getInstance().setMessage("Loading...");
		PicassoHelper.clearCache(context);
		Multi_Dex.userInfoCache.clear();

		ChatCommonHelper.putPref(getActivity(),"asyk_setting_time", "");
		ChatCommonHelper.putPref(getActivity(),"asyk_msg_setting_time", "");

		// The thread reports progress through mHandler, which updates the progress dialog opened
		// just above.
		final LoginThread loginThread = new LoginThread(getActivity(), mHandler);
		loginThread.setCredentials(UserSession.userId, UserSession.compId, UserSession.loginName);
		// LoginThread always syncs both the organisation and the rooms.
		loginThread.setProgressEnabled(false);
		loginThread.start();

		Multi_Dex.needReloadSetting = true;
		Multi_Dex.organRefreshNeeded = true;
		Multi_Dex.needRoomListRefresh = true;
	}

	/**
	 * Hides the soft keyboard for each PIN field's window. It needs an attached activity.
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(setNowPin.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(setChangePin.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(setChangeRePin.getWindowToken(), 0);
		}
	}

	private void handleLogoutResult(int status) {
		// Only status 200 counts as a successful logout. The unread count is reset to 0 and
		// ACTION_UPDATE_UNREAD_COUNT is broadcast so receivers can refresh it. The token,
		// registration id and sync times are then cleared before the login screen opens and this
		// activity finishes.
		if (status == 200) {
			Multi_Dex.totalUnreadCount = 0;
			Intent unreadcounter = new Intent();
			unreadcounter.setAction("ACTION_UPDATE_UNREAD_COUNT");
			context.sendBroadcast(unreadcounter);

			ChatCommonHelper.putPref(getActivity(), "loginToken", "");
			ChatCommonHelper.putPref(getActivity(), "registration_id", "");
			ChatCommonHelper.putPref(getActivity(), "asyk_setting_time", "");
			ChatCommonHelper.putPref(getActivity(), "asyk_msg_setting_time", "");

			Intent intent = new Intent(getActivity(), EZTalkLoginActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);

			getActivity().finish();
		} else {
			// Any other status leaves the session unchanged and shows a logout error that the user
			// can dismiss.
			final ConfirmDialog confirmDialog = new ConfirmDialog(getContext());
			confirmDialog.setContent(R.string.common_logout_error);
			confirmDialog.setOkListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmDialog.dismiss();
				}
			});
			confirmDialog.show();
			confirmDialog.setCancelable(true);
		}
	}

	/**
	 * Bound to the main looper, so messages from LoginThread, which runs on its own thread, are
	 * applied on the UI thread. Each message carries progressRunning, which reads as 0 if absent,
	 * and progressRunningMsg. At 100 or more, the dialog is closed after 500 ms and the sync time
	 * is redisplayed. Any exception closes the dialog.
	 */
	final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			try {
				final int progressStatus = msg.getData().getInt("progressRunning");
				final String progressMessage = msg.getData().getString("progressRunningMsg");

				ProgressDialogHelper.getInstance().setMessage(progressMessage);

				ProgressDialogHelper.getInstance().updateProgress(progressStatus);

				if (progressStatus >= 100) {
					// handleMessage runs on the main looper, so this no-argument Handler posts
					// there as well.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							ProgressDialogHelper.getInstance().dismiss();
							final String asyncTime = ChatCommonHelper.getPref(context, "asyk_setting_time", null);
							if (!TextUtils.isEmpty(asyncTime)) {
								asyncTimeText.setText(ChatCommonHelper.formatTimestamp(asyncTime)); 
							}
						}
					}, 500);
				}
			} catch (Exception ex) {
				Logger.logException(ex);
				ProgressDialogHelper.getInstance().dismiss();
			}
		}
	};

	@Override
	public void onLoginResult(Boolean result) {

	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			final String asyncTime = ChatCommonHelper.getPref(getActivity(), "asyk_setting_time", null);
			if (!TextUtils.isEmpty(asyncTime)) {
				asyncTimeText.setText(ChatCommonHelper.formatTimestamp(asyncTime));
			}

			BiometricHelper biometricHelper=new BiometricHelper(getActivity());
			if(biometricHelper.isBiometricAvailable()){
				if(fingerLayout != null){
					fingerLayout.setVisibility(View.VISIBLE);
				}
			} else {
				if(fingerLayout != null){
					fingerLayout.setVisibility(View.GONE);
				}
			}
		} catch (Exception ex) {
            AppLog.logException( ex,logTag, "onResume");
		}
	}

	@Override
	public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
		boolean returnValue = false;
		if (i == EditorInfo.IME_ACTION_DONE) {
			changePinBtn.callOnClick();
			returnValue = true;
		}
		return returnValue;
	}

	/**
	 * Changes only the change button's background. The button stays clickable, and onClick does
	 * its own validation.
	 */
	TextWatcher pinWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

		}

		@Override
		public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

		}

		@Override
		public void afterTextChanged(Editable editable) {
			// Lengths are recomputed from all three fields on every edit. For example, "12",
			// "5678", "5678" keeps btn_pin_base_before, while three 4-character entries switch to
			// btn_pin_base.
			final boolean nowPinFilled = setNowPin.getText().toString().length() == 4;
			final boolean changePinFilled = setChangePin.getText().toString().length() == 4;
			final boolean rePinFilled = setChangeRePin.getText().toString().length() == 4;
			int image = R.drawable.btn_pin_base_before;
			if (nowPinFilled && changePinFilled && rePinFilled) {
				image = R.drawable.btn_pin_base;
			}
			changePinBtn.setBackground(ResourcesCompat.getDrawable(getResources(), image, null));
		}
	};

	@Override
	public void onMessageReceived(HashMap<String, String> hashMap) {

	}

	@Override
	public void onJsonReceived(JSONObject jsonObject) {

	}

	@Override
	public void onError(String errorType, String errorMsg) {

	}
	@Override
	public void onChatRoomInfo(TalkMessage message, String targetUserId) {
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onUserListUpdate(String roomId, ArrayList<RoomMember> ackMap) {

	}

	@Override
	public void onRoomCreated(int status, String roomUniqKey, String roomId, ArrayList<HashMap<String, String>> addedMembers) {

	}

	@Override
	public void onSocketClosed() {

	}

	@Override
	public void onRoomInfo(RoomInfo ri) {

	}

	@Override
	public void onRoomJoin(String roomId, String targetUserId) {

	}

	@Override
	public void onRoomEvent(String targetUserId, String event, String roomId) {

	}

	@Override
	public void onMemberUpdate(String targetUserId, ArrayList<RoomMember> ackMap) {

	}

	@Override
	public void onRoomList(String type, JSONArray roomArr) {

	}

}
