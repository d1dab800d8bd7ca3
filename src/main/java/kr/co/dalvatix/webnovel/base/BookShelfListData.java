package kr.co.dalvatix.webnovel.base;

/**
 * 책장 목록의 책 한 권.
 */
public class BookShelfListData {

	public String bookID;
	public String bookName;
	public String thumbName;
	public boolean bIsDelete = false;
}
