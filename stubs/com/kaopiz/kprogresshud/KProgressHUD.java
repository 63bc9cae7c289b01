/*
 * Stand-in for the KProgressHUD library, which no registry here serves: only the members that
 * the app calls. A dialog with a progress indicator, a label and a details label.
 */
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class KProgressHUD {
	
	public enum Style {
		ANNULAR_DETERMINATE, BAR_DETERMINATE
	}
	
	private final Context context;
	private final Dialog dialog;
	private final TextView label;
	private final TextView detailsLabel;
	private final LinearLayout content;
	private ProgressBar progressBar;
	private int maxProgress = 100;
	
	public KProgressHUD(Context context) {
		this.context = context;
		dialog = new Dialog(context);
		content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setGravity(Gravity.CENTER);
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		content.setPadding(pad, pad, pad, pad);
		content.setBackgroundColor(0xCC000000);
		label = new TextView(context);
		label.setTextColor(Color.WHITE);
		detailsLabel = new TextView(context);
		detailsLabel.setTextColor(Color.LTGRAY);
		setStyle(Style.ANNULAR_DETERMINATE);
		content.addView(label);
		content.addView(detailsLabel);
		dialog.setContentView(content);
		if (dialog.getWindow() != null) {
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
	}
	
	public static KProgressHUD create(Context context) {
		return new KProgressHUD(context);
	}
	
	/** BAR_DETERMINATE shows a horizontal bar, ANNULAR_DETERMINATE a ring. */
	public KProgressHUD setStyle(Style style) {
		if (progressBar != null) {
			content.removeView(progressBar);
		}
		// ANNULAR_DETERMINATE gets the framework's large spinner, which is indeterminate, so
		// setProgress shows nothing in this stub. KProgressHUD's annular style, by contrast, draws
		// a ring that fills with the progress.
		progressBar = style == Style.BAR_DETERMINATE
				? new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
				: new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
		progressBar.setMax(maxProgress);
		content.addView(progressBar, 0, new LinearLayout.LayoutParams(style == Style.BAR_DETERMINATE ? (int) (200 * context.getResources().getDisplayMetrics().density) : LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return this;
	}
	
	public KProgressHUD setLabel(String text) {
		label.setText(text);
		return this;
	}
	
	public KProgressHUD setDetailsLabel(String text) {
		detailsLabel.setText(text);
		return this;
	}
	
	public KProgressHUD setMaxProgress(int max) {
		maxProgress = max;
		progressBar.setMax(max);
		return this;
	}
	
	public void setProgress(int progress) {
		progressBar.setProgress(progress);
	}
	
	public KProgressHUD show() {
		dialog.show();
		return this;
	}
	
	public void dismiss() {
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
