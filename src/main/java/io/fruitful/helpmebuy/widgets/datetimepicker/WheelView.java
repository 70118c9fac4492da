/*
 * A drag reaches doScroll through the gesture detector's onScroll. A fling or a tap starts
 * mScroller instead, and computeScroll feeds the scroller's per-frame Y changes into the same
 * doScroll, then calls justify once it stops. doScroll keeps mScrollOffset within half an item of
 * zero by moving the current item whenever the offset would pass that. onDraw asks the adapter for
 * the current item and three neighbours on each side, reusing the view cached per slot in
 * mItemViews, and shifts all of them by mScrollOffset. Item height comes from measuring the
 * current item's view, falling back to 40 dp.
 */
package io.fruitful.helpmebuy.widgets.datetimepicker;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Scroller;

import io.fruitful.helpmebuy.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Wheel showing the items of a WheelViewAdapter (five at a time) with the current item between
 * two lines in the middle. A drag or fling turns it, and it always comes to rest with one item
 * centred; a tap on another item turns that one to the centre. A cyclic wheel goes round past
 * its last item; otherwise it stops at both ends. Each change of the current item, while turning
 * or through setCurrentItem, is reported to the changing listeners.
 */
public class WheelView extends View {

    /**
     * Five rows set the measured height; onDraw draws one more beyond each edge for items sliding
     * into view.
     */
    private static final int VISIBLE_ITEMS = 5;
    /**
     * Duration in milliseconds of the scroll that brings an item to the centre after a tap or at
     * the end of a drag or fling.
     */
    private static final int JUSTIFY_DURATION = 300;

    private WheelViewAdapter mViewAdapter;
    private int mCurrentItem;
    private boolean mCyclic;
    /**
     * Pixels the items are drawn below their resting place (negative: above).
     */
    private int mScrollOffset;
    /**
     * Fraction of a pixel left over from drag steps, carried to the next step so slow drags still
     * add up: steps of 0.4 px give deltas 0, 0, then 1, with 0.2 kept.
     */
    private float mScrollRemainder;
    /**
     * Zero until measured; getItemHeight measures it on demand.
     */
    private int mItemHeight;
    private final int mDefaultItemHeight;
    /**
     * Not added to this view; it is only passed to the adapter as the parent for inflating item
     * views.
     */
    private final LinearLayout mItemsParent;
    /**
     * One cached view per drawn slot (three above the centre, the centre, three below), handed
     * back to the adapter as its convertView; slot 0 also serves for measuring.
     */
    private final View[] mItemViews = new View[VISIBLE_ITEMS + 2];
    private final Scroller mScroller;
    /**
     * Scroller Y already applied; each fling or startScroll begins at Y 0, so this is reset with
     * them.
     */
    private int mLastScrollY;
    private final GestureDetector mGestureDetector;
    private final Paint mLinePaint = new Paint();
    private final List<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();

    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Only a shrinking count needs care: a current item past the new end moves to the last
            // item without telling the changing listeners, and an empty adapter leaves it as it
            // was.
            int count = getItemsCount();
            if (count > 0 && mCurrentItem >= count) {
                mCurrentItem = count - 1;
            }
            invalidate();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = context.getResources().getDisplayMetrics().density;
        // 40 dp in pixels, used when there is no item view to measure or it measures zero high.
        mDefaultItemHeight = (int) (40 * density);
        mItemsParent = new LinearLayout(context);
        mItemsParent.setOrientation(LinearLayout.VERTICAL);
        mScroller = new Scroller(context);
        mLinePaint.setColor(context.getResources().getColor(R.color.widgets_wheel_center_line));
        mLinePaint.setStrokeWidth(Math.max(1f, density));
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceY is the old Y minus the new one, so subtracting it gives the finger's
                // downward movement; only whole pixels go on to doScroll.
                mScrollRemainder -= distanceY;
                int delta = (int) mScrollRemainder;
                mScrollRemainder -= delta;
                doScroll(delta);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                mLastScrollY = 0;
                // The wide bounds leave stopping at the ends to doScroll.
                mScroller.fling(0, 0, 0, (int) velocityY, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
                postInvalidateOnAnimation();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int itemHeight = getItemHeight();
                float centreTop = getPaddingTop() + (getContentHeight() - itemHeight) / 2f;
                // Row of the tap relative to the centre row, allowing for the offset: with 40 px
                // items, offset 0 and a tap 50 px below the centre row's top, slot is 1.
                int slot = (int) Math.floor((e.getY() - centreTop - mScrollOffset) / itemHeight);
                if (slot != 0) {
                    // Slot 1 with offset 0 gives -40; the negative scroller deltas make doScroll
                    // move to the next item.
                    startScroll(-slot * itemHeight - mScrollOffset);
                }
                return true;
            }
        });
    }

    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        if (mViewAdapter != null) {
            mViewAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mViewAdapter = viewAdapter;
        if (mViewAdapter != null) {
            mViewAdapter.registerDataSetObserver(mDataObserver);
        }
        // Cached views came from the old adapter and must not go to the new one as convertView.
        for (int i = 0; i < mItemViews.length; i++) {
            mItemViews[i] = null;
        }
        // Forces the height to be measured again from the new adapter's items; the current item is
        // reset without telling the changing listeners.
        mItemHeight = 0;
        mScrollOffset = 0;
        mCurrentItem = 0;
        requestLayout();
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        mCyclic = cyclic;
        invalidate();
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    /**
     * Puts the item in the centre at once; an index outside the items is clamped to the first or
     * last one.
     */
    public void setCurrentItem(int index) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        index = Math.max(0, Math.min(index, count - 1));
        // Stops any fling or centring scroll so it cannot move the wheel off the item just set;
        // listeners hear of it only if the index differs.
        mScroller.forceFinished(true);
        mScrollOffset = 0;
        changeCurrentItem(index);
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        mChangingListeners.add(listener);
    }

    private void changeCurrentItem(int index) {
        if (index == mCurrentItem) {
            return;
        }
        int oldItem = mCurrentItem;
        mCurrentItem = index;
        // Iterates a copy so a listener may add listeners while being told.
        for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(mChangingListeners)) {
            listener.onChanged(this, oldItem, index);
        }
    }

    private int getItemsCount() {
        return mViewAdapter == null ? 0 : mViewAdapter.getItemsCount();
    }

    /**
     * Turns the wheel by delta pixels (positive: towards the first items).
     */
    private void doScroll(int delta) {
        int count = getItemsCount();
        if (count == 0 || delta == 0) {
            return;
        }
        int itemHeight = getItemHeight();
        // Centre position in pixels from the first item's resting place after the move: with 40 px
        // items, item 3, offset 0 and delta 25, it is 95.
        int position = mCurrentItem * itemHeight - mScrollOffset - delta;
        if (!mCyclic) {
            int max = (count - 1) * itemHeight;
            // Past an end, the position is held at the first or last item and a running fling
            // stops there.
            if (position < 0 || position > max) {
                position = Math.max(0, Math.min(position, max));
                mScroller.forceFinished(true);
            }
        }
        // The nearest item becomes current and the offset keeps the rest: 95 rounds to item 2,
        // leaving an offset of 80 - 95 = -15.
        int item = Math.round((float) position / itemHeight);
        mScrollOffset = item * itemHeight - position;
        // A cyclic wheel's position runs past both ends, so the item is wrapped into range.
        changeCurrentItem(mCyclic ? mod(item, count) : item);
        invalidate();
    }

    private void startScroll(int distance) {
        mScroller.forceFinished(true);
        mLastScrollY = 0;
        mScroller.startScroll(0, 0, 0, distance, JUSTIFY_DURATION);
        postInvalidateOnAnimation();
    }

    /**
     * Turns the rest of the way so that the current item sits in the centre.
     */
    private void justify() {
        if (mScrollOffset != 0) {
            startScroll(-mScrollOffset);
        }
    }

    @Override
    public void computeScroll() {
        if (!mScroller.isFinished() && mScroller.computeScrollOffset()) {
            int y = mScroller.getCurrY();
            int delta = y - mLastScrollY;
            mLastScrollY = y;
            doScroll(delta);
            // A finished fling may stop between items; justify starts one more scroll to centre
            // the nearest one, which this method then runs in turn.
            if (mScroller.isFinished()) {
                justify();
            }
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getItemsCount() == 0) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // A touch stops a running scroll where it is and drops any leftover fraction.
            mScroller.forceFinished(true);
            mScrollRemainder = 0;
            if (getParent() != null) {
                // Keeps a scrolling parent from taking over the vertical drag.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        mGestureDetector.onTouchEvent(event);
        // With no fling under way the wheel is centred at once; after a fling, computeScroll
        // centres it when the fling ends.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mScroller.isFinished()) {
            justify();
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int width;
        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
        } else {
            // Without an exact width, the current item's natural width decides, capped by an
            // AT_MOST limit.
            int itemWidth = 0;
            View item = getItemView(0, mCurrentItem);
            if (item != null) {
                item.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                itemWidth = item.getMeasuredWidth();
            }
            width = itemWidth + horizontalPadding;
            if (widthMode == MeasureSpec.AT_MOST) {
                width = Math.min(width, widthSize);
            }
        }
        // Measured at the content width, so an item whose text wraps gets its wrapped height.
        mItemHeight = measureItemHeight(width - horizontalPadding);
        // Five rows plus padding, e.g. 5 × 40 + 8 + 8 = 216, then fitted to the parent's limits.
        int height = mItemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    private int getItemHeight() {
        if (mItemHeight <= 0) {
            mItemHeight = measureItemHeight(getWidth() - getPaddingLeft() - getPaddingRight());
        }
        return mItemHeight;
    }

    private int measureItemHeight(int contentWidth) {
        View item = getItemView(0, mCurrentItem);
        if (item == null) {
            return mDefaultItemHeight;
        }
        int widthSpec = contentWidth > 0 ? MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        item.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return item.getMeasuredHeight() > 0 ? item.getMeasuredHeight() : mDefaultItemHeight;
    }

    /**
     * The adapter's view of item index, reusing the view last drawn in the same slot.
     */
    private View getItemView(int slot, int index) {
        int count = getItemsCount();
        if (count == 0 || index < 0 || index >= count) {
            return null;
        }
        // Passing the slot's cached view lets the adapter rebind it instead of inflating a new
        // one.
        View view = mViewAdapter.getItem(index, mItemViews[slot], mItemsParent);
        mItemViews[slot] = view;
        return view;
    }

    private int getContentHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        int itemHeight = getItemHeight();
        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        // Top of the centre row: with 200 px of content and 40 px items, 80 px below the top
        // padding.
        float centreTop = getPaddingTop() + (getContentHeight() - itemHeight) / 2f;

        int saveCount = canvas.save();
        canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom());
        // 7 / 2 = 3, so slots -3 to 3 are drawn around the current item.
        int half = mItemViews.length / 2;
        for (int i = -half; i <= half; i++) {
            int index = mCurrentItem + i;
            // On a cyclic wheel, neighbours wrap: on item 0 of 10, the row above shows item 9; a
            // non-cyclic wheel leaves such rows empty.
            if (mCyclic) {
                index = mod(index, count);
            } else if (index < 0 || index >= count) {
                continue;
            }
            View item = getItemView(i + half, index);
            if (item == null) {
                continue;
            }
            // These views are outside the view tree and get no layout pass of their own, so each
            // is sized to the row here.
            item.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
            item.layout(0, 0, contentWidth, itemHeight);
            canvas.save();
            // Row i sits i item heights from the centre row, shifted by the scroll offset.
            canvas.translate(getPaddingLeft(), centreTop + i * itemHeight + mScrollOffset);
            item.draw(canvas);
            canvas.restore();
        }
        canvas.restoreToCount(saveCount);

        // Drawn after the clip is restored; the two lines mark the top and bottom of the centre
        // row.
        canvas.drawLine(getPaddingLeft(), centreTop, getWidth() - getPaddingRight(), centreTop, mLinePaint);
        canvas.drawLine(getPaddingLeft(), centreTop + itemHeight, getWidth() - getPaddingRight(),
                centreTop + itemHeight, mLinePaint);
    }

    private static int mod(int value, int count) {
        // Java's % keeps the sign of the value, so a negative result is moved up: mod(-1, 5) gives
        // 4.
        int result = value % count;
        return result < 0 ? result + count : result;
    }
}
