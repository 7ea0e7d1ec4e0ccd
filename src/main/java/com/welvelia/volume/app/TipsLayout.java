/*
 * A vertical list of dismissible tips under a header, which is child 0 and holds the count text
 * and the expand indicator. addTip skips tips already dismissed, adds the rest and updates the
 * "+N" count. Clicking the header toggles expanded and animates the height and the alpha of the
 * tips and the count. Dismissing a tip records its key, then removes the view after a delay, and
 * the whole layout leaves its parent once only the header remains. prefs and countText are set in
 * onFinishInflate, so addTip must come after inflation.
 */
package com.welvelia.volume.app;

import app.settings.support.TipsDismissTask;
import app.settings.support.TipsAnimationListener;
import app.settings.support.TipsAnimationEndListener;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.MathUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvelia.volume.volumedialog.ExpandableIndicator;
import com.welvelia.volumo.R;

public class TipsLayout extends LinearLayout{
    public SharedPreferences prefs;
    /**
     * Shows how many tips there are, excluding the header.
     */
    public TextView countText;
    public boolean expanded;
    public ExpandableIndicator indicator;

    public TipsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addTip(int resId, Runnable action, String key) {
        // A key stored as true marks the tip as dismissed earlier, so it is never added again.
        if (prefs.getBoolean(key, false)) return;
        View tipView = LayoutInflater.from(mContext).inflate(R.layout.tip_item, this, false);

        CharSequence text = getResources().getString(resId);
        SpannableString styled = new SpannableString(text);
        // Text before the first newline is bolded only when the newline is past index 1, e.g.
        // "Title\nbody" bolds "Title".
        int index = styled.toString().indexOf("\n");
        if (index > 1) {
            styled.setSpan(new StyleSpan(Typeface.BOLD), 0, index , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        TextView textView = tipView.findViewById(R.id.tip_text);
        textView.setText(styled);
        tipView.findViewById(R.id.tip_dismiss).setOnClickListener(new DismissAction() {
            public void dismiss(View v) {
                // The expand animation left a fixed height, so it is reset to let the layout
                // shrink after the removal.
                TipsLayout.this.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
                removeView(v);
                refreshCountText(TipsLayout.this);
                removeIfEmpty(TipsLayout.this);
            }

            @Override
            public void onClick(View v) {
                if (action!= null) {
                    action.run();
                }
                // The key is saved before the delayed removal, so the tip stays dismissed even if
                // the removal never runs.
                prefs.edit().putBoolean(key, true).apply();
                postDelayed(new TipsDismissTask(this, tipView), 360);
            }
        });
        addView(tipView);
        updateCountText();
    }

    @SuppressLint("SetTextI18n")
    public final void updateCountText() {
        // Subtracts the header, e.g. a header and three tips show "+3".
        countText.setText("+" + (getChildCount() - 1));
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        indicator = findViewById(R.id.tips_indicator);
        countText = findViewById(R.id.tips_count);
        getChildAt(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expanded = !expanded;
                indicator.setExpanded(expanded);

                // The height is captured before the tips are shown, to serve as the animation's
                // start.
                int startHeight = getHeight();
                // Total height, depends on expanded state
                int totalHeight;
                if (expanded) {
                    // Tips must be visible to measure. Each is measured at the header's exact
                    // width with unconstrained height, and the heights are summed onto the
                    // header's.
                    setChildrenVisible();
                    totalHeight = getChildAt(0).getHeight();
                    int firstWidth = getChildAt(0).getWidth();
                    int widthSpec = MeasureSpec.makeMeasureSpec(firstWidth, MeasureSpec.EXACTLY);
                    for (int i = 1; i < getChildCount(); i++) {
                        getChildAt(i).measure(widthSpec, MeasureSpec.UNSPECIFIED);
                        totalHeight += getChildAt(i).getMeasuredHeight();
                    }
                } else {
                    totalHeight = getChildAt(0).getHeight();
                }

                // Pinning the current height stops the newly visible tips from jumping the layout
                // before the animation starts.
                getLayoutParams().height = startHeight;
                // A factor of 8 when expanding keeps the tips nearly transparent until late, while
                // collapsing fades linearly.
                Interpolator interpolator = new AccelerateInterpolator(expanded ? 8 : 1);

                ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
                valueAnimator.addUpdateListener(new TipsAnimationListener(TipsLayout.this, interpolator,
                        startHeight, totalHeight));
                valueAnimator.setInterpolator(new DecelerateInterpolator());
                valueAnimator.setDuration(250);
                if (!expanded) {
                    // Only collapsing adds the end listener, so it runs after the height has
                    // shrunk back to the header's.
                    valueAnimator.addListener(new TipsAnimationEndListener(TipsLayout.this));
                }
                valueAnimator.start();
            }

        });
    }

    public void onExpandAnimationUpdate(Interpolator interpolator, int startHeight,
                                         int totalHeight, ValueAnimator animation) {
        // t runs forward when expanding and backward when collapsing, and the count fades opposite
        // to the tips.
        float fraction = (float) animation.getAnimatedValue();
        float t = interpolator.getInterpolation(expanded ? fraction : 1 - fraction);

        countText.setAlpha(1 - t);
        for (int i = 1; i < getChildCount(); i++) {
            getChildAt(i).setAlpha(t);
        }
        // The height follows the raw fraction, not t, e.g. going from 100 to 400 at 0.5 gives 250.
        getLayoutParams().height = (int) MathUtils.lerp((float) startHeight, (float) totalHeight, fraction);
        requestLayout();
    }

    public final void setChildrenVisible() {
        // The header is never hidden; only tips switch between VISIBLE and GONE.
        int visibility = expanded ? View.VISIBLE : View.GONE;
        for (int i = 1; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(visibility);
        }
    }

    public static void refreshCountText(TipsLayout tipsLayout) {
        tipsLayout.updateCountText();
    }

    public static void removeIfEmpty(TipsLayout tipsLayout) {
        // When only the header is left, the layout removes itself from its parent.
        if (tipsLayout.getChildCount() == 1 && tipsLayout.getParent() instanceof ViewGroup ) {
            ((ViewGroup) tipsLayout.getParent()).removeView(tipsLayout);
        }
    }

    public static void refreshChildrenVisibility(TipsLayout tipsLayout) {
        tipsLayout.setChildrenVisible();
    }

    // A tip's dismiss click; dismiss runs later through TipsDismissTask.
    public static abstract class DismissAction implements View.OnClickListener {
        public abstract void dismiss(View v);
    }
}
