package app.chat.list;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.eztalk.R;

import java.util.ArrayList;
import java.util.HashMap;

import app.chat.common.ChatCommonHelper;
import app.imageloader.ImageLoader;
import app.imageloader.PicassoHelper;
import app.security.Logger;

/**
 * Adapter for the users picked so far, each one a map keyed by "ImgPath" and "DisplayName".
 */
public class SelectedUserAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<HashMap<String, String>> users;

	private SelectedUserListener listener;
	private Context context;

	private ImageLoader imageConfig;

	/**
	 * The listener must be set before this is called. It receives false for an empty list and true
	 * otherwise.
	 */
	public void setUsers(ArrayList<HashMap<String, String>> users) {
		this.users = users;
		notifyDataSetChanged();

		// 값이 없는경우 false
		if (users.size() == 0)
			listener.setEmptyState(false);
		else
			listener.setEmptyState(true);
	}

	public ArrayList<HashMap<String, String>> getUsers() {
		return users;
	}

	public class SelectedUserViewHolder {
		public TextView nameView;
		public ImageView imageView;
		public ImageButton deleteButton;
	}

	/**
	 * The listener is not called here, so the initial empty state is left to the caller.
	 */
	public SelectedUserAdapter(ArrayList<HashMap<String, String>> users, Context context) {
		this.users = users;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageConfig = new ImageLoader(context);
		imageConfig.applyErrorMode(true);
		this.context = context;
	}

	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public HashMap<String, String> getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {

		SelectedUserViewHolder holder;
		if (view == null) {
			holder = new SelectedUserViewHolder();
			view = inflater.inflate(R.layout.list_row_dept_seluser, parent, false);
			holder.nameView = view.findViewById(R.id.tv_username);
			holder.imageView = view.findViewById(R.id.list_image);
			holder.deleteButton = view.findViewById(R.id.img_user_del);

			ChatCommonHelper.onViewHidden(context, view);

			view.setTag(holder);
		} else {
			holder = (SelectedUserViewHolder) view.getTag();
		}

		HashMap<String, String> user = users.get(position);
		String imgPath = "";
		
		// A missing or empty "ImgPath" shows the no_image drawable.
		if(user.containsKey("ImgPath"))
			imgPath = user.get("ImgPath");
		
		if (TextUtils.isEmpty(imgPath) ) {
			PicassoHelper.loadResource(context, R.drawable.no_image, holder.imageView);
		} else {
			PicassoHelper.load(context, ChatCommonHelper.buildServerUrl(imgPath), holder.imageView);
		}
		holder.nameView.setText(user.get("DisplayName"));
		// The captured position is correct only until the list changes. The caller must notify
		// after removing so that rows rebind.
		holder.deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Logger.debug("DEL CLICK");

				listener.removeUser(position);
			}
		});
		return view;
	}

	public void setListener(SelectedUserListener listener) {
		this.listener = listener;
	}

	// 보내기 가능한 상태 여부 설정 리스너
	public interface SelectedUserListener {
		void setEmptyState(boolean availSend);

		void removeUser(int position);
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		
	}
}
