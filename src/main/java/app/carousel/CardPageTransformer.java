/*
 * Drives card emphasis in a ViewPager from scroll events rather than from page transforms. The
 * constructor registers the object as the pager's page-change listener. Each onPageScrolled call
 * raises the elevation, and when enlarged also the scale, of the card being left and the card
 * being approached, in proportion to scroll progress. Cards are looked up through the CardProvider
 * by adapter position, and the last seen offset is kept between calls to tell the scroll
 * direction; setEnlarged animates the current card when the mode flips.
 */
package app.carousel;

import android.view.View;

import androidx.cardview.widget.CardView;
import androidx.viewpager.widget.ViewPager;

public class CardPageTransformer implements ViewPager.OnPageChangeListener, ViewPager.PageTransformer {
    private final ViewPager pager;
    private final CardProvider provider;
    /**
     * When true, scroll updates also scale cards between 1.0 and 1.1; when false only elevation
     * changes.
     */
    private boolean enlarged;
    /**
     * positionOffset from the previous onPageScrolled call; a smaller new offset means the scroll
     * is moving toward the lower page.
     */
    private float lastOffset;

    public CardPageTransformer(ViewPager pager, CardProvider provider) {
        this.pager = pager;
        pager.addOnPageChangeListener(this);

        this.provider = provider;
    }

    public void setEnlarged(boolean enlarged) {
        // Only a change of mode animates, and only the current card; calling with the current
        // value just reassigns the flag, and other cards keep whatever scale the last scroll left
        // them.
        if (this.enlarged && !enlarged) {
            CardView currentCard = provider.getCardView(pager.getCurrentItem());
            if (currentCard != null) {
                currentCard.animate().scaleY(1.0F);
                currentCard.animate().scaleX(1.0F);
            }
        } else if (!this.enlarged && enlarged) {
            CardView currentCard = provider.getCardView(pager.getCurrentItem());
            if (currentCard != null) {
                currentCard.animate().scaleY(1.1F);
                currentCard.animate().scaleX(1.1F);
            }
        }
        this.enlarged = enlarged;
    }

    @Override
    public void transformPage(View view, float position) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        float baseElevation = provider.getBaseElevation();
        float realCurrentPosition;
        float nextPosition;
        float realOffset;
        boolean goingLeft = lastOffset > positionOffset;

        // If we're going backwards, onPageScrolled receives the last position
        // instead of the current one
        if (goingLeft) {
            // Example: moving from page 3 to 2, position is 2 and the offset falls from 0.8 to
            // 0.7, giving current 3, next 2 and realOffset 0.3.
            realCurrentPosition = position + 1;
            nextPosition = position;
            realOffset = 1 - positionOffset;
        } else {
            nextPosition = position + 1;
            realCurrentPosition = position;
            realOffset = positionOffset;
        }

        // Stops at the ends, e.g. with 5 cards and position 4 moving right, the next index 5 is
        // past the last; lastOffset is then not updated.
        if (nextPosition > provider.getCount() - 1 || realCurrentPosition > provider.getCount() - 1) {
            return;
        }

        CardView currentCard = provider.getCardView((int) realCurrentPosition);

        if (currentCard != null) {
            if (enlarged) {
                // Scale falls from 1.1 to 1.0 as the card is left; at realOffset 0.25 it is 1.075,
                // and the next card gets 1.025.
                float currentScale = (float) ((1 - realOffset) * 0.1 + 1.0);
                currentCard.setScaleX(currentScale);
                currentCard.setScaleY(currentScale);
            }
            // Elevation runs from 4 times base down to base; with base 2 and realOffset 0.25 the
            // current card gets 6.5 and the next card 3.5.
            currentCard.setCardElevation(baseElevation * 3 * (1 - realOffset) + baseElevation);
        }

        CardView nextCard = provider.getCardView((int) nextPosition);

        if (nextCard != null) {
            if (enlarged) {
                float nextScale = (float) (realOffset * 0.1 + 1.0);
                nextCard.setScaleX(nextScale);
                nextCard.setScaleY(nextScale);
            }
            nextCard.setCardElevation(baseElevation + 3 * baseElevation * realOffset);
        }

        lastOffset = positionOffset;
    }

    @Override
    public void onPageSelected(int i) {
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }
}
