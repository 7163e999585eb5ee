/*
 * Shows the shared Multi_Dex.naviItems as a breadcrumb and lets callers cut it back. navigateTo
 * keeps entries up to a position and popNavi drops the last one; both go through setNaviList,
 * which replaces the static list, notifies the listener and then redraws. DeptListAdapter reads
 * and appends to the same list, so both adapters always see the same path.
 */
package app.chat.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrazo.eztalk.R;
import com.belrazo.eztalk.common.util.Multi_Dex;

import java.util.ArrayList;

import app.imageloader.ImageLoader;

/**
 * Breadcrumb over the shared Multi_Dex.naviItems. The last entry is the current department and
 * is drawn selected.
 */
public class DeptNaviAdapter extends BaseAdapter {

	public static class NaviItem {
		public String title;
		public String deptId;

		public NaviItem(String deptID, String deptName) {
			deptId = deptID;
			title = deptName;
		}
	}

	public interface NaviChangeListener {
		public void onNaviChanged();
	}
	
	private ImageLoader helper;
	private Context context;
	private LayoutInflater inflater;
	private NaviChangeListener naviChangeListener;

	public DeptNaviAdapter(Context ctx) {
		inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		helper = new ImageLoader(ctx);	
		helper.applyErrorMode(true);
		context = ctx;	
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		NaviViewHolder nvh = null;

		if (convertView == null) {
			nvh = new NaviViewHolder();

			vi = inflater.inflate(R.layout.list_row_dept_navi, parent, false);
			nvh.titleView = vi.findViewById(R.id.tv_dept_navi_title);

			vi.setTag(nvh);
		} else {
			nvh = (NaviViewHolder) convertView.getTag();
		}

		// Reads the shared list at draw time, so pushes made by DeptListAdapter appear after the
		// next notifyDataSetChanged.
		NaviItem naviItem = Multi_Dex.naviItems.get(position);
		nvh.titleView.setText(naviItem.title);
		nvh.deptId = naviItem.deptId;
		
		if(nvh.titleView != null){
			nvh.titleView.setSelected(Multi_Dex.naviItems.size() - 1 == position);
		}
		
		return vi;
	}
	
	/**
	 * Copies entries 0 through position into a new list; position 1 on [A, B, C] gives [A, B].
	 * position must be below the current size.
	 */
	public void navigateTo(int position) {
		ArrayList<NaviItem> list = new ArrayList<NaviItem>();
		for (int i = 0; i <= position; i++) {
			list.add(Multi_Dex.naviItems.get(i));
		}
		setNaviList(list);
	}

	public void setNaviList(ArrayList<NaviItem> list) {
		Multi_Dex.naviItems = list;
		
		if(naviChangeListener != null){
			naviChangeListener.onNaviChanged();
		}
		
		notifyDataSetChanged();
	}

	public class NaviViewHolder {	
		public TextView titleView;
		public String deptId;
	}

	@Override
	public int getCount() {
		return Multi_Dex.naviItems.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position rather than the NaviItem.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	public void setNaviChangeListener(NaviChangeListener listener) {
		naviChangeListener = listener;
	}
	
	/**
	 * The root entry is never removed. With one entry or fewer, nothing happens and the listener
	 * is not called.
	 */
	public void popNavi() {
		if(Multi_Dex.naviItems.size() > 1) {
			Multi_Dex.naviItems.remove(Multi_Dex.naviItems.size()- 1);
			// The same list is passed back, so the only effects are the listener call and the
			// redraw.
			setNaviList(Multi_Dex.naviItems);
		}
	}
}
