/*
 * Shows a full-width action sheet for a want, anchored at the bottom over a dimmed screen, with
 * rows to help the buyer, copy an offer, add or remove a favorite, report it, or cancel. A
 * favorite flag passed in the arguments picks which of the add and remove rows is visible. Each
 * action row calls the matching IActionSheet method when a listener was given and then dismisses
 * the sheet; cancel only dismisses.
 */
package io.fruitful.helpmebuy.ui.discover;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.ui.IActionSheet;

public class WantDialogFragment extends DialogFragment implements View.OnClickListener {

	private TextView mTvHelpBuyer;
	private TextView mTvCopyOffer;
	private TextView mTvAddToFavorite;
	private TextView mTvRemoveFavorite;
	private TextView mTvReportInppropriate;
	private TextView mTvCancelWant;
	/**
	 * Held only in this field, not in the arguments, so a fragment rebuilt by the system has no
	 * listener.
	 */
	private IActionSheet mIActionSheet;
	private boolean mIsFavorite;
	
	/**
	 * The framework re-creates fragments through this empty constructor.
	 */
	public WantDialogFragment() {
	}
	
	public WantDialogFragment(IActionSheet pIActionSheet) {
		this.mIActionSheet = pIActionSheet;
	}
	
	/**
	 * The favorite flag goes into the arguments so it survives re-creation, while the listener
	 * goes through the constructor.
	 */
	public static WantDialogFragment newInstance(boolean pIsFavorite, IActionSheet pIActionSheet) {
		WantDialogFragment pWantDialogFragment = null;
		Bundle args = new Bundle();
		args.putBoolean("isFavorite", pIsFavorite);
		pWantDialogFragment = new WantDialogFragment(pIActionSheet);
		pWantDialogFragment.setArguments(args);
		return pWantDialogFragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Style
		setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Dialog);
		// Rebuilt by the system (rotation or process restore) without its listener: close it.
		if (savedInstanceState != null) {
			dismiss();
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		Window window = getDialog().getWindow();
		WindowManager.LayoutParams windowParams = window.getAttributes();
		// 0.6 dims what lies behind the sheet on a scale where 0 is no dimming and 1 is fully
		// dark; full width and a transparent window background let the layout's own background
		// span the screen.
		windowParams.dimAmount = 0.6f;
		windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes((android.view.WindowManager.LayoutParams) windowParams);
		window.setBackgroundDrawableResource(android.R.color.transparent);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.layout_discover_want_dialog, container, false);		
		mTvHelpBuyer = (TextView) mView.findViewById(R.id.tvHelpBuyer);
		mTvCopyOffer = (TextView) mView.findViewById(R.id.tvCopyOffer);
		mTvAddToFavorite = (TextView) mView.findViewById(R.id.tvAddToFavorite);
		mTvRemoveFavorite = (TextView) mView.findViewById(R.id.tvRemoveFavorite);
		mTvReportInppropriate = (TextView) mView.findViewById(R.id.tvReportInppropriate);
		mTvCancelWant = (TextView) mView.findViewById(R.id.tvCancelWant);
		mTvHelpBuyer.setOnClickListener(this);
		mTvCopyOffer.setOnClickListener(this);
		mTvAddToFavorite.setOnClickListener(this);
		mTvRemoveFavorite.setOnClickListener(this);
		mTvReportInppropriate.setOnClickListener(this);
		mTvCancelWant.setOnClickListener(this);
		// The dialog already exists when the view is inflated, so its window can be positioned
		// here.
		setDialogPosition();
		Bundle args = getArguments();
		// Without arguments the flag stays false and the add row is shown.
		if (args != null) {
			mIsFavorite = args.getBoolean("isFavorite");
		}
		if (mIsFavorite) {
			mTvAddToFavorite.setVisibility(View.GONE);
			mTvRemoveFavorite.setVisibility(View.VISIBLE);
		} else {
			mTvRemoveFavorite.setVisibility(View.GONE);
			mTvAddToFavorite.setVisibility(View.VISIBLE);
		}
		return mView;
	}

	@Override
	public void onClick(View v) {
		// Every row except cancel forwards to the listener when there is one, and every row closes
		// the sheet.
		switch (v.getId()) {
		case R.id.tvHelpBuyer:
			if (mIActionSheet != null) {
			     mIActionSheet.onHelpBuyer();
			}
			dismiss();
			break;
			
		case R.id.tvCopyOffer:
			if (mIActionSheet != null) {
			    mIActionSheet.onCopyOffer();
		    }
			dismiss();
			break;
			
		case R.id.tvAddToFavorite:
			if (mIActionSheet != null) {
			    mIActionSheet.onAddToFavorite();
		    }
			dismiss();
			break;
			
		case R.id.tvRemoveFavorite:
			if (mIActionSheet != null) {
			    mIActionSheet.onRemoveFavorite();
		    }
			dismiss();
			break;
			
		case R.id.tvReportInppropriate:
			if (mIActionSheet != null) {
			    mIActionSheet.onReportInppropriate();
		    }
			dismiss();
			break;
			
		case R.id.tvCancelWant:
			dismiss();
			break;
		default:
			break;
		}
	}


	private void setDialogPosition() {
		Window mWindow = getDialog().getWindow();
		// Gravity pins the sheet to the bottom centre; the attributes are then written back
		// unchanged.
		mWindow.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);		
		WindowManager.LayoutParams params = mWindow.getAttributes();		
		mWindow.setAttributes(params);
	}

	private int dpToPx(int dp) {
		DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
		// Scales by screen density and truncates: 16 dp at density 2.0 gives 32 px, and 10 dp at
		// 1.5 gives 15 px.
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
		return px;
	}
}
