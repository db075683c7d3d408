/*
 * Maps four module codes to their entry screens by registering them with AppGlobals. The static
 * block runs once, when the class is initialized. register has an empty body, so calling it only
 * forces that initialization, and later calls do nothing more.
 */
package tw.com.gartavan.app.scss12.schapp.models.comm_book;

import app.core.AppGlobals;

import tw.com.gartavan.app.scss12.schapp.models.counseling.CounselingCaseActivity;
import tw.com.gartavan.app.scss12.schapp.models.maintain.MaintainActivity;
import tw.com.gartavan.app.scss12.schapp.models.suggest.SuggestListActivity;

/** 班級生活圈、報修、意見信箱、輔導個案模組代碼對應的畫面（班級生活圈、意見信箱與輔導個案的代碼取自其服務路徑） */
public class CommBookModules {
    static {
        AppGlobals.registerModule("web-comm_book", CommMainActivity.class);
        AppGlobals.registerModule("web-maintain", MaintainActivity.class);
        AppGlobals.registerModule("web-suggest", SuggestListActivity.class);
        AppGlobals.registerModule("web-counseling", CounselingCaseActivity.class);
    }

    public static void register() {
    }
}
