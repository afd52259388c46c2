/*
 * Robolectric tests of the share screen, starting from a 40x30 red temp.jpg written in setUp, as
 * the camera screen leaves it. They check that the photo is shown, that sharing sends it as a JPEG
 * through a chooser, and that each save writes a new, media-scanned copy beside temp.jpg.
 */
package jp.co.vellato.android.costumeplaycamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import jp.co.vellato.android.extension.FileEx;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityShareTest {
	private File dir, temp;
	private ActivityShare activity;

	@Before
	public void setUp() throws Exception {
		// the merged photo as ActivityCamera leaves it: 40x30, solid red
		dir = new File(FileEx.getDefaultStoragePath(RuntimeEnvironment.getApplication(), false));
		temp = new File(dir, "temp.jpg");
		Bitmap bm = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bm.eraseColor(Color.RED);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
		// The file must exist before the activity is built, since the screen loads it when it is
		// created.
		Files.write(temp.toPath(), out.toByteArray());
		activity = Robolectric.buildActivity(ActivityShare.class).setup().get();
	}

	@Test
	public void showsPhotoAndSharesItAsJpeg() {
		Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageShare)).getDrawable()).getBitmap();
		assertEquals(40, shown.getWidth());
		// JPEG is lossy, so the check allows a range instead of exact red.
		assertTrue(Color.red(shown.getPixel(20, 15)) > 240 && Color.green(shown.getPixel(20, 15)) < 16);

		activity.findViewById(R.id.buttonShare).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		// The shared stream points at temp.jpg itself, not at a copy.
		assertEquals(temp.getAbsolutePath(), ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void eachSaveKeepsANewCopyInTheGallery() throws Exception {
		activity.findViewById(R.id.buttonSave).performClick();
		activity.findViewById(R.id.buttonSave).performClick();
		// Two saves must give two differently named files; temp.jpg is left out of the count.
		File[] saved = dir.listFiles((d, name) -> name.endsWith(".jpg") && !name.equals("temp.jpg"));
		assertEquals(2, saved.length);
		byte[] photo = Files.readAllBytes(temp.toPath());
		for (File f : saved) {
			// Each copy is byte-identical to temp.jpg, decodes at width 40, and was passed to the
			// media scanner.
			assertArrayEquals(photo, Files.readAllBytes(f.toPath()));
			assertEquals(40, BitmapFactory.decodeFile(f.getPath()).getWidth());
			assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(f.getAbsolutePath()));
		}
		// The toast shows the folder the copies were saved in.
		assertTrue(ShadowToast.getTextOfLatestToast().contains(saved[0].getParent()));
	}
}
