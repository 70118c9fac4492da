/*
 * Binds each Want to a discover-feed row. The row shows a swipeable photo pager, the wanter's name
 * and avatar, the title, the offer price, the ship-to text, the help and copy counts and a
 * favourite star. Photo taps go to the IClickPhotoItem passed in, and that object must also be a
 * DiscoverFragment, because an avatar tap casts it to that type to switch to the wanter's profile.
 * getCount, getItem and getView all read mArrayList, which the notification methods replace whole
 * or by entry before they redraw the list.
 */
package io.fruitful.helpmebuy.ui.discover;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.Want;
import io.fruitful.helpmebuy.ui.HMBImageLoadingListener;
import io.fruitful.helpmebuy.utils.LocalizationUtils;
import io.fruitful.helpmebuy.utils.Utils;
import io.fruitful.helpmebuy.widgets.PageControl;
import io.fruitful.helpmebuy.widgets.SwipeImageLoader;
import io.fruitful.helpmebuy.widgets.SwipeView;

import java.util.ArrayList;

public class DiscoverListAdapter extends ArrayAdapter<Want> {
	private Context mContext;
	private ArrayList<Want> mArrayList;
	private ImageLoader mImageLoader;
	/**
	 * Set by the constructor taking a list.
	 */
	private LayoutInflater mInflater = null;
	/**
	 * Receives photo taps; the avatar handler also casts this to DiscoverFragment.
	 */
	private IClickPhotoItem mIClickPhotoItem;

	public DiscoverListAdapter(Context context, ArrayList<Want> arrayList,
			ImageLoader imageLoader, IClickPhotoItem iClickPhotoItem) {
		super(context, 0, arrayList);
		this.mContext = context;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mImageLoader = imageLoader;
		mArrayList = arrayList;
		mIClickPhotoItem = iClickPhotoItem;
	}

	@Override
	public int getCount() {
		return mArrayList.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Reads mArrayList, the same list getCount and getView use.
	 */
	@Override
	public Want getItem(int position) {
		return mArrayList.get(position);
	}

	/**
	 * Passes its arguments only to the superclass and sets none of the fields the other methods
	 * read, including mArrayList and mInflater.
	 */
	public DiscoverListAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = null;
		// The avatar listener below captures this want, so each row opens the profile of the Want
		// it was built for.
		Want want = mArrayList.get(position);
		Holder holder;
		if (v == null) {
			v = mInflater.inflate(R.layout.layout_discover_list_item, null);
			holder = new Holder();
			holder.item = mArrayList.get(position);
			holder.pageControl = (PageControl) v.findViewById(R.id.page_control);
			holder.swipeView = (SwipeView) v.findViewById(R.id.swipe_view);
			holder.lnNoImageDiscover = (LinearLayout) v
					.findViewById(R.id.lnNoImageDiscover);
			holder.tvWanterDisplayName = (TextView) v
					.findViewById(R.id.tvWanterDisplayName);
			holder.tvTitleDiscoverItem = (TextView) v
					.findViewById(R.id.tvTitleDiscoverItem);
			holder.tvOfferPrice = (TextView) v.findViewById(R.id.tvOfferPrice);
			holder.tvShipTo = (TextView) v.findViewById(R.id.tvShipTo);
			holder.ivAvatar = (ImageView) v.findViewById(R.id.ivAvatar);
			holder.tvOfferNumber = (TextView) v.findViewById(R.id.tvOfferNumber);
			holder.tvCopiesNumber = (TextView) v
					.findViewById(R.id.tvCopiesNumber);
			holder.tvTitleOferPrice = (TextView) v
					.findViewById(R.id.tvTitleOferPrice);
			holder.lnFavourite = (LinearLayout) v.findViewById(R.id.lnFavourite);
			holder.lnCopy = (LinearLayout) v.findViewById(R.id.lnCopy);
			holder.lnHelp = (LinearLayout) v.findViewById(R.id.lnHelp);
			holder.lnActionSheet = (LinearLayout) v.findViewById(R.id.lnActionSheet);
			holder.ivFavourite = (ImageView) v.findViewById(R.id.ivFavourite);

			holder.ivAvatar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					OtherUserProfileFragment f = OtherUserProfileFragment
							.newInstance(want.getWanterId());
					Bundle b = new Bundle();
					// Adds a "fromDiscoverFragment" entry to the fragment's arguments before the
					// page switch.
					b.putInt("fromDiscoverFragment", 5);
					f.setArguments(b);

					((DiscoverFragment) (mIClickPhotoItem))
							.getIChangePositionPageListener().onSwitchToPage(f,
									0);

				}
			});

			if ((want.getWantPhoto() != null) && (want.getWantPhoto().size() > 0)) {

				ArrayList<String> photoWant = want.getWantPhoto();
				// Adds one empty FrameLayout page per photo, and each page reports the whole list
				// with this row's position when tapped.
				for (int i = 0; i < photoWant.size(); i++) {
					final FrameLayout frameLayout = new FrameLayout(mContext);
					frameLayout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (mIClickPhotoItem != null) {
								mIClickPhotoItem.onClickPhotoItem(mArrayList, position);
							}
						}
					});

					holder.swipeView.addView(frameLayout);
				}

				// Page 0 is filled with the first photo right away.
				ImageView imageView = new ImageView(mContext);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				mImageLoader.displayImage(photoWant.get(0), imageView,
						new HMBImageLoadingListener(R.drawable.ic_no_image));

				// A second photo is loaded now, and the page indicator is shown, only when there
				// is more than one photo. For example, three photos give three pages, and only
				// pages 0 and 1 get an image here.
				if (photoWant.size() > 1) {
					holder.pageControl.setVisibility(LinearLayout.VISIBLE);
					ImageView imageView1 = new ImageView(mContext);
					imageView1.setScaleType(ImageView.ScaleType.CENTER_CROP);
					mImageLoader.displayImage(photoWant.get(1), imageView1, new HMBImageLoadingListener(
									R.drawable.ic_no_image));
					((FrameLayout) holder.swipeView.getChildContainer()
							.getChildAt(1)).addView(imageView1);

				}
				((FrameLayout) holder.swipeView.getChildContainer()
						.getChildAt(0)).addView(imageView);

				// The SwipeImageLoader gets the whole photo list and is registered for page
				// changes on the pager.
				holder.swipeView.setOnPageChangedListener(new SwipeImageLoader(
						mContext, holder.swipeView, photoWant, true, mImageLoader));
				holder.swipeView.setPageControl(holder.pageControl);

			}

			v.setTag(holder);

		} else {
			holder = (Holder) v.getTag();

		}
		if (want != null) {
			holder.tvWanterDisplayName.setText(want.getWanterDisplayName());
			holder.tvTitleDiscoverItem.setText(want.getTitle());
			String offerPrice = Utils.makeOfferPriceString(want, mContext);
			// The price title is hidden for a single price and left at its layout default for a
			// price range.
			if (!want.isPriceRange()) {
				// hide the offer price title
				holder.tvTitleOferPrice.setVisibility(View.GONE);
			}
			holder.tvOfferPrice.setText(offerPrice);
			String extraInfo = want.getExtraInfo();
			String shipTo = want.getShipTo();
			// With extra info, the localized shipTo is shown after it, e.g. "Box" and "Hanoi" give
			// "Box, Hanoi". Without extra info, shipTo alone is localized.
			if (extraInfo != null && !extraInfo.equalsIgnoreCase("")) {
				holder.tvShipTo.setText(extraInfo
						+ ", " + LocalizationUtils.localize(shipTo));
			} else {
				holder.tvShipTo.setText(LocalizationUtils
						.localize(shipTo));
			}

			// Appending "" turns each count into text; if a count were passed to setText as a bare
			// int, it would be read as a string resource id.
			holder.tvOfferNumber.setText(want.getHelpsNumber() + "");
			holder.tvCopiesNumber.setText(want.getCopiesNumber() + "");
			// These position tags let click handlers find the row's Want; no listener is attached
			// to these views in this adapter.
			holder.lnFavourite.setTag(position);
			holder.lnHelp.setTag(position);
			holder.lnCopy.setTag(position);
			holder.lnActionSheet.setTag(position);

			// The avatar is loaded only for a non-empty picture URL; otherwise the layout's
			// default image stays.
			if (want.getUserProfilePicture() != null
					&& !"".equals(want.getUserProfilePicture())) {
				mImageLoader.displayImage(want.getUserProfilePicture(),
						holder.ivAvatar, new HMBImageLoadingListener(
								R.drawable.male_placeholder));
			}

			// With no photos, the pager and indicator are hidden and the no-image placeholder is
			// shown instead.
			if (want.getWantPhoto() != null && want.getWantPhoto().size() > 0) {
				holder.lnNoImageDiscover.setVisibility(View.GONE);
			} else {
				holder.lnNoImageDiscover.setVisibility(View.VISIBLE);
				holder.pageControl.setVisibility(View.GONE);
				holder.swipeView.setVisibility(View.GONE);
			}

			// The star's image follows the favourite flag on every bind.
			if (want.isFavorite()) {
				holder.ivFavourite.setImageResource(R.drawable.star_icon_active);
			} else {
				holder.ivFavourite.setImageResource(R.drawable.ic_favourite);
			}

		}
		return v;
	}

	static class Holder {
		public Want item;
		private PageControl pageControl;
		private SwipeView swipeView;
		private LinearLayout lnNoImageDiscover;
		private ImageView ivAvatar;
		private TextView tvWanterDisplayName, tvTitleDiscoverItem,
				tvOfferPrice, tvShipTo, tvOfferNumber, tvCopiesNumber;
		private TextView tvTitleOferPrice;
		private LinearLayout lnFavourite;
		private LinearLayout lnCopy;
		private LinearLayout lnHelp;
		private LinearLayout lnActionSheet;
		private ImageView ivFavourite;
	}

	/**
	 * Replace the want at the given position
	 * 
	 * @param want
	 * @param position
	 */
	public void notificationWant(Want want, int position) {
		// ArrayList.set replaces the entry in place and throws if the position is outside the
		// list.
		if (mArrayList != null && want != null) {
			mArrayList.set(position, want);
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Replace the data and notify the change
	 * @param data
	 */
	public void notifyDataChanged(ArrayList<Want> data) {
		// Unlike notificationWant(ArrayList), this stores a null list exactly as given.
		mArrayList = data;
		notifyDataSetChanged();
	}
	
	/**
	 * Replace the want list, using an empty list for null
	 *
	 * @param wantArrayList
	 */
	public void notificationWant(ArrayList<Want> wantArrayList) {
		// Null becomes an empty list, so getCount returns 0 instead of failing.
		if (wantArrayList == null) {
			wantArrayList = new ArrayList<Want>();
		}
		mArrayList = wantArrayList;
		notifyDataSetChanged();
	}

	/**
	 * Get want arraylist
	 */
	public ArrayList<Want> getWantArrayList() {
		// Returns the list the adapter currently reads, not a copy.
		return mArrayList;
	}
}
