/*
 * Slides a view from its pushed-aside place back home, then hides all its siblings, such as the
 * menu behind it. The constructor first resets both margins to 0, then starts itself on the view
 * at once, so callers only construct it; the from/to values go straight to TranslateAnimation.
 * After 250 ms, onAnimationEnd clears the animation and sets every other child of the parent to
 * GONE.
 */
package kr.co.dalvatix.webnovel.anim;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * 밀어낸 슬라이드 화면을 제자리로 돌린다. 만들어지는 즉시 시작하고, 끝나면 뒤에 있던 메뉴를 감춘다.
 */
public class CloseAnimation extends TranslateAnimation implements Animation.AnimationListener {

	View m_view;

	public CloseAnimation(View view, int menuWidth,
			int fromXType, float fromXValue, int toXType, float toXValue,
			int fromYType, float fromYValue, int toYType, float toYValue) {
		super(fromXType, fromXValue, toXType, toXValue, fromYType, fromYValue, toYType, toYValue);

		m_view = view;

		// 애니메이션이 밀어낸 위치에서 시작하므로 여백은 먼저 되돌린다
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		params.leftMargin = 0;
		params.rightMargin = 0;
		view.setLayoutParams(params);

		setDuration(250);
		setAnimationListener(this);
		view.startAnimation(this);
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		m_view.clearAnimation();

		// The view needs a ViewGroup parent; every child but the view is hidden, whichever menu
		// was open.
		ViewGroup parent = (ViewGroup) m_view.getParent();
		for (int i = 0; i < parent.getChildCount(); i++) {
			if (parent.getChildAt(i) != m_view) parent.getChildAt(i).setVisibility(View.GONE);
		}
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
