/*
 * Launches one activity under Robolectric as a quick way to look at the app. By default that is
 * the launcher activity; otherwise it is the class the activity system property names, given the
 * phrase property as an extra. After the main looper is idled, it prints the text of every visible
 * TextView in the window and draws the decor view to a PNG. ExpandButtonViewExample also uses
 * writeScreen.
 */
package com.kk.dict;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: Robolectric hosts the app, opens its launcher activity (or the one that
 * -Dactivity= names, with -Dphrase= as the phrase), prints the screen's texts and writes it to
 * target/screens/<activity>.png. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		android.content.Context app = RuntimeEnvironment.getApplication();
		String name = System.getProperty("activity");
		// A missing or empty property means the launcher intent; otherwise an explicit intent is
		// built, whose phrase extra is null when -Dphrase is not given.
		Intent intent = name == null || name.isEmpty()
				? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
				: new Intent().setClassName(app, name).putExtra("phrase", System.getProperty("phrase"));
		// asSubclass throws ClassCastException if the named class is not an Activity.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// The intent is passed in so the activity receives the phrase extra.
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		View root = activity.getWindow().getDecorView();
		printTexts(root);
		File folder = new File("target/screens");
		folder.mkdirs();
		File png = new File(folder, type.getSimpleName() + ".png");
		writeScreen(root, png);
		System.out.println("screen: " + png.getPath());
	}

	static void printTexts(View view) {
		// A view that is not VISIBLE is skipped along with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			// Buttons are TextViews too, so they also print, prefixed with their class's simple
			// name.
			System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}

	static void writeScreen(View view, File png) throws Exception {
		// At least 1 × 1, since createBitmap rejects a zero width or height, as a view that was
		// never laid out would have.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
