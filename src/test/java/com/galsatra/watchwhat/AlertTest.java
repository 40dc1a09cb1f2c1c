package com.galsatra.watchwhat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import com.galsatra.watchwhat.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class AlertTest extends AppTestBase {

	@Test
	public void backendNoticeShowsOnceNotOnTheNextStart() {
		start();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Welcome", shadowOf(notice).getTitle().toString());
		assertEquals("New episodes of Moon Garden every Tuesday.", shadowOf(notice).getMessage().toString());

		// The notice was asked for before the feature tab's series, so it would be up by now.
		start();
		assertSame(notice, ShadowAlertDialog.getLatestAlertDialog());
	}

	/** Starts the main screen and waits until the feature tab shows its series. */
	private static void start() {
		final MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> {
			View img = act.findViewById(R.id.feature_1_img);
			return img != null && ((View) img.getParent()).getVisibility() == View.VISIBLE;
		});
	}
}
