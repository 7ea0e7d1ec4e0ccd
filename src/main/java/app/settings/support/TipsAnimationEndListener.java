package app.settings.support;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.ViewGroup;

import com.welvelia.volume.app.TipsLayout;

public class TipsAnimationEndListener extends AnimatorListenerAdapter {

    public final TipsLayout tipsLayout;

    public TipsAnimationEndListener(TipsLayout tipsLayout) {
        this.tipsLayout = tipsLayout;
    }

    @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
    public void onAnimationEnd(Animator animator) {
        // Child visibility is refreshed first. Height then returns to WRAP_CONTENT, so the
        // layout sizes to its content rather than a fixed pixel height.
        TipsLayout.refreshChildrenVisibility(this.tipsLayout);
        this.tipsLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }
}
