/*
 * Builds a vertical panel that shows either a grid of text buttons between a top marker line and a
 * bottom line, or, when collapsed, just two dotted lines. show and showWithAnimatedTopLine rebuild
 * everything from the given strings in a fixed order: buttons first, then the top line pointing at
 * the anchor, then rows of four, then the bottom line. The order of the add calls sets the
 * vertical stacking. Each button sends its click through this view to the one listener stored by
 * setOnClickListener, and carries its text as its tag so the listener can tell items apart.
 */
package com.kk.dict.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.kk.dict.cidianwys.R;

public class ExpandButtonView extends LinearLayout implements View.OnClickListener {
	/**
	 * createRows fills exactly four hard-coded cells per row, so changing this value also means
	 * changing the per-cell blocks there.
	 */
	private static final int BUTTONS_PER_ROW = 4;

	private Context context;

	private String[] items;

	private LinearLayout[] rows;

	private Button[] buttons;

	private OnClickListener clickListener;

	/**
	 * Set to true by either show method; false after collapse and at construction.
	 */
	private boolean expanded;

	public ExpandButtonView(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public ExpandButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	/**
	 * Stores the listener for the item buttons instead of passing it to View, so clicks on the
	 * panel itself are not reported; onClick forwards each button click to it.
	 */
	@Override
	public void setOnClickListener(OnClickListener l) {
		this.clickListener = l;
	}

	public boolean isExpanded() {
		return expanded;
	}

	/**
	 * Replaces the current content; an empty array still draws both lines but no rows. The
	 * anchor's window position and width are read immediately, unlike the posted positioning in
	 * showWithAnimatedTopLine.
	 */
	public void show(View anchor, String[] contents) {
		removeAllViews();
		this.items = contents;
		createButtons();
		addTopLine(anchor);
		createRows();
		addBottomLine();
		expanded = true;
	}

	public void showWithAnimatedTopLine(View anchor, String[] contents) {
		removeAllViews();
		this.items = contents;
		createButtons();
		addAnimatedTopLine(anchor);
		createRows();
		addBottomLine();
		expanded = true;
	}

	/**
	 * Removes the buttons and lines and restores the same two dotted lines that init adds.
	 */
	public void collapse() {
		removeAllViews();
		addTopDotLine();
		addBottomDotLine();
		expanded = false;
	}

	@Override
	public void onClick(View v) {
		if (clickListener != null) {
			clickListener.onClick(v);
		}
	}

	private void init() {
		this.setOrientation(LinearLayout.VERTICAL);
		addTopDotLine();
		addBottomDotLine();
	}

	private void createButtons() {
		buttons = new Button[items.length];
		Resources res = getResources();
		// getDimension already returns pixels, so the size is applied with COMPLEX_UNIT_PX to
		// avoid scaling it a second time.
		float textSize = res.getDimension(R.dimen.expand_pinyin_text_size);
		int textColor = res.getColor(R.color.text_color);
		for (int i = 0; i < items.length; i++) {
			buttons[i] = new Button(context);
			buttons[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			buttons[i].setTextColor(textColor);
			buttons[i].setGravity(Gravity.CENTER);
			buttons[i].setBackgroundResource(R.drawable.expand_lookup_background_selector);
			buttons[i].setText(items[i]);
			// The tag holds the item string, so a click listener can read it from the view it
			// receives.
			buttons[i].setTag(items[i]);
			buttons[i].setOnClickListener(this);
		}
	}

	private void createRows() {
		int horizontalPadding = 0;
		int topPadding = 0;
		int bottomPadding = 0;

		Resources res = getResources();
		int bgColor = res.getColor(R.color.expand_color_bg);
		// One params object is shared by every cell; width 0 with weight 1 splits each row into
		// four equal columns.
		LinearLayout.LayoutParams lParams =
				new LinearLayout.LayoutParams(0,
						LayoutParams.WRAP_CONTENT, 1.0f);

		int rowCount = rowCount(items.length);
		rows = new LinearLayout[rowCount];

		for (int row = 0; row < rowCount; row++) {
			rows[row] = new LinearLayout(context);
			rows[row].setOrientation(LinearLayout.HORIZONTAL);
			rows[row].setBackgroundColor(bgColor);
			// Extra padding goes above the first row and below the last; with a single row, both
			// apply to it.
			if (row == 0) {
				topPadding = res.getDimensionPixelSize(R.dimen.pinyin_expand_padding_top);
			} else {
				topPadding = 0;
			}
			if (row == rowCount - 1) {
				bottomPadding = res.getDimensionPixelSize(R.dimen.pinyin_expand_padding_bottom);
			}
			rows[row].setPadding(horizontalPadding, topPadding, horizontalPadding, bottomPadding);
			addView(rows[row]);
			// The first cell of each row always holds a real button, because row < rowCount means
			// row*4 is below items.length.
			int index = row * BUTTONS_PER_ROW;
			buttons[index].setLayoutParams(lParams);
			rows[row].addView(buttons[index]);
			index = row * BUTTONS_PER_ROW + 1;
			if (index < items.length) {
				buttons[index].setLayoutParams(lParams);
				rows[row].addView(buttons[index]);
			} else {
				// Invisible rather than gone, so the empty cell keeps its weight and the buttons
				// in a short last row stay as wide as those above. For example, 9 items give a
				// last row of item 8 plus three placeholders.
				Button placeHolder = new Button(context);
				placeHolder.setLayoutParams(lParams);
				placeHolder.setVisibility(View.INVISIBLE);
				placeHolder.setBackgroundResource(R.drawable.expand_lookup_background_selector);
				rows[row].addView(placeHolder);
			}
			index = row * BUTTONS_PER_ROW + 2;
			if (index < items.length) {
				buttons[index].setLayoutParams(lParams);
				rows[row].addView(buttons[index]);
			} else {
				Button placeHolder = new Button(context);
				placeHolder.setLayoutParams(lParams);
				placeHolder.setVisibility(View.INVISIBLE);
				placeHolder.setBackgroundResource(R.drawable.expand_lookup_background_selector);
				rows[row].addView(placeHolder);
			}
			index = row * BUTTONS_PER_ROW + 3;
			if (index < items.length) {
				buttons[index].setLayoutParams(lParams);
				rows[row].addView(buttons[index]);
			} else {
				Button placeHolder = new Button(context);
				placeHolder.setLayoutParams(lParams);
				placeHolder.setVisibility(View.INVISIBLE);
				placeHolder.setBackgroundResource(R.drawable.expand_lookup_background_selector);
				rows[row].addView(placeHolder);
			}
		}
	}

	private void addTopLine(View anchor) {
		FrameLayout topLinewithBg = new FrameLayout(context);
		topLinewithBg.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		ImageView topLineBg = new ImageView(context);
		topLineBg.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		topLineBg.setBackgroundResource(R.drawable.expand_top_line_bg);
		ImageView topLine = new ImageView(context);
		topLine.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		Drawable topLineDrawable = getResources().getDrawable(R.drawable.expand_top_line);
		topLine.setImageDrawable(topLineDrawable);
		int[] location = new int[2];
		anchor.getLocationInWindow(location);
		// Centers the marker under the anchor. With the anchor at x=100 in the window, 80 wide,
		// and a marker 20 wide, the left padding is 100 + (80 - 20) / 2 = 130. The value is in
		// window coordinates but is applied as padding inside this view.
		int offset = location[0] + (anchor.getWidth() - topLineDrawable.getMinimumWidth()) / 2;
		topLine.setPadding(offset, 0, 0, 0);
		topLinewithBg.addView(topLineBg);
		topLinewithBg.addView(topLine);
		addView(topLinewithBg);
	}

	/**
	 * Same layout as addTopLine, but the offset is worked out later by a runnable posted on the
	 * anchor.
	 */
	private void addAnimatedTopLine(View anchor) {
		FrameLayout topLinewithBg = new FrameLayout(context);
		topLinewithBg.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		ImageView topLineBg = new ImageView(context);
		topLineBg.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		topLineBg.setBackgroundResource(R.drawable.expand_top_line_bg);
		ImageView topLine = new ImageView(context);
		topLine.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		Drawable topLineDrawable = getResources().getDrawable(R.drawable.expand_top_line);
		topLine.setImageDrawable(topLineDrawable);
		// the top line is positioned once the anchor has been laid out
		anchor.post(new TopLinePaddingRunnable(this, anchor, topLineDrawable, topLine));
		topLinewithBg.addView(topLineBg);
		topLinewithBg.addView(topLine);
		addView(topLinewithBg);
	}

	private void addBottomLine() {
		ImageView bottomLine = new ImageView(context);
		bottomLine.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		bottomLine.setBackgroundResource(R.drawable.red_line_dot_navigation);
		addView(bottomLine);
	}

	private void addTopDotLine() {
		ImageView dotTopLine = new ImageView(context);
		dotTopLine.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		dotTopLine.setBackgroundResource(R.drawable.toggle_top_line);
		addView(dotTopLine);
	}

	private void addBottomDotLine() {
		ImageView dotBottomLine = new ImageView(context);
		dotBottomLine.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		dotBottomLine.setBackgroundResource(R.drawable.gray_line_dot);
		addView(dotBottomLine);
	}

	/**
	 * Ceiling division: 8 items give 2 rows, 9 give 3, and 0 give 0.
	 */
	private int rowCount(int itemCount) {
		return itemCount % BUTTONS_PER_ROW == 0 ? itemCount / BUTTONS_PER_ROW : itemCount
				/ BUTTONS_PER_ROW + 1;
	}

}
