/*
 * Supplies the carousel's cards by position, their count, and the base elevation scaled during
 * scrolls.
 */
package app.carousel;

import androidx.cardview.widget.CardView;

public interface CardProvider {

    float getBaseElevation();

    CardView getCardView(int position);

    int getCount();
}
