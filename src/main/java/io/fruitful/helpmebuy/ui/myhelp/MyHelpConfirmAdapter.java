/*
 * Shows help records awaiting confirmation as list rows, one per record, from a list the owner can
 * replace through notifyDataChanged. Each getView call inflates a new row and writes the title,
 * wanter name, update time and unread badge into it. It also loads the avatar and product pictures
 * through the injected image loader. An avatar tap hands the row's wanter id to the optional
 * listener.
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

public class MyHelpConfirmAdapter extends BaseAdapter {
    private LayoutInflater mInflater = null;
    private Context mContext;
    /**
     * Read by getCount, getItem and getView; size() is called on it, so it has to be non-null
     * whenever the list view queries the adapter.
     */
    private List<Help> mData;
    private IChangeFragmentClickItem mListener;
    private ImageLoader mImageLoader;

    public MyHelpConfirmAdapter(Context context, List<Help> data, ImageLoader imageLoader, IChangeFragmentClickItem listener) {
        this.mContext = context;
        this.mData = data;
        this.mImageLoader = imageLoader;
        this.mListener = listener;
        // This is resolved once from the context at construction, and each getView inflates
        // through it.
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Keeps the caller's list by reference and triggers a redraw, so later changes the caller
     * makes to that list show up on the next redraw.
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
        // The position doubles as the id, so ids are not stable across list replacements.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Rows are always inflated fresh; convertView is not reused
        View view = null;
        final ViewHolder holder;
        if (view == null) {
            view = mInflater.inflate(R.layout.layout_my_help_confirm_item, null);

            holder = new ViewHolder();
            holder.help = mData.get(position);

            holder.tvProductName = (TextView) view.findViewById(R.id.tvProductNameHelpConfirm);
            holder.imageAvatar = (ImageView) view.findViewById(R.id.imvMyHelpConfirm);
            holder.imageProduct = (ImageView) view.findViewById(R.id.imvProductConfirmHelp) ;
            holder.iconChat = (ImageView) view.findViewById(R.id.imvCommentConfirmHelp);
            holder.tvWanterName = (TextView) view.findViewById(R.id.tvName);
            holder.tvNotificationNumber = (TextView) view.findViewById(R.id.notificationNumberConfirm);
            holder.tvTime = (TextView) view.findViewById(R.id.tvTime);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // A null record skips all binding and the click handler, leaving a bare inflated row.
        final Help item = mData.get(position);
        if (item != null) {

            holder.tvProductName.setText(item.getWantTitle());
            holder.tvWanterName.setText(item.getWanterDisplayName());

            // Without a URL no load is started, and the image view stays as inflated.
            if(item.getAvatar() != null) {
                mImageLoader.displayImage(item.getAvatar(), holder.imageAvatar);
            }
            if(item.getImageWant() != null) {
                mImageLoader.displayImage(item.getImageWant(), holder.imageProduct);
            }

            // A positive count, for example 5, shows "5" and the chat icon. Zero or less hides
            // both with INVISIBLE, which keeps their layout space.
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

            // The tap passes the captured record's wanter id and the constant 1, and does nothing
            // if the adapter was built without a listener.
            holder.imageAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onClickItemChangeFragment(item.getWanterId(), 1);
                    }
                }
            });

        }
        return view;
    }

    /**
     * Carries the views looked up in a freshly inflated row plus its record, for use during that
     * same getView call.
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
