/*
 * Builds the list rows for the user's helps from a list of Help items. Each row shows the want
 * title, the wanter's name and avatar, the product image, an unread-message badge and the
 * last-update time. Tapping the avatar sends the wanter's id to the IChangeFragmentClickItem
 * listener. getCount, getItem and getView read mData, which notifyDataChanged can replace.
 */
package io.fruitful.helpmebuy.ui.myhelp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.Help;
import io.fruitful.helpmebuy.ui.IChangeFragmentClickItem;
import io.fruitful.helpmebuy.utils.TimeUtils;

import java.util.List;

/**
 * Shows My Helps.
 */
public class MyHelpChatAdapter extends ArrayAdapter<Help> {

	/** Context. */
	private Context mContext;

	/** Data. */
	private List<Help> mData;

	/** Inflater layout. */
	private LayoutInflater mInflater = null;

	/** ImageLoader. */
	private ImageLoader mImageLoader;

	/** Listener. */
	private IChangeFragmentClickItem mListener;

	/**
	 * Instantiates a new my help chat adapter.
	 * 
	 * @param context
	 *            the context
	 * @param discovers
	 *            the helps
	 * @param imageLoader
	 *            the image loader
	 * @param listener
	 *            the listener
	 */
	public MyHelpChatAdapter(Context context, List<Help> discovers,
			ImageLoader imageLoader, IChangeFragmentClickItem listener) {
		// Resource id 0 is passed because getView inflates its own row layout.
		super(context, 0, discovers);
		this.mContext = context;
		this.mData = discovers;
		this.mImageLoader = imageLoader;
		this.mListener = listener;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Refresh new data.
	 * 
	 * @param discovers
	 *            the helps
	 */
	public void notifyDataChanged(List<Help> discovers) {
		// Replaces the list that getCount, getItem and getView read from, then redraws the rows.
		mData = discovers;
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
		// Uses the row position as the id, so ids follow positions, not items.
		return position;
	}

	@Override
	public View getView(final int position, View contentView, ViewGroup parent) {
		final ViewHolder viewHolder;
		// a new item view is inflated for every row
		View itemView = null;
		if (null == itemView) {
			itemView = mInflater.inflate(R.layout.layout_my_help_chat_item,
					null);
			viewHolder = new ViewHolder();
			viewHolder.help = mData.get(position);

			viewHolder.tvProductName = (TextView) itemView
					.findViewById(R.id.tvProductNameHelpChat);
			viewHolder.imageAvatar = (ImageView) itemView
					.findViewById(R.id.imvMyHelpChat);
			viewHolder.imageProduct = (ImageView) itemView
					.findViewById(R.id.imvProductChatHelp);
			viewHolder.iconChat = (ImageView) itemView
					.findViewById(R.id.imvComment);
			viewHolder.tvWanterName = (TextView) itemView
					.findViewById(R.id.tvName);
			viewHolder.tvNotificationNumber = (TextView) itemView
					.findViewById(R.id.notificationNumber);
			viewHolder.tvTime = (TextView) itemView
					.findViewById(R.id.tvTime);

		} else {

			viewHolder = (ViewHolder) itemView.getTag();
		}

		final Help item = mData.get(position);
		if (item != null) {
			viewHolder.tvProductName.setText(item.getWantTitle());
			viewHolder.tvWanterName.setText(item.getWanterDisplayName());

            // Images load only for non-null URLs. Otherwise the freshly inflated ImageView keeps
            // its layout image.
            if (item.getAvatar() != null) {
                mImageLoader.displayImage(item.getAvatar(), viewHolder.imageAvatar);
            }
            if (item.getImageWant() != null) {
                mImageLoader
                        .displayImage(item.getImageWant(), viewHolder.imageProduct);
            }			
			// With 4 unread messages the badge reads "4", and both it and the chat icon show. At 0
			// both are set to INVISIBLE, which keeps their space in the row.
			if (item.getNumberUnreadMessageHelper() > 0) {
				viewHolder.tvNotificationNumber.setText(String.valueOf(item
						.getNumberUnreadMessageHelper()));
				viewHolder.tvNotificationNumber.setVisibility(View.VISIBLE);
				viewHolder.iconChat.setVisibility(View.VISIBLE);
			} else {
				viewHolder.tvNotificationNumber.setVisibility(View.INVISIBLE);
				viewHolder.iconChat.setVisibility(View.INVISIBLE);
			}
			// The time text is built from the help's updatedAt value by TimeUtils.compareDate2.
			viewHolder.tvTime.setText(TimeUtils.compareDate2(item.getUpdatedAt(),mContext));
			viewHolder.imageAvatar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (mListener != null) {

						// Passes the wanter's id with a fixed 0 as the second argument, and only
						// when a listener was given.
						mListener.onClickItemChangeFragment(
								item.getWanterId(),
								0);
					}

				}
			});

		}
		return itemView;
	}

	/**
	 * The Class ViewHolder.
	 */
	static class ViewHolder {

		/** The image avatar. */
		private ImageView imageAvatar;

		/** The icon chat. */
		private ImageView iconChat;

		/** The image product. */
		private ImageView imageProduct;

		/** The tv wanter name. */
		private TextView tvWanterName;

		/** The tv product name. */
		private TextView tvProductName;

		/** The tv notification number. */
		private TextView tvNotificationNumber;

		/** The tv time. */
		private TextView tvTime;

		/** The help item. */
		public Help help;
	}

}
