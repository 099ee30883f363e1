/*
 * Builds a plain activity holding an anchor button and an ExpandButtonView, then shows six items
 * under the anchor. It prints the expanded state and each row's visible button texts, clicks one
 * item, then collapses the view. After each stage it writes a PNG of the window through
 * StartApp.writeScreen. It prints rather than asserts; ExpandButtonViewTest holds the checks.
 */
package com.kk.dict;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.kk.dict.view.ExpandButtonView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * A short example of ExpandButtonView: six items under an anchor button, a click, a collapse.
 * Run with: mvn -q test -Dtest=ExpandButtonViewExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExpandButtonViewExample {

	@Test
	public void example() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		Button anchor = new Button(activity);
		anchor.setText("拼音");
		ExpandButtonView expandView = new ExpandButtonView(activity);
		layout.addView(anchor, new LinearLayout.LayoutParams(240, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.addView(expandView);
		activity.setContentView(layout);
		// Runs pending main-looper work so the layout has been done before show is called.
		shadowOf(Looper.getMainLooper()).idle();

		expandView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				System.out.println("clicked: " + v.getTag());
			}
		});
		// Six items fill rows four at a time, so the second row holds two items and two invisible
		// buttons.
		expandView.show(anchor, new String[] {"hǎo", "hào", "hāo", "háo", "hao", "hǎo hǎo"});
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("expanded: " + expandView.isExpanded());
		// Only LinearLayout children are item rows, and invisible buttons are skipped, so the rows
		// print as four texts and then two.
		for (int i = 0; i < expandView.getChildCount(); i++) {
			if (expandView.getChildAt(i) instanceof LinearLayout) {
				LinearLayout row = (LinearLayout) expandView.getChildAt(i);
				StringBuilder texts = new StringBuilder("row:");
				for (int j = 0; j < row.getChildCount(); j++) {
					if (row.getChildAt(j).getVisibility() == View.VISIBLE) {
						texts.append(' ').append(((Button) row.getChildAt(j)).getText());
					}
				}
				System.out.println(texts);
			}
		}
		writeScreen(activity, "ExpandButtonView-expanded.png");

		((LinearLayout) expandView.getChildAt(2)).getChildAt(1).performClick();

		// After the collapse the view keeps two children, which the printed line count shows.
		expandView.collapse();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("expanded: " + expandView.isExpanded() + ", lines: " + expandView.getChildCount());
		writeScreen(activity, "ExpandButtonView-collapsed.png");
	}

	/**
	 * Draws the whole window, decor view included, into target/screens under the given name.
	 */
	private static void writeScreen(Activity activity, String name) throws Exception {
		File folder = new File("target/screens");
		folder.mkdirs();
		StartApp.writeScreen(activity.getWindow().getDecorView(), new File(folder, name));
		System.out.println("screen: target/screens/" + name);
	}
}
