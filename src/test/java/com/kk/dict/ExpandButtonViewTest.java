/*
 * Checks ExpandButtonView under Robolectric: six items laid out in rows of four, and a click
 * passed on with the item as both tag and text. It also checks that the marker's left padding is
 * computed from the anchor and that a collapse leaves two children. Finally it checks that an
 * animated show and an empty show end in the expected child structure.
 */
package com.kk.dict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.kk.dict.view.ExpandButtonView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExpandButtonViewTest {
	private static final String[] ITEMS = {"hǎo", "hào", "hāo", "háo", "hao", "hǎo hǎo"};

	/**
	 * Reads the left padding of the second child of the view's first child, a FrameLayout; the
	 * test treats this as the marker's offset.
	 */
	private static int markerPadding(ExpandButtonView view) {
		return ((FrameLayout) view.getChildAt(0)).getChildAt(1).getPaddingLeft();
	}

	@Test
	public void showsRowsOfFourHandsOnTheClickedItemAndCollapsesToTwoLines() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		// The layout's left padding of 100 and the anchor's width of 240 are the inputs the marker
		// offset below is checked against.
		layout.setPadding(100, 0, 0, 0);
		Button anchor = new Button(activity);
		ExpandButtonView view = new ExpandButtonView(activity);
		layout.addView(anchor, new LinearLayout.LayoutParams(240, 60));
		layout.addView(view);
		activity.setContentView(layout);
		Host.idle();
		final View[] clicked = new View[1];
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clicked[0] = v;
			}
		});

		view.show(anchor, ITEMS);
		assertTrue(view.isExpanded());
		// Four children when expanded: child 0 is the FrameLayout that markerPadding reads, and
		// child 2 is the second item row.
		assertEquals(4, view.getChildCount());
		LinearLayout secondRow = (LinearLayout) view.getChildAt(2);
		assertEquals(4, secondRow.getChildCount());
		assertEquals(0, secondRow.getPaddingTop());
		// Six items in rows of four leave the second row with two visible buttons and two
		// invisible ones.
		int[] visibility = {View.VISIBLE, View.VISIBLE, View.INVISIBLE, View.INVISIBLE};
		for (int i = 0; i < 4; i++) {
			assertEquals(visibility[i], secondRow.getChildAt(i).getVisibility());
		}
		secondRow.getChildAt(1).performClick();
		assertEquals("hǎo hǎo", clicked[0].getTag());
		assertEquals("hǎo hǎo", ((Button) clicked[0]).getText().toString());
		int padding = markerPadding(view);
		// 100 from the layout's padding plus (240 - 20) / 2 = 110 gives 210.
		assertEquals(100 + (240 - 20) / 2, padding);

		view.collapse();
		assertFalse(view.isExpanded());
		assertEquals(2, view.getChildCount());

		view.showWithAnimatedTopLine(anchor, ITEMS);
		Host.idle();
		// The animated show must end with the marker at the same offset as the plain show.
		assertEquals(padding, markerPadding(view));

		// An empty item list adds no rows, leaving the same two children as the collapsed view.
		view.show(anchor, new String[0]);
		assertEquals(2, view.getChildCount());
		assertTrue(view.getChildAt(0) instanceof FrameLayout);
	}
}
