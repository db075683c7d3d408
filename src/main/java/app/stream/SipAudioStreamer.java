/*
 * Records mono 16-bit PCM from the microphone at 8000 Hz and passes each chunk, amplified five
 * times, to a listener. start2 creates and starts the recorder, then launches a thread that reads
 * until the volatile running flag is cleared. stop clears the flag, waits briefly for the thread
 * and releases the recorder. A failure during start leaves the streamer stopped with no recorder,
 * so start2 can be called again.
 */
package app.stream;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import app.core.AppLog;

public class SipAudioStreamer {

    public interface AudioDataListener {
        void onAudioData(byte[] pcmChunk);
    }

    // 取樣率 8000Hz
    private static final int SAMPLE_RATE = 8000;

    // AudioRecord
    private AudioRecord recorder;


    private Thread recordingThread;
    private volatile boolean running = false;
    /**
     * Read on the recording thread for every chunk; when it is null, chunks are read but dropped.
     */
    private AudioDataListener listener;


    public void setListener(AudioDataListener listener) {
        this.listener = listener;
    }

    public void start2() {
        // A second call while running does nothing.
        if (running) return;

        int recordBufSize = AudioRecord.getMinBufferSize(
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT
        );

        // getMinBufferSize returns a negative error code when the parameters are unsupported, and
        // the 6400-byte fallback is then used.
        if (recordBufSize <= 0) {
             AppLog.error("SIPAudioStreamer", "Invalid buffer size: " + recordBufSize);
            recordBufSize = 6400;
        }

        try {
            recorder = new AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    recordBufSize
            );

            // Each failure path releases the recorder and sets it to null before returning,
            // leaving running false.
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                 AppLog.error("SIPAudioStreamer", "AudioRecord initialization failed. State: " + recorder.getState());
                recorder.release();
                recorder = null;
                return;
            }

            recorder.startRecording();

            if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                 AppLog.error("SIPAudioStreamer", "AudioRecord failed to start recording");
                recorder.release();
                recorder = null;
                return;
            }

            // running is set only after recording has started, so recordLoop never reads from a
            // recorder that has not started.
            running = true;
            recordingThread = new Thread(this::recordLoop, "AudioRecordingThread");
            recordingThread.start();

             AppLog.debug("SIPAudioStreamer", "8000Hz 廣播連線中... (AudioRecord State: " + recorder.getState() + ")" );
        } catch (Exception e) {
             AppLog.error("SIPAudioStreamer", "Error starting AudioRecord", e);
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
        }
    }


    private void recordLoop() {
        // 640 bytes is 320 samples, which is 40 ms of audio at 8000 Hz.
        byte[] buffer = new byte[640];
        while (running) {
            int bytesRead = recorder.read(buffer, 0, buffer.length);
            if (bytesRead > 0 && listener != null) {

                // 套用音量增益
                applyGain(buffer, bytesRead, 5.0f);

                // 創建一個與數據長度匹配的拷貝，再傳給外部，確保緩存不會被覆蓋
                byte[] copy = new byte[bytesRead];
                System.arraycopy(buffer, 0, copy, 0, bytesRead);
                listener.onAudioData(copy);

            } else if (bytesRead < 0) {
                 // Negative values are error codes; they are logged and the loop keeps reading,
                 // while a read of 0 bytes is simply retried.
                 AppLog.error("SIPAudioStreamer", "Error reading audio data: " + bytesRead);
            }
        }
    }

    /**
     * 對 PCM 數據應用軟體增益 (必須在 recordLoop 中被調用)
     * @param pcmData 要修改的 PCM 數據
     * @param bytesRead 實際讀取的字節數
     * @param gain 放大倍數 (5.0f 為放大 5 倍)
     */
    private void applyGain(byte[] pcmData, int bytesRead, float gain) {
        // Samples are little-endian: the low byte is masked and the high byte keeps its sign.
        // Example: bytes 0x10 0x27 give 10000; times 5 is 50000, which is clipped to 32767 and
        // written back as 0xFF 0x7F.
        for (int i = 0; i < bytesRead; i += 2) {
            // 讀取一個樣本（兩個位元組）的值
            short sample = (short) ((pcmData[i] & 0xff) | (pcmData[i + 1] << 8));

            // 乘上增益
            float amplified = sample * gain;

            // 限制峰值，防止數據溢位，這是軟體增益的關鍵！
            if (amplified > Short.MAX_VALUE) amplified = Short.MAX_VALUE;
            if (amplified < Short.MIN_VALUE) amplified = Short.MIN_VALUE;

            // 寫回原始緩沖區
            short newValue = (short) amplified;
            pcmData[i] = (byte) (newValue & 0xff);
            pcmData[i + 1] = (byte) ((newValue >> 8) & 0xff);
        }
    }


    public void stop() {
        // Clearing the flag first lets recordLoop exit after its current read.
        running = false;

        // 1. 等待錄音線程結束
        if (recordingThread != null) {
            // The wait is capped at 500 ms, and the thread reference is dropped whether or not the
            // thread has ended.
            try {
                // 等待執行緒結束，防止主執行緒繼續操作資源
                recordingThread.join(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            recordingThread = null;
        }

        // 2. 停止並釋放 AudioRecord (麥克風)
        if (recorder != null) {
            try {
                // 只有在 recorder 處於初始化狀態且正在錄音時才嘗試 stop()
                if (recorder.getState() == AudioRecord.STATE_INITIALIZED &&
                        recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    recorder.stop();
                }
            } catch (IllegalStateException e) {
                // 捕獲可能出現的狀態錯誤
                 AppLog.error("SIPAudioStreamer", "AudioRecord stop failed: " + e.getMessage());
            } finally {
                // 必須釋放資源，無論 stop() 是否成功
                recorder.release();
                recorder = null;
            }
        }

        // Also reached when nothing was started, because both null checks are then skipped.
        AppLog.debug("SIPAudioStreamer", "廣播已結束");
    }

}
