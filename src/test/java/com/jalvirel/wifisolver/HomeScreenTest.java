package com.jalvirel.wifisolver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

	static HomeScreen start() {
		HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return home;
	}

	static Bitmap shown(HomeScreen home) {
		ImageView plot = (ImageView) home.findViewById(R.id.imagePlot);
		return ((BitmapDrawable) plot.getDrawable()).getBitmap();
	}

	@Test
	public void startShowsPlanWithRouterAtCentre() {
		HomeScreen home = start();
		Bitmap plan = shown(home);
		assertEquals(100, plan.getWidth());
		assertEquals(80, plan.getHeight());
		assertEquals(Color.RED, plan.getPixel(50, 40));
		assertEquals(Color.WHITE, plan.getPixel(20, 20));
		assertEquals("点击放置路由器", ((TextView) home.findViewById(R.id.statusText)).getText().toString());
		assertEquals(6, ((Spinner) home.findViewById(R.id.fieldSpinner)).getCount());
		assertEquals(3, ((Spinner) home.findViewById(R.id.antennaSpinner)).getCount());
		assertEquals(2, ((Spinner) home.findViewById(R.id.typeSpinner)).getCount());
		assertNotNull(home.mShareActionProvider);
		assertEquals("text/plain", home.shareIntent.getType());
	}
}
