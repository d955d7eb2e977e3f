package wan.pclock;

import android.view.View;
import android.widget.ListView;

/**
 * 파일: ItemActionListener.java<br>
 * 요약: 리스트 아이템의 동작/클릭 이벤트를 전달하는 콜백 인터페이스.<br>
 */
public interface ItemActionListener {
	/**
	 * The touch x and y are passed along with the ListView that holds the row.
	 */
	public void onDrag(int x, int y, ListView listView);
	public void onStopDrag(View itemView);
	public void onStartDrag(View itemView);
}
