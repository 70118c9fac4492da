/*
 * Edits the offer price kept on the shared HMBApplication: either "you tell me" mode or a price
 * range with a start-from and an up-to bound, plus a currency label. onCreate registers this
 * instance on the application, and initLayout loads the saved mode, currency and bounds into the
 * views. Mode clicks are written to the application at once, but the bounds are only checked and
 * stored when leaving through back, which then calls quickWantActivity.doOfferPrice and finishes.
 * The focus and text listeners share mStartFromSelected so that a clear button shows only beside
 * the field being edited.
 */
package io.fruitful.helpmebuy.ui.quickwant;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.Currency;
import io.fruitful.helpmebuy.utils.LocalizationUtils;
import io.fruitful.helpmebuy.utils.Utils;

public class OfferPriceActivity extends Activity implements OnClickListener, TextWatcher, OnFocusChangeListener
{
    /**
     * Shared application object holding the price state; it is read in initLayout and written by
     * the mode clicks and the back path.
     */
    private HMBApplication mHMBApplication;

    //Layout Offer Price
    private ImageButton mBackImageButton;

    private RelativeLayout mKindOfCurrencyRelativeLayout;
    private LinearLayout   mYouTellMeLinearLayout;
    private LinearLayout   mPriceRangeLinearLayout;

    private RelativeLayout mStartFromRelativeLayout;
    private RelativeLayout mUpToRelativeLayout;

    private TextView       mDeleteStartFromTextView;
    private TextView       mDeleteUpToTextView;

    private EditText       mStartFromEditext;
    private EditText       mUptoEditext;

    private ImageView      mYouTellMeImageView;
    private ImageView      mPriceRangeImageView;

    private TextView       mYouTellMeTextView;
    private TextView       mPriceRangeTextView;
    
    private TextView       mCurrencyTextView;
    
    private LinearLayout   mBottomLinearLayout;

    /**
     * Set true when the start-from field gets a focus event and false for the up-to field. It
     * decides which clear button afterTextChanged may show, and it starts false, so before any
     * focus event only the up-to clear button can appear.
     */
    private boolean mStartFromSelected;

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so any locale change it makes is in place when the layout's
        // strings are loaded.
        LocalizationUtils.updateLanguage(OfferPriceActivity.this);
        // Window features must be requested before setContentView; Android throws if this comes
        // after the content is set.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_offerprice);

        this.mHMBApplication = HMBApplication.getInstance();
        // Lets other code reach this screen through the application; onDestroy clears it only if
        // it still points here.
        this.mHMBApplication.mOfferPriceActivity = this;
        this.initLayout();
    }

    private void initLayout ()
    {
        this.mBackImageButton = (ImageButton) this.findViewById(R.id.ibBack_layoutOfferPrice);
        this.mKindOfCurrencyRelativeLayout = (RelativeLayout) this.findViewById(R.id.kindOfCurency_activityOfferprice);
        this.mYouTellMeLinearLayout = (LinearLayout) this.findViewById(R.id.youTellMeLinearLayout_activityOfferPrice);
        this.mPriceRangeLinearLayout = (LinearLayout) this.findViewById(R.id.priceRangeLinearLayout_activityOfferPrice);

        this.mStartFromRelativeLayout = (RelativeLayout) this.findViewById(R.id.startFromRelativeLayout_layoutOfferPrice);
        this.mUpToRelativeLayout = (RelativeLayout) this.findViewById(R.id.upToRelativeLayout_layoutOfferPrice);

        this.mDeleteStartFromTextView = (TextView) this.findViewById(R.id.deleteFromTextView_activityOfferPrice);
        this.mDeleteUpToTextView = (TextView) this.findViewById(R.id.deleteToTextView_activityOfferPrice);

        this.mStartFromEditext = (EditText) this.findViewById(R.id.startFromEditext_layoutOfferPrice);
        this.mUptoEditext = (EditText) this.findViewById(R.id.upToEditext_layoutOfferPrice);

        this.mYouTellMeImageView = (ImageView) this.findViewById(R.id.youTellMeImageView_activityOfferPrice);
        this.mPriceRangeImageView = (ImageView) this.findViewById(R.id.priceRangeImageView_activityOfferPrice);

        this.mYouTellMeTextView = (TextView) this.findViewById(R.id.youTellMeTextView_activityOfferPrice);
        this.mPriceRangeTextView = (TextView) this.findViewById(R.id.priceRangeTextView_activityOfferPrice);
        
        this.mCurrencyTextView = (TextView) this.findViewById(R.id.currencyTextView_layoutOfferPrice);
        
        this.mBottomLinearLayout = (LinearLayout) this.findViewById(R.id.bottomLinearLayout_layoutOfferPrice);
        
        this.mStartFromEditext.addTextChangedListener(this);
        this.mUptoEditext.addTextChangedListener(this);

        this.mBackImageButton.setOnClickListener(this);
        this.mKindOfCurrencyRelativeLayout.setOnClickListener(this);
        this.mYouTellMeLinearLayout.setOnClickListener(this);
        this.mPriceRangeLinearLayout.setOnClickListener(this);
        this.mStartFromRelativeLayout.setOnClickListener(this);
        this.mUpToRelativeLayout.setOnClickListener(this);
        this.mDeleteUpToTextView.setOnClickListener(this);
        this.mDeleteStartFromTextView.setOnClickListener(this);
        this.mStartFromEditext.setOnFocusChangeListener(this);
        this.mUptoEditext.setOnFocusChangeListener(this);
        
        // With no stored currency the label keeps whatever text the layout gives it.
        if(this.mHMBApplication.getCurrency() != null)
        {
            this.mCurrencyTextView.setText(this.mHMBApplication.getCurrency().getValue());        
        }

        // Choosing the mode first also sets the bottom section's visibility. In price-range mode
        // the blanking in setPriceRangeSelected is undone by the setText calls below, which is why
        // zero bounds are blanked again afterwards.
        if(this.mHMBApplication.isYouTellMe())
        {
            this.setYouTellMeSelected();
        }
        else
        {
            this.setPriceRangeSelected();
        }
        
        this.mUptoEditext.setText(this.mHMBApplication.getUpto()+"");
        Double dStartFrom = this.mHMBApplication.getStartFrom();
        Double dUpTo = this.mHMBApplication.getUpto();
        // Whole numbers are shown without a decimal part: a stored 50.0 becomes "50", while 49.5
        // stays "49.5".
        if(Utils.checkDoubleIsInteger(dStartFrom))
        {
            this.mStartFromEditext.setText((int)dStartFrom.doubleValue()+"");
        }
        else
        {
            this.mStartFromEditext.setText(dStartFrom+"");
        }
        
        if(Utils.checkDoubleIsInteger(dUpTo))
        {
            this.mUptoEditext.setText((int)dUpTo.doubleValue()+"");
        }
        else
        {
            this.mUptoEditext.setText(dUpTo+"");
        }
        // A bound of 0 marks an unset side, since "you tell me" and an empty field both store 0.
        // Each such field is blanked rather than showing "0", so a one-sided range reopens as saved.
        if(!(this.mHMBApplication.isYouTellMe()))
        {
            if(this.mHMBApplication.getUpto() == 0)
            {
                this.mUptoEditext.setText("");
            }
            if(this.mHMBApplication.getStartFrom() == 0)
            {
                this.mStartFromEditext.setText("");
            }
        }
    }

    @Override
    public void onClick (View view)
    {
        // Every click listener registered in initLayout lands here and is told apart by view id.
        switch (view.getId())
        {
            case R.id.ibBack_layoutOfferPrice:
            // In "you tell me" mode the typed fields are ignored and both bounds are reset to 0.
            if(this.mHMBApplication.isYouTellMe())
            {
                this.mHMBApplication.setUpto(0.0);
                this.mHMBApplication.setStartFrom(0.0);
                // The result is passed on only when both a currency and the quick-want screen
                // exist; otherwise the values are still stored and the screen still closes.
                if(mHMBApplication.getCurrency() != null && mHMBApplication.quickWantActivity != null)
                {
                    mHMBApplication.quickWantActivity.doOfferPrice(this.mHMBApplication.getCurrency().getValue(), mHMBApplication.isYouTellMe(), this.getBaseContext());
                }
                this.finish();
            }
            else
            {
                // Trimming makes a field holding only spaces count as empty.
                String sUpto = this.mUptoEditext.getText().toString().trim();
                String sStartFrom = this.mStartFromEditext.getText().toString().trim();
                
                // A one-sided range passes these checks and its empty side is stored as 0. For
                // example, a start of 50 alone saves start 50 and up to 0, and reopens that way.
                if(sUpto.length()<1 && sStartFrom.length()<1)
                {
                    // With both sides empty an alert is shown and the screen stays open with
                    // nothing stored.
                    Utils.showAlert(OfferPriceActivity.this, OfferPriceActivity.this.getString(R.string.error), 
                            OfferPriceActivity.this.getString(R.string.one_field_can_be_empty), 
                            OfferPriceActivity.this.getString(R.string.title_ok));
                }
                else if(sUpto.length()>0 && sStartFrom.length()>0 && (Double.parseDouble(sUpto) <= Double.parseDouble(sStartFrom)))
                {
                   // upTo phai lon hon startFrom
                    Utils.showAlert(OfferPriceActivity.this, OfferPriceActivity.this.getString(R.string.error), 
                            OfferPriceActivity.this.getString(R.string.upto_larger_start_from), 
                            OfferPriceActivity.this.getString(R.string.title_ok));
                }
                else
                {
                    // Reached when at least one side is filled and, if both are, up-to is strictly
                    // larger: start 100 with up-to 100 is refused above, while 100 and 150 get
                    // here. An empty side becomes "0" because Double.parseDouble throws on an
                    // empty string.
                    if(sUpto.length()==0)
                    {
                        sUpto = "0";
                    }
                    if(sStartFrom.length()==0)
                    {
                        sStartFrom = "0";
                    }
                    // Bounds are stored only here, after the checks, so a refused input leaves the
                    // saved bounds as they were.
                    this.mHMBApplication.setUpto(Double.parseDouble(sUpto));
                    this.mHMBApplication.setStartFrom(Double.parseDouble(sStartFrom));
                    if(mHMBApplication.getCurrency() != null && mHMBApplication.quickWantActivity != null)
                    {
                        // The bounds are not arguments; they are the values just stored on the
                        // application.
                        mHMBApplication.quickWantActivity.doOfferPrice(this.mHMBApplication.getCurrency().getValue(), mHMBApplication.isYouTellMe(), this.getBaseContext());
                    }
                    this.finish();
                }
            }
                break;
            case R.id.kindOfCurency_activityOfferprice:
                // This screen is not finished, so it stays underneath while a currency is picked.
                Intent i = new Intent(OfferPriceActivity.this, CurrencyActivity.class);
                this.startActivity(i);
                break;
            case R.id.youTellMeLinearLayout_activityOfferPrice:
                // The mode is saved at once, unlike the bounds, so it stays changed even if the
                // range is later refused on back.
                this.setYouTellMeSelected();
                this.mHMBApplication.setYouTellMe(true);
                break;
            case R.id.priceRangeLinearLayout_activityOfferPrice:
                this.setPriceRangeSelected();
                this.mHMBApplication.setYouTellMe(false);
                break;
            case R.id.deleteFromTextView_activityOfferPrice:
                // Clearing the text also fires afterTextChanged; the button is hidden here
                // directly as well.
                this.mStartFromEditext.setText("");
                this.mDeleteStartFromTextView.setVisibility(View.GONE);
                break;
            case R.id.deleteToTextView_activityOfferPrice:
                this.mUptoEditext.setText("");
                this.mDeleteUpToTextView.setVisibility(View.GONE);
                break;

            default:
                break;
        }
    }

    /**
     * Highlights the "you tell me" option and hides the bottom section. The range fields keep
     * their text, so it can show again when the user switches back.
     */
    private void setYouTellMeSelected ()
    {
        this.mYouTellMeLinearLayout.setBackgroundResource(R.drawable.round_group_offer_price_selected);
        this.mPriceRangeLinearLayout.setBackgroundResource(R.drawable.round_group_offer_price);
        this.mYouTellMeImageView.setImageResource(R.drawable.check_active);
        this.mPriceRangeImageView.setImageResource(R.drawable.check_inactive);
        this.mYouTellMeTextView
                .setTextColor(this.getResources().getColor(R.color.text_offer_price_selected));
        this.mPriceRangeTextView.setTextColor(this.getResources().getColor(R.color.text_offer_price));
        
        this.mBottomLinearLayout.setVisibility(View.GONE);
    }

    /**
     * Mirror of setYouTellMeSelected: highlights the range option and shows the bottom section.
     */
    private void setPriceRangeSelected ()
    {
        this.mYouTellMeLinearLayout.setBackgroundResource(R.drawable.round_group_offer_price);
        this.mPriceRangeLinearLayout.setBackgroundResource(R.drawable.round_group_offer_price_selected);
        this.mYouTellMeImageView.setImageResource(R.drawable.check_inactive);
        this.mPriceRangeImageView.setImageResource(R.drawable.check_active);
        this.mYouTellMeTextView.setTextColor(this.getResources().getColor(R.color.text_offer_price));
        this.mPriceRangeTextView
                .setTextColor(this.getResources().getColor(R.color.text_offer_price_selected));
        
        this.mBottomLinearLayout.setVisibility(View.VISIBLE);
        // This checks the stored bounds, not the typed text: a side stored as 0 is unset, and what
        // is typed in its field is wiped on switching to price range.
        if(this.mHMBApplication.getUpto() == 0)
        {
            this.mUptoEditext.setText("");;
        }
        if(this.mHMBApplication.getStartFrom() == 0)
        {
            this.mStartFromEditext.setText("");
        }
    }

    /**
     * Empty; TextWatcher requires it, and only afterTextChanged is used.
     */
    @Override
    public void beforeTextChanged (CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged (CharSequence s, int start, int before, int count)
    {
    }

    /**
     * One watcher serves both fields, so each edit re-evaluates both clear buttons and ignores s.
     * For example, with focus on start-from holding "20", the start-from button shows and the
     * up-to button hides whatever up-to holds.
     */
    @Override
    public void afterTextChanged (Editable s)
    {
        if(this.mStartFromEditext.getText().toString().trim().length()>0 && this.mStartFromSelected == true)
        {
            this.mDeleteStartFromTextView.setVisibility(View.VISIBLE);
        }
        else
        {
            this.mDeleteStartFromTextView.setVisibility(View.GONE);
        }
        
        if(this.mUptoEditext.getText().toString().trim().length()>0 && this.mStartFromSelected != true)
        {
            this.mDeleteUpToTextView.setVisibility(View.VISIBLE);
        }
        else{
            this.mDeleteUpToTextView.setVisibility(View.GONE);
        }
    }

    /**
     * hasFocus is not read, so a focus event of either kind, gained or lost, marks that field as
     * the selected one.
     */
    @Override
    public void onFocusChange (View v, boolean hasFocus)
    {
        switch (v.getId())
        {
            case R.id.startFromEditext_layoutOfferPrice:
                // Hides the other field's clear button and shows this field's button only if it
                // has text; hiding it for empty text is left to afterTextChanged.
                this.mDeleteUpToTextView.setVisibility(View.GONE);

                if(this.mStartFromEditext.getText().toString().trim().length()>0)
                {
                    this.mDeleteStartFromTextView.setVisibility(View.VISIBLE);
                }
                this.mStartFromSelected = true;
                break;
            case R.id.upToEditext_layoutOfferPrice:
                this.mDeleteStartFromTextView.setVisibility(View.GONE);

                if(this.mUptoEditext.getText().toString().trim().length()>0)
                {
                    this.mDeleteUpToTextView.setVisibility(View.VISIBLE);
                }
                
                this.mStartFromSelected = false;
                break;

            default:
                break;
        }
    }
    
    /**
     * Changes only the label; the currency sent on back is read from the application, not from
     * this text.
     */
    public void doSelectCurrency(Currency currency){
        this.mCurrencyTextView.setText(currency.getValue());
    }
    
    @Override
    protected void onDestroy ()
    {
        // Clears the reference only if it still points here, so destroying an older instance does
        // not unset a newer one that registered itself.
        if(this.mHMBApplication != null && this.mHMBApplication.mOfferPriceActivity == this)
        {
            this.mHMBApplication.mOfferPriceActivity = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed ()
    {
        // The Back key leaves the way the on-screen back button does, with the same checks.
        this.onClick(this.mBackImageButton);
    }
}
