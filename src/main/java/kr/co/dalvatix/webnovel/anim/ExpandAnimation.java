/*
 * Slides a view aside by menuWidth and leaves it there. The constructor sets the final offset,
 * -menuWidth for "right" and +menuWidth otherwise, and starts itself at once for 250 ms.
 * onAnimationEnd then makes the move real through margins: leftMargin = offset and rightMargin =
 * -offset, so the view keeps its width. menuWidth 300 with "right" gives left -300 and right 300.
 */
package kr.co.dalvatix.webnovel.anim;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * 슬라이드 화면을 메뉴 폭만큼 밀어낸다. direction 이 "right" 이면 우측 메뉴를 열기 위해 왼쪽으로 민다.
 * 만들어지는 즉시 시작하고, 끝나면 그 위치에 화면을 둔다.
 */
public class ExpandAnimation extends TranslateAnimation implements Animation.AnimationListener {

	View m_view;
	int m_nOffset;

	public ExpandAnimation(View view, int menuWidth, String direction,
			int fromXType, float fromXValue, int toXType, float toXValue,
			int fromYType, float fromYValue, int toYType, float toYValue) {
		super(fromXType, fromXValue, toXType, toXValue, fromYType, fromYValue, toYType, toYValue);

		m_view = view;
		m_nOffset = "right".equals(direction) ? -menuWidth : menuWidth;

		setDuration(250);
		setAnimationListener(this);
		view.startAnimation(this);
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) m_view.getLayoutParams();
		params.leftMargin = m_nOffset;
		params.rightMargin = -m_nOffset;
		m_view.clearAnimation();
		m_view.setLayoutParams(params);
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
