package wan.pclock;

/**
 * 파일: EmptyMarker.java<br>
 * 요약: 마커 인터페이스.<br>
 */
public interface EmptyMarker {
  // EMPTY INTERFACE
}
