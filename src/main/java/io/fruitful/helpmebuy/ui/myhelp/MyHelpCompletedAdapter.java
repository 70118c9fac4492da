/*
 * Shows completed help records as list rows, one row per record. The owner supplies the list, an
 * image loader and an optional click listener, and can swap the list later through
 * notifyDataChanged, which also redraws the list view. For each position, getView builds a new row
 * and fills in the title, wanter name, update time and unread badge. It loads the avatar and
 * product pictures through the shared loader and sends avatar taps to the listener with that row's
 * wanter id.
 */
package io.fruitful.helpmebuy.ui.myhelp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.Help;
import io.fruitful.helpmebuy.ui.IChangeFragmentClickItem;
import io.fruitful.helpmebuy.utils.TimeUtils;

import java.util.List;

public class MyHelpCompletedAdapter extends BaseAdapter {
    private LayoutInflater mInflater = null;
    private Context mContext;
    /**
     * getCount calls size() on this list, so it must be non-null before the list view first asks
     * for the count.
     */
    private List<Help> mData;
    private IChangeFragmentClickItem mListener;
    private ImageLoader mImageLoader;

    public MyHelpCompletedAdapter(Context context, List<Help> data, ImageLoader imageLoader, IChangeFragmentClickItem listener) {
        this.mContext = context;
        this.mData = data;
        this.mImageLoader = imageLoader;
        this.mListener = listener;
        // The inflater is looked up once here and reused by every getView call, so the context
        // passed in must be non-null.
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Stores the new list reference without copying it, then notifies observers so the list view
     * asks again for the count and each row.
     */
    public void notifyDataChanged(List<Help> data) {
        this.mData = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Help getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Each id is the row's position, so it changes when the list is replaced or reordered and
        // does not identify a record.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Rows are always inflated fresh; convertView is not reused
        View view = null;
        final ViewHolder holder;
        if (view == null) {
            view = mInflater.inflate(R.layout.layout_my_help_completed_item, null);

            holder = new ViewHolder();
            holder.help = mData.get(position);

            holder.tvProductName = (TextView) view.findViewById(R.id.tvProductNameHelpCompleted);
            holder.imageAvatar = (ImageView) view.findViewById(R.id.imvMyHelpCompleted);
            holder.imageProduct = (ImageView) view.findViewById(R.id.imvProductCompletedHelp);
            holder.iconChat = (ImageView) view.findViewById(R.id.imvCommentCompletedHelp);
            holder.tvWanterName = (TextView) view.findViewById(R.id.tvName);
            holder.tvNotificationNumber = (TextView) view.findViewById(R.id.notificationNumberCompleted);
            holder.tvTime = (TextView) view.findViewById(R.id.tvTime);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // If this entry is null, the new row is returned with only its layout defaults and no
        // click handler.
        final Help item = mData.get(position);
        if (item != null) {

            holder.tvProductName.setText(item.getWantTitle());
            holder.tvWanterName.setText(item.getWanterDisplayName());

            // A picture loads only when its URL is non-null; otherwise the freshly inflated image
            // view shows whatever the layout gives it.
            if(item.getAvatar() != null) {
                mImageLoader.displayImage(item.getAvatar(), holder.imageAvatar);
            }
            if(item.getImageWant() != null) {
                mImageLoader.displayImage(item.getImageWant(), holder.imageProduct);
            }

            // For example, 3 unread messages show "3" and the chat icon, while 0 or a negative
            // count hides both. INVISIBLE keeps their space, so the row layout does not shift.
            if (item.getNumberUnreadMessageHelper() > 0 ){
                holder.tvNotificationNumber.setText(String.valueOf(item.getNumberUnreadMessageHelper()));
                holder.tvNotificationNumber.setVisibility(View.VISIBLE);
                holder.iconChat.setVisibility(View.VISIBLE);
            }
            else {
                holder.tvNotificationNumber.setVisibility(View.INVISIBLE);
                holder.iconChat.setVisibility(View.INVISIBLE);
            }

            holder.tvTime.setText(TimeUtils.compareDate2(item.getUpdatedAt(), mContext));

            // The handler captures this row's record and passes its wanter id with the constant 2.
            // The call is skipped when no listener was given.
            holder.imageAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onClickItemChangeFragment(item.getWanterId(), 2);
                    }
                }
            });
        }
        return view;
    }

    /**
     * Holds the child views found in one row and that row's record; getView fills it and uses it
     * within the same call.
     */
    static class ViewHolder {
        public Help help;
        private TextView tvProductName;
        private ImageView imageAvatar;
        private ImageView imageProduct;
        private ImageView iconChat;
        private TextView tvWanterName;
        private TextView tvNotificationNumber;
        private TextView tvTime;
    }
}
