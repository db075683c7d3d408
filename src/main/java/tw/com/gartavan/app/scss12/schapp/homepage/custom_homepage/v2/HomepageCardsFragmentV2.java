/*
 * Keeps all the behavior of the default cards fragment and swaps only the inflated layout for the
 * V2 one. The static factory returns a new instance with no arguments.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.cards.HomepageCardsFragment;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * The cards tab of HomepageActivityV2: the default cards in the V2 layout.
 */
public class HomepageCardsFragmentV2 extends HomepageCardsFragment {

    public static HomepageCardsFragmentV2 newInstance() {
        return new HomepageCardsFragmentV2();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(R.layout.fragment_homepage_cards_v2, container, false);
    }
}
