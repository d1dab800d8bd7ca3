/*
 * One parsed chapter: chapter-wide values such as the neighbour links p_no and n_no, base_url for
 * downloads, density, lid and text colour, plus aryPageList with one PageData per page. Fields are
 * strings except aryPageList and the page's vib, txt_p and hold.
 */
package kr.co.dalvatix.webnovel.base;

import java.util.ArrayList;

/**
 * 회차 파일(book)의 정보와 페이지 목록. Util.getEncBookInfo 가 채운다.
 */
public class BookData {

	public String no;
	public String auto;
	public String up_date;
	public String status;
	public String p_no;
	public String n_no;
	public String subject;
	public String base_url;
	public String font;
	public String bg_txt;
	public String bg_sound;
	public String density;
	public String lid;
	public String cover;
	public String color_txt;

	public ArrayList<PageData> aryPageList;

	public class PageData {
		public String bg;
		public String ch;
		public String ch_full;
		public String sound;
		public boolean vib;
		public String txt;
		public String txt_h;
		public int txt_p;
		public String txt_a;
		public int hold;
	}
}
