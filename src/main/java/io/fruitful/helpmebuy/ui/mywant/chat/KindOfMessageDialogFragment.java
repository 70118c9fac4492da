package io.fruitful.helpmebuy.ui.mywant.chat;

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
import io.fruitful.helpmebuy.ui.IActionSendMessage;

/**
 * Bottom sheet opened by the chat's add button: picks the kind of message to add. Text is typed
 * in the chat box itself, so the sheet offers a photo (reported through
 * IActionSendMessage.onSendPhoto) or closing.
 */
public class KindOfMessageDialogFragment extends DialogFragment implements View.OnClickListener {

	private IActionSendMessage mIActionSendMessage;

	public KindOfMessageDialogFragment() {
	}

	public static KindOfMessageDialogFragment newInstance(IActionSendMessage iActionSendMessage) {
		KindOfMessageDialogFragment fragment = new KindOfMessageDialogFragment();
		fragment.mIActionSendMessage = iActionSendMessage;
		return fragment;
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
		View view = inflater.inflate(R.layout.dialog_kind_of_message, container, false);
		TextView tvSendPhoto = (TextView) view.findViewById(R.id.tvSendPhotoKindOfMessage);
		TextView tvCancel = (TextView) view.findViewById(R.id.tvCancelKindOfMessage);
		tvSendPhoto.setOnClickListener(this);
		tvCancel.setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvSendPhotoKindOfMessage:
			// Closed first, so the picker the host opens is not covered by this sheet.
			dismiss();
			if (mIActionSendMessage != null) {
				mIActionSendMessage.onSendPhoto();
			}
			break;
		case R.id.tvCancelKindOfMessage:
			dismiss();
			break;
		default:
			break;
		}
	}
}
