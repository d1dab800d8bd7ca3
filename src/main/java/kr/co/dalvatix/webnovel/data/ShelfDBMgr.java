/*
 * Records downloaded books in a SQLite table keyed by book id and returns them newest first,
 * grouped into rows of three for a grid. open must run before any other call, because every query
 * goes through m_db and deleteBook also uses m_context. close releases the database and clears the
 * reference. deleteBook removes each book marked for deletion from the table, and also removes
 * that book's folder under the app's external files directory.
 */
package kr.co.dalvatix.webnovel.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;

import kr.co.dalvatix.webnovel.base.BookShelfListData;
import kr.co.dalvatix.webnovel.util.Util;

/**
 * 책장 데이터베이스. 내려받은 책(book_id, 이름, 표지 파일 이름)을 기록한다.
 */
public class ShelfDBMgr {

	static final String DB_NAME = "bookshelf.db";
	static final String TABLE = "bookshelf";

	Context m_context;
	SQLiteDatabase m_db;

	static class DBHelper extends SQLiteOpenHelper {
		DBHelper(Context ctx) {
			// Schema version 1, and onUpgrade does nothing.
			super(ctx, DB_NAME, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// With book_id as the primary key, downloading a book again replaces its row instead
			// of adding a second one. reg_time holds milliseconds and sets the shelf order.
			db.execSQL("CREATE TABLE " + TABLE + " (book_id TEXT PRIMARY KEY, book_name TEXT, thumb_name TEXT, reg_time INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public void open(Context ctx) {
		m_context = ctx;
		// On the first open, getWritableDatabase creates the file and runs onCreate to make the
		// table.
		m_db = new DBHelper(ctx).getWritableDatabase();
	}

	public void close() {
		// The null check lets close run without a prior open, or run twice.
		if (m_db != null) m_db.close();
		m_db = null;
	}

	// 내려받은 책 기록 (이미 있으면 갱신)
	public void insertBook(String bookID, String bookName, String thumbName) {
		ContentValues values = new ContentValues();
		values.put("book_id", bookID);
		values.put("book_name", bookName);
		values.put("thumb_name", thumbName);
		values.put("reg_time", System.currentTimeMillis());
		// CONFLICT_REPLACE swaps in a new row with a fresh reg_time, so a re-downloaded book moves
		// to the front of the shelf.
		m_db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	// 책 목록 (한 줄에 3권씩)
	public ArrayList<ArrayList<BookShelfListData>> getBookShelfList() {
		ArrayList<ArrayList<BookShelfListData>> aryList = new ArrayList<ArrayList<BookShelfListData>>();
		// The column order here fixes the getString indices 0, 1 and 2 below.
		Cursor cursor = m_db.query(TABLE, new String[] { "book_id", "book_name", "thumb_name" }, null, null, null, null, "reg_time DESC");
		ArrayList<BookShelfListData> aryRow = null;
		while (cursor.moveToNext()) {
			// A new row starts when there is none yet or the current one holds three books. For
			// example, 7 books give rows of 3, 3 and 1, and an empty table returns an empty list.
			if (aryRow == null || aryRow.size() >= 3) {
				aryRow = new ArrayList<BookShelfListData>();
				aryList.add(aryRow);
			}
			BookShelfListData item = new BookShelfListData();
			item.bookID = cursor.getString(0);
			item.bookName = cursor.getString(1);
			item.thumbName = cursor.getString(2);
			aryRow.add(item);
		}
		cursor.close();
		return aryList;
	}

	// 삭제 표시된 책과 그 폴더 삭제
	public void deleteBook(ArrayList<ArrayList<BookShelfListData>> aryShelfData) {
		for (ArrayList<BookShelfListData> aryRow : aryShelfData) {
			for (BookShelfListData item : aryRow) {
				// Only entries whose bIsDelete is set are removed. The rest are left untouched.
				if (!item.bIsDelete) continue;
				m_db.delete(TABLE, "book_id = ?", new String[] { item.bookID });
				// The folder is named "." plus the book id. For example, book "7" is stored in
				// ".7", as the shelf test checks.
				Util.deleteFileDir(new File(m_context.getExternalFilesDir(null), "." + item.bookID));
			}
		}
	}
}
