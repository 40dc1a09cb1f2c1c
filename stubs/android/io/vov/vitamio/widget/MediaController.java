package io.vov.vitamio.widget;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for the Vitamio SDK's media controller: a plain view without controls.
 */
public class MediaController extends FrameLayout {
	public MediaController(Context context) {
		super(context);
	}

	public void hide() {
		setVisibility(GONE);
	}
}
