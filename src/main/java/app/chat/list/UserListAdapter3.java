package app.chat.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.belrazo.eztalk.R;

import java.util.ArrayList;
import java.util.HashMap;

import app.chat.common.ChatCommonHelper;
import app.chat.common.UserSession;
import app.imageloader.ImageLoader;
import app.imageloader.PicassoHelper;

/**
 * User list adapter. Each row is bound by UserGroupAdapter.UserViewHolder from a map keyed by
 * "UserID", "ImgPath" and "OrderBy".
 */
public class UserListAdapter3 extends BaseAdapter {

	private LayoutInflater inflater = null;
	private ArrayList<HashMap<String, String>> users;
	private Context context;
	public ImageLoader imageConfig;
	private String userId = null;
	private boolean editMode = false;

	public UserListAdapter3(ArrayList<HashMap<String, String>> users, Context context) {
		this.users = users;
		this.context = context;

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageConfig = new ImageLoader(context);
		imageConfig.applyErrorMode(true);

		// Images are prefetched once for the users present at construction. Users added later are
		// not prefetched.
		for (HashMap<String, String> user : users) {
			if (user.containsKey("ImgPath")) {
				PicassoHelper.prefetch(context, ChatCommonHelper.buildServerUrl(user.get("ImgPath")));
			}
		}
	}

	/**
	 * True only when the row's "UserID" equals the session user's ID. A missing key compares as
	 * "".
	 */
	public boolean isMyUser(int position) {
		HashMap<String, String> user = (HashMap<String, String>) this.getItem(position);

		if (user != null) {
			String userId = "";
			if (user.containsKey("UserID"))
				userId = user.get("UserID");

			if (userId.equals(UserSession.userId))
				return true;
			else
				return false;
		} else {
			return false;
		}
	}

	public String getOrderBy(int position) {
		HashMap<String, String> user = users.get(position);

		// A missing "OrderBy" key gives "".
		if (user.containsKey("OrderBy"))
			return user.get("OrderBy");
		else
			return "";
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		UserGroupAdapter.UserViewHolder holder;

		if (view == null) {
			holder = new UserGroupAdapter.UserViewHolder();
			view = inflater.inflate(R.layout.list_row_user, null);

			holder.bindViews(view, context, false);
			// Selectable state is applied only when a row is first inflated, not on reuse.
			holder.setSelectable(editMode);

			view.setTag(holder);
		} else {
			holder = (UserGroupAdapter.UserViewHolder) view.getTag();
		}

		holder.bind(users.get(position));

		return view;

	}

	public ArrayList<HashMap<String, String>> getUsers() {
		return users;
	}

	public String getUserId(int position) {
		// Returns null when the map has no "UserID" key.
		return users.get(position).get("UserID");
	}

	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();

	}
}
