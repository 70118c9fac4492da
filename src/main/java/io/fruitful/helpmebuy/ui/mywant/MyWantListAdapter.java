/*
 * Binds a list of the user's wants to recycled rows of one layout, for the three tab adapters that
 * only pass their arguments through. getView inflates a row once and caches its views in a
 * ViewHolder. It then sets every field from the Want and resets the photo, suspended icon and
 * badge, so a recycled row keeps nothing of its previous want. The list is held by reference and
 * swapped through notifyDataChanged. The copy control learns its want from a view tag, set on each
 * bind and read by one shared listener.
 */
package io.fruitful.helpmebuy.ui.mywant;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.Want;
import io.fruitful.helpmebuy.ui.HMBImageLoadingListener;
import io.fruitful.helpmebuy.ui.splash.ICopyWantClickItem;
import io.fruitful.helpmebuy.utils.LocalizationUtils;
import io.fruitful.helpmebuy.utils.Utils;

import java.util.ArrayList;

/**
 * Rows of my own wants (layout_my_want_chat_item), shared by the Chat, Confirm and Completed tabs
 * of MyWantFragment: title, helpers and copies, price, ship-to, first photo, suspended icon and
 * unread count. A cancelled want says so in place of its counters. The row's copy control, when
 * the layout has one (tvCopyMyWant), reports the want to the ICopyWantClickItem.
 */
abstract class MyWantListAdapter extends BaseAdapter {
    /** Want status of a cancelled want. */
    private static final int STATUS_CANCELLED = 4;

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * The caller's list is held, not copied, so changes the caller makes show only after
     * notifyDataSetChanged. A null list counts as empty in getCount.
     */
    private ArrayList<Want> mData;
    private ImageLoader mImageLoader;
    private ICopyWantClickItem mICopyWantClickItem;

    /**
     * One listener serves every row. The want comes from the clicked view's tag, so a recycled row
     * reports the want it now shows.
     */
    private final View.OnClickListener mCopyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mICopyWantClickItem != null) {
                mICopyWantClickItem.onCopyWant((Want) view.getTag());
            }
        }
    };

    MyWantListAdapter(Activity activity, ArrayList<Want> data, ImageLoader imageLoader,
            ICopyWantClickItem iCopyWantClickItem) {
        mContext = activity;
        mInflater = LayoutInflater.from(activity);
        mData = data;
        mImageLoader = imageLoader;
        mICopyWantClickItem = iCopyWantClickItem;
    }

    /**
     * Replaces the backing list, for example after a reload or a new page, and redraws the rows.
     */
    public void notifyDataChanged(ArrayList<Want> data) {
        mData = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list gives zero rows, so the adapter can be attached before the first load.
        return mData == null ? 0 : mData.size();
    }

    @Override
    public Want getItem(int position) {
        // There is no null check, because the list only asks for positions below getCount, which
        // is zero when mData is null.
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so the same want gets a different id when rows before it are added or
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.layout_my_want_chat_item, parent, false);
            holder = new ViewHolder();
            holder.tvProductName = (TextView) convertView.findViewById(R.id.tvProductNameChat);
            holder.imageProduct = (ImageView) convertView.findViewById(R.id.imvMyWantChat);
            holder.imageSuspend = (ImageView) convertView.findViewById(R.id.imvMyWantChatSuspended);
            holder.iconChat = (ImageView) convertView.findViewById(R.id.imvComment);
            holder.tvHelpAndTotal = (TextView) convertView.findViewById(R.id.tvHelpAndTotal);
            holder.tvPrice = (TextView) convertView.findViewById(R.id.tvPrice);
            holder.tvShipTo = (TextView) convertView.findViewById(R.id.tvShiptoChat);
            holder.tvNotificationNumber = (TextView) convertView.findViewById(R.id.notificationNumber);
            // Looked up by id because the layout may lack it. Setup happens once per inflated row,
            // so visibility, focus and the listener carry over on recycle.
            holder.copy = convertView.findViewById(R.id.tvCopyMyWant);
            if (holder.copy != null) {
                holder.copy.setVisibility(View.VISIBLE);
                // A focusable child in a list row takes the touch away from the row's own item
                // click. Making it non-focusable keeps the row clickable.
                holder.copy.setFocusable(false);
                holder.copy.setOnClickListener(mCopyClickListener);
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Want want = getItem(position);
        holder.tvProductName.setText(want.getTitle());
        // A cancelled want shows the cancelled text instead of its counters. Otherwise, for
        // example, 3 helps and 5 copies fill help_and_total with 3 and 5, in that order.
        if (want.getStatus() == STATUS_CANCELLED) {
            holder.tvHelpAndTotal.setText(R.string.want_cancelled);
        } else {
            holder.tvHelpAndTotal.setText(mContext.getString(R.string.help_and_total,
                    want.getHelpsNumber(), want.getCopiesNumber()));
        }
        holder.tvPrice.setText(Utils.makeOfferPriceString(want, mContext));
        holder.tvShipTo.setText(LocalizationUtils.localize(want.getShipTo()));

        // Only the first photo is shown; a recycled row drops the previous want's photo.
        ArrayList<String> photos = want.getWantPhoto();
        if (photos != null && !photos.isEmpty()) {
            mImageLoader.displayImage(photos.get(0), holder.imageProduct,
                    new HMBImageLoadingListener(R.drawable.ic_no_image));
        } else {
            // Cancelling stops a load still pending for the previous want from landing on this
            // recycled view after the placeholder is set.
            mImageLoader.cancelDisplayTask(holder.imageProduct);
            holder.imageProduct.setImageResource(R.drawable.ic_no_image);
        }

        // GONE gives the icon's space back, unlike the INVISIBLE used for the badge below.
        holder.imageSuspend.setVisibility(want.isSuspended() ? View.VISIBLE : View.GONE);

        // INVISIBLE keeps the badge's space, so the row does not shift.
        if (want.getNumberUnreadMessage() > 0) {
            holder.tvNotificationNumber.setText(String.valueOf(want.getNumberUnreadMessage()));
            holder.tvNotificationNumber.setVisibility(View.VISIBLE);
            holder.iconChat.setVisibility(View.VISIBLE);
        } else {
            holder.tvNotificationNumber.setVisibility(View.INVISIBLE);
            holder.iconChat.setVisibility(View.INVISIBLE);
        }

        if (holder.copy != null) {
            // The tag is set on every bind, so the shared listener reports the want at this
            // position and not an earlier one.
            holder.copy.setTag(want);
        }
        return convertView;
    }

    /**
     * Caches a row's views so that findViewById runs only when a row is inflated. copy stays null
     * when the layout has no copy control.
     */
    static class ViewHolder {
        private TextView tvProductName;
        private ImageView imageProduct, imageSuspend;
        private ImageView iconChat;
        private TextView tvHelpAndTotal;
        private TextView tvPrice;
        private TextView tvShipTo;
        private TextView tvNotificationNumber;
        private View copy;
    }
}
