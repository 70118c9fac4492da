/*
 * Bottom-anchored dialog that turns a purchase order, its product lines and optionally the current
 * chat history into an HTML e-mail. The caller supplies order, products, context and a time text
 * through the constructor. Tapping the e-mail row builds the HTML with formatEmail, CreateHtmlTask
 * writes it under the activity's cache directory, and onHtmlCreated attaches the resulting file to
 * an ACTION_SEND chooser. Order and chat text passes through htmlText before it is placed into the
 * string-resource templates.
 */
package io.fruitful.helpmebuy.ui.myhelp.placeorder;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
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
import io.fruitful.helpmebuy.ui.mywant.placeorder.IPurchaseOrder;
import io.fruitful.helpmebuy.utils.ChatUtils;
import io.fruitful.helpmebuy.utils.CreateHtmlTask;
import io.fruitful.helpmebuy.utils.HtmlFile;
import io.fruitful.helpmebuy.utils.TimeUtils;

import java.util.ArrayList;

/**
 * Acts as its own click handler and as the CreateHtmlTask callback, so the finished file comes
 * back to onHtmlCreated.
 */
public class PlaceOrderDialogFragment extends DialogFragment implements View.OnClickListener,
        CreateHtmlTask.OnTaskFinishedListener{

    private static final String KEY_CONTENT = "DialogFragment:Content";

    private static final String TAG = "DialogFragment";
    private String mDescriptionAndChatRecord;
    private IPurchaseOrder mIPurchaseOrder;

    private SharingHandler mSharingHandler;

    private LinearLayout mLnEmailPurchaseOrder;
    private LinearLayout mLnPrintPurchaseOrder;
    private PurchaseOrder mPurchaseOder;
    private ArrayList<ProductItem> mListProduct;
    private Help mHelp;
    private Context mContext;
    private String mListStringItem, mTotal;
    private String mTimeDetail;

    /**
     * The system calls this no-argument form when it re-creates the fragment; such an instance
     * carries no order data, which onCreate handles.
     */
    public PlaceOrderDialogFragment() {

    }

    /**
     * All state arrives through these arguments rather than a Bundle, and the help record is read
     * from the application singleton once, at construction.
     */
    public PlaceOrderDialogFragment(IPurchaseOrder iPurchaseOrder, PurchaseOrder poData, ArrayList<ProductItem> lstProduct, Context context, String timeDetail) {
        mListProduct = lstProduct;
        mPurchaseOder = poData;
        mContext = context;
        mHelp = HMBApplication.getInstance().getHelpMyHelp();
        mIPurchaseOrder = iPurchaseOrder;
        mTimeDetail = timeDetail;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No frame is drawn, and onStart also clears the window background, so only the inflated
        // layout's own drawing is visible.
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
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // A dimAmount of 0.6 darkens the screen behind the dialog to 60 percent, and MATCH_PARENT
        // lets the panel span the full width.
        params.dimAmount = 0.6F;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.windowAnimations = R.style.DialogAnimation;
        window.setAttributes((android.view.WindowManager.LayoutParams) params);
        window.setBackgroundDrawableResource(android.R.color.transparent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_purchase_oder, container, false);

        // Anchors the window to the bottom edge; with the full width set in onStart it reads as a
        // bottom panel.
        setDialogPosition();
        mLnEmailPurchaseOrder = (LinearLayout) view.findViewById(R.id.lnEmailPurchaseOrder);
        mLnPrintPurchaseOrder = (LinearLayout) view.findViewById(R.id.lnPrintPurchaseOrder);

        mLnPrintPurchaseOrder.setOnClickListener(this);
        mLnEmailPurchaseOrder.setOnClickListener(this);
        return view;
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lnEmailPurchaseOrder:
                String input = formatEmail();

                // The HTML text is built here, and the file is written into the app cache
                // directory by the task, whose result arrives at onHtmlCreated.
                CreateHtmlTask task = new CreateHtmlTask(getActivity().getCacheDir(), this);
                task.execute(input);
                break;
            default:
                break;
        }
    }

    public void onHtmlCreated(HtmlFile htmlFile) {
        if (htmlFile.isValid()) {
            Uri filePath = htmlFile.getFilePath();

            // The subject template is filled with the first product's name, so this path expects
            // at least one product in the list.
            final String subject = String.format(mContext.getString(R.string.title_email_invoice), mListProduct.get(0).getProducName());
            Intent shareIntent = new Intent(Intent.ACTION_SEND);

            shareIntent.setType("text/html");

            // EXTRA_EMAIL requires a String array, even for a single recipient.
            shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mPurchaseOder.getReceiverEmail()});

            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            shareIntent.putExtra(Intent.EXTRA_TEXT, mContext.getString(R.string.body_email_invoice));

            // EXTRA_STREAM carries the cached HTML file's Uri, so the mail app adds it as an
            // attachment.
            shareIntent.putExtra(Intent.EXTRA_STREAM, filePath);
            mContext.startActivity(Intent.createChooser(shareIntent, "Email:"));
        } else {
            // handle error
            Toast.makeText(mContext, "Something went wrong!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sets the dialog's position on the screen.
     */
    private void setDialogPosition() {
        Window window = getDialog().getWindow();
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

        WindowManager.LayoutParams params = window.getAttributes();
        window.setAttributes((android.view.WindowManager.LayoutParams) params);
    }

    /**
     * Turn dp value into pixels
     */
    private int dpToPx(int dp) {
        DisplayMetrics metrics =
                getActivity().getResources().getDisplayMetrics();
        // The float result is truncated by the int cast; at density 2.0, 16 dp gives 32 px, and
        // 1.5 × 15 = 22.5 becomes 22.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    /**
     * Escapes text for the HTML template, so "A & B" becomes "A &amp; B" and markup typed by users
     * cannot break the mail layout.
     */
    private static String htmlText(String text) {
        // A null value becomes empty, so String.format prints nothing for it.
        return text == null ? "" : TextUtils.htmlEncode(text);
    }

    private String formatEmail() {
        String poNumber = htmlText(mPurchaseOder.getPONumber());
        String receiverName = htmlText(mPurchaseOder.getReceiverName());
        String shipperName = htmlText(mPurchaseOder.getShipperName());
        String shippingAddress = htmlText(mPurchaseOder.getShippingAddress());
        // Amounts are passed to String.format as numbers without escaping.
        double subTotal = mPurchaseOder.getSubTotalFee();
        double shippingFee = mPurchaseOder.getShippingFee();
        double serviceFee = mPurchaseOder.getServiceFee();
        double total = mPurchaseOder.getTotalFee();

        String description = htmlText(mPurchaseOder.getDescription());
        mPurchaseOder.getIncludeChatRecords();
        String currency = htmlText(mPurchaseOder.getCurrency());

        // Start the item list afresh so repeated e-mails don't repeat items
        mListStringItem = "";
        if (mListProduct != null && mListProduct.size() > 0) {
            for (int i = 0; i < mListProduct.size(); i++) {
                ProductItem item = mListProduct.get(i);
                // Each row fills the item template with name, quantity, currency, unit price,
                // currency and line amount; for example, quantity 2 at 3.5 gives an amount of 7.0.
                mListStringItem += String.format(getResources().getString(R.string.mail_purchase_oder_items), htmlText(item.getProducName()), item.getQuantity(), currency, item.getUnitPrice(), currency, item.getQuantity() * item.getUnitPrice());
            }
        }

        String chatRecordString = "";
        if (mPurchaseOder.getIncludeChatRecords()) {
            ArrayList<ChatMessage> messageList = HMBApplication.getInstance().getChatMessages();
            // Compared with the help's wanter id so the status text is phrased from the current
            // user's side.
            String userId = HMBApplication.getInstance().mHMBPref.getObjectIdUser();
            for (ChatMessage message : messageList) {
                Log.i("HMB message type", "" + message.getMessageType());
                // Only types 1, 2 and 5 produce mail lines; every other message type is left out
                // of the record.
                switch (message.getMessageType()) {
                    case 1: //text message
                        chatRecordString += String.format(getString(R.string.mail_chat_text),
                                htmlText(message.getSenderName()), htmlText(message.getContent()));
                        break;
                    case 2: // Image message
                        chatRecordString += String.format(getString(R.string.mail_chat_image),
                                htmlText(message.getSenderName()));
                        break;
                    case 5: // Status change
                        // The last argument is true when the signed-in user is the wanter of this
                        // help.
                        String messString = ChatUtils.stateMessage(getActivity(), mHelp.getWanterDisplayName(),
                                mHelp.getHelperDisplayName(), message.getNewStatus(), message.getStatusSubrecord(),
                                mHelp.getWanterId().equals(userId));
                        chatRecordString += String.format(getString(R.string.mail_chat_status_change),
                                htmlText(messString), htmlText(TimeUtils.getDateFromAutoTimeZone(message.getCreatedAt(), "d MMM yyyy - hh:mm aa")));
                        break;
                    default:
                        break;
                }
            }
        } else {
            // Without chat records, a fixed resource text replaces the history section.
            chatRecordString = getString(R.string.mail_no_chat_record);
        }

        // The sixteen arguments must follow the template's placeholder order; the item list and
        // chat record are not escaped again because they were built from escaped parts inside HTML
        // templates.
        mTotal = String.format(getString(R.string.mail_purchase_order),
                poNumber, htmlText(mTimeDetail),
                shipperName, receiverName,
                shippingAddress, mListStringItem, currency, subTotal,
                currency, shippingFee, currency, serviceFee, currency, total, description, chatRecordString);
        return mTotal;
    }
}
