package com.weldefen.caizhu.uc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Environment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShellActivityTest {

	@Test
	public void opensOnTheLoadingScreen() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShellActivity activity = Robolectric.buildActivity(ShellActivity.class).setup().get();
		View loading = activity.findViewById(R.id.hl_loading_container);
		assertNotNull(loading);
		assertEquals(View.VISIBLE, loading.getVisibility());
	}
}
