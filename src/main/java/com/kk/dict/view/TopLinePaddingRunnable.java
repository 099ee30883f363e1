/*
 * Computes the top line's left padding as the anchor's x in the window plus half the gap between
 * the anchor's width and the marker drawable's minimum width.
 */
package com.kk.dict.view;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

/**
 * Posted to the anchor by ExpandButtonView.showWithAnimatedTopLine: once the anchor is laid out,
 * centres the top line's marker under it as addTopLine does.
 */
public class TopLinePaddingRunnable implements Runnable {
	private final View anchor;
	private final Drawable topLineDrawable;
	private final ImageView topLine;

	public TopLinePaddingRunnable(ExpandButtonView view, View anchor, Drawable topLineDrawable, ImageView topLine) {
		this.anchor = anchor;
		this.topLineDrawable = topLineDrawable;
		this.topLine = topLine;
	}

	@Override
	public void run() {
		int[] location = new int[2];
		anchor.getLocationInWindow(location);
		// With the anchor at x 100 and 80 wide, and a 20-wide marker, the offset is 100 + (80 -
		// 20) / 2 = 130.
		int offset = location[0] + (anchor.getWidth() - topLineDrawable.getMinimumWidth()) / 2;
		topLine.setPadding(offset, 0, 0, 0);
	}
}
