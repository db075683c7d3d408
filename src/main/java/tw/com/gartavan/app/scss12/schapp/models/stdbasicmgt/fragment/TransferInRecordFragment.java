/*
 * Transfer-in records tab: the shared record screen, run with record type "1".
 */
package tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.fragment;

/**
 * 轉入紀錄 tab
 */
public class TransferInRecordFragment extends TransferRecordBaseFragment {

    public static TransferInRecordFragment newInstance() {
        return new TransferInRecordFragment();
    }

    @Override
    protected String getRecordType() {
        return "1";
    }
}
