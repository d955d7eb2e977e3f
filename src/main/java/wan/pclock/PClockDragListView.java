/*
 * A ListView whose rows can be dragged to a new position when a touch begins in the left quarter
 * of its width. On touch down it finds the row, copies its drawing into a bitmap and shows it in a
 * floating ImageView added through WindowManager; move events shift that image to follow the
 * finger. Any other action ends the drag, removes the image and passes the start and end adapter
 * positions to dropListener. dragListener is told when a drag starts, moves and stops so it can
 * restyle the row.
 */
package wan.pclock;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

public class PClockDragListView extends ListView {

	ImageView dragImage;
	ValueChangedListener dropListener;
	EmptyMarker removeListener;
	ItemActionListener dragListener;
	boolean dragging;
	/**
	 * Set so that y - dragOffset is the row's top in screen coordinates. Example: touch y 120, row
	 * top 100, raw y 420 gives 20 - 300 = -280, so the image top is 120 + 280 = 400, which is the
	 * raw y minus 20.
	 */
	int dragOffset;
	int dragStartPosition;
	int dragTargetPosition;

	public PClockDragListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void moveDragImage(int x, int y) {
		if (dragImage != null) {
			WindowManager.LayoutParams param = (WindowManager.LayoutParams) dragImage.getLayoutParams();
			param.x = x;
			param.y = y - dragOffset;
			WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			wm.updateViewLayout(dragImage, param);
			if (dragListener != null)
				dragListener.onDrag(x, y, null);
		}
	}

	private void startDrag(int index, int y) {
		// Any earlier floating image is removed first, so at most one exists.
		stopDrag(index);

		// index is a child index among the visible rows, not an adapter position.
		View item = getChildAt(index);
		if (item == null)
			return;

		item.setDrawingCacheEnabled(true);
		if (dragListener != null)
			dragListener.onStartDrag(item);

		// Create a copy of the drawing cache so that it does not get recycled
		// by the framework when the list tries to clean up memory
		Bitmap bitmap = Bitmap.createBitmap(item.getDrawingCache());

		WindowManager.LayoutParams param = new WindowManager.LayoutParams();
		param.gravity = Gravity.TOP;
		param.x = 0;
		param.y = y - dragOffset;
		param.height = WindowManager.LayoutParams.WRAP_CONTENT;
		param.width = WindowManager.LayoutParams.WRAP_CONTENT;
		// The floating image neither takes focus nor touches, so the gesture keeps reaching this
		// list underneath it.
		param.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		param.format = PixelFormat.TRANSLUCENT;
		param.windowAnimations = 0;

		Context context = getContext();
		ImageView v = new ImageView(context);
		v.setImageBitmap(bitmap);

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.addView(v, param);
		dragImage = v;
	}

	private void stopDrag(int index) {
		if (dragImage != null) {
			if (dragListener != null)
				dragListener.onStopDrag(getChildAt(index));
			dragImage.setVisibility(GONE);
			WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			wm.removeView(dragImage);
			dragImage.setImageDrawable(null);
			dragImage = null;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();
		final int x = (int) ev.getX();
		final int y = (int) ev.getY();

		// Only a touch down in the left quarter starts dragging; dragging then stays true until
		// the gesture ends, so its later events skip ListView scrolling.
		if (action == MotionEvent.ACTION_DOWN && x < this.getWidth() / 4) {
			dragging = true;
		}

		if (!dragging) {
			return super.onTouchEvent(ev);
		}

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			int x1 = (int) ev.getX();
			int y1 = (int) ev.getY();
			dragStartPosition = this.pointToPosition(x1, y1);

			if (dragStartPosition == AdapterView.INVALID_POSITION) {
				// Nothing is under the finger, so no image is made; the rest of the gesture is
				// still consumed and its end resets dragging.
				return true;
			}

			int firstPosition = dragStartPosition - this.getFirstVisiblePosition();
			View item = this.getChildAt(firstPosition);
			dragOffset = y1 - item.getTop();
			dragOffset -= ((int) ev.getRawY()) - y1;
			startDrag(firstPosition, y1);

			break;
		case MotionEvent.ACTION_MOVE:
			break;
		// Up, cancel and any other action end the drag; the drop target is the row under the final
		// point.
		default:
			dragging = false;

			dragTargetPosition = this.pointToPosition(x, y);
			stopDrag(dragStartPosition - this.getFirstVisiblePosition());

			if (dropListener != null && dragStartPosition != AdapterView.INVALID_POSITION && dragTargetPosition != AdapterView.INVALID_POSITION) {
				dropListener.onValueChanged(dragStartPosition, dragTargetPosition);
			}

			return true;
		}

		// Only the vertical position follows the finger; the image stays at x 0.
		moveDragImage(0, y);
		return true;
	}

	public void setDropListener(ValueChangedListener listener) {
		dropListener = listener;
	}

	public void setRemoveListener(EmptyMarker listener) {
		removeListener = listener;
	}

	public void setDragListener(ItemActionListener listener) {
		dragListener = listener;
	}
}
