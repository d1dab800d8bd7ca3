/*
 * Horizontal scrolling strip of text tabs for a ViewPager. setViewPager must come before anything
 * else that uses the pager: it puts a PageListener on the pager, takes the current item and builds
 * one TextView tab per adapter page. A tab tap goes through scrollToTabs, which sets the pager's
 * item and calls onPageClicked. The pager's page change then reaches PageListener, which updates
 * currentPosition, restyles the tabs, scrolls the selected one into view, redraws and forwards the
 * event to the delegate. onDraw paints an underline, an indicator under the current tab and
 * dividers between tabs.
 */
package kr.co.dalvatix.webnovel.control;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrodex.R;

/**
 * ViewPager 의 페이지 제목을 탭으로 보여 주는 띠. 탭을 누르면 그 페이지를 고르고 onPageClicked() 를 알린다.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

	/**
	 * onPageClicked fires only from scrollToTabs, such as a tab tap, and never from a swipe, so
	 * owners can tell the two apart.
	 */
	public interface OnPageChangeCustomListener extends ViewPager.OnPageChangeListener {
		void onPageClicked();
	}

	private final LinearLayout tabsContainer;
	private ViewPager pager;
	/**
	 * Receives forwarded pager events; the pager's own listener slot is taken by PageListener, so
	 * owners register here.
	 */
	private OnPageChangeCustomListener delegatePageListener;
	/**
	 * Index of the selected tab, kept in step with the pager by PageListener; it drives the styles
	 * and the indicator.
	 */
	private int currentPosition = 0;

	private final Paint rectPaint = new Paint();
	private final Paint dividerPaint = new Paint();

	private int indicatorColor = 0xFF666666;
	private int underlineColor = 0x1A000000;
	private int dividerColor = 0x1A000000;
	/**
	 * Sizes in pixels: the constructor sets them from dp defaults, then XML attributes may
	 * override them.
	 */
	private int indicatorHeight;
	private int underlineHeight;
	private int dividerPadding;
	private int tabPadding;
	private int scrollOffset;
	private int tabBackgroundResId = 0;
	/**
	 * True gives every tab an equal share of the strip (weight 1); false sizes each tab to its
	 * text.
	 */
	private boolean shouldExpand = false;
	private boolean textAllCaps = true;

	private int tabTextColor = 0xFF666666;
	private int selectedTabTextColor = 0xFF222222;

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Fill viewport lets narrow tabs fill the strip; setWillNotDraw(false) is needed for
		// onDraw to run, since a ViewGroup skips drawing itself by default.
		setFillViewport(true);
		setWillNotDraw(false);

		// At density 2.0 these give a 6 px indicator and a 104 px scroll offset.
		indicatorHeight = dp(3);
		underlineHeight = dp(1);
		dividerPadding = dp(12);
		tabPadding = dp(24);
		scrollOffset = dp(52);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PagerSlidingTabStrip);
		indicatorColor = a.getColor(R.styleable.PagerSlidingTabStrip_pstsIndicatorColor, indicatorColor);
		underlineColor = a.getColor(R.styleable.PagerSlidingTabStrip_pstsUnderlineColor, underlineColor);
		dividerColor = a.getColor(R.styleable.PagerSlidingTabStrip_pstsDividerColor, dividerColor);
		indicatorHeight = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsIndicatorHeight, indicatorHeight);
		underlineHeight = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsUnderlineHeight, underlineHeight);
		dividerPadding = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsDividerPadding, dividerPadding);
		tabPadding = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsTabPaddingLeftRight, tabPadding);
		scrollOffset = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsScrollOffset, scrollOffset);
		tabBackgroundResId = a.getResourceId(R.styleable.PagerSlidingTabStrip_pstsTabBackground, tabBackgroundResId);
		shouldExpand = a.getBoolean(R.styleable.PagerSlidingTabStrip_pstsShouldExpand, shouldExpand);
		textAllCaps = a.getBoolean(R.styleable.PagerSlidingTabStrip_pstsTextAllCaps, textAllCaps);
		a.recycle();

		// Selected tab text always uses the indicator colour, including any colour set in XML.
		selectedTabTextColor = indicatorColor;
		dividerPaint.setStrokeWidth(dp(1));

		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		tabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(tabsContainer);
	}

	/**
	 * Truncates toward zero: 1 dp at density 1.5 gives 1 px.
	 */
	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	/**
	 * Replaces any listener already on the pager. The pager's adapter must be set first, since
	 * notifyDataSetChanged reads its count.
	 */
	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		pager.setOnPageChangeListener(new PageListener());
		currentPosition = pager.getCurrentItem();
		notifyDataSetChanged();
	}

	public void setOnPageChangeListener(OnPageChangeCustomListener listener) {
		this.delegatePageListener = listener;
	}

	public void setTabPaddingLeftRight(int paddingPx) {
		this.tabPadding = paddingPx;
		updateTabStyles();
	}

	// n 번째 탭을 고르고 onPageClicked() 를 알린다 (탭을 누를 때도 이것을 부른다)
	public void scrollToTabs(int position) {
		// setCurrentItem leads to PageListener.onPageSelected when the page actually changes;
		// onPageClicked is called even if the tab was already selected.
		pager.setCurrentItem(position);
		if (delegatePageListener != null) delegatePageListener.onPageClicked();
	}

	/**
	 * Rebuilds all tabs from the adapter; it must be called again after the page count or titles
	 * change. A null title gives an empty tab.
	 */
	public void notifyDataSetChanged() {
		tabsContainer.removeAllViews();
		int count = pager.getAdapter().getCount();
		for (int i = 0; i < count; i++) {
			// Copied to a final local so each tab's listener keeps its own index.
			final int position = i;
			TextView tab = new TextView(getContext());
			CharSequence title = pager.getAdapter().getPageTitle(i);
			tab.setText(title == null ? "" : (textAllCaps ? title.toString().toUpperCase() : title));
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine();
			tab.setFocusable(true);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					scrollToTabs(position);
				}
			});
			tabsContainer.addView(tab, shouldExpand
					? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f)
					: new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		}
		updateTabStyles();
	}

	/**
	 * The selected tab is bold in selectedTabTextColor and the others are normal in tabTextColor;
	 * the padding and background apply to all tabs.
	 */
	private void updateTabStyles() {
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			TextView tab = (TextView) tabsContainer.getChildAt(i);
			if (tabBackgroundResId != 0) tab.setBackgroundResource(tabBackgroundResId);
			tab.setPadding(tabPadding, 0, tabPadding, 0);
			boolean selected = i == currentPosition;
			tab.setSelected(selected);
			tab.setTextColor(selected ? selectedTabTextColor : tabTextColor);
			tab.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
		}
	}

	/**
	 * Scrolls so the tab's left edge sits scrollOffset px in from the strip's left, except tab 0,
	 * which goes flush left. A tab at left 500 with offset 104 scrolls to 396.
	 */
	private void scrollToChild(int position) {
		View child = tabsContainer.getChildAt(position);
		if (child == null) return;
		int newScrollX = child.getLeft();
		if (position > 0) newScrollX -= scrollOffset;
		scrollTo(newScrollX, 0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing is drawn in the layout editor or before any tab exists.
		if (isInEditMode() || tabsContainer.getChildCount() == 0) return;

		final int height = getHeight();

		rectPaint.setColor(underlineColor);
		// The underline spans the full tab container, not just the visible part.
		canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, rectPaint);

		// getChildAt gives null when currentPosition is past the last tab, and then the indicator
		// is skipped.
		View currentTab = tabsContainer.getChildAt(currentPosition);
		if (currentTab != null) {
			rectPaint.setColor(indicatorColor);
			canvas.drawRect(currentTab.getLeft(), height - indicatorHeight, currentTab.getRight(), height, rectPaint);
		}

		dividerPaint.setColor(dividerColor);
		// count-1 dividers, one at the right edge of each tab but the last, inset dividerPadding
		// from top and bottom.
		for (int i = 0; i < tabsContainer.getChildCount() - 1; i++) {
			View tab = tabsContainer.getChildAt(i);
			canvas.drawLine(tab.getRight(), dividerPadding, tab.getRight(), height - dividerPadding, dividerPaint);
		}
	}

	private class PageListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			if (delegatePageListener != null) delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (delegatePageListener != null) delegatePageListener.onPageScrollStateChanged(state);
		}

		@Override
		public void onPageSelected(int position) {
			// State is updated before forwarding, so the delegate sees the strip already on the
			// new tab.
			currentPosition = position;
			updateTabStyles();
			scrollToChild(position);
			invalidate();
			if (delegatePageListener != null) delegatePageListener.onPageSelected(position);
		}
	}
}
