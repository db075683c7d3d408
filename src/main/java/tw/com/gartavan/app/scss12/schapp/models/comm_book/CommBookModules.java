package tw.com.gartavan.app.scss12.schapp.models.comm_book;

import app.core.AppGlobals;

import tw.com.gartavan.app.scss12.schapp.models.maintain.MaintainActivity;
import tw.com.gartavan.app.scss12.schapp.models.suggest.SuggestListActivity;

/** 班級生活圈、報修、意見信箱模組代碼對應的畫面（班級生活圈與意見信箱的代碼取自其服務路徑） */
public class CommBookModules {
    static {
        AppGlobals.registerModule("web-comm_book", CommMainActivity.class);
        AppGlobals.registerModule("web-maintain", MaintainActivity.class);
        AppGlobals.registerModule("web-suggest", SuggestListActivity.class);
    }

    public static void register() {
    }
}
