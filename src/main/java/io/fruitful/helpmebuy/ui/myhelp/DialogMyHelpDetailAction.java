package io.fruitful.helpmebuy.ui.myhelp;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.ui.IActionMyHelp;

/**
 * Action sheet of a want seen by its helper (DetailMyHelpFragment's share button). The helper
 * cannot edit, cancel or suspend someone else's want, so the sheet offers copying it into a new
 * want of one's own (IActionMyHelp.onCopyWant); closing the sheet reports onCancelWant.
 */
public class DialogMyHelpDetailAction extends DialogFragment implements View.OnClickListener {

	private IActionMyHelp mIActionMyHelp;

	public DialogMyHelpDetailAction() {
	}

	public DialogMyHelpDetailAction(IActionMyHelp iActionMyHelp) {
		mIActionMyHelp = iActionMyHelp;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Dialog);
		// Rebuilt by the system (rotation or process restore) without its listener: close it.
		if (savedInstanceState != null) {
			dismiss();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Full width along the bottom edge, with the screen behind dimmed.
		Window window = getDialog().getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.dimAmount = 0.6f;
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(params);
		window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		window.setBackgroundDrawableResource(android.R.color.transparent);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_myhelp_detail_action, container, false);
		TextView tvCopy = (TextView) view.findViewById(R.id.tvCopy_myHelpDetailAction);
		TextView tvCancel = (TextView) view.findViewById(R.id.tvCancel_myHelpDetailAction);
		tvCopy.setOnClickListener(this);
		tvCancel.setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvCopy_myHelpDetailAction:
			dismiss();
			if (mIActionMyHelp != null) {
				mIActionMyHelp.onCopyWant();
			}
			break;
		case R.id.tvCancel_myHelpDetailAction:
			dismiss();
			if (mIActionMyHelp != null) {
				mIActionMyHelp.onCancelWant();
			}
			break;
		default:
			break;
		}
	}
}
