package kr.co.dalvatix.webnovel.activity;

import android.support.v4.app.Fragment;
import android.widget.ListView;

import kr.co.dalvatix.webnovel.base.BookShelfListData;

public class VolumeFragment extends Fragment {
	ListView m_volumeList;

	public void setBookItem(BookShelfListData item) {
	}
}
