/*
 * Checks what HomeScreen writes into Robolectric's external storage folder: the plot saved as a
 * PNG and added to the gallery, a run recorded as an animated GIF, listed frames joined by
 * makeGIF, and the plot shared as a JPEG, plus the help dialog. It reuses HomeScreenTest's helpers
 * to start, open, type, click and wait. Results are read back from toasts, from the files written
 * and through a small GIF block walker.
 */
package com.jalvirel.wifisolver;

import static com.jalvirel.wifisolver.HomeScreenTest.click;
import static com.jalvirel.wifisolver.HomeScreenTest.plan;
import static com.jalvirel.wifisolver.HomeScreenTest.ran;
import static com.jalvirel.wifisolver.HomeScreenTest.start;
import static com.jalvirel.wifisolver.HomeScreenTest.startWith;
import static com.jalvirel.wifisolver.HomeScreenTest.statuses;
import static com.jalvirel.wifisolver.HomeScreenTest.type;
import static com.jalvirel.wifisolver.HomeScreenTest.until;
import static com.jalvirel.wifisolver.HomeScreenTest.waitDone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OutputTest {

	/**
	 * The folder HomeScreen writes to, and where every file check looks.
	 */
	static File root() {
		return Environment.getExternalStorageDirectory();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * String.matches must match the whole name, so each regex covers the full file name.
	 */
	static File[] files(final String regex) {
		return root().listFiles((dir, name) -> name.matches(regex));
	}

	/** Checks the GIF's header and size and counts its frames (image descriptors). */
	static int gifFrames(File gif, int width, int height) throws Exception {
		byte[] g = Files.readAllBytes(gif.toPath());
		assertEquals("GIF89a", new String(g, 0, 6, "US-ASCII"));
		// Width and height are little-endian 16-bit values in bytes 6 to 9.
		assertEquals(width, (g[6] & 0xFF) | (g[7] & 0xFF) << 8);
		assertEquals(height, (g[8] & 0xFF) | (g[9] & 0xFF) << 8);
		// Skips the 13-byte header and screen descriptor, plus a global colour table when flag
		// 0x80 of byte 10 is set. The table takes 3 << (n + 1) bytes for n, the low three bits, so
		// n = 7 gives 768 bytes.
		int p = 13 + ((g[10] & 0x80) != 0 ? 3 << ((g[10] & 7) + 1) : 0);
		int frames = 0;
		// 0x3B is the trailer that ends the stream. 0x21 starts an extension, whose introducer and
		// label bytes are skipped before its sub-blocks.
		while (g[p] != 0x3B) {
			if (g[p] == 0x21) {
				p += 2;
			} else {
				// An image descriptor is 10 bytes, the last holding the local colour table flags;
				// the extra p++ skips the LZW minimum code size byte that precedes the data
				// sub-blocks.
				frames++;
				p += 10;
				if ((g[p - 1] & 0x80) != 0) p += 3 << ((g[p - 1] & 7) + 1);
				p++;
			}
			while (g[p] != 0) p += (g[p] & 0xFF) + 1;
			p++;
		}
		return frames;
	}

	@Test
	public void saveWritesTheSelectedPlotAndAddsItToTheGallery() throws Exception {
		// Before any run there is nothing to save, so only this toast appears.
		HomeScreen home = start();
		click(home, "保存");
		assertEquals("没有需要保存的!", toast());

		home = ran(4);
		click(home, "保存");
		// t is in seconds, so 1e12 turns it into picoseconds, and the int cast drops the fraction.
		String name = "WiFiSolver_Ex_" + (int) (1e12F * home.t) + "ps.png";
		assertEquals("保存到 " + root() + "/" + name, toast());
		Bitmap saved = BitmapFactory.decodeFile(new File(root(), name).getPath());
		assertTrue(home.makePlotBitmap(home.Ex, home.walls).sameAs(saved));
		// The save is also recorded in the media store's external images table.
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				shadowOf(home.getContentResolver()).getInsertStatements().get(0).getUri());

		// A file that can't be written (a folder stands in its place) is not reported as saved.
		File unwritable = new File(root(), name);
		assertTrue(unwritable.delete() && unwritable.mkdir());
		// Counting toasts, rather than reading the latest one, shows that no new message appeared.
		int toasts = ShadowToast.shownToastCount();
		click(home, "保存");
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	@Test
	public void recordDuringRunMakesAnimatedGifOfTheFrames() throws Exception {
		HomeScreen home = start();
		click(home, "录制");
		assertEquals("首先启动模拟.", toast());

		home = startWith(plan(200, 150));
		List<String> seen = statuses(home);
		type(home, R.id.iterationsBox, "200");
		type(home, R.id.plotBox, "1");
		// performClick without idling, so 录制 is pressed just after the run has been started.
		HomeScreenTest.findButton(home.findViewById(android.R.id.content), "运行").performClick();
		click(home, "录制");
		assertEquals("Recording GIF", toast());
		click(home, "录制");
		assertEquals("GIF already recording, stop simulation to save.", toast());
		waitDone(home);
		// The GIF toast is awaited separately because it can come after the 完成 status.
		until(home, () -> toast().startsWith("GIF saved to " + root() + "/WiFiSolverGIF_"));
		assertEquals("完成", seen.get(seen.size() - 1));
		// While recording, the app plots less often and says so in the status.
		assertTrue(seen.contains("Plotting more infrequently for recording"));
		File[] gifs = files("WiFiSolverGIF_\\d+-\\d+-\\d+\\.gif");
		assertEquals(1, gifs.length);
		assertTrue(gifFrames(gifs[0], 200, 150) >= 2);
		// Once the GIF is built, the frame PNGs written for it are gone and giflist is empty.
		assertEquals(0, files("WiFiSolver_.*ps\\.png").length);
		assertTrue(home.giflist.isEmpty());
	}

	@Test
	public void makeGifJoinsTheListedFramesAndDeletesThem() throws Exception {
		HomeScreen home = start();
		int[] colours = {Color.RED, Color.GREEN, Color.BLUE};
		for (int k = 0; k < colours.length; k++) {
			// Solid-colour frames written as PNGs in root; giflist holds their names relative to
			// root.
			Bitmap frame = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
			frame.eraseColor(colours[k]);
			try (FileOutputStream out = new FileOutputStream(new File(root(), "frame" + k + ".png"))) {
				frame.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			home.giflist.add("frame" + k + ".png");
		}
		home.makeGIF();
		File[] gifs = files("WiFiSolverGIF_\\d+-\\d+-\\d+\\.gif");
		assertEquals(1, gifs.length);
		assertEquals(3, gifFrames(gifs[0], 30, 20));
		// makeGIF deletes each listed frame file once it has joined them.
		assertEquals(0, files("frame.\\.png").length);
	}

	@Test
	public void shareSendsThePlotWithCaptionAfterARun() throws Exception {
		HomeScreen home = ran(4);
		// Choosing share writes the current plot to WiFiSolver_temp.jpg in root and points
		// EXTRA_STREAM at that file.
		shadowOf(home).clickMenuItem(R.id.menu_item_share);
		Intent share = home.shareIntent;
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/jpeg", share.getType());
		Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
		File jpeg = new File(stream.getPath());
		assertEquals(new File(root(), "WiFiSolver_temp.jpg").getCanonicalPath(), jpeg.getCanonicalPath());
		Bitmap shared = BitmapFactory.decodeFile(jpeg.getPath());
		// The JPEG keeps the plot's width of 60 but is taller than its 40 rows, which leaves room
		// for the caption.
		assertEquals(60, shared.getWidth());
		assertTrue(shared.getHeight() > 45);

		// A JPEG that can't be written (a folder stands in its place) doesn't stop the menu.
		assertTrue(jpeg.delete() && jpeg.mkdir());
		shadowOf(home).clickMenuItem(R.id.menu_item_share);
		assertEquals("image/jpeg", home.shareIntent.getType());
	}

	@Test
	public void helpShowsInstructions() {
		HomeScreen home = start();
		// clickMenuItem returns true only when the activity handled the item.
		assertTrue(shadowOf(home).clickMenuItem(R.id.helpText));
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("使用说明", shadowOf(help).getTitle());
		assertEquals("知道了", help.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertFalse(shadowOf(help).hasBeenDismissed());
	}
}
