package com.galsatra.watchwhat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;

import com.galsatra.watchwhat.ui.MainActivity;
import com.lorravik.common.ui.BaseApplication;
import com.lorravik.host.AppStart;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTestBase {

	@Test
	public void startsWithEngineReadyAndTabs() {
		final MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(BaseApplication.app instanceof MyApplication);
		assertTrue(AppStart.waitFor(() -> act.getActionBar().getTabCount() == 6, 20000));
		assertTrue(BaseApplication.app.jsInterface.engineReady);
		ActionBar bar = act.getActionBar();
		String[] labels = {"Feature", "This week", "Lastest", "Browse", "Favourite", "History"};
		for (int i = 0; i < labels.length; i++) {
			assertEquals(labels[i], bar.getTabAt(i).getText().toString());
		}
	}
}
