/*
 * Shows a purchase order screen. onCreateView inflates the layout, binds its views and fills an
 * expandable list with three fixed product items through AdapterPurchaseOder. When the fragment
 * becomes visible, setUserVisibleHint installs a custom action bar. Its back and share buttons,
 * like the accept and reject buttons, all report to the single onClick handler. Share opens
 * PlaceOrderDialogFragment with this fragment as its IPurchaseOrder callback and the same product
 * list, so onCreateView must have run before share is pressed.
 */
package io.fruitful.helpmebuy.ui.myhelp.placeorder;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.ProductItem;
import io.fruitful.helpmebuy.model.PurchaseOrder;
import io.fruitful.helpmebuy.ui.BaseSherlockFragment;
import io.fruitful.helpmebuy.ui.IBackFragment;
import io.fruitful.helpmebuy.ui.mywant.placeorder.AdapterPurchaseOder;
import io.fruitful.helpmebuy.ui.mywant.placeorder.IPurchaseOrder;
import io.fruitful.helpmebuy.ui.mywant.placeorder.PlaceOrderDialogFragment;
import io.fruitful.helpmebuy.widgets.ExpandableHeightListView;

import java.util.ArrayList;

public final class PurchaseOderFragment extends BaseSherlockFragment implements
		View.OnClickListener, IPurchaseOrder {

	private IPurchaseOrder mIPurchaseOrder;
	private static final String KEY_CONTENT = "PurchaseOderFragment:Content";

	/**
	 * Used as the fragment manager tag when the place-order dialog is shown.
	 */
	private static final String TAG = "PurchaseOderFragment";

	private PlaceOrderDialogFragment mPlaceOrderDialogFragment;
	private PurchaseOrder mPurcharOrder;

	private TextView mTvAccountNameOne;
	private TextView mTvAcountNameTwo;
	private TextView mTvAddressTwo;
	private TextView mTvDescription;
	private TextView mTvChatRecord;
	private TextView mTvTimeOfOrder;
	private TextView mTvTimeOfDealAcceptance;
	private ExpandableHeightListView mLvPurchaseOder;
	private Button mBtnAccept;
	private Button mBtnReject;
	private AdapterPurchaseOder mAdapterPurchaseOder;
	/**
	 * One list instance is shared by the list adapter and the dialog opened from share, so a
	 * change to it is seen by both.
	 */
	private ArrayList<ProductItem> mListProduct;
	


	public static PurchaseOderFragment newInstance() {
		return new PurchaseOderFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lets the fragment take part in the options menu of the hosting activity.
		setHasOptionsMenu(true);
		// Runs during onCreate, before any view exists, so initControl must not touch the views
		// bound in onCreateView.
		initControl();
	}


	@Override
	protected void initControl() {
		super.initControl();
		
		getArguments();

		// Sets the back callback held by the base class, so a back request handled there ends in
		// backToFragmentPrevious.
		mIBackFragment = new IBackFragment() {

			@Override
			public void onBackFragment() {

				backToFragmentPrevious();
			}
		};
		
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.layout_purchase_oder, container, false);
		mTvAccountNameOne =(TextView) rootView.findViewById(R.id.tvAccountNameOne_purchaseOder);
		mTvAcountNameTwo =(TextView) rootView.findViewById(R.id.tvAccountNameTwo_purchaseOder);
		mTvAddressTwo =(TextView) rootView.findViewById(R.id.tvAddressTwo_purchaseOder);
		mTvDescription =(TextView) rootView.findViewById(R.id.tvDescription_purchaseOder);
		mTvChatRecord =(TextView) rootView.findViewById(R.id.tvChatRecord_purchaseOder);
		mTvTimeOfOrder =(TextView) rootView.findViewById(R.id.tvTimeOfOrder);
		mTvTimeOfDealAcceptance =(TextView) rootView.findViewById(R.id.tvTimeOfAcceptance);
		
		mLvPurchaseOder = (ExpandableHeightListView) rootView.findViewById(R.id.lvPurchaseOder);
		mBtnAccept =(Button) rootView.findViewById(R.id.btnAccept_purchaseOder);
		mBtnReject =(Button) rootView.findViewById(R.id.btnReject_purchaseOder);
		mBtnReject.setOnClickListener(this);
		mBtnAccept.setOnClickListener(this);
		
		// A new list is built each time the view is created, so recreating the view resets the
		// products to these three items.
		mListProduct = new ArrayList<ProductItem>();
		mListProduct.add(new ProductItem("product name product name", 100, 1000L));
		mListProduct.add(new ProductItem("product name product name product name", 100, 1000L));
		mListProduct.add(new ProductItem("product name product name product name", 100, 1000L));
		// The adapter is built with mActivity from the base class, so the fragment must be
		// attached when this runs.
		mAdapterPurchaseOder = new AdapterPurchaseOder(mActivity, mListProduct);
		mLvPurchaseOder.setAdapter(mAdapterPurchaseOder);
		mLvPurchaseOder.setExpanded(true);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		

	}
	
	 @Override
	    public void setUserVisibleHint(boolean isVisibleToUser) {
	        super.setUserVisibleHint(isVisibleToUser);
	        // Runs only when the fragment becomes visible. Each time, it inflates a fresh action
	        // bar view in place of the previous custom one.
	        if (isVisibleToUser) {
	        	 View actionBarView = mActivity.getLayoutInflater().inflate(R.layout.layout_actionbar_purchase_oder, null);
				 mActionBar.setCustomView(actionBarView);
				 // Passing this single flag replaces every display option, so the action bar shows
				 // only the custom view and not its title or home parts.
				 mActionBar.setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM);
			     ImageButton ibBack =(ImageButton) actionBarView.findViewById(R.id.ibBack);
			     ImageButton ibShare =(ImageButton) actionBarView.findViewById(R.id.ibShare);
			     ibBack.setOnClickListener(this);
			     ibShare.setOnClickListener(this);
	            
	        }
	    }


	private void backToFragmentPrevious() {
		
	}



	@Override
	public void onClick(View v) {
		// A single handler serves the accept, reject, back and share buttons and tells them apart
		// by view id.
		switch (v.getId()) {
		case R.id.btnAccept_purchaseOder:
			
			
			break;

		case R.id.btnReject_purchaseOder:
			
			break;
		case R.id.ibBack:
			if(getActivity() != null)
				backToFragmentPrevious();
			// without an activity there is nothing to go back from
			break;
			
		case R.id.ibShare:
			
			
			// This fragment is passed as the dialog's IPurchaseOrder, so the dialog's purchase
			// action arrives in doPurchaseOrder below.
			PlaceOrderDialogFragment dl = new PlaceOrderDialogFragment(this, mPurcharOrder, mListProduct,
					mActivity, "");
			FragmentManager fmChatFragment = getActivity()
					.getSupportFragmentManager();
			dl.show(fmChatFragment, TAG);
			
			break;
			
		default:
			break;
		}
		
		
	}



	@Override
	public void doPurchaseOrder() {
		
		
	}
	
}
