/*
 * Right-hand book info panel. onCreateView binds the views and an adapter over m_aryVolume.
 * setBookItem reads the chosen book's encrypted bookshelf.nov from .<bookID> under the external
 * files dir, fills in title, author, date and cover, swaps in the chapter rows and calls the
 * host's showBookInfo. The host must be a BookShelfActivity, because setBookItem casts to it. Each
 * row shows up to four chapter cells, and tapping a cell opens ViewerActivity on that chapter.
 */
package kr.co.dalvatix.webnovel.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrodex.R;

import java.io.File;
import java.util.ArrayList;

import kr.co.dalvatix.webnovel.base.BookShelfData;
import kr.co.dalvatix.webnovel.base.BookShelfListData;
import kr.co.dalvatix.webnovel.base.Constant;
import kr.co.dalvatix.webnovel.util.Util;

/**
 * 책장 우측 도서정보 패널. 고른 책의 표지, 제목, 작가, 날짜와 회차 목록(한 줄에 4개)을 보여 준다.
 */
public class VolumeFragment extends Fragment {

	ListView m_volumeList;
	ImageView m_imgBookThumb;
	TextView m_txtBookName;
	TextView m_txtAuthor;
	TextView m_txtBookDate;

	/**
	 * Rows of chapter IDs. The adapter holds this same list object, so it is changed in place and
	 * never reassigned.
	 */
	ArrayList<ArrayList<String>> m_aryVolume = new ArrayList<ArrayList<String>>();
	VolumeListAdapter m_aryAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.volumefrg, container, false);

		m_imgBookThumb = (ImageView) view.findViewById(R.id.imgBookThumb);
		m_txtBookName = (TextView) view.findViewById(R.id.txtBookName);
		m_txtAuthor = (TextView) view.findViewById(R.id.txtAuthor);
		m_txtBookDate = (TextView) view.findViewById(R.id.txtBookDate);
		m_volumeList = (ListView) view.findViewById(R.id.volumeList);

		m_aryAdapter = new VolumeListAdapter(getActivity());
		m_volumeList.setAdapter(m_aryAdapter);
		return view;
	}

	// 책장 파일을 읽어 패널을 채우고 연다
	public void setBookItem(BookShelfListData item) {
		// For example, bookID "12" gives <external files>/.12, the folder
		// ViewerActivity.saveToShelf builds from lid.
		String basePath = getActivity().getExternalFilesDir(null).getPath() + "/." + item.bookID;
		BookShelfData shelfData = Util.getEncBookShelfInfo(basePath + "/bookshelf.nov", Constant.BOOK_KEY);
		// An unreadable shelf file leaves the panel as it was and only shows a toast.
		if (shelfData == null) {
			Toast.makeText(getActivity(), R.string.cannot_loadbook, Toast.LENGTH_SHORT).show();
			return;
		}

		m_txtBookName.setText(shelfData.title);
		m_txtAuthor.setText(shelfData.author);
		// update_date is shown when present, else reg_date.
		m_txtBookDate.setText(Util.checkString(shelfData.update_date) ? shelfData.update_date : shelfData.reg_date);

		Util.releaseImageViewImg(m_imgBookThumb);
		// decodeFile returns null for a missing or undecodable cover, which then shows noimage.
		Bitmap thumb = BitmapFactory.decodeFile(basePath + "/bookRes/" + item.thumbName);
		if (thumb != null) m_imgBookThumb.setImageBitmap(thumb);
		else m_imgBookThumb.setImageResource(R.drawable.noimage);

		// Refilled in place, because the adapter reads this very list.
		m_aryVolume.clear();
		m_aryVolume.addAll(shelfData.aryVolume);
		m_aryAdapter.notifyDataSetChanged();
		m_volumeList.setEnabled(true);

		((BookShelfActivity) getActivity()).showBookInfo();
	}

	class VolumeListAdapter extends ArrayAdapter<ArrayList<String>> {

		VolumeListAdapter(Activity context) {
			super(context, R.layout.cell_bookvolum, m_aryVolume);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vw = convertView;
			// Recycled rows are reused. Every shown cell gets its text, colour and click listener
			// set again below, so nothing from the old row carries over.
			if (vw == null) vw = getActivity().getLayoutInflater().inflate(R.layout.cell_bookvolum, null);

			ArrayList<String> aryRow = m_aryVolume.get(position);
			String strPackage = getActivity().getPackageName();
			// Cells layVolItem1..4 are found by name. A row of 2 chapters shows cells 1 and 2 and
			// makes 3 and 4 INVISIBLE, so they keep their space.
			for (int i = 0; i < 4; i++) {
				View layItem = vw.findViewById(getResources().getIdentifier("layVolItem" + (i + 1), "id", strPackage));
				if (i >= aryRow.size()) {
					layItem.setVisibility(View.INVISIBLE);
					continue;
				}
				final String strChapter = aryRow.get(i);
				layItem.setVisibility(View.VISIBLE);
				TextView txtVolume = (TextView) vw.findViewById(getResources().getIdentifier("txtVolume" + (i + 1), "id", strPackage));
				txtVolume.setText(getString(R.string.format_book_chapter, strChapter));

				// 기기에 받아 둔 회차는 다른 색
				boolean bOnDevice = new File(getActivity().getExternalFilesDir(null).getPath() + Constant.getInfoFileName(strChapter)).exists();
				// The path tested is the one BookLoader checks before downloading, so chapters
				// already saved on the device get vol_on_back.
				vw.findViewById(getResources().getIdentifier("imgVolBack" + (i + 1), "id", strPackage))
					.setBackgroundResource(bOnDevice ? R.drawable.vol_on_back : R.drawable.vol_off_back);

				// strChapter is final per cell, so each listener opens its own chapter. No
				// downMode extra is sent, so the viewer does not save to the shelf.
				layItem.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent openView = new Intent(getActivity(), ViewerActivity.class);
						openView.putExtra("bookID", strChapter);
						startActivity(openView);
					}
				});
			}
			return vw;
		}
	}
}
