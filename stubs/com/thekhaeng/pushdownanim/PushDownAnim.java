/*
 * Stand-in for the PushDownAnim library, which no registry here serves: only the members that
 * the app calls. The views shrink while pressed and grow back on release; clicks go on to the
 * listener.
 */
package com.thekhaeng.pushdownanim;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

public class PushDownAnim {
	
	public static final int MODE_SCALE = 0;
	public static final int MODE_STATIC_DP = 1;
	
	private final View[] views;
	private int mode = MODE_SCALE;
	private float scale = 0.97f;
	
	private PushDownAnim(View[] views) {
		this.views = views;
		for (View view : views) {
			setTouch(view);
		}
	}
	
	public static PushDownAnim setPushDownAnimTo(View... views) {
		return new PushDownAnim(views);
	}
	
	/** MODE_SCALE: scale is the pressed size's factor; MODE_STATIC_DP: the view shrinks by scale dp. */
	public PushDownAnim setScale(int mode, float scale) {
		this.mode = mode;
		this.scale = scale;
		return this;
	}
	
	public PushDownAnim setOnClickListener(View.OnClickListener listener) {
		for (View view : views) {
			view.setOnClickListener(listener);
		}
		return this;
	}
	
	private float pressedScale(View view) {
		if (mode != MODE_STATIC_DP || view.getWidth() == 0) {
			return scale;
		}
		float shrink = scale * view.getResources().getDisplayMetrics().density;
		return Math.max(0f, 1f - shrink / view.getWidth());
	}
	
	@SuppressLint("ClickableViewAccessibility")
	private void setTouch(View view) {
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getActionMasked();
				if (action == MotionEvent.ACTION_DOWN) {
					float to = pressedScale(v);
					v.animate().scaleX(to).scaleY(to).setDuration(50).start();
				}
				else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					v.animate().scaleX(1f).scaleY(1f).setDuration(125).start();
				}
				return false;
			}
		});
	}
}
