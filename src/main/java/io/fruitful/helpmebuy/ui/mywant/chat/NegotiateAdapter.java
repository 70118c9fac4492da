package io.fruitful.helpmebuy.ui.mywant.chat;

import android.app.Activity;
import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.Help;
import io.fruitful.helpmebuy.ui.HMBImageLoadingListener;
import io.fruitful.helpmebuy.ui.IChangeFragmentClickItem;
import io.fruitful.helpmebuy.utils.TimeUtils;
import io.fruitful.helpmebuy.widgets.AmazingAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter over sections of Help items. Each Pair holds the header title in first and that
 * section's items in second. Positions run through the sections in order, so sizes [2, 3] give
 * section 0 positions 0–1 and section 1 positions 2–4.
 */
public class NegotiateAdapter extends AmazingAdapter {
    private List<Pair<String, ArrayList<Help>>> mData;
    private LayoutInflater mInflater;
    private ImageLoader mImageLoader;
    private Activity mActivity;
    private IChangeFragmentClickItem mListener;


    public NegotiateAdapter(Activity activity, List<Pair<String, ArrayList<Help>>> data, ImageLoader imageLoader, IChangeFragmentClickItem listener) {
        mActivity = activity;
        mData = data;
        mListener = listener;
        mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mImageLoader = imageLoader;
    }

    /**
     * Keeps the caller's list by reference rather than copying it. Edits the caller makes later
     * appear at the next notify.
     */
    public void notifyDataChanged(List<Pair<String, ArrayList<Help>>> data) {
        mData = data;
        notifyDataSetChanged();
    }

    @Override
    protected void onNextPageRequested(int page) {

    }

    /**
     * The base class decides whether this row starts a section. The header view is hidden rather
     * than removed on the other rows.
     */
    @Override
    protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) {
        if (displaySectionHeader) {
            view.findViewById(R.id.header).setVisibility(View.VISIBLE);
            TextView lSectionTitle = (TextView) view.findViewById(R.id.header);
            lSectionTitle.setText(getSections()[getSectionForPosition(position)]);
        } else {
            view.findViewById(R.id.header).setVisibility(View.GONE);
        }
    }

    @Override
    public View getAmazingView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // Rows are recycled, so every field is rewritten from the item below rather than assumed
        // empty.
        if (convertView == null) {
            vi = mInflater.inflate(R.layout.layout_negotiate_item, null);
        }

        ImageView imvAvatar = (ImageView) vi.findViewById(R.id.ivAvatar);
        TextView tvNotificationNumber = (TextView) vi.findViewById(R.id.notificationNumber);
        TextView tvName = (TextView) vi.findViewById(R.id.tvName);
        TextView tvTime = (TextView) vi.findViewById(R.id.tvTime);
        TextView tvMessageLast = (TextView) vi.findViewById(R.id.tvMessageLast);
        TextView tvSenderName = (TextView) vi.findViewById(R.id.tvSenderName);


        final Help item = getItem(position);

        tvName.setText(item.getHelperDisplayName());

        if (item.getAvatar() != null) {
            mImageLoader.displayImage(item.getAvatar(), imvAvatar,
                    new HMBImageLoadingListener(R.drawable.male_placeholder));
        }
        // An unread count of 0 uses INVISIBLE, not GONE, so the badge keeps its space and the row
        // layout does not shift.
        if (item.getNumberUnreadMessageWanter() != 0) {
            tvNotificationNumber.setText(String.valueOf(item.getNumberUnreadMessageWanter()));
            tvNotificationNumber.setVisibility(View.VISIBLE);
        } else {
            tvNotificationNumber.setVisibility(View.INVISIBLE);
        }

        if (item.getSenderName() != null) {
            tvSenderName.setText(item.getSenderName() + ":");
        }

        if (item.getLastMessage() != null) {
            tvMessageLast.setText(item.getLastMessage());
        }

        tvTime.setText(TimeUtils.compareDate2(item.getTimeLastMessage(), mActivity));
        // Tapping the avatar passes the helper id with a fixed second argument of 0. A new
        // listener is attached on every bind, which replaces the recycled row's old one.
        imvAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onClickItemChangeFragment(item.getHelperId(), 0);
                }
            }
        });

        return vi;
    }

    @Override
    public void configurePinnedHeader(View header, int position, int alpha) {
        TextView lSectionHeader = (TextView) header;
        lSectionHeader.setText(getSections()[getSectionForPosition(position)]);
    }

    @Override
    public int getPositionForSection(int section) {
        // Out-of-range sections are clamped to the first or last section. With sizes [2, 3],
        // section 1 maps to 2 and section 5 clamps to 1, which also gives 2. With no sections at
        // all the loop never runs and the result is 0.
        if (section < 0) section = 0;
        if (section >= mData.size()) section = mData.size() - 1;
        int c = 0;
        for (int i = 0; i < mData.size(); i++) {
            if (section == i) {
                return c;
            }
            c += mData.get(i).second.size();
        }
        return 0;
    }

    /**
     * Linear scan over section sizes. Empty sections take no positions, so they are never
     * returned.
     */
    @Override
    public int getSectionForPosition(int position) {
        int c = 0;
        for (int i = 0; i < mData.size(); i++) {
            if (position >= c && position < c + mData.get(i).second.size()) {
                return i;
            }
            c += mData.get(i).second.size();
        }
        // -1 means the position lies past the last item.
        return -1;
    }

    @Override
    public String[] getSections() {
        String[] res = new String[mData.size()];
        for (int i = 0; i < mData.size(); i++) {
            res[i] = mData.get(i).first;
        }
        return res;
    }

    /**
     * Total of all section sizes. Headers are not counted as rows.
     */
    @Override
    public int getCount() {
        int res = 0;
        for (int i = 0; i < mData.size(); i++) {
            res += mData.get(i).second.size();
        }
        return res;
    }

    /**
     * Same walk as getSectionForPosition. For sizes [2, 3], position 3 is index 1 in section 1,
     * because 3 - 2 = 1.
     */
    @Override
    public Help getItem(int position) {
        int c = 0;
        Help tmp;
        for (int i = 0; i < mData.size(); i++) {
            if (position >= c && position < c + mData.get(i).second.size()) {
                tmp = mData.get(i).second.get(position - c);
                return tmp;
            }
            c += mData.get(i).second.size();
        }
        // null for a position outside every section.
        return null;
    }

    /**
     * Ids equal positions, so they are not stable once the data is replaced.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

}
