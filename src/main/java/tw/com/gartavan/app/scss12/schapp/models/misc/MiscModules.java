/*
 * Maps module codes to the activities that open them by registering each pair with AppGlobals in a
 * static initializer. The mapping therefore exists as soon as the class has been initialized, and
 * any code that resolves a module code through AppGlobals depends on that having happened first.
 */
package tw.com.gartavan.app.scss12.schapp.models.misc;

import app.core.AppGlobals;

import tw.com.gartavan.app.scss12.schapp.models.app_club.AppClubActivity;
import tw.com.gartavan.app.scss12.schapp.models.c_lesson.C_lessonMainActivity;
import tw.com.gartavan.app.scss12.schapp.models.card_people.CardPeoplePaymentActivity;
import tw.com.gartavan.app.scss12.schapp.models.edusite.EdusiteMainActivity;
import tw.com.gartavan.app.scss12.schapp.models.ems.EmsSchMainActivity;
import tw.com.gartavan.app.scss12.schapp.models.etest.EtestActivity;
import tw.com.gartavan.app.scss12.schapp.models.national_lib.National_libMainNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.rew_pun.SelmeRoAddActivity;
import tw.com.gartavan.app.scss12.schapp.models.service_learn.ServiceClsListActivity;
import tw.com.gartavan.app.scss12.schapp.models.srvhro.SrvhroClsListActivity;
import tw.com.gartavan.app.scss12.schapp.models.testtool.TestToolMainActivity;
import tw.com.gartavan.app.scss12.schapp.models.tuition.TuitionListActivity;

/** 社團、研習、補發卡、教育網站、能源、測驗、圖書館、獎懲登錄、服務學習、榮譽榜、適性測驗、學雜費等模組代碼對應的畫面 */
public class MiscModules {
    static {
        // Each call pairs a module code string with the Activity class to start for that code.
        AppGlobals.registerModule("web-club", AppClubActivity.class);
        AppGlobals.registerModule("c_lesson", C_lessonMainActivity.class);
        AppGlobals.registerModule("web-card_fill", CardPeoplePaymentActivity.class);
        AppGlobals.registerModule("app-edusite", EdusiteMainActivity.class);
        AppGlobals.registerModule("app-ems", EmsSchMainActivity.class);
        AppGlobals.registerModule("app-etest", EtestActivity.class);
        // Two codes, one with and one without the web- prefix, open the same library screen.
        AppGlobals.registerModule("national_lib", National_libMainNewActivity.class);
        AppGlobals.registerModule("web-national_lib", National_libMainNewActivity.class);
        AppGlobals.registerModule("web-selmero", SelmeRoAddActivity.class);
        AppGlobals.registerModule("web-service_learn", ServiceClsListActivity.class);
        AppGlobals.registerModule("web-srvhro", SrvhroClsListActivity.class);
        AppGlobals.registerModule("app-testtool", TestToolMainActivity.class);
        AppGlobals.registerModule("web-tuition", TuitionListActivity.class);
    }

    /**
     * The method has no body. Calling it forces class initialization, which runs the static block
     * exactly once, so repeated calls register nothing more.
     */
    public static void register() {
    }
}
