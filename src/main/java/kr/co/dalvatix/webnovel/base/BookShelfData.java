package kr.co.dalvatix.webnovel.base;

import java.util.ArrayList;

/**
 * 책장 파일(bookshelf.nov)의 정보. 회차 번호(cid)는 한 줄에 4개씩 묶인다.
 */
public class BookShelfData {

	public String title;
	public String author;
	public String count;
	public String reg_date;
	public String update_date;

	public ArrayList<ArrayList<String>> aryVolume;
}
