/*
 * Shows the user's shelf as a list whose rows each hold up to three books. The rows are reloaded
 * from ShelfDBMgr on every onResume into one shared m_aryShelfData, which the adapter and row
 * holders read directly. Tapping a book outside delete mode hands it to the VolumeFragment placed
 * in the right menu. showBookInfo and closeBookInfo slide the main panel by the menu width and
 * toggle a touch-catching overlay. Delete mode, entered from the trash button or
 * onCreateOptionsMenu, shows checkboxes that flip each book's bIsDelete flag, and the delete
 * button confirms, passes the list to ShelfDBMgr and reloads. booklistChanged follows each data or
 * mode change so rows and the empty layout refresh.
 */
package kr.co.dalvatix.webnovel.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrodex.R;

import java.io.File;
import java.util.ArrayList;

import kr.co.dalvatix.webnovel.anim.CloseAnimation;
import kr.co.dalvatix.webnovel.anim.ExpandAnimation;
import kr.co.dalvatix.webnovel.base.BookShelfListData;
import kr.co.dalvatix.webnovel.data.ShelfDBMgr;
import kr.co.dalvatix.webnovel.util.Util;

public class BookShelfActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, since the platform rejects window features requested
		// after content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.shelf);
		
		// initLayout looks up views, so it has to run after setContentView; the adapter setup
		// below needs the m_shelfListView it finds.
		initLayout();
		
		if (m_aryAdapter != null){
			m_shelfListView.setAdapter(m_aryAdapter);
		} else {
			// m_aryShelfData is still null here; rows appear later only because getCount reads the
			// outer field afresh after onResume loads it.
			m_aryAdapter = new ShelfListAdapter(this);
			m_shelfListView.setAdapter(m_aryAdapter);
		}
		
		// Puts the VolumeFragment into the right-menu container so sendBookID can later find it by
		// VOLUME_FRG_TAG.
		setVolumeFragment();
	}
	
	// 삭제모드
    final int DELETE_STATE_START = 0;
    final int DELETE_STATE_SELECT = 1;   
    
    private RelativeLayout m_layRightMenu;
    private RelativeLayout m_layMainSlider; // Slidable view     
    
    final String VOLUME_FRG_TAG = "Volume";

    /**
     * Right-menu width in pixels, from 288 dp rounded to the nearest pixel; both slide animations
     * receive it.
     */
    private int m_nMenuWidth = 0;

    /**
     * One inner list per list row, each holding up to three books; loaded in onResume and
     * afterwards refilled in place rather than replaced.
     */
    private ArrayList<ArrayList<BookShelfListData>> m_aryShelfData = null;
    /**
     * Read by every row bind and by the click handlers: when true, checkboxes show and taps on a
     * book do nothing.
     */
    boolean m_bIsDeleteMode = false;
    
    ListView m_shelfListView = null;
    ShelfListAdapter m_aryAdapter = null;
    ListView m_fragListView = null;
    
    RelativeLayout m_layDeleteMenu = null;
    
    /**
     * Overlay shown and enabled only while book info is open; any touch on it closes the info.
     */
    LinearLayout m_layCloseBookInfo = null;
    
    /**
     * Menu width as a fraction of screen width, the offset the animations apply relative to the
     * slider itself.
     */
    float m_movePer = 0;

    
    // 레이아웃 설정
    void initLayout() {
		DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Right-Menu에 반응할 Touch Area 세팅
		float density = BookShelfActivity.this.getResources().getDisplayMetrics().density;		
		Log.d("snapstar", "density = "+density);
		// Example: density 2.0 gives 288 * 2 + 0.5 = 576.5, truncated by the cast to 576 px.
		m_nMenuWidth  = (int) ((288 * density) + 0.5);
		
		// Uses the unrounded pixel width: at density 2.0 on a 1080 px wide screen, 576.5 / 1080
		// gives about 0.534.
		m_movePer = (float)(((288 * density) + 0.5) / metrics.widthPixels);
		Log.d("snapstar", "m_movePer = "+m_movePer);

		// logo 버튼 이벤트 설정
		RelativeLayout layLogo = (RelativeLayout)findViewById(R.id.layLogo);
		layLogo.setOnClickListener(onClickListener);
		
		RelativeLayout layBtnTrash = (RelativeLayout)findViewById(R.id.layBtnTrash);
		layBtnTrash.setOnClickListener(onClickListener);		
		
		// 버튼 이벤트
		Button btnCancel = (Button)findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(onClickListener);
		
		Button btnDelete = (Button)findViewById(R.id.btnDelete);
		btnDelete.setOnClickListener(onClickListener);
		
		// 도서정보 닫기버튼
		m_layCloseBookInfo = (LinearLayout)findViewById(R.id.layCloseBookInfo);
		m_layCloseBookInfo.setVisibility(View.GONE);
		m_layCloseBookInfo.setEnabled(false);
		
		// Runs closeBookInfo on any touch action, not only a completed tap, and returns true to
		// consume the event.
		m_layCloseBookInfo.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				closeBookInfo();
				return true;
			}
		});

		// 삭제 메뉴
		m_layDeleteMenu = (RelativeLayout)findViewById(R.id.layDeleteMenu);

		// 책장 list view
		m_shelfListView = (ListView)findViewById(R.id.shelfList);
		m_shelfListView.setDivider(null);
		
        m_layMainSlider = (RelativeLayout) findViewById(R.id.layMainSlider);

        // Set new width for the Sliding Panel
        FrameLayout.LayoutParams slidingPanelParameters = (FrameLayout.LayoutParams) m_layMainSlider.getLayoutParams();
        // Fixes the slider at the full screen width so it keeps that size while sliding; the cast
        // requires the slider's parent to be a FrameLayout.
        slidingPanelParameters.width = metrics.widthPixels;    
        m_layMainSlider.setLayoutParams(slidingPanelParameters);    

        m_layRightMenu = (RelativeLayout) findViewById(R.id.layRightMenu);        
    }

    /*
     *  우측 도서정보 메뉴 출력
     */
    public void showBookInfo() {    	
    	// The menu is made visible before the slide starts, so it is revealed as the main panel
    	// moves left.
    	m_layRightMenu.setVisibility(View.VISIBLE);
        // The slide goes from 0 to -m_movePer of the slider's own width, which on a screen-wide
        // slider equals m_nMenuWidth.
        new ExpandAnimation(m_layMainSlider, m_nMenuWidth, "right", Animation.RELATIVE_TO_SELF , 0.0f , Animation.RELATIVE_TO_SELF , -m_movePer , Animation.ABSOLUTE , 0, Animation.ABSOLUTE , 0 );
        
        // Showing and enabling the overlay is what lets a touch or the back key close the info
        // again.
        m_layCloseBookInfo.setVisibility(View.VISIBLE);
        m_layCloseBookInfo.setEnabled(true);
    }
    
    /*
     *  도서정보 닫기
     */
    public void closeBookInfo() {
        // Reverse of the slide in showBookInfo, from -m_movePer back to 0.
        new CloseAnimation(m_layMainSlider, m_nMenuWidth, Animation.RELATIVE_TO_SELF , -m_movePer , Animation.RELATIVE_TO_SELF , 0.0f , Animation.ABSOLUTE , 0, Animation.ABSOLUTE , 0 );
        
        // m_fragListView is the fragment's volume list, stored by sendBookID.
        m_fragListView.setEnabled(false);
        
        m_layCloseBookInfo.setVisibility(View.GONE);
        m_layCloseBookInfo.setEnabled(false);
    }
    
    /**
     * Recursively sets the enabled state on every descendant, depth-first; the group passed in is
     * itself left unchanged.
     */
    public void enableDisableViewGroup(ViewGroup viewGroup, boolean enabled) {

	    int childCount = viewGroup.getChildCount();

	    for (int i = 0; i < childCount; i++) {
	        View view = viewGroup.getChildAt(i);
	        view.setEnabled(enabled);
	        if (view instanceof ViewGroup) {
	            enableDisableViewGroup((ViewGroup)view, enabled);
	        }
	    }
	}    
    
    /*
     *  삭제모드 - 취소 버튼 처리
     */
    void onDeleteCancelProcess() {
    	// 삭제메뉴 감추기 및 선택된 삭제 아이템 체크 해제
		m_layDeleteMenu.setVisibility(View.GONE);
		// Cleared before booklistChanged so the rebound rows hide their checkboxes.
		m_bIsDeleteMode = false;
		
		// Stays null if the database has not returned a list yet, so it is checked before the
		// loop.
		if (m_aryShelfData != null) {
			for (ArrayList<BookShelfListData> aryRow : m_aryShelfData) {
				for (BookShelfListData item : aryRow) {
					if (item.bIsDelete) {
						item.bIsDelete = false;
					}
				}
			}
		}
		booklistChanged();    	
    }
    
	// 책목록 데이터가 변경됨
	private void booklistChanged() {
		// lay_default is shown only when the adapter has zero rows and hidden otherwise, before
		// the list redraws.
		if (m_aryAdapter != null) {			
			LinearLayout lay_default = (LinearLayout)findViewById(R.id.lay_default);
			if (m_aryAdapter.getCount() == 0) {				
				lay_default.setVisibility(View.VISIBLE);				 
			} else {				
				lay_default.setVisibility(View.GONE);					
			}	
			m_aryAdapter.notifyDataSetChanged();
		}		
	}
    
	/*
	 * 책장의 도서들을 가져오는 Adapter
	 */
    class ShelfListAdapter extends ArrayAdapter<ArrayList<BookShelfListData>>{
        Context context; 

        ShelfListAdapter(Context context){
        	// The list given here is whatever m_aryShelfData holds at construction, which is null
        	// from onCreate; counting is therefore overridden below.
        	super(context, R.layout.cell_bookshelf, m_aryShelfData);
            this.context = context;  
        } 
        
        @Override
        public int getCount() {
        	// Counts rows, not books: if the database returns rows of 3, 3 and 1 books, this gives
        	// 3.
        	int nCnt = 0;
        	if (m_aryShelfData != null) {
        		nCnt = m_aryShelfData.size();
        	}
        	return nCnt;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){
        	View vw;
        	cShelfListHolder holder;
        	
            // Inflates a cell and its holder only when no recycled view is offered; recycled cells
            // reuse the holder stored in their tag.
            if(convertView == null){  

            	LayoutInflater inflater = ((Activity)context).getLayoutInflater();
                vw = inflater.inflate(R.layout.cell_bookshelf, null);
            	holder = new cShelfListHolder(vw);
            	vw.setTag(holder);

            } else {
            	vw = convertView;
            	holder = (cShelfListHolder)vw.getTag();
            }            
            
            // Binds on every call, since a recycled cell may still show another row.
            holder.setValues(position);

            return vw;
        }     
    }

    /*
     *  도서목록정보를 처리하기 위한 holder 클래스    
     */
    public class cShelfListHolder {
    	/**
    	 * Root of one inflated cell; the arrays below cache its three book slots and are filled on
    	 * the first setValues.
    	 */
    	private View _base = null;

    	LinearLayout[]	_layBookItem = null;
    	ImageView[] 	_imgBookThumb = null;
    	TextView[]		_txtBookName = null;
    	CheckBox[]		_delChkBox = null;

    	public cShelfListHolder (View view) {
    		_base = view;
        }

    	public void setValues(int nIndex) {
    		// nIndex is the list position; the row's books fill the three slots in order.
    		ArrayList<BookShelfListData> aryRow = m_aryShelfData.get(nIndex);

    		// 도서 레이아웃
    		if (_layBookItem == null) {    			
				// Slot views are found by building ids layBookItem1 to layBookItem3 and resolving
				// them with getIdentifier, once per holder.
				_layBookItem = new LinearLayout[3];
				String strPackage = getPackageName();
				Resources res = getResources();
				for (int i = 0; i < 3; i++) {
					int nLayoutID =  res.getIdentifier("layBookItem" + (i + 1), "id", strPackage);
					LinearLayout layBtn = (LinearLayout) _base.findViewById(nLayoutID);
    				// Set once per slot; it reads the book from the tag the binding loop updates,
    				// so recycled cells need no new listener.
    				layBtn.setOnClickListener(new View.OnClickListener() {

    					@Override
    					public void onClick(View v) {
    						// In delete mode taps on the book area are ignored; selection goes
    						// through the checkbox instead.
    						if (!m_bIsDeleteMode) {
    							sendBookID((BookShelfListData)v.getTag());  
    						}
    					}
    				});
					_layBookItem[i] = layBtn;    				
    			}
			}
    		
    		if (_imgBookThumb == null) {    			
    			_imgBookThumb = new ImageView[3];
    			String strPackage = getPackageName();
				Resources res = getResources();
				for (int i = 0; i < 3; i++) {
					int nImgID =  res.getIdentifier("imgBookThumb" + (i + 1), "id", strPackage);
    				_imgBookThumb[i] = (ImageView) _base.findViewById(nImgID);
    			}
			}    		
    		
    		if (_txtBookName == null) {
				_txtBookName = new TextView[3];
				String strPackage = getPackageName();
				Resources res = getResources();
				for (int i = 0; i < 3; i++) {
					int nTxtID =  res.getIdentifier("txtBookName" + (i + 1), "id", strPackage);
					_txtBookName[i] = (TextView) _base.findViewById(nTxtID);
				}
			}
    		
    		if (_delChkBox == null) {
				_delChkBox = new CheckBox[3];
				String strPackage = getPackageName();
				Resources res = getResources();
				for (int i = 0; i < 3; i++) {
					int nChkID =  res.getIdentifier("delChkBox" + (i + 1), "id", strPackage);
					_delChkBox[i] = (CheckBox) _base.findViewById(nChkID);
					// Flips the flag of the book stored in the checkbox tag; that tag is set only
					// in delete mode, the only time the box is visible.
					_delChkBox[i].setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							BookShelfListData item = (BookShelfListData)v.getTag();
							if (item.bIsDelete) {
								item.bIsDelete = false;
							} else {
								item.bIsDelete = true;
							}
						}
					});
				}
			}


    		BookShelfListData item;
    		for(int i = 0; i < 3; i++) {
    			// Slots past the row's size turn INVISIBLE and keep their space: a row of 2 books
    			// hides only slot index 2.
    			if (i >= aryRow.size()) {
    				_layBookItem[i].setVisibility(View.INVISIBLE);
    			} else {
    				_layBookItem[i].setVisibility(View.VISIBLE);
    				item = aryRow.get(i);

    				_txtBookName[i].setText(item.bookName);

    				// This tag is the book the slot's click listener passes to sendBookID.
    				_layBookItem[i].setTag(item);

    				// 삭제모드라면
    				if (m_bIsDeleteMode) {
    					_delChkBox[i].setVisibility(View.VISIBLE);
    					_delChkBox[i].setTag(item);
    					// Restores the checked state from the flag, since a recycled checkbox may
    					// still show another book's state.
    					_delChkBox[i].setChecked(item.bIsDelete);
    				} else {
    					_delChkBox[i].setVisibility(View.GONE);
    				}

    				// Runs before each new image is set, because a recycled cell may still hold
    				// another book's thumbnail.
    				Util.releaseImageViewImg(_imgBookThumb[i]);

					// Each book has a dot-prefixed folder under the app's external files
					// directory: bookID 42 with thumbName cover.jpg gives <files
					// dir>/.42/bookRes/cover.jpg.
					String basePath = getExternalFilesDir(null).getPath();
					String thumbPath = basePath + "/." + item.bookID + "/bookRes/" + item.thumbName;
					File thumbFile = new File(thumbPath);	
					// A missing file, or one BitmapFactory cannot decode, falls back to the
					// noimage drawable.
					if (thumbFile.exists()) {
						Bitmap thumb = BitmapFactory.decodeFile(thumbPath);
						if (thumb != null) {
							_imgBookThumb[i].setImageBitmap(thumb);	
						} else {
							_imgBookThumb[i].setBackgroundResource(R.drawable.noimage);
						}						
					} else {
						_imgBookThumb[i].setBackgroundResource(R.drawable.noimage);
					}
				}
    		}

    	}

    }    
        
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
	public void onResume()
	{
		super.onResume();

		// A fresh ShelfDBMgr is opened and closed within each resume.
		ShelfDBMgr shelfdbMgr = new ShelfDBMgr();
		shelfdbMgr.open(this);
		// 책목록 재읽기
		if (m_aryShelfData != null) {
			// After the first load the list is refilled in place, so the adapter and holders keep
			// reading the same object; a null or empty result leaves it empty.
			ArrayList<ArrayList<BookShelfListData>> newData = shelfdbMgr.getBookShelfList();
			// 기존 데이터 클리어
			m_aryShelfData.clear();
			
			if (newData != null && newData.size() > 0) {
				m_aryShelfData.addAll(newData);
			}
		} else {
			// The first load assigns the result directly, which may be null; getCount then reports
			// zero.
			m_aryShelfData = shelfdbMgr.getBookShelfList();
		}
		
		if (m_aryShelfData != null) {
			Log.i("snapstar", "m_aryShelfData = " + m_aryShelfData.size());
		} else {
			Log.i("snapstar", "m_aryShelfData = null");
		}

		// Refreshes the rows and the empty layout with the reloaded data before the database is
		// closed.
		booklistChanged();
		
		shelfdbMgr.close();
	}    
    
    public void sendBookID(BookShelfListData item) {
		VolumeFragment targetFrag = (VolumeFragment)
				getSupportFragmentManager().findFragmentByTag(VOLUME_FRG_TAG);
		// The fragment is not found until the transaction from setVolumeFragment has run; then
		// this call does nothing.
		if (targetFrag != null) {	

			targetFrag.setBookItem(item);

			// Kept so closeBookInfo can disable the fragment's volume list.
			m_fragListView = targetFrag.m_volumeList;
		}
	}      
    
    // 권별 목록 프레그먼트 생성
    public void setVolumeFragment() {
		FragmentManager mgr = getSupportFragmentManager();
        FragmentTransaction transaction = mgr.beginTransaction();
        Fragment targetFrag = mgr.findFragmentByTag(VOLUME_FRG_TAG);
    	// Reattaches a fragment already registered under the tag instead of adding a second copy.
    	if(targetFrag != null){
    		transaction.attach(targetFrag);
    	}else{
    		transaction.add(R.id.layRightMenu, new VolumeFragment(), VOLUME_FRG_TAG);
    	}
    	
    	// commit schedules the transaction rather than running it at once.
    	transaction.commit();      	
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	// Each call flips delete mode; returning false means no options menu is displayed.
    	toggleDeleteMenu();
		return false;
	}
    
    
	void toggleDeleteMenu() {
		// The delete menu's visibility acts as the mode switch: GONE means delete mode is off.
		if (m_layDeleteMenu.getVisibility() == View.GONE) {
			m_layDeleteMenu.setVisibility(View.VISIBLE);
			m_bIsDeleteMode = true;
			booklistChanged();
		} else {
    		onDeleteCancelProcess();
		}
	}
	
	View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int nViewID = v.getId();
			if (nViewID == R.id.layLogo) {
				finish();
			} else if (nViewID == R.id.layBtnTrash) {
				// 삭제모드 설정
				toggleDeleteMenu();
			} else if (nViewID == R.id.btnCancel) {
				onDeleteCancelProcess();
			} else if (nViewID == R.id.btnDelete) {
				// 선택된 책 개수 체크
				int nCnt = 0;
				// Counts flagged books across all rows to choose between the confirmation dialog
				// and the nothing-selected alert.
				if (m_aryShelfData != null) {
					for (ArrayList<BookShelfListData> aryRow : m_aryShelfData) {				
						for (BookShelfListData item : aryRow) {
							if (item.bIsDelete) {
								nCnt++;
							}					
						}
					}
				}

				// 최소한 하나는 선택되었는지 체크
				if (nCnt > 0) {

			        {
			        	AlertDialog.Builder dialog = new AlertDialog.Builder(BookShelfActivity.this);
		            	// The positive slot carries btn_no and does nothing; the delete runs from
		            	// the negative slot labelled btn_yes.
		            	dialog.setMessage(String.format(getString(R.string.format_book_delete))).setCancelable(false)
		            	.setPositiveButton(R.string.btn_no, new DialogInterface.OnClickListener(){
		            		@Override
		            		public void onClick(DialogInterface dialog, int id) {
		            		}
		            		}).setNegativeButton(R.string.btn_yes, new DialogInterface.OnClickListener()
		            		{
		            		public void onClick(DialogInterface dialog, int id)
		            		{    		                
								ShelfDBMgr shelfdbMgr = new ShelfDBMgr();
								shelfdbMgr.open(BookShelfActivity.this);
								// Receives the whole shelf list with its bIsDelete flags; no
								// filtering by selection happens here.
								shelfdbMgr.deleteBook(m_aryShelfData);

								Toast.makeText(BookShelfActivity.this, String.format(getString(R.string.format_book_delete_ok)), Toast.LENGTH_SHORT).show();

								// 기존 데이터 클리어
								ArrayList<ArrayList<BookShelfListData>> newData = shelfdbMgr.getBookShelfList();
								// As in onResume, the list is cleared and refilled in place from a
								// fresh read taken after the deletion.
								m_aryShelfData.clear();								
								if (newData != null && newData.size() > 0) {
									m_aryShelfData.addAll(newData);
								}

								// Delete mode is still on here, so the rebuilt rows keep their
								// checkboxes.
								booklistChanged();
								shelfdbMgr.close();
				                
		            		}
		            	});
		            	dialog.show();
			        }
				} else {
					// With nothing selected, only an alert with an OK button is shown.
					AlertDialog.Builder dialog = new AlertDialog.Builder(BookShelfActivity.this);
            		dialog.setMessage(R.string.sel_delete_book).setCancelable(false)
            		.setPositiveButton(R.string.btn_ok, null);
                    dialog.show();
				}

			}
		}
	};

	@Override
	public void onBackPressed() {
		// Back first closes open book info; only when the overlay is hidden does it finish the
		// activity.
		if (m_layCloseBookInfo.getVisibility() == View.VISIBLE) {
			closeBookInfo();
		} else {
			finish();
		}
	}
}
