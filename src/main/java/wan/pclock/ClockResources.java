/*
 * Shared base of the analog widget services. All of its fields are static, so every subclass and
 * every instance reads and writes one common set of geometry, drawing state, image tables and
 * colours. The subclasses set the geometry and rebuild the canvas, paint and bitmaps. They pick a
 * board from boardImageIds and a princess animation frame from princessImageIds, using
 * princessFrameCounts to know how many frames that princess has.
 */
package wan.pclock;

import android.app.Service;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Common base of the three analog widget services: the drawing state, the board and princess
 * image tables, the geometry and the hand colours they all draw with.
 */
public abstract class ClockResources extends Service {

	// geometry, set by each service's initialize
	static int bitmapWidth, bitmapHeight;
	/**
	 * The princess image size and its top-left offset within the widget bitmap.
	 */
	static int princessWidth, princessHeight;
	static int princessLeft, princessTop;
	static int centerX, centerY;
	static float hourHandLength, minuteHandLength, secondHandLength;

	// drawing state, rebuilt on every update
	static Canvas clockCanvas;
	/**
	 * Static, so whichever service drew last leaves its canvas, paint and bitmaps here for the
	 * others to reuse or replace.
	 */
	static Paint clockPaint;
	static Bitmap clockBitmap, princessBitmap;
	/**
	 * The current animation frame. It has to stay below princessFrameCounts for the chosen
	 * princess.
	 */
	static int princessFrame;

	// 19 boards
	static final int[] boardImageIds = {
			R.drawable.board_00, R.drawable.board_01, R.drawable.board_02, R.drawable.board_03, R.drawable.board_04,
			R.drawable.board_05, R.drawable.board_06, R.drawable.board_07, R.drawable.board_08, R.drawable.board_09,
			R.drawable.board_10, R.drawable.board_11, R.drawable.board_12, R.drawable.board_13, R.drawable.board_14,
			R.drawable.board_15, R.drawable.board_16, R.drawable.board_17, R.drawable.board_18
	};

	// animation frames of the 15 princesses; index 15 draws none
	static final int[][] princessImageIds = {
			{R.drawable.princess_00_0, R.drawable.princess_00_1},
			{R.drawable.princess_01_0, R.drawable.princess_01_1},
			{R.drawable.princess_02_0, R.drawable.princess_02_1},
			{R.drawable.princess_03_0, R.drawable.princess_03_1},
			{R.drawable.princess_04_0, R.drawable.princess_04_1},
			{R.drawable.princess_05_0, R.drawable.princess_05_1},
			{R.drawable.princess_06_0, R.drawable.princess_06_1},
			{R.drawable.princess_07_0, R.drawable.princess_07_1},
			{R.drawable.princess_08_0, R.drawable.princess_08_1},
			{R.drawable.princess_09_0, R.drawable.princess_09_1},
			{R.drawable.princess_10_0, R.drawable.princess_10_1},
			{R.drawable.princess_11_0, R.drawable.princess_11_1},
			{R.drawable.princess_12_0, R.drawable.princess_12_1},
			{R.drawable.princess_13_0, R.drawable.princess_13_1},
			{R.drawable.princess_14_0, R.drawable.princess_14_1},
			{}
	};

	/**
	 * Filled from princessImageIds in the static block below. Indexes 0 to 14 get 2 each, and
	 * index 15 gets 0 because its row is empty, so a princess whose count is 0 has no frame to
	 * draw.
	 */
	static final int[] princessFrameCounts = new int[princessImageIds.length];
	static {
		for (int i = 0; i < princessImageIds.length; i++)
			princessFrameCounts[i] = princessImageIds[i].length;
	}

	// hand colours
	static final int shadowColor = 0x80000000;
	static final int hourHandColor = 0xFF202020;
	static final int minuteHandColor = 0xFF3344CC;
	static final int secondHandColor = 0xFFFF8800;
	static final int handLineColor = 0xFFFFFFFF;
}
