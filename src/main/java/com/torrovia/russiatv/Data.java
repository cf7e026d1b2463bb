/*
 * Holds app-wide static state: three ad flags, plus the position, vertical offset, height and open
 * flag of one list item. Every value lives in a static field, so all callers share one copy. clear
 * resets the item values to their initial defaults, and set assigns all four at once.
 */
package com.torrovia.russiatv;

import android.util.Log;

public class Data {

	public static boolean isAdvShow;
	public static boolean showVideoAds;
	public static boolean showAds;
	
	private static boolean itemOpen = false;
	private static int itemPosition = 0;
	private static int itemY = 0;
	private static int itemHeight = 0;

	public static boolean isItemOpen() {
		return itemOpen;
	}

	public static void setItemOpen(boolean itemOpen) {
		Data.itemOpen = itemOpen;
	}

	public static int getItemPosition() {
		return itemPosition;
	}

	public static void setItemPosition(int itemPosition) {
		Data.itemPosition = itemPosition;
	}

	public static int getItemY() {
		return itemY;
	}

	public static void setItemY(int y) {
		Data.itemY = y;
	}
	
	public static int getItemHeight() {
		return Data.itemHeight;
	}

	public static void setItemHeight(int itemHeight) {
		Data.itemHeight = itemHeight;
	}
	
	public static void clear() {
		setItemY(0);
		setItemOpen(false);
		setItemHeight(0);
		setItemPosition(0);
		Log.i("Data", "clear");
	}
	
	public static void set(int y, boolean open, int height, int position) {
		setItemY(y);
		setItemOpen(open);
		setItemHeight(height);
		setItemPosition(position);
		Log.i("Data", "set");
	}

}
