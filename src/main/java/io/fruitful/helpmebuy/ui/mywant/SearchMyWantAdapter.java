/*
 * Builds one list row per Want in the user's search results. Each row shows the title, helps over
 * copies, ship-to, price, first photo, a suspended marker and an unread-message badge. Rows are
 * read from mData rather than from the ArrayAdapter's own storage. This lets notifyDataChanged
 * swap in a new list that getCount, getItem and getView follow.
 */
package io.fruitful.helpmebuy.ui.mywant;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.Want;
import io.fruitful.helpmebuy.ui.HMBImageLoadingListener;
import io.fruitful.helpmebuy.utils.LocalizationUtils;
import io.fruitful.helpmebuy.utils.Utils;

import java.util.List;

public class SearchMyWantAdapter extends ArrayAdapter<Want> {
    private Context mContext;
    private LayoutInflater mInflater = null;
    private List<Want> mData;
    private ImageLoader mImageLoader;

    public SearchMyWantAdapter(Context context, List<Want> mData, ImageLoader mImageLoader) {
        super(context, 0, mData);

        this.mContext = context;
        this.mData = mData;
        this.mImageLoader = mImageLoader;

        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Replaces the list that rows are read from and redraws. The list given to the ArrayAdapter
     * constructor stays in the base class, so only the overridden methods see the swap.
     */
    public void notifyDataChanged(List<Want> data) {
        this.mData = data;

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Want getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids follow the current list order rather than the
        // Want.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // A new row view is inflated every time; rows are not recycled
        convertView = mInflater.inflate(R.layout.layout_my_want_chat_item,
                null);
        viewHolder = new ViewHolder();
        viewHolder.want = mData.get(position);

        viewHolder.tvProductName = (TextView) convertView
                .findViewById(R.id.tvProductNameChat);
        viewHolder.imageProduct = (ImageView) convertView
                .findViewById(R.id.imvMyWantChat);
        viewHolder.imageSuspend = (ImageView) convertView
                .findViewById(R.id.imvMyWantChatSuspended);
        viewHolder.iconChat = (ImageView) convertView.findViewById(R.id.imvComment);
        viewHolder.tvHeplAndTotal = (TextView) convertView
                .findViewById(R.id.tvHelpAndTotal);

        viewHolder.tvPrice = (TextView) convertView.findViewById(R.id.tvPrice);
        viewHolder.tvShipTo = (TextView) convertView.findViewById(R.id.tvShiptoChat);
        viewHolder.tvNotificationNumber = (TextView) convertView.findViewById(R.id.notificationNumber);

        // A null element leaves the freshly inflated row with its layout defaults.
        Want want = mData.get(position);
        if (want != null) {
            viewHolder.tvProductName.setText(want.getTitle());
            // Fills the help_and_total format with helps first, then copies; for example, 2 and 5
            // go in that order.
            viewHolder.tvHeplAndTotal.setText(String.format(mContext.getResources().getString(R.string.help_and_total), want.getHelpsNumber(), want.getCopiesNumber()));
            viewHolder.tvShipTo.setText(LocalizationUtils.localize(want.getShipTo()));

            // Price text is set only when the want has a currency; otherwise the view keeps its
            // layout text.
            if (want.getPriceCurrency() != null) {
                viewHolder.tvPrice.setText(Utils.makeOfferPriceString(want, mContext));
            }

            // Only the first photo URL is loaded, and the listener is given ic_no_image. With no
            // photos the image view keeps its layout default.
            if (want.getWantPhoto() != null && want.getWantPhoto().size() > 0) {
                Log.i("Link Foto", (String) want.getWantPhoto().get(0));
                mImageLoader.displayImage((String) want.getWantPhoto().get(0), viewHolder.imageProduct,
                        new HMBImageLoadingListener(
                                R.drawable.ic_no_image));
            }

            if (want.isSuspended()) {
                viewHolder.imageSuspend.setVisibility(View.VISIBLE);
            } else {
                viewHolder.imageSuspend.setVisibility(View.GONE);
            }

            if(want.getNumberUnreadMessage() > 0){
                viewHolder.tvNotificationNumber.setText(String.valueOf(want.getNumberUnreadMessage()));
                viewHolder.tvNotificationNumber.setVisibility(View.VISIBLE);
                viewHolder.iconChat.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the badge and icon space, so rows without unread messages keep
                // the same layout as rows with them.
                viewHolder.tvNotificationNumber.setVisibility(View.INVISIBLE);
                viewHolder.iconChat.setVisibility(View.INVISIBLE);
            }
        }

        return convertView;
    }

    static class ViewHolder {
        public Want want;
        private TextView tvProductName;
        private ImageView imageProduct, imageSuspend;
        private ImageView iconChat;
        private TextView tvHeplAndTotal;
        private TextView tvPrice;
        private TextView tvShipTo;
        private TextView tvNotificationNumber;
    }
}
