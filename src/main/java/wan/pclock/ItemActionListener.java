package wan.pclock;

import android.view.View;
import android.widget.ListView;

/**
 * 파일: ItemActionListener.java<br>
 * 요약: 리스트 아이템의 동작/클릭 이벤트를 전달하는 콜백 인터페이스.<br>
 */
public interface ItemActionListener {
	/**
	 * The action code and position are passed along with the ListView that holds the row.
	 */
	public void onItemAction(int action, int position, ListView listView);
	public void onPrimaryClick(View visView);
	public void onSecondaryClick(View visView);
}
