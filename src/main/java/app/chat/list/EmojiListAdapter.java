/*
 * Binds a list of EmoticonItem to image cells, choosing each cell's source from EmoticonManager's
 * state. An item whose pack is held loads staticUrl through Glide. A flagged base emoticon loads
 * from its base path with a drawable placeholder named by staticUrl. Any other item shows a
 * drawable resource looked up by that name. getLabel and getEmojiKey give callers a per-position
 * string drawn from the same fields.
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
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.belrazo.eztalk.R;

import java.util.ArrayList;

import app.chat.common.ChatCommonHelper;
import app.chat2.EmoticonItem;
import app.chat2.EmoticonManager;

public class EmojiListAdapter extends BaseAdapter {
	
	private LayoutInflater mInflater = null;
	private ArrayList<EmoticonItem> mEmojis;
	private Context mContext;



	/**
	 * The list is kept by reference, not copied.
	 */
	public EmojiListAdapter(ArrayList<EmoticonItem> emojis, Context context) {
		mEmojis = emojis;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
	}

	public String getLabel(int position) {
		EmoticonItem emoji = mEmojis.get(position);
		// Emoji and non-animated items use staticUrl; only animated non-emoji items use loopUrl.
		return emoji.emoji || !emoji.animated ? emoji.staticUrl : emoji.loopUrl;
	}

	public void setEmojis(ArrayList<EmoticonItem> emojis) {
		mEmojis = emojis;
		notifyDataSetChanged();
	}

	/**
	 * Gives the item id when its pack is held, and its staticUrl otherwise.
	 */
	public String getEmojiKey(int position) {
		return isDownloaded(position) ? mEmojis.get(position).id : mEmojis.get(position).staticUrl;
	}

	public boolean isDownloaded(int position) {
		return EmoticonManager.getInstance().hasPack(mEmojis.get(position).packId);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi;
		final EmoticonItem emoji = mEmojis.get(position);
		
		EmojiViewHolder evh;
		if (convertView == null) {
			evh = new EmojiViewHolder();
			vi = mInflater.inflate(R.layout.list_emoji_item_row, parent, false);
			evh.icon = vi.findViewById(R.id.item_emoji);
			
			// Called only for newly inflated cells, not when a cell is reused.
			ChatCommonHelper.onViewHidden(mContext, vi);
			vi.setTag(evh);
		} else {
			evh = (EmojiViewHolder) convertView.getTag();
			vi = convertView;
		}

		try {
			if(EmoticonManager.getInstance().hasPack(emoji.packId)) {
				Glide.with(mContext).load(emoji.staticUrl).placeholder(R.drawable.default_emoticon).into(evh.icon);
			}else{
				if (EmoticonManager.getInstance().isEmoticonFlagged(emoji.staticUrl)){
					// getIdentifier yields 0 when no drawable has this name.
					int imageId = mContext.getResources().getIdentifier(emoji.staticUrl, "drawable", "com.belrazo.eztalk");
					Glide.with(mContext).load(EmoticonManager.getInstance().getBaseEmoticonPath(emoji.staticUrl)).placeholder(imageId).diskCacheStrategy(DiskCacheStrategy.DATA).into(evh.icon);
				}else {
					// A load still running for the recycled row would overwrite this icon later.
					Glide.with(mContext).clear(evh.icon);
					evh.icon.setImageResource(ChatCommonHelper.getDrawableResIdByName(emoji.staticUrl, mContext));
				}
			}

		} catch (PackageManager.NameNotFoundException e) {
			evh.icon.setImageResource(R.drawable.default_photo);
			e.printStackTrace();
		}
		
		

		return vi;
	}

	public class EmojiViewHolder {
		public ImageView icon;
	}
	
	@Override
	public int getCount() {
		return mEmojis.size();
	}

	@Override
	public Object getItem(int position) {
		return mEmojis.get(position);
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
