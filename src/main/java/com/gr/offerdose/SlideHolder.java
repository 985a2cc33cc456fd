package com.gr.offerdose;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Side menu holder: the first child is the menu, the second the content. Opening the menu shows it
 * and slides the content aside by the menu's width; closing slides it back and hides the menu. The
 * closed menu is INVISIBLE, not GONE, so it is laid out and its width is known on the first open.
 */
public class SlideHolder extends FrameLayout {

	private boolean opened;

	public SlideHolder(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		getChildAt(0).setVisibility(View.INVISIBLE);
	}

	public void toggle() {
		slide(true);
	}

	public void toggleImmediately() {
		slide(false);
	}

	private void slide(boolean animate) {
		opened = !opened;
		View menu = getChildAt(0);
		View content = getChildAt(1);
		menu.setVisibility(opened ? View.VISIBLE : View.INVISIBLE);
		float x = opened ? menu.getWidth() : 0;
		if (animate) {
			content.animate().translationX(x);
		} else {
			content.setTranslationX(x);
		}
	}
}
