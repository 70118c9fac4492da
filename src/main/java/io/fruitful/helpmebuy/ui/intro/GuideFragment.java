/*
 * Renders one page of the intro guide, an image above a line of text, chosen by the page index
 * stored in its arguments.
 */
package io.fruitful.helpmebuy.ui.intro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import io.fruitful.helpmebuy.R;

public class GuideFragment extends SherlockFragment {
	public final static String POSITION = "Position";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The fragment machinery adds the returned view to the container itself, so attachToRoot
		// is false.
		return inflater.inflate(R.layout.fragment_guide, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ImageView image = (ImageView) view.findViewById(R.id.guide_image);
		TextView text = (TextView) view.findViewById(R.id.guide_text);

		// The index comes from GuidePaperAdapter.getItem; positions 0 to 4 each get their own
		// image and text, and any other value leaves the layout's defaults. A fragment created
		// without arguments would make getArguments return null and this call would throw.
		switch (getArguments().getInt(POSITION)) {
		case 0:
			image.setImageResource(R.drawable.slide_icon_1);
			text.setText(R.string.guide_text_1);
			break;
		case 1:
			image.setImageResource(R.drawable.slide_icon_2);
			text.setText(R.string.guide_text_2);
			break;
		case 2:
			image.setImageResource(R.drawable.slide_icon_3);
			text.setText(R.string.guide_text_3);
			break;
		case 3:
			image.setImageResource(R.drawable.slide_icon_4);
			text.setText(R.string.guide_text_4);
			break;
		case 4:
			image.setImageResource(R.drawable.slide_icon_5);
			text.setText(R.string.guide_text_5);
			break;
		}
	}
}
