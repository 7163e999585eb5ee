/*
 * Builds the rows for the department at the end of the shared navigation path and keeps per-user
 * selection state inside those rows. loadOrgan either seeds an empty path with a root entry or
 * reads the current department's users and sub-departments from ChatDatabase. openDept and addNavi
 * push an entry and reload through refresh. A row counts as a user when its map lacks the "IsLeaf"
 * key, and getView picks the row layout and view holder from that test. Selection is stored in
 * each row map under "KEY_USER_SELECT" and mirrored into maps owned by the caller, keyed by
 * UserID.
 */
package app.chat.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.eztalk.R;
import com.belrazo.eztalk.common.util.Multi_Dex;

import java.util.ArrayList;
import java.util.HashMap;

import app.chat.common.ChatCommonHelper;
import app.chat.common.UserSession;
import app.chat.list.DeptNaviAdapter.NaviItem;
import app.data.DeptSyncTask;
import app.db.ChatDatabase;
import app.security.Logger;

/**
 * Shows the current department's users followed by its sub-departments. The path is the shared
 * Multi_Dex.naviItems, and its last entry is the department shown.
 */
public class DeptListAdapter extends BaseAdapter {
	/**
	 * Rows currently bound to the list. setItems replaces this list wholesale, and the selection
	 * methods write flags straight into its maps.
	 */
	private ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
	/**
	 * Users of the current department from the last load. This can be null if the database returns
	 * null, and getCurUsers hands it out as is.
	 */
	private ArrayList<HashMap<String, String>> curUsers = new ArrayList<HashMap<String, String>>();
	private LayoutInflater inflater = null;
	/**
	 * Set to true when the top-level lookup does not return exactly one department. Nothing in
	 * this class sets it back to false.
	 */
	public boolean hasMultipleTop = false;	
	/**
	 * Passed to setSelectable only when a user holder is created, so a later change reaches only
	 * newly inflated rows.
	 */
	public boolean multiSelect = false;
	
	private ChatDatabase dataManager;
	private Context mContext;
	
	public DeptListAdapter(Context context) {
		this(context, false);
	}
	
	/**
	 * isMultiSelect is unboxed into the boolean field, so it must not be null.
	 */
	public DeptListAdapter(Context context, Boolean isMultiSelect) {
		multiSelect = isMultiSelect;
		
		mContext = context;
		dataManager = ChatDatabase.getInstance();
		
		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void refresh() {		
		loadOrgan(true);
	}
	
	/**
	 * With an empty path this only seeds the root entry, and addNavi's refresh then calls back in
	 * with a one-entry path to load rows. A null path does nothing at all.
	 */
	public void loadOrgan(boolean getAsync) {
		Logger.debug( "INIT ORGAN DATA");
		
		ArrayList<NaviItem> lstNavi = getNaviList();
				
		if (lstNavi != null) {
			if (lstNavi.size() == 0) {
				NaviItem newNavi = null;
				
				//최상위 부서 하나 가져옴
				ArrayList<HashMap<String, String>> resultMap = dataManager.getDeptList("Top", UserSession.compId, true);
						
				String name;
				String id;
				if (resultMap != null) {
					// Exactly one top department becomes the root. Zero or several produce a
					// synthetic "Top" entry titled with the company string, so two top rows give
					// id "Top" and hasMultipleTop true.
					if (resultMap.size() == 1) {
						HashMap<String, String> dept = resultMap.get(0);						
						// A null single row leaves newNavi null, which addNavi ignores, so no rows
						// are loaded.
						if (dept != null) {
							name = dept.get("DeptName");
							id = dept.get("DeptID");
							newNavi = new NaviItem(id, name);
						}
					} else {
						name = mContext.getString(R.string.userinfo_company);
						id = "Top";
						newNavi = new NaviItem(id, name);
						hasMultipleTop = true;
					}
					
					// The re-entry through refresh sees a non-empty path, so it takes the else
					// branch and the recursion stops after one level.
					addNavi(newNavi);
				}
			} else {
				String curId = currentDeptId();
				// refresh always passes true, so each navigation also asks for a status sync of
				// the department being shown.
				if (getAsync) {
					new DeptSyncTask(mContext, UserSession.userId, UserSession.compId,  UserSession.loginName).syncDeptUserStatus(UserSession.compId, curId, ChatCommonHelper.getUserLanguage(mContext) + "");
				}
				
				ArrayList<HashMap<String, String>> organ = new ArrayList<HashMap<String, String>>();
				
				curUsers = dataManager.getDeptUserList(curId, UserSession.compId);
				Logger.debug("curUserData : " + curUsers);
				
				// The third argument is true only for the synthetic "Top" id, matching the
				// top-level lookup above.
				ArrayList<HashMap<String, String>> resultDept = dataManager.getDeptList(curId, UserSession.compId, curId.equals("Top"));
				
				// Users are added first, so indices below curUsers.size() are users. A null user
				// list leaves only department rows.
				if (curUsers != null) {
					organ.addAll(curUsers);					
				}
				
				organ.addAll(resultDept);
				
				setItems(organ);
			}
		}
	}
	
	/**
	 * Pushes the department at pos onto the path and reloads. A missing DeptID or DeptName is
	 * pushed as "".
	 */
	public void openDept(int pos) {
		HashMap<String, String> item = items.get(pos);
		String deptId;
		String deptName;
		
		if (item.containsKey("DeptID")) {
			deptId = item.get("DeptID");
		} else {
			deptId = "";
		}
		
		if (item.containsKey("DeptName")) {
			deptName = item.get("DeptName");
		} else {
			deptName = "";
		}
		
		addNavi(new NaviItem(deptId, deptName));
	}
	
	public void addNavi(NaviItem naviItem) {
		Logger.debug( "DeptListAdapter AddDeptNavi");
		
		// A null entry or a null shared path is ignored, and no refresh happens.
		if (naviItem == null || Multi_Dex.naviItems == null) return;
		Multi_Dex.naviItems.add(naviItem);
		
		refresh();
	}
	
	/**
	 * Returns "" when the path is null or empty.
	 */
	public String currentDeptId() {
		String result = "";
		if (Multi_Dex.naviItems != null && Multi_Dex.naviItems.size() > 0)
			result = Multi_Dex.naviItems.get(Multi_Dex.naviItems.size()-1).deptId;
		
		return result;
	}
	
	/**
	 * Sets each user row's flag from whether its UserID is a key in userSelectMap, and leaves
	 * department rows untouched. It does not call notifyDataSetChanged, so visible rows change
	 * only on the next redraw.
	 */
	public void applySelection(HashMap<String, HashMap<String, String>> userSelectMap) {		
		boolean isUser = false;
		HashMap<String, String> item;
		for (int i = 0, size = items.size(); i < size; i++) {
			item = items.get(i);
			isUser = !item.containsKey("IsLeaf");
			if (isUser) {
				item.put("KEY_USER_SELECT", userSelectMap.containsKey(item.get("UserID")) ? "true" : "false");					
			}
		}		
	}
	
	/**
	 * Counts the user rows on the current page, and among them those that isAddJobUser reports for
	 * the current department. For example, three users with one add-job user show "3" and "1". A
	 * null layout makes this a no-op.
	 */
	public void updateCounts(LinearLayout layout) {
		if(layout != null){
			TextView selectCount = layout.findViewById(R.id.tv_organ_select_count);
			TextView addJobUserCount = layout.findViewById(R.id.tv_organ_info_addjob_cnt);
			LinearLayout chatLayout = layout.findViewById(R.id.ll_organ_info_chat);
			int totalCount = 0;
			int addJobCount = 0;
			HashMap<String, String> item;
			String userId;
			String curId = currentDeptId();
			boolean isUser = false;
			for(int i = 0; i < items.size(); i++) {
				item = items.get(i);
				isUser = !item.containsKey("IsLeaf");
				if(isUser) {
					if (item.containsKey("UserID")) {
						userId = item.get("UserID");
					}else{
						userId = "";
					}
					totalCount++;
					// A user row without a UserID still counts toward the total but is never
					// checked as an add-job user.
					if(!userId.isEmpty() && dataManager.isAddJobUser(curId, userId)){
						addJobCount++;
					}
				}
			}
			if(selectCount != null) {
				selectCount.setText(totalCount+"");
			}
			if(addJobUserCount != null){
				addJobUserCount.setText(addJobCount+"");
			}
			// The chat area is hidden when the page has no user rows.
			if(totalCount == 0){
				chatLayout.setVisibility(View.GONE);
			} else {
				chatLayout.setVisibility(View.VISIBLE);
			}
		}
	}
		
	/**
	 * A recycled view is reused only when its holder type matches the row kind; otherwise the
	 * matching layout is inflated fresh.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;		
		HashMap<String, String> item = items.get(position);
		// Rows without "IsLeaf" are users.
		boolean isUser = isUserAt(position);
				
		DeptViewHolder dh = null;
		UserGroupAdapter.UserViewHolder rh = null;
		if (convertView == null) {
			if (!isUser) {				
				dh = new DeptViewHolder();
				
				vi = inflater.inflate(R.layout.list_row_dept, parent, false);				
				dh.bindViews(vi);
				vi.setTag(dh);				
			} else {
				rh = new UserGroupAdapter.UserViewHolder();	
				vi = inflater.inflate(R.layout.list_row_user, parent, false);				
				
				rh.init(vi, mContext);
				rh.setSelectable(multiSelect);
				
				vi.setTag(rh);				
			}
		} else {
			// Any tag that is not a DeptViewHolder is treated as a UserViewHolder.
			if (!(convertView.getTag() instanceof DeptViewHolder)) {					
				if(isUser){
					rh = (UserGroupAdapter.UserViewHolder) convertView.getTag();
				} else{
					dh = new DeptViewHolder();
					
					vi = inflater.inflate(R.layout.list_row_dept, parent, false);				
					dh.bindViews(vi);
					vi.setTag(dh);
				}
			} else {				
				if(!isUser){
					dh = (DeptViewHolder) convertView.getTag();						
				} else{
					rh = new UserGroupAdapter.UserViewHolder();
					
					vi = inflater.inflate(R.layout.list_row_user, parent, false);				
					
					rh.init(vi, mContext);
					rh.setSelectable(multiSelect);
					
					vi.setTag(rh);			
				}
			}
		}		
		
		// Exactly one of rh and dh is set on each path above, and it matches isUser.
		if(isUser){
			rh.bind(item);
		} else{
			dh.bind(item);
		}
		
		return vi;
	}
	
	/**
	 * Returns "" for rows without a UserID, which is also the key that selectAll uses for such
	 * rows.
	 */
	public String getUserIdAt(int position) {
		HashMap<String, String> item = items.get(position);
		String userId;
		if (item.containsKey("UserID")) {
			userId = item.get("UserID");
		} else {
			userId = "";
		}
		
		return userId;
	}

	public String getOrderByAt(int position) {
		HashMap<String, String> item = items.get(position);
		String orderBy;
		if (item.containsKey("OrderBy")) {
			orderBy = item.get("OrderBy");
		} else {
			orderBy = "";
		}

		return orderBy;
	}

	public boolean isUserAt(int position) {	
		HashMap<String, String> item = items.get(position);		
		return !item.containsKey("IsLeaf");		
	}
	
	/**
	 * Stores the caller's list by reference, so later changes to it show up after the next redraw.
	 */
	public void setItems(ArrayList<HashMap<String, String>> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	public ArrayList<HashMap<String, String>> getItems() {
		return items;
	}
	
	public ArrayList<HashMap<String, String>> getCurUsers() {
		return curUsers;
	}
	
	@Override
	public HashMap<String, String> getItem(int position) {
		return items.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getCount() {
		return items.size();
	}	
	
	/**
	 * Returns the shared static list itself, so changes made through it are also seen by
	 * DeptNaviAdapter.
	 */
	public ArrayList<NaviItem> getNaviList() {
		return Multi_Dex.naviItems;
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
		
	public void selectAll(boolean isSelect, HashMap<String, HashMap<String, String>> userSelectList) {
		selectAll(isSelect, userSelectList, null);
	}
	
	/**
	 * The signed-in user is skipped, so it is never added to or removed from either map. Rows are
	 * keyed by UserID, a row without one as "". addJobSelectList is updated only when given.
	 */
	public void selectAll(boolean isSelect, HashMap<String, HashMap<String, String>> userSelectList, HashMap<String, HashMap<String, String>> addJobSelectList) {
		Logger.debug( "setSelectAll!");
		
		HashMap<String, String> item;
		for (int i = 0, size = items.size(); i < size; i++) {
			item = items.get(i);			
			if (!item.containsKey("IsLeaf")) {
				String uid = getUserIdAt(i);
				
				if (uid.equals(UserSession.userId)) {
					continue;
				}
				
				item.put("KEY_USER_SELECT", isSelect ? "true" : "false");
				
				// The same row map is stored in both maps, so later flag writes on the row show
				// through each of them.
				if (isSelect) {
					userSelectList.put(uid, item);
					if(addJobSelectList != null) {
						addJobSelectList.put(uid, item);
					}
				} else {
					userSelectList.remove(uid);
					if(addJobSelectList != null) {
						addJobSelectList.remove(uid);
					}
				}
			}
		}		
		notifyDataSetChanged();
	}
	
	public void toggleSelect(int index, HashMap<String, HashMap<String, String>> userSelectList) {
		toggleSelect(index, userSelectList, null);
	}
	
	/**
	 * Flips the row's flag, treating a missing flag as false, and adds or removes the row under
	 * its UserID ("" if none). Unlike selectAll, it does not skip the signed-in user.
	 */
	public void toggleSelect(int index, HashMap<String, HashMap<String, String>> userSelectList, HashMap<String, HashMap<String, String>> addJobSelectList) {
		HashMap<String, String> user = items.get(index);
		if (user != null) {
			String key = "";
			if (user.containsKey("UserID")) {
				key = user.get("UserID");
			}
			
			boolean isChecked = false;
			if (user.containsKey("KEY_USER_SELECT")) {
				isChecked = Boolean.parseBoolean(user.get("KEY_USER_SELECT"));
			}
			
			isChecked = !isChecked;			
			if (isChecked) {
				// If the key is already present, for example from another department's page, the
				// stored map is kept rather than replaced.
				if (!userSelectList.containsKey(key)) {
					userSelectList.put(key, user);
					if(addJobSelectList != null) {
						addJobSelectList.put(key, user);
					}
				}
			} else {
				if (userSelectList.containsKey(key)) {
					userSelectList.remove(key);
					if(addJobSelectList != null) {
						addJobSelectList.remove(key);
					}
				}
			}									
			Logger.debug( "USER SELECT LIST : " + userSelectList);
			
			// The flag is written even when the maps did not change, and notifyDataSetChanged
			// redraws the checkbox.
			user.put("KEY_USER_SELECT", isChecked ? "true" : "false");
			
			notifyDataSetChanged();
		}
	}
		
	/**
	 * Inner rather than static so that bind can reach dataManager for the user count.
	 */
	public class DeptViewHolder {
		public TextView nameView;
		public TextView countView;
		public ImageView leafIcon;
		public LinearLayout countParent;
		
		public void bindViews(View holder) {
			nameView = holder.findViewById(R.id.lvrow_deptname);			
			leafIcon = holder.findViewById(R.id.lvrow_btn_leaf);
			countView = holder.findViewById(R.id.tv_dept_user_cnt);
			countParent = holder.findViewById(R.id.ll_dept_user_cnt_parent);
		}
		
		public void bind(HashMap<String, String> data) {
			String deptName;
			String parentDeptId;
			String deptId;
			boolean isRoot = false;
			
			if (data.containsKey("DeptName")) {
				deptName = data.get("DeptName");
			} else {
				deptName = "";
			}
			
			if (data.containsKey("ParentDeptID")) {
				parentDeptId = data.get("ParentDeptID");
			} else {
				parentDeptId = "";
			}
			
			if (data.containsKey("DeptID")) {
				deptId = data.get("DeptID");
			} else {
				deptId = "";
			}
						
			// The comparison ignores case, so a ParentDeptID of "TOP", "top" or "" marks a root.
			// Roots get the company icon and a visible user count.
			isRoot = (parentDeptId.toLowerCase().equals("Top".toLowerCase())) || parentDeptId.isEmpty();
									
			if (nameView != null) {
				nameView.setText(deptName);				
			}
			
			if (leafIcon != null) {
				leafIcon.setImageResource(isRoot
						? R.drawable.n_btn_organ_company : R.drawable.n_btn_organ_department);
			}
			
			if (countParent != null) {
				countParent.setVisibility(isRoot ? View.VISIBLE : View.GONE);	
			}
			
			if (countView != null) {
				// The count is queried only for roots. Other rows hide its parent, so stale text
				// left in a recycled view stays out of sight.
				if (isRoot) {
					int userCount = dataManager.getUserCount(deptId);
					
					countView.setText(userCount + "");
				}
			}
		}
	}
}
