package jp.co.vellato.android.costumeplaycamera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts one activity under Robolectric as Android would (the launcher ActivityList by default,
 * or the class named by the first argument or by -Dactivity), prints the texts the screen shows and saves a PNG
 * of its window under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	public static void main(String[] args) {
		// The activity name comes from the first argument, else from -Dactivity, else
		// ActivityList.
		String name = args.length > 0 ? args[0] : System.getProperty("activity", "ActivityList");
		// launch() takes no arguments because JUnit builds the test instance itself, so the class
		// name is passed through a system property. A name with a dot is used as it stands, and
		// AppCTest maps to its SDK class. Any other name is taken from this package, e.g.
		// "ActivityShare" becomes jp.co.vellato.android.costumeplaycamera.ActivityShare.
		System.setProperty("launcher.activity", name.contains(".") ? name
				: name.equals("AppCTest") ? "jp.co.galvetia.appc.sdk.android.AppCTest"
				: AppLauncher.class.getPackage().getName() + "." + name);
		runUnderRobolectric(AppLauncher.class);
	}

	/** Runs a Robolectric class's @Test methods from a main method (the launcher and examples). */
	public static void runUnderRobolectric(Class<?> type) {
		Result result = JUnitCore.runClasses(type);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		// The exit code is 0 only when every @Test passed, so scripts can test it.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void launch() throws Exception {
		Class<? extends Activity> type =
				(Class<? extends Activity>) Class.forName(System.getProperty("launcher.activity"));
		Activity activity = Robolectric.buildActivity(type).setup().get();
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + type.getSimpleName() + " shows:");
		printTexts(root);

		// setup() takes the activity through resume and makes it visible, so the decor view has
		// been measured. A zero width or height would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The target directory must already exist; FileOutputStream does not create it.
		File png = new File("target", type.getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screenshot: " + png.getAbsolutePath());
	}

	/**
	 * Depth-first walk. A view that is not VISIBLE is skipped with its whole subtree. Every
	 * TextView subclass with non-empty text, buttons included, is printed.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
