/*
 * Lists user maps in the shared list_row_user layout, binding each row through
 * UserGroupAdapter.UserViewHolder. The holder is set up once per inflated row with false as the
 * third argument, and reused rows are only rebound. setUsers replaces the whole list and redraws.
 */
package app.chat.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.belrazo.eztalk.R;

import java.util.ArrayList;
import java.util.HashMap;

import app.imageloader.ImageLoader;

public class UserListAdapter extends BaseAdapter{
	
	private LayoutInflater inflater = null;
	private ArrayList<HashMap<String, String>> users = new ArrayList<HashMap<String, String>>();
	private Context mContext;
	private ImageLoader helper;
	
	public UserListAdapter(Context context)
	{		
		mContext = context;
		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		helper = new ImageLoader(context);	
		helper.applyErrorMode(true);
	}
			
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		HashMap<String, String> userData;

		View vi = null;
		
		UserGroupAdapter.UserViewHolder rhr;
		
		if (convertView == null) 
		{
			rhr = new UserGroupAdapter.UserViewHolder();
			vi = inflater.inflate(R.layout.list_row_user, null);
			
			// The holder's views are found once here, and reused rows skip this step.
			rhr.bindViews(vi, mContext, false);
			vi.setTag(rhr);
			
		} 
		else 
		{
			rhr = (UserGroupAdapter.UserViewHolder) convertView.getTag();			
			vi = convertView;
		}
		
		userData = users.get(position);	
		rhr.bind(userData);

		return vi;
	}
	
	/**
	 * Stores the caller's list by reference, without copying it.
	 */
	public void setUsers(ArrayList<HashMap<String, String>> users) {
		this.users = users;
		notifyDataSetChanged();
	}

	public ArrayList<HashMap<String, String>> getUsers() {
		return users;
	}

	@Override
	public HashMap<String, String> getItem(int position) {
		return users.get(position);
	}
	
	/**
	 * Returns null when the map has no UserID, unlike DeptListAdapter, which returns "" in that
	 * case.
	 */
	public String getUserId(int position) {		
		return users.get(position).get("UserID");
	}
		
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getCount() {
		return users.size();
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
}
