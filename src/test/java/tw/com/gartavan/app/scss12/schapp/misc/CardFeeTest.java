package tw.com.gartavan.app.scss12.schapp.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.card_people.CardPeopleCodeImageActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

@RunWith(RobolectricTestRunner.class)
public class CardFeeTest {

    /** A parent sees the reissue fee and opens the convenience-store barcodes to pay. */
    @Test
    public void parentSeesFeeAndStoreBarcodes() {
        AppDriver app = AppDriver.signedIn(AppDriver.PARENT);

        app.openModule("線上補發卡");
        String texts = app.texts().toString();
        assertTrue(texts, texts.contains("$150"));
        assertTrue(texts, texts.contains(java.time.LocalDate.now().minusDays(14).format(java.time.format.DateTimeFormatter.ofPattern("yyyy/MM/dd")) + " 申請辦卡"));
        // online pay is offered only to schools whose code starts with 05 or 20
        assertEquals(View.INVISIBLE, app.current().findViewById(R.id.cardPayCreditBtn).getVisibility());

        app.waitMillis(600);
        app.tap("cardPayConvenienceBtn");
        assertEquals(CardPeopleCodeImageActivity.class, app.current().getClass());
        texts = app.texts().toString();
        assertTrue(texts, texts.contains("151231P5F"));
        assertTrue(texts, texts.contains("120100000000150"));
        assertTrue(texts, texts.contains("150元"));
        // the seed's validity: from 14 days ago to 16 days on
        assertTrue(texts, texts.contains(java.time.LocalDate.now().minusDays(14) + "~" + java.time.LocalDate.now().plusDays(16)));
    }

    /** With no card to pay for (the seed's card is another family's), the screen says so. */
    @Test
    public void noCardIsReported() {
        AppDriver app = AppDriver.signedIn(new String[] {"parent02", "parent123"});

        app.openModule("線上補發卡");

        assertTrue(app.describe(), app.texts().contains("找不到卡片資訊"));
    }
}
