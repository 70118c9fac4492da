/*
 * Shows a bottom-anchored dialog that shares a purchase order by e-mail. The order, its product
 * list, a time string and the context all come through the five-argument constructor. Tapping the
 * e-mail row formats the order, its products and, if the order asks for it, the chat history into
 * one HTML string. CreateHtmlTask writes that string into the cache directory, and onHtmlCreated
 * then opens an e-mail chooser addressed to the order's receiver with the file attached. A copy
 * rebuilt from saved state has none of these inputs and dismisses itself in onCreate. onCreateView
 * positions the window, and onStart sets its width, dim and animation.
 */
package io.fruitful.helpmebuy.ui.mywant.placeorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.ChatMessage;
import io.fruitful.helpmebuy.model.Help;
import io.fruitful.helpmebuy.model.ProductItem;
import io.fruitful.helpmebuy.model.PurchaseOrder;
import io.fruitful.helpmebuy.socialshare.SharingHandler;
import io.fruitful.helpmebuy.utils.ChatUtils;
import io.fruitful.helpmebuy.utils.CreateHtmlTask;
import io.fruitful.helpmebuy.utils.HtmlFile;
import io.fruitful.helpmebuy.utils.TimeUtils;

import java.util.ArrayList;

/**
 * The type Place order dialog fragment.
 */
public class PlaceOrderDialogFragment extends DialogFragment implements View.OnClickListener, CreateHtmlTask.OnTaskFinishedListener {

    private static final String TAG = "DialogFragment";
    private static final String KEY_CONTENT = "DialogFragment:Content";

    private IPurchaseOrder mIPurchaseOrder;
    private Context mContext;
    private LinearLayout mLnPrintPurchaseOrder;
    private LinearLayout mLnEmailPurchaseOrder;
    /**
     * Text placed in the mail as the order's time detail; it is HTML-escaped before use.
     */
    private String mTimeDetail;

    private String mTotal;
    private String mListStringItem;
    private Help mHelp;
    private String mDescriptionAndChatRecord;
    private ArrayList<ProductItem> mListProduct;
    /**
     * Source of every order field in the mail, and of the receiver address for the e-mail intent.
     */
    private PurchaseOrder mPurchaseOder;

    private SharingHandler mSharingHandler;

    /**
     * Instantiates a new Place order dialog fragment.
     */
    public PlaceOrderDialogFragment() {
    }

    /**
     * Instantiates a new Place order dialog fragment.
     *
     * @param iPurchaseOrder the i purchase order
     * @param purchaseOder   the purchase oder
     * @param listProduct    the list product
     * @param context        the context
     * @param timeDetail     the time detail
     */
    @SuppressLint("ValidFragment")
    public PlaceOrderDialogFragment(IPurchaseOrder iPurchaseOrder, PurchaseOrder purchaseOder,
                                    ArrayList<ProductItem> listProduct, Context context, String timeDetail) {
        // Only this constructor fills the fields; the empty one leaves them null.
        this.mListProduct = listProduct;
        this.mPurchaseOder = purchaseOder;
        mContext = context;
        mHelp = HMBApplication.getInstance().getHelpMyWant();
        mIPurchaseOrder = iPurchaseOrder;
        mTimeDetail = timeDetail;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A frameless style, so the layout's own background and the transparent window set in
        // onStart make up the whole look.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Dialog);
        // Rebuilt by the system (rotation or process restore) without
        // its order, products and context: close it.
        if (savedInstanceState != null) {
            dismiss();
        }

        mSharingHandler = new SharingHandler(mContext);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window attributes are applied in onStart, because the dialog's window is ready by
        // then.
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // The screen behind is dimmed to 60 percent, and the dialog spans the full width.
        params.dimAmount = 0.6f;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;

        // define animation
        params.windowAnimations = R.style.DialogAnimation;
        window.setAttributes(params);
        window.setBackgroundDrawableResource(android.R.color.transparent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_purchase_oder, container, false);
        // getDialog() already returns the dialog when onCreateView runs, so gravity can be set
        // here.
        setDialogPosition();

        mLnEmailPurchaseOrder = (LinearLayout) view.findViewById(R.id.lnEmailPurchaseOrder);
        mLnPrintPurchaseOrder = (LinearLayout) view.findViewById(R.id.lnPrintPurchaseOrder);

        mLnPrintPurchaseOrder.setOnClickListener(this);
        mLnEmailPurchaseOrder.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.lnEmailPurchaseOrder:
                String formatHtmlEmail = formatEmail();
                // The HTML is built on the click, but the file is written by the task; its result
                // arrives in onHtmlCreated.
                CreateHtmlTask htmlTask = new CreateHtmlTask(getActivity().getCacheDir(), this);
                htmlTask.execute(formatHtmlEmail);
                break;
            default:
                break;
        }
    }

    @Override
    public void onHtmlCreated(HtmlFile htmlFile) {
        // Only a file that reports itself valid is sent; any other result gives a short toast.
        if (htmlFile.isValid()) {
            Uri fileUri = htmlFile.getFilePath();
            // The subject is filled from the first product's name, so this needs at least one
            // product in mListProduct.
            String subject = String.format(mContext.getString(R.string.title_email_invoice),
                    mListProduct.get(0).getProducName());
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/html");
            // EXTRA_EMAIL takes an array of addresses; here it holds just the receiver's.
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mPurchaseOder.getReceiverEmail()});
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, mContext.getString(R.string.body_email_invoice));
            intent.putExtra(Intent.EXTRA_STREAM, fileUri);
            // The chooser lets the user pick any app that handles text/html sends.
            mContext.startActivity(Intent.createChooser(intent, "Email:"));
        } else {
            Toast.makeText(mContext, "Something went wrong!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sets dialog position.
     */
    private void setDialogPosition() {
        Window window = getDialog().getWindow();
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        WindowManager.LayoutParams params = window.getAttributes();

        window.setAttributes(params);
    }

    /**
     * Converts density-independent pixels to pixels using the activity's display metrics,
     * truncated to an int; for example, 10 dp at a density of 1.5 gives 15.
     */
    private int dpToPx(int intDP) {
        Resources r = getActivity().getResources();
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                intDP, r.getDisplayMetrics());

        return px;
    }

    private String formatEmail() {

        // Each text field is HTML-escaped before it goes into the HTML template. Numbers are not,
        // since the template's format specifiers print them.
        String number = escapeHtml(mPurchaseOder.getPONumber());
        String nameWanter = escapeHtml(mPurchaseOder.getReceiverName());
        String nameHelper = escapeHtml(mPurchaseOder.getShipperName());
        String address = escapeHtml(mPurchaseOder.getShippingAddress());
        double subTotal = mPurchaseOder.getSubTotalFee();
        double shipping = mPurchaseOder.getShippingFee();
        double service = mPurchaseOder.getServiceFee();
        double total = mPurchaseOder.getTotalFee();
        String description = escapeHtml(mPurchaseOder.getDescription());
        boolean isChatRecord = mPurchaseOder.getIncludeChatRecords();
        String currencyCode = escapeHtml(mPurchaseOder.getCurrency());

        // The rows are built again on every tap, so a second e-mail lists each product once.
        mListStringItem = "";
        // A null or empty list leaves the items section empty.
        if (mListProduct != null) {
            if (mListProduct.size() > 0) {
                for (int i = 0; i < mListProduct.size(); i++) {
                    ProductItem item = mListProduct.get(i);
                    // Each product fills the item template with its name, quantity, the currency,
                    // the unit price, the currency again and the line amount; for example, 2 at
                    // 3.5 gives an amount of 7.0.
                    mListStringItem += String.format(getResources().getString(R.string.mail_purchase_oder_items), escapeHtml(item.getProducName()), item.getQuantity(), currencyCode, item.getUnitPrice(), currencyCode, item.getQuantity() * item.getUnitPrice());
                }
            }
        }

        String mailChatRecord = "";
        // With chat records off, the template gets the fixed no-chat-record string instead.
        if (mPurchaseOder.getIncludeChatRecords()) {
            ArrayList<ChatMessage> mListChatMessage = HMBApplication.getInstance().getChatMessages();
            // The current user's id is compared with the wanter's id so that status messages are
            // worded for the right side.
            String userId = HMBApplication.getInstance().mHMBPref.getObjectIdUser();
            for (ChatMessage msg : mListChatMessage) {
                Log.i("HMB message type", msg.getMessageType() + "");
                // 1: text message, 2: photo, 5: status change
                switch (msg.getMessageType()) {
                    case 1:
                        mailChatRecord += String.format(getString(R.string.mail_chat_text), escapeHtml(msg.getSenderName()), escapeHtml(msg.getContent()));
                        break;
                    case 2:
                        mailChatRecord += String.format(getString(R.string.mail_chat_image), escapeHtml(msg.getSenderName()));
                        break;
                    case 5:
                        // ChatUtils.stateMessage receives the wanter and helper display names, the
                        // new status, its subrecord and whether the current user is the wanter.
                        String message = ChatUtils.stateMessage(getActivity(),
                                mHelp.getWanterDisplayName(),
                                mHelp.getHelperDisplayName(),
                                msg.getNewStatus(), msg.getStatusSubrecord(),
                                mHelp.getWanterId().equals(userId));
                        mailChatRecord += String.format(getString(R.string.mail_chat_status_change), escapeHtml(message), escapeHtml(TimeUtils.getDateFromAutoTimeZone(msg.getCreatedAt(), "d MMM yyyy - hh:mm aa")));
                        break;
                    default:
                        break;
                }
            }
            mTotal += mailChatRecord;
        } else {
            mailChatRecord = getString(R.string.mail_no_chat_record);
        }


        // The template gets, in order: PO number, time detail, helper name, wanter name, address,
        // item rows, then four currency and amount pairs (subtotal, shipping, service, total), the
        // description and the chat section. This call replaces whatever mTotal held before.
        mTotal = String.format(getResources().getString(R.string.mail_purchase_order), number, escapeHtml(mTimeDetail), nameHelper, nameWanter,
                address, mListStringItem, currencyCode, subTotal, currencyCode, shipping, currencyCode, service, currencyCode, total, description, mailChatRecord);

        // The returned string is the whole HTML body that CreateHtmlTask writes to the file.
        return mTotal;
    }

    private static String escapeHtml(String text) {
        // Null becomes empty, so String.format prints nothing for it.
        return text == null ? "" : TextUtils.htmlEncode(text);
    }

}
