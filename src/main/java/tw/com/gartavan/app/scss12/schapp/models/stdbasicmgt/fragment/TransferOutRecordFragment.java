/*
 * Transfer-out records tab: the shared record screen, run with record type "2".
 */
package tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.fragment;

/**
 * 轉出紀錄 tab
 */
public class TransferOutRecordFragment extends TransferRecordBaseFragment {

    public static TransferOutRecordFragment newInstance() {
        return new TransferOutRecordFragment();
    }

    @Override
    protected String getRecordType() {
        return "2";
    }
}
