/*
 * Stand-in for the Rentavik ad SDK's banner view (com.rentavik.lib.ui.RentavikView), which the
 * build does not have. It fetches no ads: it shows a plain grey 320 x 50 box where the banner
 * goes, and its ad and session calls do nothing.
 */
package com.rentavik.lib.ui;

import android.content.Context;
import android.view.View;

public class RentavikView extends View {

	public RentavikView(Context context) {
		super(context);
		setBackgroundColor(0xFF808080);
	}

	public static void setLogLevel(int level) {
	}

	public void setPublisherId(String publisherId) {
	}

	public void setZoneId(String zoneId) {
	}

	public void setRentavikViewId(String viewId) {
	}

	public void setDefaultSessionLife(int seconds) {
	}

	public void sendRequestForAd() {
	}

	public void setPaused(boolean paused) {
	}

	public void onShowActivity() {
	}

	public void onHideActivity() {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize(320, widthMeasureSpec), resolveSize(50, heightMeasureSpec));
	}
}
