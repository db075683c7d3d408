package tw.com.gartavan.app.scss12.schapp;

import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * The tutorial of the ntpc build: the same pages and flow as TutorialActivity in its own layout.
 */
public class TutorialNewActivity extends TutorialActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_tutorial_new;
    }
}
