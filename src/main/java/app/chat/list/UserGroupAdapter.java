/*
 * Backs an expandable list of groups, each a string map, with member rows under each group. The
 * constructor or setGroups installs the groups and gives each one an empty member list.
 * setChildren later fills one group's list and prefetches its members' photos. getGroupView draws
 * the title, count and expand arrow, and either hides the edit and chat actions or wires them to
 * GroupActionListener with the group position. getChildView draws members through UserViewHolder,
 * which UserListAdapter2 also uses for its rows. children must stay as long as groups, since
 * counts and lookups index it by group position.
 */
package app.chat.list;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.belrazo.eztalk.R;
import com.belrazo.eztalk.common.util.Multi_Dex;

import java.util.ArrayList;
import java.util.HashMap;

import app.chat.common.ChatCommonHelper;
import app.chat.common.UserSession;
import app.chat2.GroupInfo;
import app.chat2.RoomDataStore;
import app.data.GroupService;
import app.imageloader.ImageLoader;
import app.imageloader.PicassoHelper;

import app.security.Logger;

public class UserGroupAdapter extends BaseExpandableListAdapter {

    private Context                 context;
    private LayoutInflater          inflater = null;
    public ImageLoader              imageCache;

    private ArrayList<HashMap<String, String>> groups;
    private ArrayList<HashMap<String, String>> groupsCopy;
    private ArrayList<ArrayList<HashMap<String, String>>> children;
    private ArrayList<ArrayList<HashMap<String, String>>> childSnapshot;
    private GroupActionListener actionListener;
    private GroupService groupService;
    /**
     * The favorites group's title key. It is compared with each group's GroupTitle to spot that
     * group.
     */
    private String favoriteTitle;

    /**
     * When true, every group row hides its actions and arrow, whatever the group.
     */
    public boolean hideGroupActions = false;


    /**
     * groups must not be null here because its size is read, unlike in setGroups. Each group
     * starts with an empty member list until setChildren fills it.
     */
    public UserGroupAdapter(Context context, ArrayList<HashMap<String, String>> groups) {
        this.groups = groups;
        this.groupsCopy = new ArrayList<>(groups);

        this.children = new ArrayList<>();
        for(int i = 0; i < groups.size(); i++){
            this.children.add(new ArrayList<HashMap<String, String>>());
        }

        this.context = context;

        inflater = LayoutInflater.from(context);
        imageCache = new ImageLoader( context );
        imageCache.applyErrorMode(true);

        this.groupService = new GroupService(context, UserSession.userId, UserSession.compId, UserSession.loginName);
        this.favoriteTitle = GroupService.getFavoriteGroupKey();

    }

    /**
     * A new row inflates list_row_user with no parent and keeps its UserViewHolder in the view's
     * tag, so a recycled view reuses its holder. init passes true for showSubtitle, so member rows
     * keep the message area visible.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean
            isLastChild, View convertView, ViewGroup parent) {

        UserViewHolder holder;
        if(convertView == null){
            holder = new UserViewHolder();
            convertView = inflater.inflate( R.layout.list_row_user, null );
            holder.init(convertView, context);
            convertView.setTag( holder );
        }else{
            holder = (UserViewHolder)convertView.getTag();
        }

        holder.bind(getChild(groupPosition, childPosition));
        return convertView;
    }

    @Override
    public int getGroupCount() {
        return ( groups != null) ? groups.size() : 0;
    }

    /**
     * Reads the group's id and title, reuses or creates a GroupViewHolder, then sets name, count
     * and arrow. It then hides or shows the action areas depending on the group.
     */
    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View
            convertView, ViewGroup parent) {

        GroupViewHolder folder_holder = null;

        String folderId = null;
        // folder starts as an empty map, so a null groups list still yields a row, with id and
        // title falling back to empty strings.
        HashMap<String, String> folder = new HashMap();
        String groupTitle = null;

        if( groups != null ) {
            folder = groups.get(groupPosition);
            folderId = folder.get("GroupID");
            groupTitle = folder.get("GroupTitle");
        }

        if( folder != null ) {
            Logger.debug("GROUP DATA : "+folder);
        }
        if( folderId == null ) folderId = "";
        if( groupTitle == null ) groupTitle = "";

        if (convertView == null){
            folder_holder = new GroupViewHolder();

            convertView = this.inflater.inflate( R.layout.list_row_group, parent,false );
            folder_holder.bindViews( convertView );

            // Runs only for newly inflated group rows, not recycled ones.
            ChatCommonHelper.onViewHidden(context, convertView);

            convertView.setTag(folder_holder);
        }else{
            folder_holder = (GroupViewHolder)convertView.getTag();
        }

        if(folder != null) {

            folder_holder.nameView.setText(folder.get("GroupTitle"));

            String countString = "";
            // A missing count and the literal text "null" both leave the count blank.
            if(folder.get("GroupCount") != null && !folder.get("GroupCount").equals("null")) {
                countString += folder.get("GroupCount");
            }

            folder_holder.countView.setText(countString);


            // The arrow direction comes from the GroupInfo that RoomDataStore holds for this id.
            // With no record, the arrow keeps whatever drawable the recycled view had.
            GroupInfo info = RoomDataStore.getInstance().findRoomByGroupId(folderId);

            if(info != null && folder_holder.arrowView != null){
                int arrowRes = info.isExpanded() ? R.drawable.n_icon_arrow_up : R.drawable.n_icon_arrow_down;
                folder_holder.arrowView.setImageDrawable(ContextCompat.getDrawable(context, arrowRes));
            }

            // && binds tighter than ||, so the actions are hidden when the id is CODE_MY_PROFILE,
            // or the title equals favoriteTitle, or hideGroupActions is set. For example, a group
            // with id CODE_MY_PROFILE hides them even when hideGroupActions is false.
            if(folderId != null && !folderId.isEmpty() && folderId.equals("CODE_MY_PROFILE") ||
                    (groupTitle !=null && !groupTitle.isEmpty() && groupTitle.equals(this.favoriteTitle)) ||
                    hideGroupActions){

                if(folder_holder.chatLayout != null){
                    folder_holder.chatLayout.setVisibility(View.GONE);
                }
                if(folder_holder.modLayout != null){
                    folder_holder.modLayout.setVisibility(View.GONE);
                }

                if(folder_holder.arrowView != null){
                    folder_holder.arrowView.setVisibility(View.GONE);
                }

                // The favorites group shows a localized name instead of its stored title.
                if(groupTitle != null && groupTitle.equals(this.favoriteTitle)){
                    folder_holder.nameView.setText(R.string.group_favorite);
                }
            }else{

                if(folder_holder.modLayout != null){
                    // Listeners are set again on every bind, so a recycled row reports its current
                    // groupPosition. actionListener must be set before a tap arrives.
                    folder_holder.modLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            actionListener.onModClick(groupPosition);
                        }
                    });
                }

                if(folder_holder.chatLayout != null) {
                    folder_holder.chatLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // 채팅하기
                            actionListener.onChatClick(groupPosition);
                        }
                    });
                }

                // Visibility is restored here because a recycled view may have been hidden while
                // showing a profile or favorites group.
                if(folder_holder.chatLayout != null){
                    folder_holder.chatLayout.setVisibility(View.VISIBLE);
                }
                if(folder_holder.modLayout != null){
                    folder_holder.modLayout.setVisibility(View.VISIBLE);
                }

                if(folder_holder.arrowView != null){
                    folder_holder.arrowView.setVisibility(View.VISIBLE);
                }
            }

        }

        return convertView;
    }


    /**
     * index must be the position of an existing group, since set cannot grow the list.
     * childSnapshot copies only the outer list, so it shares the member lists themselves. Every
     * member with a non-empty ImgPath has its photo prefetched from the server URL before the list
     * redraws.
     */
    public void setChildren(int index, ArrayList<HashMap<String, String>> children) {
        this.children.set( index, children );

        this.childSnapshot = new ArrayList<ArrayList<HashMap<String, String>>>(this.children);

        for(HashMap<String, String> child : children){
            String childUrl = child.get("ImgPath");
            if( !TextUtils.isEmpty(childUrl) ) {
                PicassoHelper.prefetch(context, ChatCommonHelper.buildServerUrl(childUrl));
            }
        }
        this.notifyDataSetChanged();
    }

    /**
     * A null list sets groups to null and leaves children alone, so getGroupCount returns 0. A
     * non-null list resets every group's members to empty, so setChildren must be called again for
     * each group.
     */
    public void setGroups( ArrayList<HashMap<String, String>> groups ) {
        this.groups = groups;
        if(groups != null) {
            this.groupsCopy = new ArrayList<>(groups);

            this.children = new ArrayList<>();
            for (int i = 0; i < groups.size(); i++) {
                this.children.add(new ArrayList<HashMap<String, String>>());
            }
        }
        this.notifyDataSetChanged();
    }

    @Override
    public HashMap<String, String> getChild(int groupPosition, int childPosition) {
        // Both positions must be in range. groupPosition indexes children, which setGroups and the
        // constructor keep the same length as groups.
        return this.children.get(groupPosition).get(childPosition);
    }

    @Override
    public HashMap<String, String> getGroup(int groupPosition) {
        return this.groups.get(groupPosition);
    }

    public String getGroupIdAt(int groupIndex) {
        return this.groups.get(groupIndex).get("GroupID");
    }

    public String getGroupTitleAt(int groupIndex) {
        return this.groups.get(groupIndex).get("GroupTitle");
    }


    public ArrayList<HashMap<String, String>> getChildrenAt(int groupPosition) {
        return this.children.get(groupPosition);
    }

    public String getUserIdAt(int groupPosition, int childPosition) {
        return this.children.get(groupPosition).get(childPosition).get("UserID");
    }

    /**
     * Child and group ids are their positions.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this.children.get(groupPosition).size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public void setActionListener(GroupActionListener listener){
        this.actionListener = listener;
    }

    @Override
    public void notifyDataSetChanged(){
        super.notifyDataSetChanged();
    }

    /**
     * Static so other adapters can build it for list_row_user rows. Any view missing from the
     * inflated layout stays null, and the setters skip it.
     */
    public static class UserViewHolder{
        public TextView titleView;
        public TextView positionView;
        public TextView deptView;
        public TextView profileView;
        public TextView mailView;
        public TextView phoneView;
        public TextView compView;
        public TextView stateView;

        public TextView telView;
        public TextView workView;

        public ImageView imageView;

        public LinearLayout selectLayout;
        public LinearLayout msgLayout;
        public ImageLoader imageHelper;
        public Context context;

        public boolean showSubtitle = true;
        public boolean selectable = false;

        public void init(View convertView, Context context) {
            bindViews(convertView, context, true);
        }

        /**
         * showSubtitle decides whether the message area stays visible when the profile text is
         * empty. Each holder creates its own ImageLoader with error mode on.
         */
        public void bindViews(View convertView, Context context, boolean showSubtitle){

            msgLayout = (LinearLayout)convertView.findViewById(R.id.ll_user_msg);
            selectLayout = (LinearLayout)convertView.findViewById(R.id.ll_user_select);
            titleView = (TextView)convertView.findViewById(R.id.tv_title);
            profileView = (TextView)convertView.findViewById(R.id.tv_userprofile);
            imageView = (ImageView)convertView.findViewById(R.id.list_image);
            positionView = (TextView)convertView.findViewById(R.id.tv_user_position);
            stateView = (TextView)convertView.findViewById(R.id.tv_user_state);
            deptView = (TextView)convertView.findViewById(R.id.tv_user_deptname);
            compView = (TextView)convertView.findViewById(R.id.tv_user_comp);

            mailView = (TextView)convertView.findViewById(R.id.tv_user_mail);
            phoneView = (TextView)convertView.findViewById(R.id.tv_user_phone);
            telView = (TextView)convertView.findViewById(R.id.tv_user_tel);
            workView = (TextView)convertView.findViewById(R.id.tv_user_work);

            this.showSubtitle = showSubtitle;

            this.context = context;

            this.imageHelper = new ImageLoader( context );
            this.imageHelper.applyErrorMode(true);
        }

        /**
         * state must not be null, since isEmpty is called on it; setValues turns null into "0"
         * first. An empty state is replaced by Multi_Dex.DEFAULT_STATUS before the lookup. Codes
         * "1" to "6" map to status strings, and "0" or any other code gives empty text.
         */
        public void setStateText(String state, TextView stateView){

            if(state.isEmpty()) state = Multi_Dex.DEFAULT_STATUS;

            String stateText = "";

            switch(state){
                // 업무중
                case "1":
                    stateText = context.getString(R.string.status_task);
                    break;

                case "2":
                    // 결근
                    stateText = context.getString(R.string.status_absence);
                    break;

                case "3":
                    // 회의중
                    stateText = context.getString(R.string.status_conference);
                    break;

                case "4":
                    // 출장
                    stateText = context.getString(R.string.status_trip);
                    break;

                case "5":
                    // 외근
                    stateText = context.getString(R.string.status_outside);
                    break;

                case "6":
                    stateText = context.getString(R.string.status_vacation);
                    break;

                case "0":
                default:
                    stateText = "";
                    // 사용안함
                    break;
            }

            if( stateView != null ) {
                stateView.setText(stateText);
                if(!state.equals("0")) {
                    // The badge color is looked up by name, a color named user_state plus the code,
                    // for example user_state3 for "3". A code without such a color keeps the badge's
                    // color. The background must be a GradientDrawable.
                    int resId = context.getResources().getIdentifier( "user_state"+state, "color", context.getPackageName() );
                    if (resId != 0) {
                        int color = ContextCompat.getColor( context, resId );
                        ((GradientDrawable)stateView.getBackground()).setColor(color);
                    }
                }
                // Only "0" hides the badge. Unknown codes show the badge with no text.
                stateView.setVisibility( state.equals("0") ? View.GONE : View.VISIBLE);
            }
        }

        /**
         * Fills the title, position, department, profile, photo, selection area and state badge,
         * skipping any view that is absent from the layout.
         */
        public void setValues( String title,
                         String position,
                         String deptname,
                         String profile,
                         String imgUrl,
                         String state) {

            if( titleView != null ) {
                titleView.setText(title);
            }
            if( positionView != null ) {
                positionView.setText("");
                // An empty position or the literal text "null" leaves the text empty, which hides
                // the view below. When a mail view exists the position is shown as is; otherwise
                // it is wrapped, so "Manager" becomes "(Manager)".
                if( !TextUtils.isEmpty(position) && !position.equals("null")) {
                    String bracketed = "("+position+")";

                    if( mailView != null ) {
                        positionView.setText(position);
                    } else {
                        positionView.setText(bracketed);
                    }

                }
                positionView.setVisibility(positionView.getText().toString().isEmpty() ? View.GONE : View.VISIBLE );
            }
            if( deptView != null ) {
                deptView.setText(deptname);
            }
            if( profileView != null) {
                if (!TextUtils.isEmpty(profile)) {
                    profileView.setText(profile);
                } else {
                    profileView.setText("");
                }

                if( msgLayout != null ) {
                    // The message area is hidden only when the profile is empty and showSubtitle
                    // is false, so member rows in this adapter always keep it.
                    msgLayout.setVisibility((profileView.getText().toString().isEmpty() && !this.showSubtitle ? View.GONE : View.VISIBLE) );
                }
            }


            // An empty image path shows the no_image drawable. Otherwise the path is turned into a
            // server URL before loading.
            if( TextUtils.isEmpty(imgUrl)) {
                PicassoHelper.loadResource( context, R.drawable.no_image, imageView );
            } else {
                PicassoHelper.load( context, ChatCommonHelper.buildServerUrl(imgUrl), imageView );
            }

            if( selectLayout != null ) {
                selectLayout.setVisibility( selectable ? View.VISIBLE : View.GONE );
            }


            // A missing state is treated as "0", which hides the badge.
            if( state == null ) state = "0";
            setStateText( state, stateView );

        }

        public void bind(final HashMap<String, String> record) {
            String titleStr = record.get("DisplayName");
            String positionStr = record.get("Position");
            String deptnameStr = record.get("DeptName");
            String profileStr = record.get("Profile");
            String imgUrl = record.get("ImgPath");
            // An empty or missing CompName falls back to the signed-in user's company name.
            String compNameStr = !TextUtils.isEmpty(record.get("CompName")) ? record.get("CompName") : UserSession.compName;
            String mailStr = record.get("Email");
            String phoneStr = record.get("Phone");
            String telStr = record.get("Tel");
            String state = record.get("status2");
            String workStr = record.get("job");


            // Empty values clear the text an earlier row left in a recycled view.
            if( compView != null ) {
                compView.setText(compNameStr);
            }
            if( mailView != null ) {
                mailView.setText(mailStr);
            }
            if( phoneView != null ) {
                phoneView.setText(phoneStr);
            }
            if( telView != null ) {
                telView.setText(telStr);
            }
            if( workView != null ) {
                workView.setText(workStr);
            }

            // Selection is applied only when the holder is selectable and the map has
            // KEY_USER_SELECT. Boolean.parseBoolean treats anything but "true", in any letter
            // case, as false.
            if( selectable ) {
                if( record.containsKey("KEY_USER_SELECT") ) {
                    selectLayout.setSelected( false  );
                    if( selectLayout != null ) selectLayout.setSelected( Boolean.parseBoolean( record.get("KEY_USER_SELECT") ));
                }
            }

            this.setValues( titleStr, positionStr, deptnameStr, profileStr, imgUrl, state );

        }

        /**
         * Must be set before bind, since both bind and setValues read it. It also decides whether
         * the selection area is shown.
         */
        public void setSelectable( boolean flag ) {
            this.selectable = flag;
        }

    }

    /**
     * The mod and chat buttons are looked up here, but getGroupView attaches the taps to their
     * surrounding layouts.
     */
    public class GroupViewHolder {

        public TextView nameView;
        public TextView countView;

        public ImageView modButton;
        public ImageView chatButton;
        public ImageView arrowView;
        public LinearLayout modLayout;
        public LinearLayout chatLayout;

        public void bindViews( View convertView ){

            nameView = (TextView)convertView.findViewById(R.id.lvrow_groupname);
            countView = (TextView)convertView.findViewById(R.id.lvrow_groupcount);
            modButton = (ImageView)convertView.findViewById(R.id.lvrow_btn_groupmod);
            chatButton = (ImageView)convertView.findViewById(R.id.lvrow_btn_groupchat);
            arrowView = (ImageView)convertView.findViewById(R.id.img_group_updown);

            modLayout = (LinearLayout)convertView.findViewById(R.id.ll_group_mod);
            chatLayout = (LinearLayout)convertView.findViewById(R.id.ll_group_chat);
        }
    }

    /**
     * index is the group position the row had when it was bound.
     */
    public interface GroupActionListener{
        void onModClick(int index);
        void onChatClick(int index);
    }
}
