/*
 * A dialog that asks Parse for the Feedback rows whose helperId is the given user. For each row it
 * then runs a second query for the UserProfile whose userId matches the row's wanter id, and
 * copies that profile's display name and picture URL onto the feedback. A Handler carries the UI
 * steps. Message 0 shows a loading dialog and message 1 hides it. Message 2 counts finished
 * profile lookups, and once all have returned it hides the loader and binds the list. An empty
 * result or a failed query shows the no-result text instead of the list.
 */
package io.fruitful.helpmebuy.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;

import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.Feedback;
import io.fruitful.helpmebuy.model.UserProfile;
import io.fruitful.helpmebuy.ui.me.profile.viewfeedbacks.FeedbackAdapter;
import io.fruitful.helpmebuy.utils.DialogLoading;
import io.fruitful.helpmebuy.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class ViewFeedBackDialog extends Dialog {
  private ListView mLvFeedback;
  private FeedbackAdapter mFeedbackAdapter;
  private Context mContext;
  private ArrayList<Feedback> mListFeedback;
  private TextView mTvNoResult;
  private String mUserId;
  private DialogLoading progressDialog;
  /**
   * mCount is the number of profile lookups that have finished, and mSizeOfFeedbacks is the number
   * started. The list is bound only when the two are equal.
   */
  private int mCount = 0;
  private int mSizeOfFeedbacks = 0;

  /**
   * The Handler is built without a Looper, so it runs its messages on the thread that constructs
   * the dialog. The codes are 0 to show the loader, 1 to hide it, and 2 to report one finished
   * lookup.
   */
  Handler handleUpdateDialog = new Handler() {
    public void handleMessage(Message msg) {
      switch (msg.what) {
      case 0:
        // The loading dialog is created lazily on the first show and reused after that.
        if (progressDialog == null) {
          progressDialog = new DialogLoading(mContext);
        }
        progressDialog.show();
        progressDialog.setCanceledOnTouchOutside(false);
        break;
      case 1:
        if (progressDialog != null && progressDialog.isShowing()) {
          progressDialog.dismiss();
        }
        break;
      case 2:
        // Show the list once every author profile lookup has finished
        if (mCount == mSizeOfFeedbacks) {
          if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
          }
          // With three feedbacks, the first two code-2 messages find mCount at 1 and 2 and do
          // nothing. The third finds 3 == 3 and builds the adapter over the whole list.
          mFeedbackAdapter = new FeedbackAdapter(mContext, mListFeedback);
          mLvFeedback.setAdapter(mFeedbackAdapter);
        }
        break;
      default:
        break;
      }
      super.handleMessage(msg);
    }
  };

  public ViewFeedBackDialog(Context context, String userId) {
    super(context);
    this.mContext = context;
    this.mUserId = userId;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A window feature must be requested before setContentView, or Android throws when it is
    // requested later.
    getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));

    setContentView(R.layout.layout_feedback);
    mLvFeedback = (ListView) findViewById(R.id.lvFeedback);
    mTvNoResult = (TextView) findViewById(R.id.tvNoResultFeedback);
    // Loading starts only after both views are found, because the query callbacks toggle their
    // visibility.
    initData();
  }

  private void initData() {

    ParseQuery<Feedback> feedbackParseQuery = Feedback.getQuery();
    // Only feedback whose helperId equals the user passed to the constructor is fetched.
    feedbackParseQuery.whereEqualTo("helperId", mUserId);
    // The loader is shown before the background query starts, so it covers the whole wait.
    handleUpdateDialog.sendEmptyMessage(0);
    feedbackParseQuery.findInBackground(new FindCallback<Feedback>() {

      @Override
      public void done(List<Feedback> listFeedback, ParseException e) {
        if (e == null) {
          // A null or empty result shows the no-result text, hides the list, and dismisses the
          // loader directly, since no lookups will send code 2.
          if (listFeedback == null || listFeedback.size() <= 0) {
            mTvNoResult.setVisibility(View.VISIBLE);
            mLvFeedback.setVisibility(View.GONE);
            handleUpdateDialog.sendEmptyMessage(1);
          } else {
            mTvNoResult.setVisibility(View.GONE);
            mLvFeedback.setVisibility(View.VISIBLE);
            mListFeedback = (ArrayList<Feedback>) listFeedback;
            // The expected count and the counter are reset before any lookup is launched, so code
            // 2 compares against this batch only.
            mSizeOfFeedbacks = mListFeedback.size();
            mCount = 0;
            // Each feedback starts its own background profile query, and the queries may complete
            // in any order.
            for (final Feedback item : mListFeedback) {
              ParseQuery<UserProfile> UserProfileParseQuery = UserProfile.getQuery();
              UserProfileParseQuery.whereEqualTo("userId", item.getWanterId());
              UserProfileParseQuery.getFirstInBackground(new GetCallback<UserProfile>() {
                @Override
                public void done(UserProfile userProfile, ParseException e) {
                  // Every completion is counted, including not-found and failed lookups, so the
                  // list still appears when some profiles are missing.
                  mCount++;
                  handleUpdateDialog.sendEmptyMessage(2);
                  // When no profile comes back, the feedback keeps whatever name and avatar fields
                  // it already had.
                  if (userProfile != null) {
                    item.setName(userProfile.getDisplayName());
                    // The avatar URL is copied only when the profile has a picture file.
                    if (userProfile.getProfilePicture() != null) {
                      item.setImageAvataUri(userProfile.getProfilePicture().getUrl());
                    }

                  }
                }
              });

            }
          }
        } else {
          // An error whose text contains "no result" is treated as an empty result and raises no
          // alert. Any other error raises a network alert. In both cases the no-result view is
          // shown and the loader is hidden.
          if (!e.toString().contains("no result")) {
            Utils.showAlert(mContext, mContext.getString(R.string.error),
                mContext.getString(R.string.connect_error_check_network),
                mContext.getString(R.string.title_ok));
          }
          mTvNoResult.setVisibility(View.VISIBLE);
          mLvFeedback.setVisibility(View.GONE);
          handleUpdateDialog.sendEmptyMessage(1);

        }
      }
    });
  }

}
