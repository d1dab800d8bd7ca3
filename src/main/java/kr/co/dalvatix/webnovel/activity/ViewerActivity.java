/*
 * Shows one chapter of a book page by page. openChapter stops auto-play and sound, shows a
 * progress dialog and starts a BookLoader. In the background the loader gets the encrypted chapter
 * file if it is absent or an update is asked for, parses it, downloads each page's images and
 * sounds once, and in downMode adds the book to the shelf. onPostExecute stores the result in
 * m_bookData, starts the looping background sound and calls showPage(0). Page changes from taps,
 * the seek bar and the auto-play timer go through showPage or nextPage. m_bookData stays null
 * until the first load finishes, and until then the click listener ignores every button but Back.
 */
package kr.co.dalvatix.webnovel.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrodex.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import kr.co.dalvatix.webnovel.base.BookData;
import kr.co.dalvatix.webnovel.base.Constant;
import kr.co.dalvatix.webnovel.data.ShelfDBMgr;
import kr.co.dalvatix.webnovel.util.Util;

/**
 * 회차 뷰어. 회차 파일을 받아(기기에 있으면 그대로) 한 페이지씩 배경, 인물, 글 상자, 소리, 진동으로 보여 준다.
 * downMode 이면 책을 책장에도 담는다.
 */
public class ViewerActivity extends Activity {

	/**
	 * Parsed chapter now on screen; null until the first BookLoader finishes, and replaced only
	 * when a later load succeeds.
	 */
	BookData m_bookData = null;
	/**
	 * Chapter ID last passed to openChapter, set before its load is known to succeed; btnUpdate
	 * reloads this one.
	 */
	String m_strBookID = null;
	/**
	 * From the downMode extra; when true, BookLoader also saves the book to the shelf.
	 */
	boolean m_bDownMode = false;
	/**
	 * Index into m_bookData.aryPageList of the shown page, and also the seek bar's progress.
	 */
	int m_nPage = 0;
	/**
	 * True while pages turn on a timer; showPage reschedules the timer only when this is set.
	 */
	boolean m_bAutoPlay = false;

	ImageView m_imageBg;
	ImageView m_imageNpc;
	ImageView m_npcMsgBg;
	ImageView m_btnAutoPlay;
	RelativeLayout m_layNpcMsg;
	ScrollView m_npcMsgTxt;
	TextView m_txtNpcMsg;
	TextView m_txtTitle;
	View m_menuLayout;
	SeekBar m_seekBar;

	/**
	 * Shown by openChapter and dismissed in onPostExecute whether or not the load succeeded.
	 */
	ProgressDialog m_loadingDialog;
	/**
	 * Looping chapter background sound started in onPostExecute; m_soundPlayer is the per-page
	 * effect that showPage replaces.
	 */
	MediaPlayer m_bgPlayer;
	MediaPlayer m_soundPlayer;
	/**
	 * Runs m_autoPlay on the main thread, so the timer may touch views.
	 */
	Handler m_handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, because Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewer);

		m_imageBg = (ImageView) findViewById(R.id.imagebg);
		m_imageNpc = (ImageView) findViewById(R.id.imagenpc);
		m_layNpcMsg = (RelativeLayout) findViewById(R.id.laynpcmsg);
		m_npcMsgBg = (ImageView) findViewById(R.id.npcmsgbg);
		m_npcMsgTxt = (ScrollView) findViewById(R.id.npcmsgtxt);
		m_txtNpcMsg = (TextView) findViewById(R.id.txtnpcmsg);
		m_txtTitle = (TextView) findViewById(R.id.txtTitle);
		m_menuLayout = findViewById(R.id.menuLayout);
		m_btnAutoPlay = (ImageView) findViewById(R.id.btnAutoPlay);
		m_seekBar = (SeekBar) findViewById(R.id.pageseekBar);

		findViewById(R.id.touchleft).setOnClickListener(onClickListener);
		findViewById(R.id.touchmiddle).setOnClickListener(onClickListener);
		findViewById(R.id.touchright).setOnClickListener(onClickListener);
		findViewById(R.id.btnBack).setOnClickListener(onClickListener);
		findViewById(R.id.btnUpdate).setOnClickListener(onClickListener);
		findViewById(R.id.btnLayAutoPlay).setOnClickListener(onClickListener);
		findViewById(R.id.btnLayPrev).setOnClickListener(onClickListener);
		findViewById(R.id.btnLayNext).setOnClickListener(onClickListener);

		m_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags change pages; showPage's own setProgress calls back with
				// fromUser false and so does not loop back into showPage.
				if (fromUser && m_bookData != null) showPage(progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		// The bookID extra is the first chapter to open; loading is asynchronous, so the views
		// stay empty until onPostExecute.
		m_bDownMode = getIntent().getBooleanExtra("downMode", false);
		openChapter(getIntent().getStringExtra("bookID"), false);
	}

	/**
	 * Shared by every tap area and button. Back works at any time, the rest only once a chapter is
	 * loaded. A left tap on page 0 only shows a toast, and a right tap goes through nextPage, so
	 * on the last page it offers the next chapter.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int nViewID = v.getId();
			if (nViewID == R.id.btnBack) {
				finish();
			} else if (m_bookData == null) {
				return;
			} else if (nViewID == R.id.touchleft) {
				if (m_nPage <= 0) Toast.makeText(ViewerActivity.this, R.string.firstpage, Toast.LENGTH_SHORT).show();
				else showPage(m_nPage - 1);
			} else if (nViewID == R.id.touchright) {
				nextPage();
			} else if (nViewID == R.id.touchmiddle) {
				m_menuLayout.setVisibility(m_menuLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			} else if (nViewID == R.id.btnUpdate) {
				// Forces a fresh download of the current chapter even when its file is already on
				// the device.
				openChapter(m_strBookID, true);
			} else if (nViewID == R.id.btnLayAutoPlay) {
				if (m_bAutoPlay) stopAutoPlay(true);
				else startAutoPlay();
			} else if (nViewID == R.id.btnLayPrev) {
				if (hasChapter(m_bookData.p_no)) openChapter(m_bookData.p_no, false);
				else Toast.makeText(ViewerActivity.this, R.string.prev_null, Toast.LENGTH_SHORT).show();
			} else if (nViewID == R.id.btnLayNext) {
				if (hasChapter(m_bookData.n_no)) openChapter(m_bookData.n_no, false);
				else Toast.makeText(ViewerActivity.this, R.string.no_next, Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * A chapter link counts only if it passes Util.checkString and is not "0"; for example, n_no
	 * "0" gives false.
	 */
	static boolean hasChapter(String no) {
		return Util.checkString(no) && !no.equals("0");
	}

	/**
	 * Stops the timer and both players before the load starts, so the old chapter's sound does not
	 * play on. bUpdate true makes BookLoader download the chapter again.
	 */
	void openChapter(String chapter, boolean bUpdate) {
		stopAutoPlay(false);
		releaseSound();
		m_strBookID = chapter;
		m_loadingDialog = ProgressDialog.show(this, null, getString(R.string.data_download));
		new BookLoader(bUpdate).execute(chapter);
	}

	/**
	 * With 10 pages, m_nPage 8 goes to 9; at m_nPage 9 auto-play stops and the next chapter is
	 * offered instead.
	 */
	void nextPage() {
		if (m_nPage < m_bookData.aryPageList.size() - 1) {
			showPage(m_nPage + 1);
			return;
		}

		// 마지막 페이지 다음은 다음 회차
		stopAutoPlay(false);
		// Auto-play is already off here, so with no next chapter the reader just stays on the last
		// page.
		if (!hasChapter(m_bookData.n_no)) {
			Toast.makeText(this, R.string.no_next, Toast.LENGTH_SHORT).show();
			return;
		}
		// Yes opens n_no; No leaves the reader on the last page with auto-play off.
		new AlertDialog.Builder(this)
			.setMessage(R.string.show_next)
			.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					openChapter(m_bookData.n_no, false);
				}
			})
			.setNegativeButton(R.string.btn_no, null)
			.show();
	}

	/**
	 * Callers keep nPage in 0..size-1 (the seek bar's max is size-1), since get() throws outside
	 * that range. Every call replaces the images, the text box and the effect sound, then
	 * reschedules auto-play with this page's hold.
	 */
	void showPage(int nPage) {
		m_nPage = nPage;
		BookData.PageData page = m_bookData.aryPageList.get(nPage);

		// The chapter's density is passed to Util.getImage for each image; a missing or
		// non-numeric value falls back to DENSITY_XHIGH (320).
		int den = DisplayMetrics.DENSITY_XHIGH;
		try {
			den = Integer.parseInt(m_bookData.density);
		} catch (Exception e) {
		}

		setImage(m_imageBg, page.bg, den);
		// A full-screen character (ch_full) wins over ch and is centre-cropped; the normal one is
		// fitted to the bottom end.
		boolean bFull = Util.checkString(page.ch_full);
		m_imageNpc.setScaleType(bFull ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_END);
		setImage(m_imageNpc, bFull ? page.ch_full : page.ch, den);

		// Pages with no text hide the box instead of leaving the previous page's text.
		if (Util.checkString(page.txt)) {
			showText(page);
		} else {
			m_layNpcMsg.setVisibility(View.GONE);
		}

		// Called even when the page has no sound, so the previous page's effect is released.
		playSound(page.sound);
		if (page.vib) ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(300);

		// Keeps the seek bar in step with taps and auto-play.
		m_seekBar.setProgress(nPage);
		if (m_bAutoPlay) scheduleAutoPlay();
	}

	// 글 상자: 위치(txt_p, 화면 높이의 %), 높이(txt_h, dp), 정렬(txt_a), 글 색(color_txt), 배경(bg_txt)
	void showText(BookData.PageData page) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// The nine-patch is sized to Constant.D_WIDTH when that is set, else to the screen width.
		int width = Constant.D_WIDTH > 0 ? Constant.D_WIDTH : metrics.widthPixels;
		// Height is txt_h dp in pixels, or 120 dp when txt_h is missing or not a number; at
		// density 2.0, txt_h "100" gives 200 px.
		int height = (int) (120 * metrics.density);
		try {
			height = (int) (Integer.parseInt(page.txt_h) * metrics.density);
		} catch (Exception e) {
		}

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) m_layNpcMsg.getLayoutParams();
		params.height = height;
		// txt_p above 0 puts the box that percent of screen height from the top; 25 on a 1920 px
		// screen gives topMargin 480. The bottom rule is cleared with 0, or it would still pull
		// the box down. txt_p of 0 or less pins the box to the bottom.
		if (page.txt_p > 0) {
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			params.topMargin = metrics.heightPixels * page.txt_p / 100;
		} else {
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.topMargin = 0;
		}
		m_layNpcMsg.setLayoutParams(params);

		// Alignment is left for any txt_a other than "center" or "right".
		int gravity = Gravity.LEFT;
		if ("center".equals(page.txt_a)) gravity = Gravity.CENTER_HORIZONTAL;
		else if ("right".equals(page.txt_a)) gravity = Gravity.RIGHT;
		m_txtNpcMsg.setGravity(gravity);

		// color_txt applies to the whole chapter; a missing or unparsable value leaves the text
		// black.
		int color = Color.BLACK;
		try {
			color = Color.parseColor(m_bookData.color_txt);
		} catch (Exception e) {
		}
		m_txtNpcMsg.setTextColor(color);
		m_txtNpcMsg.setText(page.txt);
		// New text starts scrolled to the top, not where the previous page was left.
		m_npcMsgTxt.scrollTo(0, 0);

		// Background drawable is bg_txt<N>, with N taken from the chapter's bg_txt; when the
		// lookup gives 0 or less, bg_txt1 is used.
		int bgResID = Util.findResID(this, "drawable", "bg_txt" + m_bookData.bg_txt);
		if (bgResID <= 0) bgResID = R.drawable.bg_txt1;
		Util.releaseImageViewImg(m_npcMsgBg);
		m_npcMsgBg.setImageBitmap(Util.get_ninepatch(bgResID, width, height, this));

		m_layNpcMsg.setVisibility(View.VISIBLE);
	}

	/**
	 * Clears the view first, so a page without this image, or whose file was never downloaded,
	 * shows nothing rather than the previous page's picture.
	 */
	void setImage(ImageView view, String name, int den) {
		Util.releaseImageViewImg(view);
		File file = Util.checkString(name) ? resFile(m_bookData, name) : null;
		if (file != null && file.exists()) view.setImageBitmap(Util.getImage(this, file.getPath(), den));
	}

	// 받아 둔 그림과 소리 (책마다 이름 앞에 lid)
	File resFile(BookData book, String name) {
		// For example, lid "12" and name "bg1.jpg" give <data folder>/12_bg1.jpg, so same-named
		// files of different books do not collide.
		return new File(Util.getDataFolder(this), book.lid + "_" + name);
	}

	/**
	 * Releases the current effect before starting the next; an empty name, or a file that is not
	 * there, leaves m_soundPlayer null.
	 */
	void playSound(String name) {
		if (m_soundPlayer != null) m_soundPlayer.release();
		m_soundPlayer = Util.checkString(name) ? startPlayer(resFile(m_bookData, name), false) : null;
	}

	/**
	 * Returns null when the file is missing. If prepare or start throws, the error is printed and
	 * the player is still returned, and playSound or releaseSound releases it later.
	 */
	MediaPlayer startPlayer(File file, boolean bLoop) {
		if (!file.exists()) return null;
		MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(file.getPath());
			player.prepare();
			player.setLooping(bLoop);
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return player;
	}

	/**
	 * Both fields are nulled after release, so a later call does not release the same player
	 * twice.
	 */
	void releaseSound() {
		if (m_bgPlayer != null) m_bgPlayer.release();
		if (m_soundPlayer != null) m_soundPlayer.release();
		m_bgPlayer = null;
		m_soundPlayer = null;
	}

	/**
	 * Timer step: nextPage calls showPage, which schedules the next step, so auto-play runs until
	 * the last page stops it.
	 */
	Runnable m_autoPlay = new Runnable() {
		@Override
		public void run() {
			nextPage();
		}
	};

	// 자동 넘김: 페이지마다 hold 초(최소 1초) 뒤에 넘긴다
	void scheduleAutoPlay() {
		// Removing the pending run first keeps one timer even when the reader turns a page during
		// auto-play. A hold of 0 or less waits 1 s; hold 5 waits 5000 ms.
		m_handler.removeCallbacks(m_autoPlay);
		m_handler.postDelayed(m_autoPlay, Math.max(m_bookData.aryPageList.get(m_nPage).hold, 1) * 1000);
	}

	/**
	 * Starts timing from the current page; the button's selected state shows the mode.
	 */
	void startAutoPlay() {
		m_bAutoPlay = true;
		m_btnAutoPlay.setSelected(true);
		Toast.makeText(this, R.string.start_autoplay, Toast.LENGTH_SHORT).show();
		scheduleAutoPlay();
	}

	/**
	 * bToast is true only for the user's own toggle; internal stops are silent.
	 */
	void stopAutoPlay(boolean bToast) {
		if (bToast) Toast.makeText(this, R.string.stop_autoplay, Toast.LENGTH_SHORT).show();
		m_bAutoPlay = false;
		m_btnAutoPlay.setSelected(false);
		m_handler.removeCallbacks(m_autoPlay);
	}

	/**
	 * Cancels the timer, so m_autoPlay cannot touch views after destroy, and releases both
	 * players.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopAutoPlay(false);
		releaseSound();
	}

	static void download(String strUrl, File file) throws Exception {
		InputStream input = new URL(strUrl).openStream();
		File temp = new File(file.getPath() + ".tmp");
		OutputStream output = new FileOutputStream(temp);
		try {
			byte data[] = new byte[8192];
			int count;
			while ((count = input.read(data)) != -1) {
				output.write(data, 0, count);
			}
		} finally {
			output.close();
			input.close();
		}
		temp.renameTo(file);
	}

	/**
	 * Loads one chapter off the main thread. m_nErrorMsg carries a string resource to
	 * onPostExecute, and 0 means no error.
	 */
	public class BookLoader extends AsyncTask<String, Void, BookData> {
		boolean m_bUpdate;
		int m_nErrorMsg = 0;

		BookLoader(boolean bUpdate) {
			m_bUpdate = bUpdate;
		}

		// 그림과 소리는 한 번 받아 두고 다시 받지 않는다
		void fetch(BookData book, String name) {
			// Empty names and files already on the device are skipped. A failed download is only
			// printed, so the page still shows, without that image or sound.
			if (!Util.checkString(name) || resFile(book, name).exists()) return;
			try {
				download(book.base_url + name, resFile(book, name));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected BookData doInBackground(String... chapter) {
			// For example, chapter "105" gives <external files>/105.nov.
			String strPath = getExternalFilesDir(null).getPath() + Constant.getInfoFileName(chapter[0]);

			// 기기에 있는 회차는 네트워크 없이 연다
			if (m_bUpdate || !new File(strPath).exists()) {
				// Util.xmlFileSave runs when an update is forced or the file is absent. If it
				// throws but a file exists at strPath, that copy is used; otherwise the load fails
				// with down_error.
				try {
					Util.xmlFileSave(ViewerActivity.this, chapter[0], Constant.BOOK_KEY);
				} catch (Exception e) {
					e.printStackTrace();
					if (!new File(strPath).exists()) {
						m_nErrorMsg = R.string.down_error;
						return null;
					}
				}
			}

			// A null book or one with no pages is data_error; this also guarantees that
			// showPage(0) has a page to show.
			BookData book = Util.getEncBookInfo(strPath, Constant.BOOK_KEY);
			if (book == null || book.aryPageList == null || book.aryPageList.size() == 0) {
				m_nErrorMsg = R.string.data_error;
				return null;
			}

			// Every resource is fetched before returning, ch and ch_full both included, so pages
			// show without waiting on the network.
			for (BookData.PageData page : book.aryPageList) {
				fetch(book, page.bg);
				fetch(book, page.ch);
				fetch(book, page.ch_full);
				fetch(book, page.sound);
			}
			fetch(book, book.bg_sound);

			// A failed shelf save still returns the book: the chapter opens and onPostExecute
			// shows down_error as a toast.
			if (m_bDownMode) {
				try {
					saveToShelf(book);
				} catch (Exception e) {
					e.printStackTrace();
					m_nErrorMsg = R.string.down_error;
				}
			}
			return book;
		}

		// 책장 파일, 표지를 <외부 파일>/.<lid>/ 에 두고 책장 DB 에 기록
		void saveToShelf(BookData book) throws Exception {
			// For example, lid "12" gives <external files>/.12/bookRes; mkdirs creates both
			// levels.
			File resDir = new File(getExternalFilesDir(null), "." + book.lid + "/bookRes");
			resDir.mkdirs();
			// If this throws, the cover download and the DB insert are skipped and
			// doInBackground's catch handles the error.
			Util.shelfXMLFileSave(ViewerActivity.this, book.lid, Constant.BOOK_KEY);
			// 표지를 받지 못해도 책은 담는다 (책장은 noimage 로 보여 준다)
			try {
				download(book.base_url + book.cover, new File(resDir, book.cover));
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The title is read from the shelf file; when that read gives null, the chapter's
			// subject is stored instead.
			String strName = Util.getEncName(resDir.getParent() + "/bookshelf.nov", Constant.BOOK_KEY);
			ShelfDBMgr shelfdbMgr = new ShelfDBMgr();
			shelfdbMgr.open(ViewerActivity.this);
			shelfdbMgr.insertBook(book.lid, strName != null ? strName : book.subject, book.cover);
			shelfdbMgr.close();
		}

		@Override
		protected void onPostExecute(BookData book) {
			// The dialog is dismissed in every case; if the activity is finishing, nothing else is
			// touched.
			if (m_loadingDialog != null && m_loadingDialog.isShowing()) m_loadingDialog.dismiss();
			if (isFinishing()) return;

			// A failed load shows a dialog that cannot be cancelled, and its OK closes the viewer.
			if (book == null) {
				new AlertDialog.Builder(ViewerActivity.this)
					.setTitle(R.string.cannot_loadbook)
					.setMessage(m_nErrorMsg)
					.setCancelable(false)
					.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							finish();
						}
					})
					.show();
				return;
			}
			// At this point m_nErrorMsg can only be down_error from the shelf save, so it appears
			// as a toast while the chapter opens.
			if (m_nErrorMsg != 0) Toast.makeText(ViewerActivity.this, m_nErrorMsg, Toast.LENGTH_SHORT).show();

			m_bookData = book;
			m_txtTitle.setText(book.subject);
			// A max of size-1 maps seek positions straight to page indexes; a 10-page chapter
			// gives 0..9.
			m_seekBar.setMax(book.aryPageList.size() - 1);
			if (Util.checkString(book.bg_sound)) m_bgPlayer = startPlayer(resFile(book, book.bg_sound), true);
			showPage(0);
			// auto "1" in the chapter file starts auto-play from page 0.
			if ("1".equals(book.auto)) startAutoPlay();
		}
	}
}
