/*
 * Shows one tab icon per EmoticonPack. If EmoticonManager holds the pack, its tabColorUrl is
 * loaded through Glide; otherwise that same string is resolved as a drawable name. The first cell
 * gets a distinct background, and setEmojiSets swaps the whole list and redraws.
 */
package app.chat.list;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.belrazo.eztalk.R;

import java.util.ArrayList;

import app.chat.common.ChatCommonHelper;
import app.chat2.EmoticonManager;
import app.chat2.EmoticonPack;

public class EmojiSetListAdapter extends BaseAdapter {
	
	private LayoutInflater mInflater = null;
	private ArrayList<EmoticonPack> mEmojiSets;
	private Context mContext;
	
	public EmojiSetListAdapter(ArrayList<EmoticonPack> emojis, Context context) {
		mEmojiSets = emojis;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
	}

	/**
	 * Stores the new list by reference and redraws every cell.
	 */
	public void setEmojiSets(ArrayList<EmoticonPack> emojiSets) {
		mEmojiSets = emojiSets;
		notifyDataSetChanged();
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi;
		
		final EmoticonPack emojiSet = mEmojiSets.get(position);
		EmojiSetViewHolder esvh;
		if (convertView == null) {
			esvh = new EmojiSetViewHolder();
			vi = mInflater.inflate(R.layout.list_emoji_set_row, parent, false);
			esvh.icon = vi.findViewById(R.id.item_emoji);
			
			ChatCommonHelper.onViewHidden(mContext, vi);
			vi.setTag(esvh);
		} else {
			esvh = (EmojiSetViewHolder) convertView.getTag();
			vi = convertView;
		}
		try {
			//해당 파일이 있음 : url로 보내기, 없음 : res id로 보내기
			if(EmoticonManager.getInstance().hasPack(emojiSet.id)) {
				Glide.with(mContext).load(emojiSet.tabColorUrl).into(esvh.icon);
			}else{
				// tabColorUrl is used here as a drawable resource name.
				esvh.icon.setImageResource(ChatCommonHelper.getDrawableResIdByName(emojiSet.tabColorUrl, mContext));
			}

		} catch (PackageManager.NameNotFoundException e) {
			esvh.icon.setImageResource(R.drawable.default_photo);
			e.printStackTrace();
		}
		
		// Only position 0 gets the opaque grey background. A recycled view at another position
		// is set back to none.
		if(position == 0) {
			vi.setBackgroundColor(0xFFCCCCCC);
		} else {
			vi.setBackgroundColor(0);
		}
		
		return vi;
	}

	public class EmojiSetViewHolder {
		public ImageView icon;
	}
	
	@Override
	public int getCount() {
		return mEmojiSets.size();
	}

	@Override
	public Object getItem(int position) {
		// Always returns null, so callers must index their own pack list by position.
		return null;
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
