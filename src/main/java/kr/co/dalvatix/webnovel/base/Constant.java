package kr.co.dalvatix.webnovel.base;

/**
 * 앱 공통 상수와 값.
 */
public class Constant {

	// 화면 가로 크기 (splash 에서 설정)
	public static int D_WIDTH = 0;

	// 책 파일(AES/CBC, Base64)의 키. 서버와 같은 키를 쓴다.
	public static final String BOOK_KEY = "fenrodexnovelkey";

	// YouTube 플레이어 개발자 키 (설정하지 않으면 빈 값)
	public static String YOUTUBE_DEV_KEY = "";

	// 회차 파일의 경로 (앱 외부 파일 폴더 기준)
	public static String getInfoFileName(String chapter) {
		return "/" + chapter + ".nov";
	}
}
