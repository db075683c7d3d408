package tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v1;

import android.os.Bundle;
import android.view.View;

import org.json.JSONException;

import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.cards.HomepageCardsFragment;

/**
 * The cards tab of HomepageActivityV1: the same cards, drawn by HomepageCardsAdapter (per-program
 * rows; a smart-gate visit row opens its detail).
 */
public class HomepageCardsFragmentV1 extends HomepageCardsFragment {

    public static HomepageCardsFragmentV1 newInstance() {
        return new HomepageCardsFragmentV1();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView.setAdapter(new HomepageCardsAdapter(context, cards, this));
    }

    @Override
    protected void updateCards() throws JSONException {
        super.updateCards();
        if (recyclerView != null) recyclerView.getAdapter().notifyDataSetChanged();
    }
}
