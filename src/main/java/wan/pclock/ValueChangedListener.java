package wan.pclock;

/**
 * 파일: ValueChangedListener.java<br>
 * 요약: 값 변경 콜백 인터페이스.<br>
 */
public interface ValueChangedListener {
  /**
   * id tells apart the sources sharing one listener. value is the new value.
   */
  void onValueChanged(int id, int value);
}
