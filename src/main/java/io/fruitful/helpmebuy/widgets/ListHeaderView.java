package io.fruitful.helpmebuy.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import io.fruitful.helpmebuy.R;

/**
 * Pull-to-refresh header of LoadMoreAndRefreshListView. Its height follows the finger (from 0,
 * hidden); its content (layout widgets_refresh_header, with the ProgressBar progressBarHeader)
 * sits at its bottom and shows as the header grows. Released at or past the update height, the
 * list runs a refresh through startUpdate; close() then shrinks the header back to 0 and hands
 * the list back its normal touch handling. The listener hears when the pull crosses the update
 * height (onViewChanged), when the refresh starts (onViewUpdating) and when the header has closed
 * (onViewUpdateFinish); it gets this header, in which progressBarHeader can be found.
 */
public class ListHeaderView extends FrameLayout {

	private static final int CLOSE_DURATION = 250;
	/**
	 * LoadMoreAndRefreshListView's STATE_NORMAL.
	 */
	private static final int LIST_STATE_NORMAL = 0;

	IOnHeaderViewChangedListener mOnHeaderViewChangedListener;

	private final LoadMoreAndRefreshListView mListView;
	private final int mUpdateHeight;
	private final TextView mTvHint;
	private int mHeaderHeight;
	private boolean mUpdating;
	private ValueAnimator mAnimator;

	public ListHeaderView(Context context, LoadMoreAndRefreshListView listView) {
		super(context);
		mListView = listView;
		mUpdateHeight = (int) (56 * context.getResources().getDisplayMetrics().density);
		setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
		View content = LayoutInflater.from(context).inflate(R.layout.widgets_refresh_header, this, false);
		addView(content);
		mTvHint = (TextView) content.findViewById(R.id.tvRefreshHintHeader);
	}

	/**
	 * True when the header is open at least to the update height.
	 */
	public boolean isUpdateNeeded() {
		return mHeaderHeight >= mUpdateHeight;
	}

	/**
	 * Holds the header at the update height and runs the update on a background thread.
	 */
	public void startUpdate(Runnable update) {
		cancelAnimation();
		mUpdating = true;
		applyHeight(mUpdateHeight);
		mTvHint.setText(R.string.widgets_refreshing);
		if (mOnHeaderViewChangedListener != null) {
			mOnHeaderViewChangedListener.onViewUpdating(this);
		}
		new Thread(update).start();
	}

	/**
	 * After delayMillis, shrinks the header to 0; then tells the listener and the list.
	 */
	public void close(int delayMillis) {
		postDelayed(new Runnable() {
			@Override
			public void run() {
				animateClose();
			}
		}, Math.max(0, delayMillis));
	}

	/**
	 * Height set while the finger pulls (never below 0).
	 */
	public void setHeaderHeight(int height) {
		cancelAnimation();
		boolean couldUpdate = isUpdateNeeded();
		applyHeight(height);
		boolean canUpdate = isUpdateNeeded();
		if (!mUpdating && canUpdate != couldUpdate) {
			mTvHint.setText(canUpdate ? R.string.widgets_release_to_refresh : R.string.widgets_pull_to_refresh);
			if (mOnHeaderViewChangedListener != null) {
				mOnHeaderViewChangedListener.onViewChanged(this, canUpdate);
			}
		}
	}

	/**
	 * Opens the header to the update height at once (for a refresh not started by a pull).
	 */
	public void moveToUpdateHeight() {
		cancelAnimation();
		applyHeight(mUpdateHeight);
	}

	private void animateClose() {
		cancelAnimation();
		mAnimator = ValueAnimator.ofInt(mHeaderHeight, 0);
		mAnimator.setDuration(CLOSE_DURATION);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				applyHeight((Integer) animation.getAnimatedValue());
			}
		});
		mAnimator.addListener(new AnimatorListenerAdapter() {
			private boolean mCancelled;

			@Override
			public void onAnimationCancel(Animator animation) {
				mCancelled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (!mCancelled) {
					onClosed();
				}
			}
		});
		mAnimator.start();
	}

	private void onClosed() {
		mAnimator = null;
		mUpdating = false;
		mTvHint.setText(R.string.widgets_pull_to_refresh);
		if (mOnHeaderViewChangedListener != null) {
			mOnHeaderViewChangedListener.onViewUpdateFinish(this);
		}
		mListView.setState(LIST_STATE_NORMAL);
	}

	private void cancelAnimation() {
		if (mAnimator != null) {
			mAnimator.cancel();
			mAnimator = null;
		}
	}

	private void applyHeight(int height) {
		mHeaderHeight = Math.max(0, height);
		AbsListView.LayoutParams params = (AbsListView.LayoutParams) getLayoutParams();
		if (params == null) {
			params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mHeaderHeight);
		} else {
			params.height = mHeaderHeight;
		}
		setLayoutParams(params);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The content keeps its own height; the header shows as much of it as its height allows.
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		for (int i = 0; i < getChildCount(); i++) {
			measureChild(getChildAt(i), widthMeasureSpec, unspecified);
		}
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mHeaderHeight);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int height = bottom - top;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(0, height - child.getMeasuredHeight(), child.getMeasuredWidth(), height);
		}
	}
}
