/*
 * Builds one list row per Feedback item. Each getView call inflates a new row and fills in the
 * name, a formatted creation date, the content when present and an avatar that loads
 * asynchronously. It then turns the numeric rating into five star images. getView first stores the
 * row's child views in instance fields, and controlRateActiveIcon writes through those same
 * fields, so the star update must come after the lookups in the same call. Items are read by
 * position from the list handed to the constructor, which is also passed to ArrayAdapter.
 */
package io.fruitful.helpmebuy.ui.me.profile.viewfeedbacks;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.Feedback;
import io.fruitful.helpmebuy.ui.HMBImageLoadingListener;
import io.fruitful.helpmebuy.utils.Utils;
import io.fruitful.helpmebuy.widgets.RoundedImageView;

import java.util.ArrayList;
import java.util.Calendar;

public class FeedbackAdapter extends ArrayAdapter<Feedback> {
	/** Rate of item Feedback. **/
	private ImageButton mImbRateOne;
	/**
	 * Together with the text and avatar fields below, these hold the views of the row most
	 * recently built by getView; each call overwrites them, so afterwards they refer only to that
	 * row.
	 */
	private ImageButton mImbRateTwo;
	private ImageButton mImbRateThree;
	private ImageButton mImbRateFour;
	private ImageButton mImbRateFive;
	private TextView mTvName;
	private TextView mTvTime;
	private TextView mTvContent;
	private RoundedImageView mRivAvata;
	
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	/**
	 * Same list passed to ArrayAdapter; getView indexes into it directly by position.
	 */
	private ArrayList<Feedback> mListFeedback;
	
	public FeedbackAdapter(Context context, ArrayList<Feedback> listFeedback) {
		super(context, R.layout.layout_feedback_item, listFeedback);
		this.mContext = context;
		this.mListFeedback = listFeedback;
		// The inflater is obtained once from the context and reused for every row.
		mLayoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is not reused, so every call creates and binds a new row view.
		View rowView = mLayoutInflater.inflate(R.layout.layout_feedback_item, parent, false);
		final Feedback item= mListFeedback.get(position);
		
		mImbRateOne = (ImageButton) rowView.findViewById(R.id.ibStarOne);
		mImbRateTwo = (ImageButton) rowView.findViewById(R.id.ibStarTwo);
		mImbRateThree = (ImageButton) rowView.findViewById(R.id.ibStarThree);
		mImbRateFour = (ImageButton) rowView.findViewById(R.id.ibStarFour);
		mImbRateFive = (ImageButton) rowView.findViewById(R.id.ibStarFive);
		mTvName = (TextView) rowView.findViewById(R.id.tvName_feedbackItem);
		mTvTime = (TextView) rowView.findViewById(R.id.tvTime_feedbackItem);
		mTvContent = (TextView) rowView.findViewById(R.id.tvContent_feedbackItem);
		mRivAvata = (RoundedImageView) rowView.findViewById(R.id.ivAvatar_feedbackItem);
		
		// Load Avatar user.
		if(item.getImageAvataUri() != null) {
			// Only a non-null URI starts the image loader, whose listener is given the male
			// placeholder drawable; with a null URI the avatar view stays as inflated.
			HMBApplication.getImageLoader().displayImage(item.getImageAvataUri(), mRivAvata,
					new HMBImageLoadingListener(R.drawable.male_placeholder));
		}
		// Set data feedback.
		mTvName.setText(item.getName());
		// Null or empty content hides the text view rather than leaving a blank gap;
		// equalsIgnoreCase with an empty string matches only the empty string, so whitespace-only
		// content is still shown.
		if(item.getContent() == null || item.getContent().equalsIgnoreCase("")) {
			mTvContent.setVisibility(View.GONE);
		} else {
			mTvContent.setVisibility(View.VISIBLE);
			mTvContent.setText(item.getContent());
		}
		// The creation date is wrapped in a Calendar because Utils.convertDateToString takes one;
		// Calendar.setTime needs a non-null date, so getCreatedAt must not return null here.
		Calendar cal = Calendar.getInstance();
		cal.setTime(item.getCreatedAt());
		mTvTime.setText(Utils.convertDateToString(cal));
		
		// Control icon rate.
		controlRateActiveIcon(item.getRating());
		
		return rowView;
	}

	/**
	 * Matches the rating by exact equality against the eleven half steps from 0 to 5.0. Star n is
	 * colored when the rating is at least n, half when the rating is exactly n minus 0.5, and gray
	 * otherwise. For 3.5, stars one to three are colored, four is half and five is gray. A value
	 * off this grid, such as 3.2 or 7, matches no branch and leaves the star images unchanged.
	 */
	private void controlRateActiveIcon(double rateNum) {
		if(rateNum == 0) {
			mImbRateOne.setImageResource(R.drawable.rating_gray_feedback);
			mImbRateTwo.setImageResource(R.drawable.rating_gray_feedback);
			mImbRateThree.setImageResource(R.drawable.rating_gray_feedback);
			mImbRateFour.setImageResource(R.drawable.rating_gray_feedback);
			mImbRateFive.setImageResource(R.drawable.rating_gray_feedback);
		} else if(rateNum == 0.5) {
			mImbRateOne.setImageResource(R.drawable.rating_half_feedback);
			mImbRateTwo.setImageResource(R.drawable.rating_gray_feedback);
			mImbRateThree.setImageResource(R.drawable.rating_gray_feedback);
			mImbRateFour.setImageResource(R.drawable.rating_gray_feedback);
			mImbRateFive.setImageResource(R.drawable.rating_gray_feedback);
		} else if(rateNum == 1.0) {
			mImbRateOne.setImageResource(R.drawable.rating_color_feedback);
			mImbRateTwo.setImageResource(R.drawable.rating_gray_feedback);
			mImbRateThree.setImageResource(R.drawable.rating_gray_feedback);
			mImbRateFour.setImageResource(R.drawable.rating_gray_feedback);
			mImbRateFive.setImageResource(R.drawable.rating_gray_feedback);
		} else if(rateNum == 1.5) {
			mImbRateOne.setImageResource(R.drawable.rating_color_feedback);
			mImbRateTwo.setImageResource(R.drawable.rating_half_feedback);
			mImbRateThree.setImageResource(R.drawable.rating_gray_feedback);
			mImbRateFour.setImageResource(R.drawable.rating_gray_feedback);
			mImbRateFive.setImageResource(R.drawable.rating_gray_feedback);
		} else if(rateNum == 2.0) {
			mImbRateOne.setImageResource(R.drawable.rating_color_feedback);
			mImbRateTwo.setImageResource(R.drawable.rating_color_feedback);
			mImbRateThree.setImageResource(R.drawable.rating_gray_feedback);
			mImbRateFour.setImageResource(R.drawable.rating_gray_feedback);
			mImbRateFive.setImageResource(R.drawable.rating_gray_feedback);
		} else if(rateNum == 2.5) {
			mImbRateOne.setImageResource(R.drawable.rating_color_feedback);
			mImbRateTwo.setImageResource(R.drawable.rating_color_feedback);
			mImbRateThree.setImageResource(R.drawable.rating_half_feedback);
			mImbRateFour.setImageResource(R.drawable.rating_gray_feedback);
			mImbRateFive.setImageResource(R.drawable.rating_gray_feedback);
		} else if(rateNum == 3.0) {
			mImbRateOne.setImageResource(R.drawable.rating_color_feedback);
			mImbRateTwo.setImageResource(R.drawable.rating_color_feedback);
			mImbRateThree.setImageResource(R.drawable.rating_color_feedback);
			mImbRateFour.setImageResource(R.drawable.rating_gray_feedback);
			mImbRateFive.setImageResource(R.drawable.rating_gray_feedback);
		} else if(rateNum == 3.5) {
			mImbRateOne.setImageResource(R.drawable.rating_color_feedback);
			mImbRateTwo.setImageResource(R.drawable.rating_color_feedback);
			mImbRateThree.setImageResource(R.drawable.rating_color_feedback);
			mImbRateFour.setImageResource(R.drawable.rating_half_feedback);
			mImbRateFive.setImageResource(R.drawable.rating_gray_feedback);
		} else if(rateNum == 4.0) {
			mImbRateOne.setImageResource(R.drawable.rating_color_feedback);
			mImbRateTwo.setImageResource(R.drawable.rating_color_feedback);
			mImbRateThree.setImageResource(R.drawable.rating_color_feedback);
			mImbRateFour.setImageResource(R.drawable.rating_color_feedback);
			mImbRateFive.setImageResource(R.drawable.rating_gray_feedback);
		} else if(rateNum == 4.5) {
			mImbRateOne.setImageResource(R.drawable.rating_color_feedback);
			mImbRateTwo.setImageResource(R.drawable.rating_color_feedback);
			mImbRateThree.setImageResource(R.drawable.rating_color_feedback);
			mImbRateFour.setImageResource(R.drawable.rating_color_feedback);
			mImbRateFive.setImageResource(R.drawable.rating_half_feedback);
		} else if(rateNum == 5.0) {
			mImbRateOne.setImageResource(R.drawable.rating_color_feedback);
			mImbRateTwo.setImageResource(R.drawable.rating_color_feedback);
			mImbRateThree.setImageResource(R.drawable.rating_color_feedback);
			mImbRateFour.setImageResource(R.drawable.rating_color_feedback);
			// Only 5.0 fills the fifth star completely.
			mImbRateFive.setImageResource(R.drawable.rating_color_feedback);
		}
	}
}
