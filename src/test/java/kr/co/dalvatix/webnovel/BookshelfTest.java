/*
 * Tests the bookshelf screen for books that reach it through the viewer's download mode. The first
 * test covers the empty view, the three-per-row grid with thumbnails, and the side panel listing a
 * book's volumes, which opens the viewer. It also checks that Back closes the panel before the
 * screen. The second test covers delete mode: the prompt when nothing is marked, cancel clearing
 * the marks, and removal of a confirmed book's row and folder.
 */
package kr.co.dalvatix.webnovel;

import static kr.co.dalvatix.webnovel.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrodex.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.Callable;

import kr.co.dalvatix.webnovel.activity.BookShelfActivity;
import kr.co.dalvatix.webnovel.activity.ViewerActivity;
import kr.co.dalvatix.webnovel.data.ShelfDBMgr;

@RunWith(RobolectricTestRunner.class)
public class BookshelfTest {

	Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		startServer();
	}

	// Books reach the shelf through the viewer's download (bookpalwebdown).
	void download(String chapter) throws Exception {
		// downMode true makes the viewer download the chapter instead of only showing it.
		final ViewerActivity viewer = open(ViewerActivity.class,
				new Intent(app, ViewerActivity.class).putExtra("bookID", chapter).putExtra("downMode", true));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The download runs asynchronously, so the test waits for any text in txtnpcmsg
				// before closing the viewer.
				return ((TextView) viewer.findViewById(R.id.txtnpcmsg)).getText().length() > 0;
			}
		});
		viewer.finish();
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void shelfListsBooksAndOpensTheirVolumes() throws Exception {
		BookShelfActivity empty = open(BookShelfActivity.class, new Intent());
		// With no books, the lay_default placeholder shows.
		assertEquals(View.VISIBLE, empty.findViewById(R.id.lay_default).getVisibility());

		download("1");
		download("3");
		BookShelfActivity shelf = open(BookShelfActivity.class, new Intent());
		assertEquals(View.GONE, shelf.findViewById(R.id.lay_default).getVisibility());
		ListView list = (ListView) shelf.findViewById(R.id.shelfList);
		// Two books fit in one row of three, so the adapter has a single row.
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getChildAt(0);
		// Newest first: chapter "3", downloaded last, takes slot 1.
		assertEquals("바다의 노래", text(row, R.id.txtBookName1));
		assertEquals("별빛 정원", text(row, R.id.txtBookName2));
		// The first book shows the noimage background, while the second has a thumbnail drawable.
		assertEquals(R.drawable.noimage, shadowOf(row.findViewById(R.id.imgBookThumb1).getBackground()).getCreatedFromResId());
		assertNotNull(((ImageView) row.findViewById(R.id.imgBookThumb2)).getDrawable());
		// The unused third slot is INVISIBLE rather than GONE.
		assertEquals(View.INVISIBLE, row.findViewById(R.id.layBookItem3).getVisibility());

		row.findViewById(R.id.layBookItem2).performClick();
		// The side panel opens with a delay, so the test idles before checking it.
		idleFor(500);
		assertEquals(View.VISIBLE, shelf.findViewById(R.id.layRightMenu).getVisibility());
		assertEquals(View.VISIBLE, shelf.findViewById(R.id.layCloseBookInfo).getVisibility());
		assertEquals("별빛 정원", text(shelf.findViewById(R.id.layRightMenu), R.id.txtBookName));
		assertEquals("한서윤", text(shelf.findViewById(R.id.layRightMenu), R.id.txtAuthor));
		ListView volumes = (ListView) shelf.findViewById(R.id.volumeList);
		// Robolectric does not lay out ListView children by itself, so populateItems creates the
		// rows read below.
		shadowOf(volumes).populateItems();
		View volumeRow = volumes.getChildAt(0);
		assertEquals("1화", text(volumeRow, R.id.txtVolume1));
		assertEquals("2화", text(volumeRow, R.id.txtVolume2));
		// The two volumes get different backgrounds, vol_on_back and vol_off_back.
		assertEquals(R.drawable.vol_on_back, shadowOf(volumeRow.findViewById(R.id.imgVolBack1).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.vol_off_back, shadowOf(volumeRow.findViewById(R.id.imgVolBack2).getBackground()).getCreatedFromResId());

		volumeRow.findViewById(R.id.layVolItem2).performClick();
		Intent viewer = nextStarted();
		assertEquals(ViewerActivity.class.getName(), viewer.getComponent().getClassName());
		// A volume click opens the viewer with that volume's id as "bookID".
		assertEquals("2", viewer.getStringExtra("bookID"));

		// The first Back only closes the panel, and the second Back finishes the screen.
		shelf.onBackPressed();
		idleFor(500);
		assertEquals(View.GONE, shelf.findViewById(R.id.layCloseBookInfo).getVisibility());
		assertEquals(View.GONE, shelf.findViewById(R.id.layRightMenu).getVisibility());
		assertFalse(shelf.isFinishing());
		shelf.onBackPressed();
		assertTrue(shelf.isFinishing());
	}

	@Test
	public void deleteModeRemovesMarkedBooks() throws Exception {
		download("1");
		download("3");
		BookShelfActivity shelf = open(BookShelfActivity.class, new Intent());
		View row = ((ViewGroup) shelf.findViewById(R.id.shelfList)).getChildAt(0);

		// none marked
		shelf.findViewById(R.id.layBtnTrash).performClick();
		assertEquals(View.VISIBLE, shelf.findViewById(R.id.layDeleteMenu).getVisibility());
		shelf.findViewById(R.id.btnDelete).performClick();
		// Delete with nothing marked shows sel_delete_book instead of asking.
		assertEquals(app.getString(R.string.sel_delete_book), message(waitForDialog()));

		// cancel clears the marks
		row.findViewById(R.id.delChkBox1).performClick();
		shelf.findViewById(R.id.btnCancel).performClick();
		assertEquals(View.GONE, shelf.findViewById(R.id.layDeleteMenu).getVisibility());
		shelf.findViewById(R.id.layBtnTrash).performClick();
		idleFor(10);
		// Cancel cleared the mark, so re-entering delete mode shows the box unchecked.
		assertFalse(((android.widget.CheckBox) row.findViewById(R.id.delChkBox1)).isChecked());

		// mark "별빛 정원" and answer yes
		row.findViewById(R.id.delChkBox2).performClick();
		shelf.findViewById(R.id.btnDelete).performClick();
		AlertDialog ask = waitForDialog();
		assertEquals(app.getString(R.string.format_book_delete), message(ask));
		// Here the negative button is the one that confirms the deletion.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idleFor(10);

		assertEquals("바다의 노래", text(row, R.id.txtBookName1));
		// The remaining book keeps slot 1, and slot 2 becomes INVISIBLE after the refresh.
		assertEquals(View.INVISIBLE, row.findViewById(R.id.layBookItem2).getVisibility());
		// Only the deleted book's folder, ".7", is removed. The other book's folder, ".8", stays.
		assertFalse(new File(app.getExternalFilesDir(null), ".7").exists());
		assertTrue(new File(app.getExternalFilesDir(null), ".8").exists());
		// A separate ShelfDBMgr reads the same database file to confirm that one row is left.
		ShelfDBMgr db = new ShelfDBMgr();
		db.open(app);
		assertEquals(1, db.getBookShelfList().get(0).size());
		db.close();
	}
}
