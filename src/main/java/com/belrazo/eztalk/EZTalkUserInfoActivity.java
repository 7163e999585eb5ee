/*
 * Shows one user's profile card for the "UserID" extra and lets the viewer dial, mail or copy
 * contact fields, open the profile image, start a one-to-one chat and toggle that user's
 * membership in the favorite group. onCreate reads the extras and calls loadUserInfo. loadUserInfo
 * fills the userInfo map from the shared Multi_Dex cache or the local database, binds the views
 * through bindUserInfoViews, and asks the server for fresh data, whose callback binds the views
 * again. When the shown user is the session user, the card also shows an edit button, which
 * returns a new profile message under request code 202, and six selectable states that
 * setUserState writes out. On exit, favoriteOriginal and favoriteCurrent are compared to decide
 * whether GroupService.syncing is raised.
 */
package com.belrazo.eztalk;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.chat.DataHolder;
import app.chat2.DetailUserInfo;
import app.chat2.RoomDataStore;
import app.chat2.RoomInfo;
import app.chat2.RoomManager;
import app.chat.common.AppLog;
import app.chat.common.ChatCommonHelper;
import app.chat.common.UserSession;
import app.chat.common.ValueCallback;
import app.data.GroupService;
import app.data.OrgUserInfoService;
import app.chat.list.UserGroupAdapter;
import app.db.ChatDatabase;
import app.security.Logger;
import app.socket.SocketCommon;

import com.belrazo.eztalk.common.util.Multi_Dex;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Registers itself as the click listener for the buttons, image and phone views, and as the
 * long-click listener for the copyable text fields.
 */
public class EZTalkUserInfoActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener {
    private String logTag = EZTalkUserInfoActivity.class.getSimpleName();
    private GroupService requestManager = null;

    private UserGroupAdapter.UserViewHolder infoHolder = null;
    /**
     * Set to true in bindUserInfoViews when the shown user is the session user and never set back
     * to false. It decides which buttons are visible and which chat room the chat button opens.
     */
    private boolean isAlone = false;
    /**
     * Comes from the "ROOMTYPE" extra and is -1 when that extra is absent. It is only compared in
     * the chat-button branch of onClick.
     */
    private int roomType = -1;
    private LinearLayout userInfoView = null;
    private LinearLayout editButton = null;
    private LinearLayout callButton = null;
    private LinearLayout oneByChatButton = null;
    private ImageView exitButton;
    private ImageView favoriteButton;
    private LinearLayout userStateParent = null;
    private LinearLayout workLayout = null;
    private String userState;
    private String userId = null;
    /**
     * Comes from the "OrderBy" extra. When it is non-empty, it is copied into the server result
     * before that result is stored in TBL_USER_MASTER.
     */
    private String orderBy = null;
    private ArrayList<String> favoriteIds = null;
    /**
     * Holds the shown fields under keys such as "Email", "Tel", "Phone", "Profile", "CompName",
     * "ImgPath" and "status2". It is replaced as a whole when a non-empty server result arrives.
     */
    private HashMap<String, String> userInfo = null;

    /**
     * Returns true only when userId and favoriteIds are both set and the list contains userId. Any
     * other case gives false.
     */
    private boolean isFavorite() {
        if (userId != null && favoriteIds != null) {
            if (favoriteIds.contains(userId)) {
                //즐겨찾기에 있음
                return true;
            } else {
                //즐겨찾기에 없음
                return false;
            }
        }

        return false;
    }

    /**
     * Re-read from RoomDataStore at the start of each toggleFavorite call.
     */
    private String favoriteGroupId = null;

    /**
     * Resolves the user in three tiers: the cached DetailUserInfo, then ChatDatabase, then an
     * asynchronous server request. The views are bound right away from local data and bound again
     * when the server answers.
     */
    private void loadUserInfo() {
        // A cache hit takes the map form of the cached DetailUserInfo as the first source.
        if (Multi_Dex.userInfoCache.containsKey(userId)) {
            DetailUserInfo uDetailUserInfo = Multi_Dex.userInfoCache.get(userId);
            userInfo = uDetailUserInfo.toMap();
        }

        // userInfo is still null here only when Multi_Dex.userInfoCache had no entry for this id.
        if (userInfo == null) {
            // The id is marked here so that a later cache hit for it skips the database refill
            // branch below.
            userInfo = ChatDatabase.getInstance().getUserInfo(userId, UserSession.compId);

            Multi_Dex.refilledUserIds.add(userId);
        } else {
            // Multi_Dex.refilledUserIds limits the ChatDatabase refill of missing contact fields to once per
            // user id for as long as the id stays in that set.
            if (!Multi_Dex.refilledUserIds.contains(userId)) {

                // One blank field among these five is enough to refill all five plus status2. The
                // values are written both into the map and into the cached DetailUserInfo, so
                // later cache reads see the same values.
                if (TextUtils.isEmpty(userInfo.get("Email"))
                        || TextUtils.isEmpty(userInfo.get("Tel"))
                        || TextUtils.isEmpty(userInfo.get("Phone"))
                        || TextUtils.isEmpty(userInfo.get("Profile"))
                        || TextUtils.isEmpty(userInfo.get("CompName"))
                ) {
                    HashMap<String, String> pGetUserInfo = ChatDatabase.getInstance().getUserInfo(userId, UserSession.compId);

                    Logger.debug("userinfo_temp : " + pGetUserInfo);
                    userInfo.put("Email", pGetUserInfo.get("Email"));
                    userInfo.put("Tel", pGetUserInfo.get("Tel"));
                    userInfo.put("Phone", pGetUserInfo.get("Phone"));
                    userInfo.put("Profile", pGetUserInfo.get("Profile"));
                    userInfo.put("CompName", pGetUserInfo.get("CompName"));
                    userInfo.put("status2", pGetUserInfo.get("status2"));

                    // The cache entry exists here because userInfo only became non-null through
                    // the cache lookup above.
                    Multi_Dex.userInfoCache.get(userId).email_ = pGetUserInfo.get("Email");
                    Multi_Dex.userInfoCache.get(userId).tel_ = pGetUserInfo.get("Tel");
                    Multi_Dex.userInfoCache.get(userId).mobile_ = pGetUserInfo.get("Phone");
                    Multi_Dex.userInfoCache.get(userId).message_ = pGetUserInfo.get("Profile");
                    Multi_Dex.userInfoCache.get(userId).comp_name_ = pGetUserInfo.get("CompName");
                    Multi_Dex.userInfoCache.get(userId).status2 = pGetUserInfo.get("status2");

                    Multi_Dex.refilledUserIds.add(userId);
                }
            }
        }

        // The server request is sent every time, even after a cache hit. Its reply goes to
        // onUserInfoLoaded.
        OrgUserInfoService userInfoService = new OrgUserInfoService(this, UserSession.userId, UserSession.compId, UserSession.loginName);
        userInfoService.requestUserMap(userId, UserSession.compId, ChatCommonHelper.getUserLanguage(getBaseContext()), (ret) -> onUserInfoLoaded(
                ret));
        // bindUserInfoViews reads userInfo directly, so userInfo must be non-null by this point.
        bindUserInfoViews();
    }

    /**
     * An empty result (the server knows no such user, or the request failed) changes nothing, so
     * the local data stays shown.
     */
    private void onUserInfoLoaded(HashMap<String, String> loadedInfo) {
        if (loadedInfo.size() != 0) {
            try {
                // When present, the "OrderBy" value from the intent is carried into the row that
                // is stored.
                if (!TextUtils.isEmpty(orderBy)) loadedInfo.put("OrderBy", orderBy);
                // A failure to store the row is only logged. The in-memory update below still
                // runs.
                ChatDatabase.getInstance().insertRow("TBL_USER_MASTER", UserSession.filterUserInfo(loadedInfo));
            } catch (Exception e) {
                Logger.logWithCaller(logTag + " Error : " + e);
            }
        } else {
            return;
        }
        // The server map becomes the shown data.
        this.userInfo = loadedInfo;

        DetailUserInfo uDetailUserInfo = new DetailUserInfo();
        uDetailUserInfo.updateFromMap(userId, loadedInfo);
        // A new DetailUserInfo built from the server map replaces the whole cache entry; it is not
        // merged into the existing one.
        Multi_Dex.userInfoCache.put(userId, uDetailUserInfo);
        bindUserInfoViews();

    }

    /**
     * Reads membership from RoomDataStore, not from favoriteIds, and records it as both the
     * original and the current flag. Every rebind therefore resets the baseline used on exit,
     * including the rebind after the server reply.
     */
    private void refreshFavoriteState() {
        if (favoriteButton != null) {
            boolean isFav = RoomDataStore.getInstance().isFavoriteMember(userId);
            favoriteButton.setSelected(isFav);
            //초기상태의 즐겨찾기 상태값 저장
            favoriteOriginal = isFav;
            favoriteCurrent = isFav;
        }
    }

    /**
     * favoriteOriginal holds the state at the last bind and favoriteCurrent the state after the
     * viewer's taps. GroupService.syncing is set on exit or back only when the two differ.
     */
    private boolean favoriteOriginal = false;
    private boolean favoriteCurrent = false;

    /**
     * Branches on RoomDataStore's current membership and flips the button at once. It then sends
     * the favorite group's new full member list to the server. RoomDataStore's own membership flag
     * is changed only inside the request callback.
     */
    private void toggleFavorite() {
        String favoriteCode = GroupService.getFavoriteGroupKey();
        favoriteGroupId = RoomDataStore.getInstance().getFavoriteGroupId();
        Logger.debug("SET FAVORITE favoriteCode : " + favoriteCode);
        Logger.debug("SET FAVORITE favoriteGroupId : " + favoriteGroupId);

        if(RoomDataStore.getInstance().isFavoriteMember(userId)) {
            Logger.debug("즐겨찾기 -> 취소");
            if(favoriteButton != null) {
                favoriteButton.setSelected(false);
                favoriteCurrent = false;
            }
            //즐겨찾기 취소
            //그룹이 즐겨찾기 그룹임
            //해당방을 즐겨찾기 리스트에서 제외를 시키고 업데이트
            ArrayList<DetailUserInfo> currentUsers = RoomDataStore.getInstance().findRoomByGroupId(favoriteGroupId).members;
            ArrayList<String> updateMembers = new ArrayList<>();

            // The new list holds every current member except this user, with ids compared ignoring
            // case.
            for (DetailUserInfo roomUser : currentUsers) {
                if(!userId.equalsIgnoreCase(roomUser.user_id_)) {
                    updateMembers.add(roomUser.user_id_);
                }
            }

            Logger.debug("기존즐겨찾기 업데이트");
            // Sends the reduced list with the favorite group key; the favorite flag is cleared
            // only once the server answers.
            requestManager.updateGroup(UserSession.userId, favoriteGroupId, updateMembers, favoriteCode, UserSession.compId, new ValueCallback() {
                @Override
                public void onResult(Object result) {
                    RoomDataStore.getInstance().setFavoriteMember(userId, false);
                }

                @Override
                public void onProgress(int percent) {

                }
            });

        } else {
            if(favoriteButton != null) {
                favoriteButton.setSelected(true);
                favoriteCurrent = true;
            }

            // When no room has the favorite title from UserSession.favoriteKey, the group is
            // created with this user as its only member. Otherwise the existing group is updated.
            if(RoomDataStore.getInstance().findRoomByTitle(UserSession.favoriteKey) == null) {
                ArrayList<String> creatUsers = new ArrayList<>();
                creatUsers.add(userId);

                requestManager.createGroup(UserSession.userId, creatUsers, favoriteCode, UserSession.compId, new ValueCallback() {
                    @Override
                    public void onResult(Object result) {
                        RoomDataStore.getInstance().setFavoriteMember(userId, true);
                    }

                    @Override
                    public void onProgress(int percent) {

                    }
                });
            } else {
                //기존즐겨찾기 업데이트
                ArrayList<DetailUserInfo> currentUsers = RoomDataStore.getInstance().findRoomByGroupId(favoriteGroupId).members;
                ArrayList<String> updateUsers = new ArrayList<>();
                // This user goes first, followed by the current members. For example, with members
                // a and b the list sent is [userId, a, b].
                updateUsers.add(userId);

                for (DetailUserInfo roomUser : currentUsers) {
                    updateUsers.add(roomUser.user_id_);
                }

                requestManager.updateGroup(UserSession.userId, favoriteGroupId, updateUsers, favoriteCode, UserSession.compId, new ValueCallback() {
                    @Override
                    public void onResult(Object result) {
                        if(!TextUtils.isEmpty(userId))
                            RoomDataStore.getInstance().setFavoriteMember(userId, true);
                    }

                    @Override
                    public void onProgress(int percent) {

                    }
                });
            }
        }
    }


    /**
     * Called from loadUserInfo and again after each non-empty server reply. Each call finds the
     * views again, registers the listeners again and builds a new UserViewHolder for the current
     * userInfo.
     */
    private void bindUserInfoViews() {
        // status2 holds the selected state number as text, which is compared below against "1" to
        // "6".
        userState = userInfo.get("status2");
        Logger.debug("userinfo : " + userInfo);
        if (userInfoView == null) {
            userInfoView = findViewById(R.id.ll_userinfo_view);
        }
        if (userInfoView != null) {
            exitButton = userInfoView.findViewById(R.id.btn_userinfo_exit);
            favoriteButton = userInfoView.findViewById(R.id.btn_userinfo_favorite);
            callButton = userInfoView.findViewById(R.id.btn_userinfo_call_user);
            editButton = userInfoView.findViewById(R.id.btn_userinfo_edit);
            oneByChatButton = userInfoView.findViewById(R.id.btn_userinfo_onebychat);
            userStateParent = userInfoView.findViewById(R.id.ll_user_state_parent);
            workLayout = userInfoView.findViewById(R.id.ll_user_work);

            // The work section is hidden on every bind, whoever is shown.
            if (workLayout != null)
                workLayout.setVisibility(View.GONE);

            if (exitButton != null)
                exitButton.setOnClickListener(this);
            if (favoriteButton != null)
                favoriteButton.setOnClickListener(this);

            if (callButton != null)
                callButton.setOnClickListener(this);
            if (editButton != null)
                editButton.setOnClickListener(this);
            if (oneByChatButton != null)
                oneByChatButton.setOnClickListener(this);

            // The list-row holder fills the common fields. Whichever of its views exist get the
            // click and long-click wiring below.
            infoHolder = new UserGroupAdapter.UserViewHolder();
            infoHolder.init(userInfoView, this);
            infoHolder.bind(userInfo);

            //클릭 이벤트
            if (infoHolder.imageView != null)
                infoHolder.imageView.setOnClickListener(this);
            if (infoHolder.phoneView != null)
                infoHolder.phoneView.setOnClickListener(this);
            if (infoHolder.telView != null)
                infoHolder.telView.setOnClickListener(this);
            // A long press on any of these four fields opens the copy dialog in onLongClick.
            for (TextView copyView : new TextView[]{infoHolder.mailView, infoHolder.phoneView, infoHolder.telView, infoHolder.profileView})
                if (copyView != null) copyView.setOnLongClickListener(this);
            if (infoHolder.mailView!= null) {
                // Mail goes out as ACTION_SEND with a mailto: selector, so the chooser is limited
                // to apps that handle mailto. Nothing happens when the address is empty or no app
                // resolves the intent.
                infoHolder.mailView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String addr = infoHolder.mailView.getText().toString();
                        if (!addr.isEmpty()) {
                            Intent selectorIntent = new Intent(Intent.ACTION_SENDTO);
                            selectorIntent.setData(Uri.parse("mailto:"));

                            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{addr});
                            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            emailIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            emailIntent.setSelector(selectorIntent);

                            if (emailIntent.resolveActivity(getPackageManager()) != null) {
                                startActivity(emailIntent);
                            }

                        }
                    }
                });
            }

            // Also resets favoriteOriginal and favoriteCurrent to the current membership.
            refreshFavoriteState(); //즐겨찾기 여부 표시

            // userId must be non-null here. A match with the session user marks this card as the
            // viewer's own profile.
            if (userId.equals(UserSession.userId)) {
                //내프로필
                isAlone = true;

                if (!isFavorite()) {
                    // On the own profile, the favorite button is hidden whenever isFavorite
                    // returns false.
                    if (favoriteButton != null) favoriteButton.setVisibility(View.GONE);
                }

                // The six state rows are looked up by built names. For example, i = 3 gives
                // ll_user_state_parent3, iv_user_state_check3 and tv_user_state3. The null checks
                // skip any row whose view is not found.
                for (int i = 1; i <= 6; i++) {
                    final int index = i;
                    String idName1 = "ll_user_state_parent" + i;
                    String idName2 = "iv_user_state_check" + i;
                    String idName3 = "tv_user_state" + i;
                    int idInt_parent = getResources().getIdentifier(idName1, "id", "com.belrazo.eztalk");
                    int idInt_img = getResources().getIdentifier(idName2, "id", "com.belrazo.eztalk");
                    int idInt_text = getResources().getIdentifier(idName3, "id", "com.belrazo.eztalk");

                    final ImageView checkIcon = userInfoView.findViewById(idInt_img);

                    Logger.debug("UPDATE USER STATE : " + userState);
                    if (checkIcon != null) {
                        // A row is checked only when its number equals userState as text. A state
                        // of "0" or null leaves all six unchecked.
                        if (("" + i).equals(userState))
                            checkIcon.setSelected(true);
                        else
                            checkIcon.setSelected(false);
                    }

                    final LinearLayout stateLayout = userInfoView.findViewById(idInt_parent);
                    if (stateLayout != null)
                        stateLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // A tap toggles the row. A checked row is cleared, which stores
                                // "0", and an unchecked row becomes the single selected state.
                                setUserState("" + index, !checkIcon.isSelected());
                            }
                        });

                    TextView stateTextView = userInfoView.findViewById(idInt_text);
                    if (stateTextView != null) {
                        // Each row's label text comes from the holder's mapping for its number.
                        infoHolder.setStateText("" + i, stateTextView);

                    }
                }
            }

            // The edit button and the state list are shown only on the viewer's own profile, and
            // the call button only on someone else's.
            if (editButton != null)
                editButton.setVisibility(isAlone ? View.VISIBLE : View.GONE);
            if (callButton != null)
                callButton.setVisibility(isAlone ? View.GONE : View.VISIBLE);

            if (userStateParent != null)
                userStateParent.setVisibility(isAlone ? View.VISIBLE : View.GONE);

            Logger.debug("isAlone : " + isAlone);
        }
    }

    /**
     * Allows at most one state. pStateNumber is checked only if isSelected; all others are
     * cleared. pStateNumber, or "0" (no state) when it is cleared, is then written to the session,
     * the cache, the local database and the socket. The cache must already hold an entry for
     * UserSession.userId.
     */
    public void setUserState(String pStateNumber, boolean isSelected) {
        // Example: pStateNumber "2" with isSelected true checks row 2 and clears rows 1 and 3 to
        // 6. With isSelected false, all six rows end up cleared.
        for (int i = 1; i <= 6; i++) {
            String idName2 = "iv_user_state_check" + i;
            int idInt_img = getResources().getIdentifier(idName2, "id", "com.belrazo.eztalk");

            ImageView checkIcon = userInfoView.findViewById(idInt_img);
            if (checkIcon != null) {
                if (("" + i).equals(pStateNumber))
                    checkIcon.setSelected(isSelected);
                else
                    checkIcon.setSelected(false);
            }
        }

        // The session, the cache, the holder text, the database and the socket all receive the
        // same value: pStateNumber when selected, otherwise "0".
        UserSession.status2 = isSelected ? pStateNumber : "0";
        Multi_Dex.userInfoCache.get(UserSession.userId).status2 = isSelected ? pStateNumber : "0";

        infoHolder.setStateText(isSelected ? pStateNumber : "0", infoHolder.stateView);
        ChatDatabase.getInstance().setUserStatus2(UserSession.userId, isSelected ? pStateNumber : "0");
        SocketCommon.requestUserStatusInfo(UserSession.userId, UserSession.compId, !isSelected ? "0" : pStateNumber);

    }

    @Override
    protected void onActivityResult(int pRequestCode, int pResultCode, Intent pData) {
        super.onActivityResult(pRequestCode, pResultCode, pData);

        // 202 is the request code used by the edit button. The new text is read back from
        // DataHolder using the key passed in the "userinfo_profile" extra.
        if (pRequestCode == 202) {
            if (pResultCode == RESULT_OK) {
                String profileMsg = (String) DataHolder.retrieve(pData.getStringExtra("userinfo_profile"));
                if (profileMsg != null) {
                    // Only a changed text updates the view and the cache entry for userId and sets
                    // GroupService.syncing. That cache entry must already exist.
                    if (!infoHolder.profileView.getText().toString().equals(profileMsg)) {
                        infoHolder.profileView.setText(profileMsg);
                        Multi_Dex.userInfoCache.get(userId).message_ = profileMsg;
                        GroupService.syncing = true;
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {

        // Uses the same exit rule as the exit button. For example, toggling the favorite on and
        // then off leaves both flags equal, so syncing is not set.
        if(favoriteOriginal != favoriteCurrent) {
            GroupService.syncing = true;
        }
        Intent data = new Intent();
        // The caller always gets RESULT_OK with an empty intent.
        setResult(RESULT_OK, data);
        finish();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {

            // Image tap. The cached profile_image_ is preferred over the map's ImgPath, and
            // nothing happens when neither gives a path. The viewer receives a one-item list
            // through DataHolder with selected index 0.
            case R.id.list_image:{

                ArrayList<HashMap<String, String>> imageList = new ArrayList<HashMap<String, String>>();
                HashMap<String, String> imageData = new HashMap<String, String>();
                String tUserImageUrl = userInfo.get("ImgPath");

                if (Multi_Dex.userInfoCache != null && Multi_Dex.userInfoCache.containsKey(userId))
                    tUserImageUrl = Multi_Dex.userInfoCache.get(userId).profile_image_;

                Logger.debug("tUserImageUrl : " + tUserImageUrl);
                if (TextUtils.isEmpty(tUserImageUrl))
                    return;

                imageData.put("FilePath", tUserImageUrl);
                imageList.add(imageData);
                Intent intent = new Intent(this, EZTalkImageViewerActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("KEY_IMAGEDATA_MODE", 1);
                intent.putExtra("KEY_IMAGES_DATA", DataHolder.store(imageList));
                intent.putExtra("KEY_SELECT_INDEX", 0);
                startActivity(intent);

               }
                break;
            // Closes the screen with RESULT_OK after checking the favorite flags.
            case R.id.btn_userinfo_exit:

                if(favoriteOriginal != favoriteCurrent) {
                    GroupService.syncing = true;
                }

                Intent intentExit = new Intent();
                setResult(RESULT_OK, intentExit);
                finish();
                break;

            case R.id.btn_userinfo_edit:
                // Opens the edit screen with the current profile text stored in DataHolder. The
                // answer comes back through onActivityResult under code 202.
                Intent i = new Intent(this, EZTalkUserInfoProfileActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("userinfo_profile", DataHolder.store(infoHolder.profileView.getText().toString()));
                startActivityForResult(i, 202);
                break;
            case R.id.btn_userinfo_call_user:
                // The call button dials the number shown in phoneView. ACTION_DIAL only fills in
                // the dialer and does not place the call.
                Intent iCallM = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + infoHolder.phoneView.getText().toString()));
                iCallM.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                startActivity(iCallM);
                break;
            // The landline field dials its own number, and the mobile field below dials phoneView.
            case R.id.tv_user_tel:
                Intent iCallT = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + infoHolder.telView.getText().toString()));
                iCallT.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                startActivity(iCallT);
                break;
            case R.id.tv_user_phone:
                Intent iCallP = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + infoHolder.phoneView.getText().toString()));
                iCallP.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                startActivity(iCallP);
                break;
            case R.id.btn_userinfo_onebychat: {
                Logger.debug("btn_userinfo_onebychat");
                Intent chatviewIntent;

                // When the incoming ROOMTYPE already matches the chat this button would open (1
                // for another user, 0 for oneself, as set in the extras below), the screen only
                // finishes.
                if (roomType == 1 && !isAlone) {
                    finish();
                    return;
                }

                if (roomType == 0 && isAlone) {
                    finish();
                    return;
                }
                Logger.debug("pRoomType : " + roomType + " | isAlone : " + isAlone);

                chatviewIntent = new Intent(this, EZTalkChatMainActivity.class);
                chatviewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // On the own profile, an existing self room from RoomManager opens in chatMode 2.
                // If there is none, the chat screen is asked to create one in chatMode 1 with this
                // user as its only member.
                if (isAlone) {
                    RoomInfo pMyAloneRoomInfo = RoomManager.getInstance().getSingleRoom();
                    if (pMyAloneRoomInfo != null) {
                        try {
                            Logger.debug("내게쓴방이 존재");
                            String selRoomID = pMyAloneRoomInfo.roomId;
                            String selRoomStartID = Long.toString(pMyAloneRoomInfo.startMseq);
                            String selRoomType = Integer.toString(pMyAloneRoomInfo.roomType);

                            if (!TextUtils.isEmpty(selRoomID) && !TextUtils.isEmpty(selRoomStartID) && !TextUtils.isEmpty(selRoomType)) {
                                Logger.debug("selRoomID : " + selRoomID + " | selRoomStartID : " + selRoomStartID + " | selRoomType : " + selRoomType);
                                chatviewIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                                chatviewIntent.putExtra("roomType", 0);

                                chatviewIntent.putExtra("chatMode", 2);
                                chatviewIntent.putExtra("chatRoomId", selRoomID);
                                chatviewIntent.putExtra("chatStartID", selRoomStartID);
                                // The roomType of 0 put above is replaced here by the room's own
                                // type.
                                chatviewIntent.putExtra("roomType", Integer.parseInt(selRoomType));

                            }
                        } catch (Exception ex) {
                            AppLog.logException(ex, logTag, "btn_userinfo_onebychat");
                        }
                    } else {

                        // Set before the chat screen is launched to create a new room.
                        Multi_Dex.creatingRoom = true;

                        chatviewIntent.putExtra("roomType", 0);
                        chatviewIntent.putExtra("chatMode", 1);
                        ArrayList<HashMap<String, String>> selUserList = new ArrayList<HashMap<String, String>>();
                        selUserList.add(userInfo);
                        chatviewIntent.putExtra("chatRoomUsers", DataHolder.store(selUserList));
                    }
                } else {
                    // For another user, the existing single-member room is opened in chatMode 2
                    // with its start and maximum sequence numbers. If there is none, a new room is
                    // created in chatMode 1. Both paths launch with request code 993.
                    chatviewIntent.putExtra("roomType", 1);

                    RoomInfo pOneAloneRoomInfo = RoomManager.getInstance().findRoomBySingleMemberId(userId);
                    if (pOneAloneRoomInfo != null) {
                        //기존방이 있음
                        chatviewIntent.putExtra("chatMode", 2);
                        chatviewIntent.putExtra("chatRoomId", pOneAloneRoomInfo.roomId);
                        chatviewIntent.putExtra("chatStartID", Long.toString(pOneAloneRoomInfo.startMseq));
                        chatviewIntent.putExtra("maxseq", Long.toString(pOneAloneRoomInfo.roomMaxMseq));

                        chatviewIntent.putExtra("roomType", pOneAloneRoomInfo.roomType);

                        startActivityForResult(chatviewIntent, 993);
                    } else {
                        //기존방이 없음
                        //신규생성
                        Multi_Dex.creatingRoom = true;

                        chatviewIntent.putExtra("chatMode", 1);
                        ArrayList<HashMap<String, String>> selUserList = new ArrayList<HashMap<String, String>>();
                        selUserList.add(userInfo);
                        chatviewIntent.putExtra("chatRoomUsers", DataHolder.store(selUserList));
                        startActivityForResult(chatviewIntent, 993);
                    }
                }

                // Only the own-profile path launches here, with startActivity. The other-user path
                // has already launched for a result above.
                if (isAlone) startActivity(chatviewIntent);
            }
            break;
            case R.id.btn_userinfo_favorite:
                // Flips the favorite state; the change is reported on exit through
                // favoriteOriginal and favoriteCurrent.
                toggleFavorite();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eztalk_userinfo);
        // requestManager must exist before any favorite tap, because toggleFavorite uses it.
        requestManager = new GroupService(this, UserSession.userId, UserSession.compId, UserSession.loginName);

        Intent i = getIntent();
        // The "UserID" extra is required, since bindUserInfoViews calls userId.equals.
        userId = i.getStringExtra("UserID");
        orderBy = i.getStringExtra("OrderBy");
        roomType = i.getIntExtra("ROOMTYPE", -1);

        // Must run after the extras are read, because loading and binding use userId, orderBy and
        // roomType.
        loadUserInfo();
    }

    @Override
    public boolean onLongClick(View v) {
        // Shows a one-item dialog. Choosing the item copies the long-pressed TextView's text to
        // the clipboard as plain text with no label.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.common_long_click));
        builder.setItems(new CharSequence[]{
                        getString(R.string.common_copy)},
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                String copyStr = ((TextView) v).getText().toString();
                                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText(null, copyStr);
                                clipboard.setPrimaryClip(clip);
                                break;
                        }
                        dialog.dismiss();
                    }
                });
        builder.show();
        // Returning true consumes the long press, so no click follows it.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
