/*
 * Shows a flat list of user maps using UserGroupAdapter.UserViewHolder with showSubtitle off. A
 * long press opens a dialog with one remove choice, which reports the row position to
 * UserRemoveListener. The listener decides whether to remove the row, for example through
 * removeItem.
 */
package app.chat.list;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.belrazo.eztalk.R;

import java.util.ArrayList;
import java.util.HashMap;

import app.imageloader.ImageLoader;

public class UserListAdapter2 extends BaseAdapter {

    private Context context;

    private LayoutInflater inflater = null;
    private View.OnClickListener longClickListener = null;

    private ArrayList<HashMap<String, String>> items;
    public ImageLoader imageHelper;

    private UserRemoveListener removeListener;

    public UserListAdapter2(ArrayList<HashMap<String, String>> items, Context context) {
        this.items = items;
        this.context = context;
        inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.imageHelper = new ImageLoader( context );
        this.imageHelper.applyErrorMode(true);
    }

    /**
     * items must not be null here.
     */
    public int getCount() {
        return this.items.size();
    }

    /**
     * Later rows shift down by one position, and the list redraws.
     */
    public void removeItem(int index){
        this.items.remove(index);
        notifyDataSetChanged();
    }

    public void setItems(ArrayList<HashMap<String, String>> items){
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Returns the position, boxed, rather than the row map. getItems gives the data.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        UserGroupAdapter.UserViewHolder holder = null;
        View vi = null;
        if( convertView == null) {
            holder = new UserGroupAdapter.UserViewHolder();
            vi = inflater.inflate( R.layout.list_row_user, null );
            // With showSubtitle false, the message area is hidden whenever the profile text is
            // empty.
            holder.bindViews(vi, context, false);
            vi.setTag( holder );
        } else {
            holder = (UserGroupAdapter.UserViewHolder)convertView.getTag();
            vi = convertView;
        }
        holder.bind( this.items.get(position) );

        // The listener is set again on every getView call, so a recycled view reports the current
        // position. Returning false leaves the long press unconsumed.
        vi.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                AlertDialog.Builder ad = new AlertDialog.Builder(UserListAdapter2.this.context);
                ad.setTitle(UserListAdapter2.this.context.getString(R.string.common_long_click));

                final CharSequence[] items = new CharSequence[1];

                items[0] = UserListAdapter2.this.context.getString(R.string.common_remove);    // 삭제

                ad.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Only the first choice reports a removal. The dialog is dismissed for any
                        // choice.
                        if (i == 0) {
                            if (removeListener != null) {
                                removeListener.onItemRemove(position);
                            }
                        }
                        dialogInterface.dismiss();
                    }
                });
                ad.show();
                return false;
            }
        });

        return vi;
    }

    public ArrayList<HashMap<String, String>> getItems() {
        return this.items;
    }

    public String getUserIdAt(int index) {
        return this.items.get(index).get("UserID");
    }

    public void setRemoveListener(UserRemoveListener listener) {
        this.removeListener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    public interface UserRemoveListener {
        public void onItemRemove(int position);
    }

}
