/*
 * Stand-in for SlidingMenu of the SlidingMenu library (com.jeremyfeinstein.slidingmenu), which no
 * registry serves. Written from the app's calls only: a layout that holds the content above a menu
 * on the left and a secondary menu on the right. toggle(boolean), or a drag that starts at the
 * content's edge (TOUCHMODE_MARGIN), slides the content aside to show a menu or back to hide it.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	/** Both menus are used: the menu on the left and the secondary menu on the right. */
	public static final int LEFT_RIGHT = 2;
	/** A drag that starts at the content's edge opens a menu. */
	public static final int TOUCHMODE_MARGIN = 0;
	/** No drag opens a menu. */
	public static final int TOUCHMODE_NONE = 2;

	public interface OnOpenedListener {
		void onOpened();
	}

	private static final long SLIDE_MS = 250L;

	private View content = null;
	private View menu = null;
	private View secondaryMenu = null;
	/** The menu that shows, or null when the content shows. */
	private View shown = null;
	private int touchModeAbove = TOUCHMODE_MARGIN;
	private float behindScrollScale = 0f;
	private boolean fadeEnabled = false;
	private float fadeDegree = 0f;
	private boolean slidingEnabled = true;
	private int behindWidth;
	private OnOpenedListener onOpenedListener = null;
	private final int margin;
	private final int slop;
	private float downX = -1f;

	public SlidingMenu(final Context context) {
		super(context);
		behindWidth = context.getResources().getDisplayMetrics().widthPixels * 3 / 4;
		margin = Math.round(48f * context.getResources().getDisplayMetrics().density);
		slop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/** Puts the view above the menus; SlidingActivity hands its content view here. */
	public void setContent(final View view) {
		if (content != null)
			removeView(content);
		content = view;
		addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		if (shown != null)
			view.setTranslationX(offsetFor(shown));
	}

	public void setMode(final int mode) {
		// LEFT_RIGHT is the only mode the app uses: both menus are always there.
	}

	public void setTouchModeAbove(final int mode) {
		touchModeAbove = mode;
	}

	public void setBehindScrollScale(final float scale) {
		behindScrollScale = scale;
	}

	public void setFadeEnabled(final boolean enabled) {
		fadeEnabled = enabled;
	}

	public void setFadeDegree(final float degree) {
		fadeDegree = degree;
	}

	public void setSlidingEnabled(final boolean enabled) {
		slidingEnabled = enabled;
	}

	public void setBehindWidth(final int width) {
		behindWidth = width;
		for (View v : new View[] {menu, secondaryMenu}) {
			if (v != null) {
				v.getLayoutParams().width = width;
				v.requestLayout();
			}
		}
		if ((shown != null) && (content != null))
			content.setTranslationX(offsetFor(shown));
	}

	public void setMenu(final View view) {
		menu = place(menu, view, Gravity.LEFT);
	}

	public void setSecondaryMenu(final View view) {
		secondaryMenu = place(secondaryMenu, view, Gravity.RIGHT);
	}

	public void setOnOpenedListener(final OnOpenedListener listener) {
		onOpenedListener = listener;
	}

	public boolean isMenuShowing() {
		return (shown != null) && (shown == menu);
	}

	public boolean isSecondaryMenuShowing() {
		return (shown != null) && (shown == secondaryMenu);
	}

	/** Hides the menu that shows, or else shows the menu on the left. */
	public void toggle(final boolean animate) {
		if (shown != null)
			showContent(animate);
		else
			showMenu(menu, animate);
	}

	private View place(final View old, final View view, final int gravity) {
		if (old != null)
			removeView(old);
		final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(behindWidth, ViewGroup.LayoutParams.MATCH_PARENT, gravity);
		// Menus lie below the content, which is the last child.
		addView(view, 0, lp);
		if ((old != null) && (shown == old))
			shown = view;
		view.setVisibility(shown == view ? View.VISIBLE : View.GONE);
		return view;
	}

	private int offsetFor(final View side) {
		return side == secondaryMenu ? -behindWidth : behindWidth;
	}

	private void showMenu(final View side, final boolean animate) {
		if ((side == null) || (content == null))
			return;
		if (shown != null)
			shown.setVisibility(View.GONE);
		shown = side;
		side.setVisibility(View.VISIBLE);
		final float target = offsetFor(side);
		final Runnable opened = new Runnable() {
			@Override
			public void run() {
				if ((shown == side) && (onOpenedListener != null))
					onOpenedListener.onOpened();
			}
		};
		if (animate) {
			// The menu moves at behindScrollScale of the content's speed and fades in from
			// 1 - fadeDegree.
			side.setTranslationX(-target * behindScrollScale);
			side.setAlpha(fadeEnabled ? 1f - fadeDegree : 1f);
			side.animate().translationX(0f).alpha(1f).setDuration(SLIDE_MS);
			content.animate().translationX(target).setDuration(SLIDE_MS).withEndAction(opened);
		} else {
			side.setTranslationX(0f);
			side.setAlpha(1f);
			content.setTranslationX(target);
			opened.run();
		}
	}

	private void showContent(final boolean animate) {
		final View side = shown;
		shown = null;
		if (content == null)
			return;
		final Runnable hidden = new Runnable() {
			@Override
			public void run() {
				if (shown != side)
					side.setVisibility(View.GONE);
			}
		};
		if (animate) {
			side.animate().translationX(-offsetFor(side) * behindScrollScale).alpha(fadeEnabled ? 1f - fadeDegree : 1f).setDuration(SLIDE_MS);
			content.animate().translationX(0f).setDuration(SLIDE_MS).withEndAction(hidden);
		} else {
			content.setTranslationX(0f);
			hidden.run();
		}
	}

	/** A drag may start at the content's edges, or anywhere on the content while a menu shows. */
	private boolean canDragFrom(final float x) {
		if (!slidingEnabled || (content == null))
			return false;
		if (shown != null) {
			final float left = content.getTranslationX();
			return (x >= left) && (x < left + getWidth());
		}
		return (touchModeAbove == TOUCHMODE_MARGIN) && ((x < margin) || (x > getWidth() - margin));
	}

	@Override
	public boolean onInterceptTouchEvent(final MotionEvent ev) {
		final int act = ev.getActionMasked();
		if (act == MotionEvent.ACTION_DOWN) {
			downX = canDragFrom(ev.getX()) ? ev.getX() : -1f;
			return false;
		}
		return (act == MotionEvent.ACTION_MOVE) && (downX >= 0f) && (Math.abs(ev.getX() - downX) > slop);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent ev) {
		if (downX < 0f)
			return false;
		final int act = ev.getActionMasked();
		if (act == MotionEvent.ACTION_UP) {
			final float dx = ev.getX() - downX;
			final boolean fromLeft = downX < getWidth() / 2f;
			downX = -1f;
			if (Math.abs(dx) <= slop)
				return true;
			if (shown != null) {
				if ((dx < 0) == (shown == menu))
					showContent(true);
			} else if (fromLeft && (dx > 0)) {
				showMenu(menu, true);
			} else if (!fromLeft && (dx < 0)) {
				showMenu(secondaryMenu, true);
			}
		} else if (act == MotionEvent.ACTION_CANCEL) {
			downX = -1f;
		}
		return true;
	}
}
