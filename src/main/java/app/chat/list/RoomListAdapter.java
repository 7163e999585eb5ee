package app.chat.list;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.eztalk.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.chat.common.ChatCommonHelper;
import app.chat.common.AppLog;
import app.chat.common.UserSession;
import app.socket.LoginListener;
import app.socket.SocketListener;
import app.chat2.EmoticonManager;
import app.chat2.RoomInfo;
import app.db.ChatDatabase;
import app.imageloader.ImageLoader;
import app.imageloader.PicassoHelper;
import app.security.Logger;
import androidx.core.content.res.ResourcesCompat;

/**
 * Adapter for the chat room list. getCount() reports itemCount, not rooms.size(), so whoever swaps
 * the list must keep the two in step through setCount().
 */
public class RoomListAdapter extends BaseAdapter {

	private String TAG = "RoomListAdapter";

	private LayoutInflater inflater = null;
	private ArrayList<RoomInfo> rooms;

	private boolean editMode = false;
	private Context context;
	public ImageLoader imageConfig;
	/**
	 * Set from the list size only in the constructor. Afterwards it changes only through
	 * setCount().
	 */
	private int itemCount = 0;

	private RoomActionListener listener;

	public class RoomViewHolder {
		public TextView tvUsername, tvLastMessage, tvNoReadMsg, tvLastTime;
		public ImageView listImage;
		public ImageView ivFavorite;
		public Button btnExit;
		public LinearLayout layoutExitParent;
		public ImageView ivPush;

		// 멀티 이미지 레이아웃
		public RelativeLayout thumbnailGroup2, thumbnailGroup3, thumbnailGroup4;

		public ImageView thumbLt2, thumbRb2;
		public ImageView thumbT3, thumbLb3, thumbRb3;
		public ImageView thumbLt4, thumbRt4, thumbLb4, thumbRb4;

		public LinearLayout layoutUserCount;
		public TextView tvUserCount;

	}

	public RoomListAdapter(Context context, ArrayList<RoomInfo> rooms) {

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		// setRooms() notifies observers here, but none can be registered yet inside the
		// constructor.
		this.setRooms(rooms);
		itemCount = rooms.size();
		imageConfig = new ImageLoader(context);
		imageConfig.applyErrorMode(true);
	}

	@Override
	public int getCount() {
		return this.itemCount;
	}

	/**
	 * Returns the position, not the RoomInfo. Use getRoom() to get the data.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {

		RoomViewHolder holder;

		if (view == null) {

			holder = new RoomViewHolder();
			view = inflater.inflate(R.layout.list_row_room, parent, false);

			// 문자 수신자 이름+숫자  일반대화방 제목
			holder.tvUsername = view.findViewById(R.id.tv_username);
			// 단체대화방 사용자 수 레이아웃
			holder.layoutUserCount = view.findViewById(R.id.layout_usercount);
			holder.tvUserCount = view.findViewById(R.id.tv_usercount);
			// 마지막 문자
			holder.tvLastMessage = view.findViewById(R.id.tv_lastmessage);
			// 읽지않은 수
			holder.tvNoReadMsg = view.findViewById(R.id.tv_noreadmsg);
			// 시간
			holder.tvLastTime = view.findViewById(R.id.tv_lasttime);
			// 이미지
			holder.listImage = view.findViewById(R.id.list_image);

			holder.ivFavorite = view.findViewById(R.id.iv_room_favorite);
			holder.btnExit = view.findViewById(R.id.btn_room_exit);
			holder.layoutExitParent = view.findViewById(R.id.btn_room_exit_parent);
			holder.ivPush = view.findViewById(R.id.iv_push);

			holder.thumbnailGroup2 = view.findViewById(R.id.thumbnail_group2);
			holder.thumbnailGroup3 = view.findViewById(R.id.thumbnail_group3);
			holder.thumbnailGroup4 = view.findViewById(R.id.thumbnail_group4);

			holder.thumbLt2 = view.findViewById(R.id.thumbnail_lt2);
			holder.thumbRb2 = view.findViewById(R.id.thumbnail_rb2);
			holder.thumbT3 = view.findViewById(R.id.thumbnail_t3);
			holder.thumbLb3 = view.findViewById(R.id.thumbnail_lb3);
			holder.thumbRb3 = view.findViewById(R.id.thumbnail_rb3);

			holder.thumbLt4 = view.findViewById(R.id.thumbnail_lt4);
			holder.thumbRt4 = view.findViewById(R.id.thumbnail_rt4);
			holder.thumbLb4 = view.findViewById(R.id.thumbnail_lb4);
			holder.thumbRb4 = view.findViewById(R.id.thumbnail_rb4);

			// Runs once per inflated row, not on each rebind.
			ChatCommonHelper.onViewHidden(context, view);

			view.setTag(holder);
		} else
			holder = (RoomViewHolder) view.getTag();

		try {
			RoomInfo room = rooms.get(position);
			String lastMessage = room.lastMsg;
			String unReadMessageCount = Integer.toString(room.unreadCount);
			String userCount = Integer.toString(room.getMemberCount());

			int roomType = room.roomType;
			String roomTitle = room.roomTitle;
			String lastMsgDate = room.lastMsgDate;
			boolean isFavoriteRoom = room.fixRoom;
			String imgPath = "";

			// 푸시 온/오프 표시
			if(room.isPush){
				holder.ivPush.setVisibility(View.GONE);
			}else{
				holder.ivPush.setVisibility(View.VISIBLE);
			}

			if (!TextUtils.isEmpty(room.lastUserImage))
				imgPath = room.lastUserImage;
			// Room type 0 always shows the session user's own image, even when lastUserImage is
			// set.
			if (room.roomType == 0)
				imgPath = UserSession.imgPath;

			int favoriteState = View.GONE;
			if (isFavoriteRoom)
				favoriteState = View.VISIBLE;

			if (holder.ivFavorite != null)
				holder.ivFavorite.setVisibility(favoriteState);

			// 방 제목

			if (TextUtils.isEmpty(roomTitle) || roomTitle.equals(context.getResources().getString(R.string.chat_title_no))) {
				String localRoomName = ChatDatabase.getInstance().getRoomName(room.roomId);
				if (!TextUtils.isEmpty(localRoomName)) {
					Logger.debug("LOCAL ROOM NAME -> " + localRoomName);
					roomTitle = localRoomName;
					room.roomTitle = roomTitle;
				}
				room.updateRoomTitle();
			}
			if (TextUtils.isEmpty(roomTitle)) {
				Logger.debug("ROOM TITLE IS NULL -> " + room.roomId);
				holder.tvUsername.setText(context.getResources().getString(R.string.chat_title_no));
				holder.tvUsername.setTypeface(null, Typeface.BOLD);
			} else {
				holder.tvUsername.setText(roomTitle);
				holder.tvUsername.setTypeface(null, Typeface.BOLD);
			}

			// Integer.toString never returns an empty string, so the badge is hidden only when the
			// count is 0.
			if (unReadMessageCount.equals("0") || TextUtils.isEmpty(unReadMessageCount)) {
				holder.tvNoReadMsg.setVisibility(View.GONE);
			} else {
				holder.tvNoReadMsg.setVisibility(View.VISIBLE);
				holder.tvNoReadMsg.setText(unReadMessageCount);
			}

			// The member count is shown only for room types 2 and 3.
			if ((roomType == 3 || roomType == 2) && !TextUtils.isEmpty(userCount)) {
				holder.layoutUserCount.setVisibility(View.VISIBLE);
				holder.tvUserCount.setText(userCount);
			} else {
				holder.layoutUserCount.setVisibility(View.GONE);
			}

			// 마지막 메시지
			if (lastMessage != null) {
				// Type "7" is an emoticon. "EA_"/"ES_" codes load from a remote URL. Any other
				// value is looked up as a local drawable named "emoji_" plus the message.
				if (room.lastMsgType.equals("7")) {
					if (lastMessage.contains("EA_") || lastMessage.contains("ES_")) {
						String html = "<img src='" + EmoticonManager.getInstance().getEmoticonImageUrl(lastMessage) + "'/>";

						PicassoImageGetter imageGetter = new PicassoImageGetter(context, holder.tvLastMessage);
						holder.tvLastMessage.setText(Html.fromHtml(html, imageGetter, null));
					} else {
						String html = "<img src='emoji_" + lastMessage + "'/>";
						holder.tvLastMessage.setText(Html.fromHtml(html, imageGetter, null));
					}
				} else {
					holder.tvLastMessage.setText(lastMessage);
				}
			} else {
				holder.tvLastMessage.setText("");
			}
			// 마지막 시간
			holder.tvLastTime.setText(formatTime(lastMsgDate));

			// imgPath may be a comma list. For example, "a,b,c" gives three thumbnails in the
			// 3-image group. An empty string splits into [""], which counts as one image and shows
			// no_image.
			if (imgPath.isEmpty())
				imgPath = room.getProfileImageList();
			String[] thumbnailList = imgPath.split(",");

			// All four image containers are hidden first because the row may be recycled from a
			// room with a different thumbnail count.
			holder.listImage.setVisibility(View.GONE);
			holder.thumbnailGroup2.setVisibility(View.GONE);
			holder.thumbnailGroup3.setVisibility(View.GONE);
			holder.thumbnailGroup4.setVisibility(View.GONE);

			int thumbnailCount = thumbnailList.length;
			// Room type 1 always uses the single image, even when several paths are present.
			if (room.roomType != 1 && thumbnailCount > 1) {
				showThumbnailGroup(thumbnailCount, holder);

				for (int i = 0; i < thumbnailCount; i++) {
					imgPath = thumbnailList[i];
					ImageView imageView = getThumbnailView(thumbnailCount, i, holder);
					if (imageView == null)
						continue;

					if (TextUtils.isEmpty(imgPath) || imgPath.equals("default_image")) {
						PicassoHelper.loadResource(context, R.drawable.no_image, imageView);
						imageView.setTag(null);
					} else {
						if (!TextUtils.isEmpty(imgPath)) {
							PicassoHelper.load(context, ChatCommonHelper.buildServerUrl(imgPath), imageView);
						}

					}
				}

			} else {
				holder.listImage.setVisibility(View.VISIBLE);
				if (TextUtils.isEmpty(imgPath) || imgPath.equals("default_image")) {
					PicassoHelper.loadResource(context, R.drawable.no_image, holder.listImage);
					holder.listImage.setTag(null);
				} else {
					PicassoHelper.load(context, ChatCommonHelper.buildServerUrl(imgPath), holder.listImage);
				}
			}

			// Exit click handlers are attached only in edit mode. They capture this row's
			// position, so setListener() must have been called before then.
			if (holder.layoutExitParent != null) {
				holder.layoutExitParent.setVisibility((editMode) ? View.VISIBLE : View.GONE);
				if (editMode) {
					holder.layoutExitParent.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							listener.exitRoom(position);

						}
					});
				}
			}
			if (holder.btnExit != null && editMode) {
				holder.btnExit.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						listener.exitRoom(position);

					}
				});
			}

		} catch (Exception e) {
			Logger.debug("RoomListAdapter error : " + e.toString());

		}

		return view;

	}

	/**
	 * Maps a thumbnail index to its ImageView in the 2-, 3- or 4-image layout. It returns null
	 * when no slot exists, for example index 2 of a 2-image group. Index 3 always maps to
	 * thumbRb4, whatever the count.
	 */
	private ImageView getThumbnailView(int count, int position, RoomViewHolder holder) {

		ImageView imageView = null;

		switch (position) {
		case 0:
			if (count == 2) {
				imageView = holder.thumbLt2;
			}
			if (count == 3) {
				imageView = holder.thumbT3;
			}
			if (count == 4) {
				imageView = holder.thumbLt4;
			}
			break;
		case 1:

			if (count == 2) {
				imageView = holder.thumbRb2;
			}
			if (count == 3) {
				imageView = holder.thumbLb3;
			}
			if (count == 4) {
				imageView = holder.thumbRt4;
			}
			break;
		case 2:

			if (count == 3) {
				imageView = holder.thumbRb3;
			}
			if (count == 4) {
				imageView = holder.thumbLb4;
			}
			break;
		case 3:

			imageView = holder.thumbRb4;
			break;
		default:
			break;
		}

		return imageView;
	}

	/**
	 * 그룹이미지 설정
	 */
	private void showThumbnailGroup(int count, RoomViewHolder holder) {

		RelativeLayout layout = null;

		switch (count) {
		case 2:
			layout = holder.thumbnailGroup2;
			break;
		case 3:
			layout = holder.thumbnailGroup3;
			break;
		case 4:
			layout = holder.thumbnailGroup4;
			break;
		default:
			break;
		}

		if (layout != null)
			layout.setVisibility(View.VISIBLE);
	}

	/**
	 * 메시지 시간 표시 변환
	 */
	private String formatTime(String ymdhms) {
		String dateStr = "";
		SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		SimpleDateFormat yearFormat = new SimpleDateFormat("yyyyMMdd");
		try {
			if (!TextUtils.isEmpty(ymdhms)) {
				String todayString = yearFormat.format(new Date());
				Date date = timeFormat.parse(ymdhms);
				if (!yearFormat.format(date).equals(todayString)) {
					timeFormat = new SimpleDateFormat(context.getResources().getString(R.string.common_time_year));
				} else {
					String userLanguage = "";
					// Concatenating onto "" turns a null language into "null", so the equals below
					// cannot throw. Only "1" selects the Korean locale.
					userLanguage += ChatCommonHelper.getUserLanguage(context);
					timeFormat = new SimpleDateFormat(context.getResources().getString(R.string.common_time_12),
							userLanguage.equals("1") ? Locale.KOREA : Locale.US);
				}

				dateStr = timeFormat.format(date);
			}
		} catch (ParseException e) {
			AppLog.logException(e, TAG, "convertDateFormat_UI_Auto");
			dateStr = null;
		}
		return dateStr;
	}

	/**
	 * Resolves "emoji_..." sources to local drawables sized 30dp square. It returns null when the
	 * lookup throws either caught exception.
	 */
	Html.ImageGetter imageGetter = new Html.ImageGetter() {
		@Override
		public Drawable getDrawable(String source) {
			Drawable d = null;

			try {
				d = ResourcesCompat.getDrawable(context.getResources(), ChatCommonHelper.getDrawableResIdByName(source, context), null);
				d.setBounds(0, 0, ChatCommonHelper.convertDpToPixel(30, context), ChatCommonHelper.convertDpToPixel(30, context));
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			return d;
		}
	};

	/**
	 * Returns an empty placeholder drawable at once and fills it when Picasso delivers the bitmap.
	 * If loading fails, the placeholder stays empty and draws nothing.
	 */
	public static class PicassoImageGetter implements Html.ImageGetter {
		private TextView textView;
		private Context context;

		public PicassoImageGetter(Context context, TextView target) {
			this.textView = target;
			this.context = context;
		}

		@Override
		public Drawable getDrawable(String url) {
			PicassoTarget picassoTarget = new PicassoTarget();

			Picasso.get().load(url).into(picassoTarget);

			return picassoTarget;
		}

		@SuppressWarnings("deprecation")
		private class PicassoTarget extends BitmapDrawable implements Target {

			protected Drawable drawable;

			public void applyDrawable(Drawable drawable) {
				this.drawable = drawable;

				int width = ChatCommonHelper.convertDpToPixel(30, context);
				int height = ChatCommonHelper.convertDpToPixel(30, context);
				drawable.setBounds(0, 0, width, height);

				setBounds(0, 0, width, height);
				// 이미지가 로드되면 텍스트를 다시 설정해 다시 그리게 한다
				if (textView != null) {
					// Setting the same text again makes the TextView lay out and draw with the new
					// bounds.
					textView.setText(textView.getText());
				}

			}

			@Override
			public void draw(Canvas canvas) {
				if (drawable != null) {
					drawable.draw(canvas);
				}
			}

			@Override
			public void onPrepareLoad(Drawable placeHolderDrawable) {
			}

			@Override
			public void onBitmapFailed(Exception e, Drawable errorDrawable) {
			}

			@Override
			public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
				BitmapDrawable bd = new BitmapDrawable(context.getResources(), bitmap);
				applyDrawable(bd);
			}

		}
	}

	public String getRoomId(int position) {
		// A position at or past the end gives null instead of throwing.
		if (this.rooms.size() <= position) {
			return null;
		}
		return this.rooms.get(position).roomId;
	}

	/**
	 * Keeps the caller's list by reference and notifies observers. It does not update itemCount.
	 */
	public void setRooms(ArrayList<RoomInfo> rooms) {
		this.rooms = rooms;
		// Timing checkpoints around the refresh are recorded and then printed below.
		ChatCommonHelper.recordTimeCheckpoint("ROOM LIST REFRESH END1 " + rooms.size());

		for (RoomInfo room : rooms) {

			String imgPath = "";

			if (!TextUtils.isEmpty(room.lastUserImage))
				imgPath = room.lastUserImage;
			if (room.roomType == 0)
				imgPath = UserSession.imgPath;

			if (imgPath.isEmpty())
				imgPath = room.getProfileImageList();

			String[] thumbnailList = imgPath.split(",");
			int thumbnailCount = thumbnailList.length;

			if (room.roomType != 1 && thumbnailCount > 1) {
				for (int i = 0; i < thumbnailList.length; i++) {
					imgPath = thumbnailList[i];

					if (!TextUtils.isEmpty(imgPath)) {
						imgPath.equals("default_image");
					}
				}

			}

		}

		ChatCommonHelper.recordTimeCheckpoint("ROOM LIST REFRESH END2 " + rooms.size());
		ChatCommonHelper.printTimeLog();
		this.notifyDataSetChanged();
	}

	/**
	 * Flips edit mode and redraws so the exit buttons appear or disappear.
	 */
	public void toggleEditMode() {
		if (this.editMode) {
			this.editMode = false;
		} else {
			this.editMode = true;
		}
		this.notifyDataSetChanged();
	}

	public void setCount(int count) {
		this.itemCount = count;
	}

	public RoomInfo getRoom(int position) {
		return rooms.get(position);
	}

	public boolean isEditMode() {
		return editMode;
	}

	public void setListener(RoomActionListener listener) {
		this.listener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();

	}

	public interface RoomActionListener extends SocketListener, LoginListener {
		/**
		 * Receives the adapter position of the row whose exit control was tapped.
		 */
		public void exitRoom(int position);
	}
}
