/*
 * Drives HomeScreen under Robolectric through its real widgets. Buttons are found by label and
 * clicked, pictures are handed back as the document picker's answer, touches are mapped through
 * the plot's image matrix, and the main looper is idled after each step so that posted work runs.
 * A run starts from the 运行 button and is awaited by polling until the simulation task has finished
 * and the status reads 完成, while statuses records every status text along the way. The tests then
 * check HomeScreen's fields (router position, field arrays, walls, share intent) and the plot
 * bitmap it shows. The helpers are static so that OutputTest can reuse them.
 */
package com.jalvirel.wifisolver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

	/**
	 * Near-black background for the plans that plan builds, set apart from the white wall pixels.
	 */
	static final int DARK = Color.rgb(10, 10, 10);

	/**
	 * setup() takes the activity through create, start and resume, and idle then runs whatever
	 * that posted to the main thread before the caller asserts anything.
	 */
	static HomeScreen start() {
		HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
		idle();
		return home;
	}

	/**
	 * Runs every task already queued on the main looper; each UI action is followed by this so its
	 * posted effects are visible.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Dark plan of w by h with a white wall at x 10 to 11, y 5 to h-6. */
	static Bitmap plan(int w, int h) {
		Bitmap plan = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		plan.eraseColor(DARK);
		// The loop stops before h - 5, so for plan(60, 40) the wall covers rows 5 to 34, leaving
		// five dark rows at the top and at the bottom.
		for (int y = 5; y < h - 5; y++) {
			plan.setPixel(10, y, Color.WHITE);
			plan.setPixel(11, y, Color.WHITE);
		}
		return plan;
	}

	/** Starts the app and opens the plan through the Open button and the picker's answer. */
	static HomeScreen startWith(Bitmap plan) throws Exception {
		HomeScreen home = start();
		// The picker answer must point at a real file, so the plan is written out as a lossless
		// PNG to a temp file whose Uri is returned.
		File file = File.createTempFile("plan", ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			plan.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		click(home, "打开");
		// The click must come first, since it queues the picker request that is read back here;
		// the assertions check that it asks to open any image.
		ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.getAction());
		assertEquals("image/*", asked.intent.getType());
		// Replies as if the user picked the file, and the idle afterwards lets HomeScreen load and
		// show it.
		shadowOf(home).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		idle();
		return home;
	}

	/**
	 * The cast expects the plot view to hold a BitmapDrawable.
	 */
	static Bitmap shown(HomeScreen home) {
		ImageView plot = (ImageView) home.findViewById(R.id.imagePlot);
		return ((BitmapDrawable) plot.getDrawable()).getBitmap();
	}

	static String status(HomeScreen home) {
		return ((TextView) home.findViewById(R.id.statusText)).getText().toString();
	}

	static void click(HomeScreen home, String label) {
		// The label doubles as the assertion message, so a button that ignored the click is named
		// in the failure.
		assertTrue(label, findButton(home.findViewById(android.R.id.content), label).performClick());
		idle();
	}

	/**
	 * Depth-first search of the view tree for the first Button whose text equals label exactly;
	 * returns null when none matches.
	 */
	static Button findButton(View view, String label) {
		if (view instanceof Button && ((Button) view).getText().toString().equals(label)) return (Button) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = findButton(((ViewGroup) view).getChildAt(i), label);
				if (found != null) return found;
			}
		}
		return null;
	}

	static void type(HomeScreen home, int id, String text) {
		((EditText) home.findViewById(id)).setText(text);
	}

	/**
	 * Idles so the spinner's selection callbacks have run before the caller inspects the plot.
	 */
	static void select(HomeScreen home, int id, int position) {
		((Spinner) home.findViewById(id)).setSelection(position);
		idle();
	}

	/** Runs the main looper, letting background tasks go on, until done holds (30 s at most). */
	static void until(HomeScreen home, BooleanSupplier done) throws InterruptedException {
		// Each pass idles the looper to deliver progress posted by the background task, then
		// sleeps 1 ms to give that thread time. 30000 passes bound the wait, and the failure
		// message carries the last status.
		for (int wait = 0; !done.getAsBoolean(); wait++) {
			assertTrue("timed out, status " + status(home), wait < 30000);
			idle();
			Thread.sleep(1);
		}
	}

	/** Runs the main looper until the simulation task has finished and shows 完成. */
	static void waitDone(HomeScreen home) throws InterruptedException {
		// The status alone is not enough: the 停止 test sees 完成 before the task has finished.
		until(home, () -> home.simTask.getStatus() == AsyncTask.Status.FINISHED && status(home).equals("完成"));
	}

	static List<String> statuses(HomeScreen home) {
		// The watcher fires on every text change of the status view, so the list collects, in
		// order, each status shown after this call; earlier texts are not captured.
		final List<String> seen = new ArrayList<String>();
		((TextView) home.findViewById(R.id.statusText)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
			public void onTextChanged(CharSequence s, int a, int b, int c) {}
			public void afterTextChanged(Editable s) { seen.add(s.toString()); }
		});
		return seen;
	}

	/**
	 * Opens a 60 by 40 plan, runs the given number of iterations with 1 in plotBox and waits until
	 * done; every other input keeps its default.
	 */
	static HomeScreen ran(int iterations) throws Exception {
		HomeScreen home = startWith(plan(60, 40));
		type(home, R.id.iterationsBox, Integer.toString(iterations));
		type(home, R.id.plotBox, "1");
		click(home, "运行");
		waitDone(home);
		return home;
	}

	@Test
	public void startShowsPlanWithRouterAtCentre() {
		HomeScreen home = start();
		Bitmap plan = shown(home);
		// With no picture opened, the default plan is 100 by 80 with the router drawn in red at
		// its centre pixel (50, 40).
		assertEquals(100, plan.getWidth());
		assertEquals(80, plan.getHeight());
		assertEquals(Color.RED, plan.getPixel(50, 40));
		assertEquals(Color.WHITE, plan.getPixel(20, 20));
		assertEquals("点击放置路由器", status(home));
		// Six field choices, three antenna directions and two antenna types.
		assertEquals(6, ((Spinner) home.findViewById(R.id.fieldSpinner)).getCount());
		assertEquals(3, ((Spinner) home.findViewById(R.id.antennaSpinner)).getCount());
		assertEquals(2, ((Spinner) home.findViewById(R.id.typeSpinner)).getCount());
		assertNotNull(home.mShareActionProvider);
		assertEquals("text/plain", home.shareIntent.getType());
	}

	/**
	 * Maps bitmap coordinates to view coordinates through the plot's image matrix so that tests
	 * can name plan pixels; the .5 offsets put the touch in the middle of a pixel.
	 */
	static void touch(HomeScreen home, float bx, float by) {
		ImageView plot = (ImageView) home.findViewById(R.id.imagePlot);
		float[] xy = {bx, by};
		plot.getImageMatrix().mapPoints(xy);
		plot.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
	}

	@Test
	public void touchPlacesRouterATenthAboveAndClampsToPicture() {
		HomeScreen home = start();
		// Touching (70.5, 60.5) puts the router at x 70 but y 52, eight rows above the touch, a
		// tenth of the 80-row plan.
		touch(home, 70.5f, 60.5f);
		assertEquals(70, home.routerx);
		assertEquals(52, home.routery);
		assertEquals(Color.RED, shown(home).getPixel(70, 52));
		assertNotEquals(Color.RED, shown(home).getPixel(50, 40));
		// Placing the router dims the legend to alpha 100; opening a picture restores it to 255.
		assertEquals(100, ((ImageView) home.findViewById(R.id.imageLegend)).getImageAlpha());

		// Here y would be 3 - 8 = -5, which clamps to 0.
		touch(home, 0.5f, 3.5f);
		assertEquals(0, home.routerx);
		assertEquals(0, home.routery);
	}

	@Test
	public void doubleAntennaDrawsTwoCirclesTurnedByRotBar() {
		HomeScreen home = start();
		// A single antenna leaves (41, 40) unpainted, while the double type draws circles on the
		// centre row at x 41 and x 58, 9 and 8 pixels either side of x 50.
		assertNotEquals(Color.RED, shown(home).getPixel(41, 40));
		select(home, R.id.typeSpinner, 1);
		assertEquals(Color.RED, shown(home).getPixel(41, 40));
		assertEquals(Color.RED, shown(home).getPixel(58, 40));

		((SeekBar) home.findViewById(R.id.rotBar)).setProgress(90);
		assertEquals("旋转: 90", ((TextView) home.findViewById(R.id.rotText)).getText().toString());
		assertNotEquals(Color.RED, shown(home).getPixel(41, 40));
		assertEquals(Color.RED, shown(home).getPixel(50, 33));
		assertEquals(Color.RED, shown(home).getPixel(50, 47));
	}

	@Test
	public void runDrivesTheFieldOfTheAntennaDirection() throws Exception {
		HomeScreen home = startWith(plan(60, 40));
		List<String> seen = statuses(home);
		type(home, R.id.iterationsBox, "12");
		type(home, R.id.plotBox, "4");
		// caxisBox sets the top of the colour scale, read back as max = 0.1.
		type(home, R.id.caxisBox, "1e-1");
		click(home, "运行");
		waitDone(home);
		// The expected sequence is two fixed messages, then progress lines giving a step and the
		// time in picoseconds, with 完成 last.
		assertEquals("正在转换图像和配置内存", seen.get(0));
		assertEquals("正在运行", seen.get(1));
		assertTrue(seen.get(2), seen.get(2).matches("Step 3, t = \\d+ ps\\."));
		assertEquals("完成", seen.get(seen.size() - 1));
		assertEquals(0.1f, home.max, 0f);
		// Field arrays are indexed by x first, so their length is the plan width of 60.
		assertEquals(60, home.Ez.length);
		// With the default antenna only Ez is driven and Ex stays exactly zero. Ex is the default
		// plotted field, so the shown bitmap must equal its plot.
		assertTrue(HomeScreen.maxSqArray(home.Ez) > 0f);
		assertEquals(0f, HomeScreen.maxSqArray(home.Ex), 0f);
		assertTrue(home.makePlotBitmap(home.Ex, home.walls).sameAs(shown(home)));

		home = startWith(plan(60, 40));
		// Antenna choice 1 swaps the driven component: Ex becomes non-zero and Ez stays zero.
		select(home, R.id.antennaSpinner, 1);
		click(home, "运行");
		waitDone(home);
		assertTrue(HomeScreen.maxSqArray(home.Ex) > 0f);
		assertEquals(0f, HomeScreen.maxSqArray(home.Ez), 0f);
	}

	@Test
	public void badInputShowsDialogAndRunsNothing() {
		HomeScreen home = start();
		// A non-numeric iteration count brings up the parameters dialog, and the task is never
		// executed, so it stays PENDING.
		type(home, R.id.iterationsBox, "ten");
		click(home, "运行");
		assertEquals("Simulation Parameters", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals(AsyncTask.Status.PENDING, home.simTask.getStatus());
		assertFalse(home.running);
	}

	@Test
	public void memoryWarningRunsOnlyOnYes() throws Exception {
		// A 1050 by 24 plan is large enough to raise the memory warning before anything runs.
		HomeScreen home = startWith(plan(1050, 24));
		type(home, R.id.iterationsBox, "2");
		click(home, "运行");
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("内存警告", shadowOf(warning).getTitle());
		assertEquals(AsyncTask.Status.PENDING, home.simTask.getStatus());
		assertEquals("不", warning.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// Declining leaves the task unstarted and running false. Clicking 运行 again asks again, and
		// 是 starts the run on the same plan.
		warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(AsyncTask.Status.PENDING, home.simTask.getStatus());
		assertFalse(home.running);

		click(home, "运行");
		warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是", warning.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitDone(home);
		assertEquals(1050, home.Ez.length);
	}

	@Test
	public void quantisingKeepsEachColour() throws Exception {
		Bitmap plan = plan(60, 40);
		// Six marked pixels on row 8, five apart from x 20: strong red, green and blue, a
		// near-white, a dark grey, and a yellow that is none of these.
		int[] given = {Color.rgb(200, 30, 40), Color.rgb(30, 200, 40), Color.rgb(30, 40, 200), Color.rgb(220, 230, 240), Color.rgb(60, 70, 80), Color.rgb(200, 200, 40)};
		for (int k = 0; k < given.length; k++) plan.setPixel(20 + 5 * k, 8, given[k]);
		HomeScreen home = startWith(plan);
		type(home, R.id.iterationsBox, "1");
		click(home, "运行");
		waitDone(home);
		int[] flat = new int[given.length];
		for (int k = 0; k < given.length; k++) flat[k] = home.bm.getPixel(20 + 5 * k, 8);
		// Each colour snaps to red, green, blue, white or black in the converted bitmap bm, and
		// the yellow becomes 0, fully transparent.
		assertArrayEquals(new int[] {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE, Color.BLACK, 0}, flat);
		assertEquals(1f, home.walls[19][8], 0f);
		assertEquals(0f, home.walls[40][30], 0f);
	}

	@Test
	public void stopEndsTheRunAfterItsStep() throws Exception {
		HomeScreen home = startWith(plan(60, 40));
		// An iteration count this large keeps the run going until it is stopped.
		type(home, R.id.iterationsBox, "100000000");
		click(home, "运行");
		until(home, () -> status(home).startsWith("Step"));
		// Stopping sets 完成 and clears running at once; the task may still end its current step,
		// after which t must no longer change.
		click(home, "停止");
		assertEquals("完成", status(home));
		assertFalse(home.running);
		waitDone(home);
		float t = home.t;
		// 50 ms plus an idle gives a loop that had not stopped time to advance t.
		Thread.sleep(50);
		idle();
		assertEquals(t, home.t, 0f);
		// After a run the share intent changes from plain text to a JPEG image.
		assertEquals("image/jpeg", home.shareIntent.getType());
	}

	@Test
	public void fieldSelectorReplotsWithWalls() throws Exception {
		HomeScreen home = ran(8);
		Bitmap ex = shown(home);
		// Field choice 4 is Hy. The replot must equal makePlotBitmap of Hy with walls, differ from
		// the Ex plot, and keep a wall pixel such as (9, 20) white.
		select(home, R.id.fieldSpinner, 4);
		Bitmap hy = shown(home);
		assertTrue(home.makePlotBitmap(home.Hy, home.walls).sameAs(hy));
		assertFalse(ex.sameAs(hy));
		assertEquals(Color.WHITE, hy.getPixel(9, 20));
	}

	@Test
	public void openImageResetsFieldsRouterAndLegend() throws Exception {
		// startWith builds a fresh activity, so these checks show the state right after a picture
		// is opened: no fields, t of 0, the router at the plan's centre (30, 20), the English
		// status and the legend at full alpha.
		HomeScreen home = ran(4);
		touch(home, 10.5f, 30.5f);
		home = startWith(plan(60, 40));
		assertNull(home.Ez);
		assertEquals(0f, home.t, 0f);
		assertEquals(30, home.routerx);
		assertEquals(20, home.routery);
		assertEquals(Color.RED, shown(home).getPixel(30, 20));
		assertEquals(60, shown(home).getWidth());
		assertEquals("Touch image to place router on dark open space", status(home));
		assertEquals(255, ((ImageView) home.findViewById(R.id.imageLegend)).getImageAlpha());
	}

	@Test
	public void plotColoursClampAndScaleH() {
		// With max 1, colours are taken from cmap by field over max: 0 gives black, 0.5 gives
		// index 127, 2 clamps to 255, and a wall cell is drawn at 255 even where its field is 0.
		// Cells are read as field[x][y].
		HomeScreen home = start();
		home.max = 1f;
		float[][] field = {{0f, 0.5f}, {2f, 0f}};
		float[][] walls = {{0f, 0f}, {0f, 1f}};
		Bitmap plot = home.makePlotBitmap(field, walls);
		assertEquals(Color.BLACK, plot.getPixel(0, 0));
		assertEquals(colour(127), plot.getPixel(0, 1));
		assertEquals(colour(255), plot.getPixel(1, 0));
		assertEquals(colour(255), plot.getPixel(1, 1));
		// Field choice 3 multiplies the values by 377 before colouring, so 0.5 / 377 lands on
		// index 127 again.
		select(home, R.id.fieldSpinner, 3);
		field[0][1] = 0.5f / 377f;
		assertEquals(colour(127), home.makePlotBitmap(field, walls).getPixel(0, 1));
	}

	/**
	 * Turns a cmap entry of 0 to 1 fractions into the opaque colour the plot is expected to draw,
	 * truncating each channel.
	 */
	static int colour(int index) {
		double[] c = HomeScreen.cmap[index];
		return Color.rgb((int) (255.0 * c[0]), (int) (255.0 * c[1]), (int) (255.0 * c[2]));
	}

	@Test
	public void squaredMaxAndMean() {
		// The squares are 9, 1, 4 and 0, so the largest is 9 and the mean is 14 / 4 = 3.5.
		float[][] a = {{-3f, 1f}, {2f, 0f}};
		assertEquals(9f, HomeScreen.maxSqArray(a), 0f);
		assertEquals(3.5f, HomeScreen.meanSqArray(a), 0f);
	}
}
