/*
 * Shows a plain TextView with an optional hint while it keeps the device in NFC reader mode, but
 * only between onResume and onPause. Each card it detects is turned into a hex UID string and
 * handed to the listener given at construction, or else to a host activity that implements
 * ResultListener.
 */
package tw.com.gartavan.app.scss12.schapp.NFClibs;

import android.app.Activity;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import callback.ResultListener;

/**
 * NFC 讀卡：畫面在前景時以 reader mode 感應卡片，把卡片 UID（十六進位大寫）交給 listener.onCardRead。
 */
public class CardReaderFragment extends Fragment implements NfcAdapter.ReaderCallback {

    /**
     * Polls all four NFC technology types and skips the NDEF probe, since only the UID is read.
     */
    private static final int READER_FLAGS = NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B
            | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK;

    private final ResultListener listener;
    private final String hint;

    /**
     * The no-argument form is the one the system uses when it recreates the fragment, leaving both
     * listener and hint null.
     */
    public CardReaderFragment() {
        this(null, null);
    }

    public CardReaderFragment(ResultListener listener) {
        this(listener, null);
    }

    public CardReaderFragment(ResultListener listener, String hint) {
        this.listener = listener;
        this.hint = hint;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(inflater.getContext());
        if (hint != null) {
            view.setText(hint);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        // A device without NFC returns no adapter, and then no reader mode is started.
        NfcAdapter adapter = activity == null ? null : NfcAdapter.getDefaultAdapter(activity);
        if (adapter != null) {
            adapter.enableReaderMode(activity, this, READER_FLAGS, null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Activity activity = getActivity();
        NfcAdapter adapter = activity == null ? null : NfcAdapter.getDefaultAdapter(activity);
        if (adapter != null) {
            // Reader mode is turned off on pause so the activity stops receiving cards once it
            // leaves the foreground.
            adapter.disableReaderMode(activity);
        }
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        // Called by the NFC system off the main thread, so the listener also receives the UID on
        // that thread.
        byte[] id = tag.getId();
        StringBuilder sb = new StringBuilder();
        for (byte b : id) {
            // Each byte becomes two uppercase hex digits, even when negative: bytes 0x04 and 0xA1
            // give "04A1".
            sb.append(String.format("%02X", b));
        }
        // A fragment the system recreated has no listener; the host activity then takes the card.
        ResultListener target = listener != null ? listener
                : getActivity() instanceof ResultListener ? (ResultListener) getActivity() : null;
        if (target != null) {
            target.onCardRead(sb.toString());
        }
    }
}
