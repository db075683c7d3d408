/*
 * Shows one device's live H.264 video and lets the user broadcast microphone audio to it. Each
 * runs over its own WebSocket, whose URL is built from the domain, school number and device or
 * broadcast ID read from the Intent. Binary video messages go through handleVideoData: JSON
 * control frames update the UI, and everything else is fed to H264Parser, whose parameter sets
 * configure a MediaCodec drawing onto the SurfaceView and whose NAL units are queued into it.
 * Socket, lifecycle and surface callbacks all touch the decoder fields, so configure, feed and
 * release each hold decoderLock, and streamStopped blocks a new decoder after a stop. Video starts
 * on every onResume and both streams are torn down in onPause; audio starts only from its button,
 * after RECORD_AUDIO is granted, and captures the microphone only once the server sends SIP_READY.
 */
package tw.com.gartavan.app.scss12.schapp.models.geo_fencing;

import app.stream.H264Parser;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.listener.WebSocketManager;
import app.listener.ReconnectListener;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import app.core.AppLog;
import app.core.AppGlobals;

import java.io.IOException;
import java.nio.ByteBuffer;

import base.BaseActivity;

import app.stream.SipAudioStreamer;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import okio.ByteString;

/**
 * 單一設備的監控畫面。
 * <p>
 * 一台設備可同時進行「影像監看」和「音訊廣播」，兩者透過獨立的 WebSocket 連線，
 * 互相平行、不影響彼此。
 * <p>
 * 使用前會透過 Intent 傳入 schoolNo、domain、deviceId、設備名稱和廣播 ID。
 * 進入頁面時會自動開始接收影像；需手動按下按鈕才能開始廣播音訊。
 * 離開頁面時自動停止所有串流和釋放硬體資源。
 */
public class GeoFenceSinglePanelActivity extends BaseActivity implements ReconnectListener {

    // ── 會話資訊 ───────────────────────────────────────────────
    /** 應用全域輔助類，用於登記頁面與取得連線用的 token。 */
    private AppGlobals sessionHelper;

    // ── 介面元件 ────────────────────────────────────────────────
    /** 頂部位置標題文字。 */
    private AlleTextView locationText;

    // ── 影像元件 ────────────────────────────────────────────────
    /** 影像顯示的畫面載體。 */
    private SurfaceView videoSurface;

    /** 影像停止播放時的黑色遮罩。 */
    private View videoBlackOverlay;

    /** 影像連線中顯示的轉圈圈動畫。 */
    private ProgressBar videoLoadingBar;

    /** 影像區域的狀態文字，如「連接中」或「串流中」。 */
    private AlleTextView videoStatusText;

    // ── 音訊元件 ────────────────────────────────────────────────
    /** 廣播區域的標題，顯示「音訊廣播」和廣播 ID。 */
    private AlleTextView audioTitleText;

    /** 廣播區域的狀態文字，如「等待廣播」或「廣播中」。 */
    private AlleTextView statusText;

    // ── 控制按鈕 ────────────────────────────────────────────────
    /** 開始影像播放按鈕。 */
    private Button startVideoButton;

    /** 停止影像播放按鈕。 */
    private Button stopVideoButton;

    /** 開始音訊廣播按鈕。 */
    private Button startAudioButton;

    /** 停止音訊廣播按鈕。 */
    private Button stopAudioButton;

    // ── 串流連線 ────────────────────────────────────────────────
    /** 影像接收 WebSocket，接收後端推送的 H264 原始資料。 */
    private WebSocketManager videoSocket;

    /** 音訊廣播 WebSocket，發送麥克風擷取的音訊資料到後端。 */
    private WebSocketManager audioSocket;

    // ── 影像解碼 ────────────────────────────────────────────────
    /** 硬體 H.264 解碼器，將原始資料解碼為畫面。 */
    private MediaCodec videoDecoder;

    // ── 音訊擷取 ────────────────────────────────────────────────
    /** 麥克風錄音器，擷取音訊並交給 WebSocket 發送。 */
    private SipAudioStreamer audioCapture;

    // ── API 端點格式 ────────────────────────────────────────────
    /** 影像接收的 WebSocket URL 格式，格式為 wss://域名/websocket/video/校號/設備ID。 */
    private final String videoUrlTemplate = "wss://%s/websocket/video/%s/%s";

    /** 音訊廣播的 WebSocket URL 格式，格式為 wss://域名/websocket/audio/校號/廣播ID。 */
    private final String audioUrlTemplate = "wss://%s/websocket/audio/%s/%s";

    // ── 頁面參數 ────────────────────────────────────────────────
    /** 學校代碼。 */
    private String schoolNo = "";

    /** 學校域名。 */
    private String schoolDomain = "";

    /** 設備 ID。 */
    private String deviceId = "";

    /** 設備名稱（顯示用）。 */
    private String deviceName = "";

    /** 音訊廣播的唯一識別碼。 */
    private String broadcastId = "";

    /** 影像串流是否已停止（停止後不再顯示連線錯誤，也不再初始化解碼器）。 */
    private boolean streamStopped = false;

    /** H.264 影像框的解析器，負責將連續的原始資料分割成完整的影像框。 */
    private final H264Parser frameParser = new H264Parser();

    /** 解碼器是否已準備好接收資料。 */
    private boolean decoderReady = false;

    /** 執行緒鎖，確保解碼器的初始化和使用不會衝突。 */
    private final Object decoderLock = new Object();

    // ── 從 Intent 讀取參數 ───────────────────────────────────────────────────────

    /**
     * 從 Intent 取得傳入的設備連線參數。
     * <p>
     * 在進入此頁面時，前一頁面會透過 Intent 帶入必要的資訊。
     * </p>
     */
    private void readIntentExtras() {
        // Each key is read only when extras exist; a missing key makes getStringExtra return null,
        // which is why later checks test deviceId and broadcastId for null as well as empty.
        // Without extras the fields keep their empty-string defaults.
        if (getIntent().getExtras() != null) {
            schoolNo = getIntent().getStringExtra("schno");
            schoolDomain = getIntent().getStringExtra("school_domain");
            deviceId = getIntent().getStringExtra("deviceid");
            deviceName = getIntent().getStringExtra("device_name");
            broadcastId = getIntent().getStringExtra("broadcastid");
        }
    }

    // ── 影像串流訊息處理 ────────────────────────────────────────────────────────

    /**
     * 處理影像串流的二進位資料。
     * <p>
     * 後端會先傳送控制指令（START_VIDEO），然後不斷推送原始的 H264 影像框。
     * </p>
     * @param data 原始的二進位資料
     */
    private void handleVideoData(byte[] data) {
        // 檢查是否為控制指令（JSON 格式，以 { 開頭）
        if (data.length > 0 && data[0] == '{') {
            // A payload whose first byte is '{' is handled as JSON control and never reaches the
            // parser, while an empty array skips this branch. Only type START_VIDEO has an effect;
            // other types are ignored, parse errors are logged, and the method returns either way.
            try {
                JSONObject json = new JSONObject(new String(data, "UTF-8"));
                String type = json.optString("type");
                if ("START_VIDEO".equals(type)) {
                    runOnUiThread(this::showVideoStreaming);
                }
            } catch (Exception e) {
                AppLog.error(tag, "handleVideoData control message parse error", e);
            }
            return;
        }

        // 解析 H264 影像框
        frameParser.feed(data, new H264Parser.FrameListener() {
            @Override
            public void onNalUnit(byte[] data, int type) {
                // NAL units that arrive before parameter sets have configured the decoder are
                // discarded by the decoderReady check in feedDecoder.
                feedDecoder(data);
            }
            @Override
            public void onParameterSets(byte[] sps, byte[] pps) {
                // Parameter sets may be reported more than once; configureDecoder ignores every
                // call after the first success until releaseDecoder clears decoderReady.
                configureDecoder(sps, pps);
            }
        });
    }

    // ── 硬體解碼器 ────────────────────────────────────────────────────────────

    /**
     * 取得 SPS 和 PPS 後，初始化硬體 H.264 解碼器。
     * @param sps 影像的 SPS 參數集
     * @param pps 影像的 PPS 參數集
     */
    private void configureDecoder(byte[] sps, byte[] pps) {
        synchronized (decoderLock) {
            // Returning early keeps a single codec alive and stops a late parameter-set callback
            // from building a decoder after stopVideoBroadcast has set streamStopped.
            if (decoderReady || streamStopped) {
                return;
            }
            try {
                videoDecoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                // The width and height are fixed here; the csd-0 and csd-1 entries hand the codec
                // the stream's SPS and PPS before any frame is queued.
                MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720);
                format.setByteBuffer("csd-0", ByteBuffer.wrap(sps));
                format.setByteBuffer("csd-1", ByteBuffer.wrap(pps));
                // Output is bound to the SurfaceView's surface, so decoded frames are drawn by
                // releaseOutputBuffer rather than copied out; bindViews must already have set
                // videoSurface.
                videoDecoder.configure(format, videoSurface.getHolder().getSurface(), null, 0);
                videoDecoder.start();
                decoderReady = true;
                AppLog.info(tag, "Video Decoder Initialized");
            } catch (IOException e) {
                AppLog.error(tag, "Video Decoder Init Failed", e);
            }
        }
    }

    /**
     * 將單一幀的 H264 影像資料餵給解碼器。
     * @param nalData 單一 NAL 單元（影像幀）
     */
    private void feedDecoder(byte[] nalData) {
        synchronized (decoderLock) {
            // Frames are dropped, not buffered, while no codec is configured, for example before
            // the first SPS/PPS or after a release.
            if (videoDecoder == null || !decoderReady) {
                return;
            }
            try {
                // 取得一個空白的輸入緩衝區
                int inputIdx = videoDecoder.dequeueInputBuffer(10000);
                // dequeueInputBuffer waited up to 10000 microseconds (10 ms); a negative index
                // means no buffer was free in time, so this NAL unit is lost, but output is still
                // drained below.
                if (inputIdx >= 0) {
                    java.nio.ByteBuffer buf = videoDecoder.getInputBuffer(inputIdx);
                    if (buf != null) {
                        buf.clear();
                        // The whole NAL unit is copied in, and a unit larger than the buffer makes
                        // put throw into the catch below. The presentation time is wall-clock
                        // milliseconds times 1000, giving the microseconds MediaCodec uses.
                        buf.put(nalData);
                        // 將資料送到解碼器，並指定顯示時間戳記
                        videoDecoder.queueInputBuffer(inputIdx, 0, nalData.length,
                                System.currentTimeMillis() * 1000L, 0);
                    }
                }

                // 取出解碼完成的輸出緩衝區
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                // The first output dequeue waits up to 10 ms, then the loop polls with a zero
                // timeout to drain every frame already decoded without blocking. Any negative
                // result, such as try-again or a format change, ends the loop.
                int outputIdx = videoDecoder.dequeueOutputBuffer(bufferInfo, 10000);
                while (outputIdx >= 0) {
                    // 釋放緩衝區並呈現到 SurfaceView
                    videoDecoder.releaseOutputBuffer(outputIdx, true);
                    outputIdx = videoDecoder.dequeueOutputBuffer(bufferInfo, 0);
                }
            } catch (Exception e) {
                // Any codec error is logged and only this frame is skipped. Because the block
                // holds decoderLock, releaseDecoder cannot run in the middle of it.
                AppLog.error(tag, "Feed Decoder Error", e);
            }
        }
    }

    // ── 影像串流管理 ────────────────────────────────────────────────────────

    /**
     * 建立影像接收 WebSocket 並連接。
     * <p>
     * 連接後會收到後端傳送的 H264 原始影像資料，並透過硬體解碼器顯示到 SurfaceView。
     * </p>
     */
    private void startVideoStream() {
        // Without a device ID no socket is created, so videoSocket stays null and the next
        // startVideoBroadcast call tries again.
        if (deviceId == null || deviceId.isEmpty()) {
            return;
        }

        String url = String.format(videoUrlTemplate, schoolDomain, schoolNo, deviceId);
        videoSocket = new WebSocketManager();
        // Each start builds a new manager using the current access token. startVideoBroadcast
        // treats a non-null videoSocket as already running, and stopVideoBroadcast and
        // sendVideoAction use it later.
        videoSocket.init(this, url, sessionHelper.getAccessToken(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                AppLog.info(tag, "videoWs onOpen");
                videoSocket.onOpen(response);
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                // Only binary frames are overridden for this socket. JSON control messages and
                // H.264 data therefore both arrive here and are told apart by their first byte.
                handleVideoData(bytes.toByteArray());
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response httpResponse) {
                AppLog.warn(tag, "videoWs onFailure: " + t.getMessage());
                // The field is read at callback time and stopVideoBroadcast may already have set
                // it to null, hence the check.
                if (videoSocket != null) {
                    videoSocket.onError(t);
                }
                // 若已手動停止串流，不再顯示錯誤
                if (streamStopped) {
                    // Once streamStopped is set by a user stop, a failure is only logged and the
                    // stopped UI is kept instead of the error text.
                    return;
                }
                // this::showVideoFailed refers to the listener's own private method below. It is
                // posted to the main thread because it changes views.
                runOnUiThread(this::showVideoFailed);
            }

            /**
             * 顯示影像連接失敗的錯誤訊息。
             */
            private void showVideoFailed() {
                videoLoadingBar.setVisibility(View.GONE);
                videoStatusText.setText(R.string.geo_fence_video_failed);
                videoStatusText.setTextColor(Color.RED);
            }
        }, 0);
    }

    // ── 音訊廣播管理 ────────────────────────────────────────────────────────

    /**
     * 檢查錄音權限後，開始音訊廣播。
     * <p>
     * 若未授予錄音權限，會彈出權限請求對話框。
     * 授予後會自動繼續廣播。
     * </p>
     */
    private void startAudioBroadcast() {
        // A non-null audioSocket means a broadcast is already connecting or running, so repeated
        // taps do nothing; a missing broadcast ID also blocks the start.
        if (audioSocket != null || broadcastId == null || broadcastId.isEmpty()) {
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // Request code 100 must match the check in onRequestPermissionsResult, which calls
            // this method again after a grant. A denial leaves audio idle without any message.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO}, 100);
            return;
        }
        startAudioStream();
    }

    /**
     * 建立音訊廣播 WebSocket 並連接。
     * <p>
     * 連接後會等待 SIP Server 就緒的訊號，收到後開始捕捉麥克風音訊。
     * </p>
     */
    private void startAudioStream() {
        if (broadcastId == null || broadcastId.isEmpty()) {
            return;
        }

        String url = String.format(audioUrlTemplate, schoolDomain, schoolNo, broadcastId);
        audioSocket = new WebSocketManager();
        // audioSocket is assigned before the connection opens, so startAudioBroadcast refuses a
        // second start even while connecting.
        audioSocket.init(this, url, sessionHelper.getAccessToken(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                AppLog.info(tag, "audioWs onOpen");
                audioSocket.onOpen(response);
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                // This socket reads only text frames. SIP_READY starts (or restarts) capture, so
                // the microphone stays closed until the server is ready; other types are ignored
                // and bad JSON is logged.
                try {
                    JSONObject json = new JSONObject(text);
                    String type = json.optString("type");
                    if ("SIP_READY".equals(type)) {
                        // SIP Server 就緒，開始捕捉麥克風
                        startAudioCapture();
                    }
                } catch (Exception e) {
                    AppLog.error(tag, "audioWs control message parse error", e);
                }
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response httpResponse) {
                AppLog.warn(tag, "audioWs onFailure: " + t.getMessage());
                // Any connection failure tears down capture and the socket and resets the label.
                // This leaves audioSocket null, so the start button works again.
                stopAudioBroadcast();
            }
        }, 0);
    }

    /**
     * 初始化麥克風錄音器，開始捕捉音訊並透過 WebSocket 發送。
     */
    private void startAudioCapture() {
        // A repeated SIP_READY stops the earlier streamer first, so two recorders never feed the
        // socket at once.
        if (audioCapture != null) {
            audioCapture.stop();
        }
        audioCapture = new SipAudioStreamer();
        // Every chunk the streamer produces is sent through sendAudioChunk.
        audioCapture.setListener(this::sendAudioChunk);
        audioCapture.start2();

        // 更新 UI 狀態為「廣播中」
        runOnUiThread(this::showBroadcasting);
    }

    /**
     * 將一段音訊資料發送到 WebSocket。
     * @param opusData 音訊資料
     */
    private void sendAudioChunk(byte[] opusData) {
        // Chunks that arrive after stopAudioBroadcast has nulled audioSocket are dropped; each
        // remaining chunk goes out as one binary frame.
        if (audioSocket != null) {
            audioSocket.sendBytes(ByteString.of(opusData));
        }
    }

    // ── 播放控制 ────────────────────────────────────────────────────────

    /**
     * 停止影像串流。
     * <p>
     * 發送停止指令、斷開 WebSocket、釋放解碼器，並更新 UI 為「影像已停止」。
     * </p>
     */
    private void stopVideoBroadcast() {
        // streamStopped is set first so that a failure callback or late parameter set during
        // teardown neither shows an error nor builds a new decoder.
        streamStopped = true;
        // STOP_LIVE has to go out before the disconnect, because sendVideoAction does nothing once
        // videoSocket is null.
        sendVideoAction("STOP_LIVE");
        if (videoSocket != null) {
            videoSocket.disconnect();
            videoSocket = null;
        }
        // The release takes decoderLock and clears decoderReady, so any frame still in flight is
        // dropped and the next start waits for fresh SPS/PPS.
        releaseDecoder();
        runOnUiThread(this::showVideoStopped);
    }

    /**
     * 停止音訊廣播。
     * <p>
     * 停止麥克風、斷開 WebSocket，並更新 UI 為「待命」狀態。
     * </p>
     */
    private void stopAudioBroadcast() {
        // Capture stops before the socket closes. Both fields end null, which lets
        // startAudioBroadcast run again; when nothing is running, a call only resets the label.
        if (audioCapture != null) {
            audioCapture.stop();
            audioCapture = null;
        }
        if (audioSocket != null) {
            audioSocket.disconnect();
            audioSocket = null;
        }
        runOnUiThread(this::showIdle);
    }

    /**
     * 開始影像串流（進入頁面時自動呼叫，也可由按鈕觸發）。
     * <p>
     * 先重置 streamStopped 標誌，再更新 UI 並啟動 WebSocket 連接。
     * </p>
     */
    private void startVideoBroadcast() {
        // A non-null videoSocket means a stream is already running, so a resume after a button
        // start, or repeated taps, never open a second connection.
        if (videoSocket != null) {
            return;
        }
        // Clearing streamStopped turns error display and decoder setup back on for the new stream.
        streamStopped = false;
        runOnUiThread(this::showVideoConnecting);
        startVideoStream();
    }

    /**
     * 釋放 H264 解碼器。
     */
    private void releaseDecoder() {
        // Calls after the first find videoDecoder null and do nothing, so onPause, onDestroy and
        // surfaceDestroyed can each call it.
        synchronized (decoderLock) {
            if (videoDecoder != null) {
                try {
                    // If stop or release throws, the error is logged and the fields are still
                    // cleared, so the next parameter set builds a new codec.
                    videoDecoder.stop();
                    videoDecoder.release();
                } catch (Exception e) {
                    AppLog.error(tag, "Release Decoder Error", e);
                }
                videoDecoder = null;
                decoderReady = false;
            }
        }
    }

    /**
     * 向伺服器發送影像控制指令。
     * @param action 控制指令，如 "STOP_LIVE"
     */
    private void sendVideoAction(String action) {
        // Nothing is sent when no video socket exists; otherwise, for example, STOP_LIVE becomes
        // the text frame {"action":"STOP_LIVE"}.
        if (videoSocket == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("action", action);
            videoSocket.sendText(json.toString());
        } catch (JSONException e) {
            AppLog.error(tag, "sendVideoAction Error", e);
        }
    }

    // ── UI 狀態更新 ────────────────────────────────────────────────────────

    /** 顯示影像連接中狀態。 */
    private void showVideoConnecting() {
        // Shown by startVideoBroadcast before the socket opens; the server's START_VIDEO message
        // later replaces it.
        videoLoadingBar.setVisibility(View.VISIBLE);
        videoStatusText.setText(R.string.geo_fence_video_connecting);
        videoStatusText.setTextColor(Color.YELLOW);
    }

    /** 顯示影像串流中狀態（隱藏黑色遮罩）。 */
    private void showVideoStreaming() {
        // Triggered by the server's START_VIDEO control message, not by decoder output.
        videoBlackOverlay.setVisibility(View.GONE);
        videoLoadingBar.setVisibility(View.GONE);
        videoStatusText.setText(R.string.geo_fence_video_streaming);
        videoStatusText.setTextColor(Color.GREEN);
    }

    /** 顯示影像已停止狀態。 */
    private void showVideoStopped() {
        // The overlay comes back so the last decoded frame is covered once the stream stops.
        videoBlackOverlay.setVisibility(View.VISIBLE);
        videoLoadingBar.setVisibility(View.GONE);
        videoStatusText.setText(R.string.geo_fence_video_stopped);
        videoStatusText.setTextColor(Color.LTGRAY);
    }

    /** 顯示廣播中狀態。 */
    private void showBroadcasting() {
        statusText.setText(R.string.geo_fence_status_broadcasting);
        statusText.setTextColor(Color.RED);
    }

    /** 顯示待命狀態。 */
    private void showIdle() {
        // Used both for a user stop and for any audio socket failure, so the label does not tell
        // the two apart.
        statusText.setText(R.string.geo_fence_status_idle);
        statusText.setTextColor(Color.DKGRAY);
    }

    // ── 官方 Activity 生命週期 ──────────────────────────────────────

    /**
     * 頁面建立時執行。
     * <p>
     * 初始化會話輔助類、設定內容視圖、讀取參數、綁定元件和事件監聽器。
     * </p>
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity registers with AppGlobals before the layout is set. sessionHelper also
        // supplies the token for both sockets, so it must be set before onResume opens video.
        sessionHelper = AppGlobals.getInstance();
        sessionHelper.pushActivity(this);
        setContentView(R.layout.activity_geo_fence_single_panel);
        // initialize must follow setContentView, because bindViews looks its views up in that
        // layout.
        initialize();
    }

    /**
     * 頁面恢復時執行。
     * <p>
     * 進入頁面時自動開始影像串流。音訊廣播需使用者手動點擊按鈕。
     * </p>
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so video restarts after each stop in onPause; audio is left for
        // the user to start.
        startVideoBroadcast();
    }

    /**
     * 錄音權限申請結果的回呼。
     * <p>
     * 若使用者授予權限，會自動繼續音訊廣播。
     * </p>
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request 100 with a grant continues, and startAudioBroadcast then rechecks the
        // permission and its own guards.
        if (requestCode == 100 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startAudioBroadcast();
        }
    }

    /**
     * 頁面暫停時執行。
     * <p>
     * 自動停止所有串流和廣播，確保資源被正確釋放。
     * </p>
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Both streams are stopped whenever the activity leaves the foreground, and the next
        // onResume restarts only video.
        stopVideoBroadcast();
        stopAudioBroadcast();
    }

    /**
     * 頁面銷毀時執行。
     * <p>
     * 釋放解碼器資源。
     * </p>
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the decoder once more in case one is still held; after onPause has run, this
        // finds it null and does nothing.
        releaseDecoder();
    }

    // ── 頁面初始化 ───────────────────────────────────────────────────────────

    /**
     * 執行頁面初始化流程。
     * <p>
     * 依序讀取參數、綁定元件、設定事件監聽器、設定導航欄、填入標籤文字。
     * </p>
     */
    private void initialize() {
        // The order matters: extras are read before populateLabels uses deviceName and
        // broadcastId, and views are bound before listeners attach to them.
        readIntentExtras();
        bindViews();
        bindListeners();
        setupNavigationBar();
        populateLabels();
    }

    /**
     * 綁定所有 UI 元件。
     * <p>
     * 在此處從佈局檔案中取得各個元件的參考。
     * </p>
     */
    private void bindViews() {
        locationText = findViewById(R.id.location);
        videoSurface = findViewById(R.id.videoSurfaceView);
        videoBlackOverlay = findViewById(R.id.videoBlackOverlay);
        videoLoadingBar = findViewById(R.id.videoLoadingIndicator);
        videoStatusText = findViewById(R.id.videoStatusLabel);
        audioTitleText = findViewById(R.id.audioBroadcastTitle);
        statusText = findViewById(R.id.statusLabel);
        startVideoButton = findViewById(R.id.startVideoButton);
        stopVideoButton = findViewById(R.id.stopVideoButton);
        startAudioButton = findViewById(R.id.startAudioButton);
        stopAudioButton = findViewById(R.id.stopAudioButton);
    }

    /**
     * 設定所有事件監聽器。
     * <p>
     * 包括各個按鈕的點擊事件，以及影像顯示區塊的 Surface 狀態監聽。
     * </p>
     */
    private void bindListeners() {
        startVideoButton.setOnClickListener(this::onStartVideoClicked);
        stopVideoButton.setOnClickListener(this::onStopVideoClicked);
        startAudioButton.setOnClickListener(this::onStartAudioClicked);
        stopAudioButton.setOnClickListener(this::onStopAudioClicked);
        // Only destruction is handled. Releasing clears decoderReady, so a later parameter-set
        // callback is allowed to configure a new codec.
        videoSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {}

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Surface 銷毀時釋放解碼器
                releaseDecoder();
            }
        });
    }

    /**
     * 設定導航欄並填充到頁面。
     * <p>
     * 導航欄置頂，包含返回按鈕和頁面標題。
     * </p>
     */
    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setupBar(this);
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left,
                null, null, Color.WHITE, this::onBackClicked));
        navigationBar.setTitle(getString(R.string.geo_fence_title));
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // add is used when the container is empty and replace when a fragment is already there;
        // commitAllowingStateLoss lets the commit go through even after state has been saved.
        if (manager.findFragmentById(R.id.modeltopLayout) == null) {
            transaction.add(R.id.modeltopLayout, navigationBar);
        } else {
            transaction.replace(R.id.modeltopLayout, navigationBar);
        }
        transaction.commitAllowingStateLoss();
    }

    /**
     * 填入所有標籤文字。
     * <p>
     * 設定設備名稱、廣播 ID 標題等文字。
     * </p>
     */
    private void populateLabels() {
        locationText.setText(deviceName);
        // For example, broadcast ID b1 gives the localized title followed by (b1), and a null ID
        // shows (null).
        String broadcastTitle = String.format("%s(%s)",
                getString(R.string.geo_fence_audio_broadcast), broadcastId);
        audioTitleText.setText(broadcastTitle);
        // Video is shown as stopped until onResume switches it to connecting.
        videoStatusText.setText(R.string.geo_fence_video_stopped);
        videoStatusText.setTextColor(Color.LTGRAY);
    }

    // ── 按鈕點擊事件 ────────────────────────────────────────────────────────

    /**
     * 開始影像播放按鈕被點擊時的回呼。
     * <p>
     * 啟動影像串流。
     * </p>
     * @param view 被點擊的按鈕
     */
    private void onStartVideoClicked(View view) {
        startVideoBroadcast();
    }

    /**
     * 停止影像播放按鈕被點擊時的回呼。
     * @param view 被點擊的按鈕
     */
    private void onStopVideoClicked(View view) {
        stopVideoBroadcast();
    }

    /**
     * 開始音訊廣播按鈕被點擊時的回呼。
     * @param view 被點擊的按鈕
     */
    private void onStartAudioClicked(View view) {
        startAudioBroadcast();
    }

    /**
     * 停止音訊廣播按鈕被點擊時的回呼。
     * @param view 被點擊的按鈕
     */
    private void onStopAudioClicked(View view) {
        stopAudioBroadcast();
    }

    /**
     * 返回按鈕被點擊時的回呼，退出此頁面。
     * @param view 被點擊的返回按鈕
     */
    private void onBackClicked(View view) {
        // finish leads through onPause, which stops both streams.
        finish();
    }

    // ── WebSocket 重連回呼 ──────────────────────────────────────────────────

    /**
     * WebSocket 重連失敗時的回呼，僅記錄錯誤訊息。
     */
    @Override
    public void onReconnectFailed() {
        // Required by ReconnectListener; it only logs, so the video and audio labels keep whatever
        // state they last showed.
        AppLog.warn(tag, "WebSocket Reconnect Failed");
    }
}
