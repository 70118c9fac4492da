/*
 * Button that refuses to show the pressed state while its parent View is already pressed, so
 * pressing the parent does not light up the button too; clearing the pressed state always passes
 * through to Button.
 */
package io.fruitful.helpmebuy.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class FocusabilityButton extends Button {

	public FocusabilityButton(Context context) {
		super(context);
	}

	public FocusabilityButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FocusabilityButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void setPressed(boolean pressed) {
		// If the parent is pressed, do not set to pressed.
		if (pressed && (getParent() instanceof View) && ((View) getParent()).isPressed()) {
			return;
		}
		super.setPressed(pressed);
	}
}
