package wan.pclock;

/**
 * 파일: ValueChangedListener.java<br>
 * 요약: 값 변경 콜백 인터페이스.<br>
 */
public interface ValueChangedListener {
  /**
   * from is the row's old position and to its new one.
   */
  void onValueChanged(int from, int to);
}
