/*
 * Full-screen, centred wait popup anchored to a view, showing a message, a linear progress bar and
 * an optional rotating image. Callers set the text and background first, then call
 * setContentView(int, boolean) to inflate the layout and bind the views, then call show.
 * updateProgress and disableProgress use views bound by that call, and preShow throws if no
 * content was set.
 */
package com.blogspot.dordenix.pronews.commons;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.blogspot.dordenix.pronews.R;

public final class CustomWaitWindow {

	private final View anchor;
	private final PopupWindow window;
	/**
	 * Set only through setContentView; stays null until a layout is inflated.
	 */
	private View root = null;
	private Drawable background = null;
	private String text = null;
	/**
	 * Bound by setContentView(int, boolean); null before that call.
	 */
	private TextView pbText = null;
	private ProgressBar pbLinear = null;

	public CustomWaitWindow(final View anchor) {
		this.anchor = anchor;
		this.window = new PopupWindow(this.anchor.getContext());
	}

	/**
	 * Applies window settings just before showing; throws IllegalStateException if no content view
	 * was ever set.
	 */
	private void preShow() {
		if(null == this.root) {
			throw new IllegalStateException("Root must not be null!");
		}
		if(null == this.background) {
			// Falls back to an empty BitmapDrawable when no background was given.
			this.window.setBackgroundDrawable(new BitmapDrawable(anchor.getResources()));
		} else {
			this.window.setBackgroundDrawable(this.background);
		}
		this.window.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
		this.window.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
		this.window.setTouchable(true);
		// Touchable but not focusable, and touches outside are not delivered to it.
		this.window.setFocusable(false);
		this.window.setOutsideTouchable(false);
		this.window.setContentView(this.root);
	}

	public void setBackgroundDrawable(final Drawable background) {
		this.background = background;
	}

	private void setContentView(final View root) {
		this.root = root;
		this.window.setContentView(this.root);
	}

	public void setText(final String text) {
		this.text = text;
	}

	/**
	 * Text must be set before this call to appear here; afterwards it is used only by
	 * updateProgress.
	 */
	public void setContentView(final int layoutResID, final boolean noRotator) {
		final LayoutInflater inflator = (LayoutInflater) this.anchor
				.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflator.inflate(layoutResID, null);

		final View chasingProgressBarImage = view
				.findViewById(R.id.pb_rotator_img);
		this.pbText = (TextView) view.findViewById(R.id.custom_pb_text);
		if(null != this.text) {
			this.pbText.setText(this.text);
		} else {
			this.pbText.setText("Please, wait..\nLoading: ");
		}		
		this.pbLinear = (ProgressBar) view.findViewById(R.id.pb_line_vis);
		this.pbLinear.setProgress(0);

		// When noRotator is true the rotating image is hidden and no animation starts.
		if(noRotator) {
			chasingProgressBarImage.setVisibility(View.GONE);
		} else {
			final Animation rotation = AnimationUtils.loadAnimation(
					this.anchor.getContext(), R.anim.rotate_infinity);
			rotation.setRepeatCount(Animation.INFINITE);
			chasingProgressBarImage.setVisibility(View.VISIBLE);
			chasingProgressBarImage.startAnimation(rotation);
		}
		this.setContentView(view);
	}

	public void show() {
		this.preShow();
		this.window.setAnimationStyle(R.style.PopupWaitDialog);
		this.window.showAtLocation(this.anchor, Gravity.CENTER, 0, 0);
	}

	public void dismiss() {
		// Any exception from dismissing is ignored, so calling this when the popup is not showing
		// has no effect.
		try {
		    if (this.window != null) {
		    	this.window.dismiss();
		    }
		} catch (Exception ex) {
			 // do nothing!
		}
	}
	
	/**
	 * With text set, the message becomes text plus the status and "% ", e.g. "Loading: " and 40
	 * give "Loading: 40% "; without text the default message is shown with no percentage.
	 */
	public void updateProgress(int status) {
		if(null != this.text) {
			this.pbText.setText(this.text + status + "% ");
		} else {
			this.pbText.setText("Please, wait..\nLoading: ");
		}		
		this.pbLinear.setProgress(status);
	}
	
	public boolean isOnScreen() {
		return this.window.isShowing();
	}

	public void disableProgress() {
		this.pbLinear.setVisibility(View.INVISIBLE);
	}
}
