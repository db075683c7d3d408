/*
 * Reassembles an H.264 byte stream that arrives in arbitrary chunks into NAL units delimited by
 * the four-byte start code 00 00 00 01. feed appends each chunk to a buffer kept between calls,
 * then cuts off every complete unit. handleNal reads each unit's type and either forwards slices
 * or records parameter sets, reporting the SPS and PPS together once both exist.
 */
package app.stream;

import app.core.AppLog;

import java.util.Arrays;

/**
 * H264 - 解析 H.264 Byte Stream，拆分出 SPS、PPS、I 幀、P 幀
 */
public class H264Parser {


    /**
     * Holds the bytes not yet consumed; it is expected to begin with a start code.
     */
    private byte[] buffer = new byte[0];
    private byte[] sps;
    private byte[] pps;

    /**
     * 傳回的callback
     */
    public interface FrameListener {
        void onParameterSets(byte[] sps,byte[] pps);
        void onNalUnit(byte[] nalUnit, int nalType);

    }


    /**
     * 塞資料進來
     */
    public void feed(byte[] newData, FrameListener listener) {
        byte[] temp = new byte[buffer.length + newData.length];
        System.arraycopy(buffer, 0, temp, 0, buffer.length);
        System.arraycopy(newData, 0, temp, buffer.length, newData.length);
        buffer = temp;

        splitNalUnits(listener);
    }


    /**
     * 分離出nalUnit
     */
    private void splitNalUnits(FrameListener listener) {
        // A unit is cut only when the next start code is found, so the last unit stays buffered
        // until more data arrives. Example: 00 00 00 01 67 AA 00 00 00 01 68 BB finds end at 6,
        // emits a six-byte unit of type 0x67 & 0x1F = 7, and keeps the rest.
        while (buffer.length > 4) {
            int start = 4; // 移動到nalUnit的index
            int end = -1;

            for (int i = start; i < buffer.length - 4; i++) {
                if (buffer[i] == 0x00 && buffer[i + 1] == 0x00
                        && buffer[i + 2] == 0x00 && buffer[i + 3] == 0x01) {
                    end = i;
                    break;
                }
            }

            if (end == -1) {
                // 尚未找到下一個起始碼，等待更多資料
                return;
            }

            // 切分
            byte[] newNalUnit = Arrays.copyOfRange(buffer, 0, end);
            buffer = Arrays.copyOfRange(buffer, end, buffer.length);

            // 回傳
            handleNal(newNalUnit, listener);
        }
    }

    /**
     * 拿到nalUnit後判斷
     */
    private void handleNal(byte[] nal, FrameListener listener) {
        // Units shorter than six bytes are dropped, which also guarantees that the header byte at
        // nal[4] exists.
        if (nal.length < 6) {
            return;
        }

        int nalType = nal[4] & 0x1F;

        if (nalType == 1) { // P-frame
            listener.onNalUnit(nal, nalType);
        } else if (nalType == 5) { // I-frame
            AppLog.debug("H264Parser", "⭐️ Found I-Frame (Type 5)");
            listener.onNalUnit(nal, nalType);
        } else if (nalType == 7) { // SPS
            sps = nal;
            AppLog.debug("H264Parser", ">>> [H264] Found SPS, length: " + sps.length);
            dispatchParameterSets(listener);
        } else if (nalType == 8) { // PPS
            pps = nal;
            AppLog.debug("H264Parser", ">>> [H264] Found PPS, length: " + pps.length);
            dispatchParameterSets(listener);
        }
    }


    /**
     * SPS,PPS都有才回傳
     */
    private void dispatchParameterSets(FrameListener listener){
        if(sps != null && pps != null) {
            listener.onParameterSets(sps, pps);
        }
    }

}
