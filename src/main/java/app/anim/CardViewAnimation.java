package app.anim;

import android.animation.TimeInterpolator;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.cardview.widget.CardView;

/**
 * Animation container for CardView.
 */
public final class CardViewAnimation extends CardAnimator {

    // Set bits of defaultsMask select the defaults: 0x40 start elevation, 0x80 end elevation,
    // 0x100 duration, 0x200 interpolator.
    public CardViewAnimation(CardView view,
                      float startWidth, float endWidth,
                      float endHeight, float startXPosition, float startYPosition,
                      float startElevation, float endElevation,
                      long duration, TimeInterpolator openingInterpolator, int defaultsMask) {
        // Derived end x centres the narrower card on the old one: widths 200 to 100 at x 10 give
        // (200-100)/2+10 = 60. End y uses startWidth minus endHeight the same way. Defaulted
        // elevations pass -1, and the default duration is 300 ms.
        super(view,
              startWidth,
              endWidth,
              startWidth,
              endHeight,
              startXPosition,
              startYPosition,
              (startWidth - endWidth) / 2 + startXPosition,
              (startWidth - endHeight) / 2 + startYPosition,
              startWidth / 2,
              endWidth / 2,
              (defaultsMask & 0x40) != 0 ? -1.0F : startElevation,
              (defaultsMask & 0x80) != 0 ? -1.0F : endElevation,
              false,
              (defaultsMask & 0x100) != 0 ? 300L : duration,
              (defaultsMask & 0x200) != 0 ? new AccelerateDecelerateInterpolator() : openingInterpolator);
    }
}
