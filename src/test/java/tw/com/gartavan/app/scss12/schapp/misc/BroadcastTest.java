/*
 * Tests the geo-fencing panel's live video and audio broadcast. Each test first connects its own
 * WebSocket, as the far end, to the test server's camera or audio path, then opens the panel from
 * the seed's message. For video, START_VIDEO is sent until the status label shows playback, and
 * stopping must send STOP_LIVE back. For audio, ShadowAudioRecord feeds a fixed microphone level,
 * SIP_READY is sent until a binary sound frame arrives, and the socket must go quiet after stop.
 */
package tw.com.gartavan.app.scss12.schapp.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.TextView;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import schoolserver.SchoolServer;
import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.geo_fencing.GeoFenceSinglePanelActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/** The campus camera and audio broadcast of a geo-fencing device, opened from its message. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastTest {

    /** The far end of one of the screen's WebSockets (the camera or the SIP gateway). */
    private static final class FarEnd extends WebSocketListener {
        /**
         * Everything the far end receives, in order: the string open, then text messages as
         * Strings and binary ones as ByteStrings.
         */
        final BlockingQueue<Object> got = new LinkedBlockingQueue<>();
        final WebSocket socket;

        /**
         * Connects and blocks up to 60 seconds until onOpen has run, so no test sends on a socket
         * that is not open yet.
         */
        FarEnd(String url) throws InterruptedException {
            socket = new OkHttpClient().newWebSocket(new Request.Builder().url(url).build(), this);
            assertEquals("open", got.poll(60, TimeUnit.SECONDS));
        }

        @Override public void onOpen(WebSocket webSocket, Response response) {
            got.add("open");
        }

        @Override public void onMessage(WebSocket webSocket, String text) {
            got.add(text);
        }

        @Override public void onMessage(WebSocket webSocket, ByteString bytes) {
            got.add(bytes);
        }
    }

    @After
    public void clearMicrophone() {
        // Resets the microphone source after each test, so the audio test's fixed level does not
        // reach later tests.
        ShadowAudioRecord.clearSource();
    }

    private static AppDriver openPanel(SchoolServer server) {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        // the seed's message of the school gate's camera (its domain: the school's server)
        app.openModule("訊息中心");
        app.row("校門口攝影機");
        app.tap("actionText");
        assertEquals(GeoFenceSinglePanelActivity.class, app.current().getClass());
        return app;
    }

    private static String text(AppDriver app, int id) {
        return ((TextView) app.current().findViewById(id)).getText().toString();
    }

    /** The camera's live video starts on its START_VIDEO and stops with a STOP_LIVE to the camera. */
    @Test
    public void liveVideoStartsAndStops() throws Exception {
        SchoolServer server = AppDriver.server();
        // The far end connects first, with the https base turned into wss, so it is already there
        // when the panel's socket opens.
        FarEnd camera = new FarEnd(server.httpsBase().replace("https://", "wss://") + "websocket/video/090601/cam-01");
        AppDriver app = openPanel(server);

        // START_VIDEO is resent every 250 ms for up to 60 seconds, until the label reads 影像播放中.
        for (long end = System.currentTimeMillis() + 60000; !text(app, R.id.videoStatusLabel).equals("影像播放中") && System.currentTimeMillis() < end; ) {
            camera.socket.send(ByteString.encodeUtf8("{\"type\":\"START_VIDEO\"}"));
            app.waitMillis(250);
        }
        assertEquals("影像播放中", text(app, R.id.videoStatusLabel));

        app.tap("stopVideoButton");
        assertEquals("影像已停止", text(app, R.id.videoStatusLabel));
        // The stop tap must send STOP_LIVE as a text message; poll returns null after 60 seconds
        // if nothing came, and the equality check then fails.
        Object stop = camera.got.poll(60, TimeUnit.SECONDS);
        assertEquals("{\"action\":\"STOP_LIVE\"}", stop);
        camera.socket.close(1000, "");
    }

    /** The microphone's sound goes to the broadcast once the SIP gateway is ready, and stops on stop. */
    @Test
    public void audioBroadcastSendsTheMicrophone() throws Exception {
        // the microphone hears a steady level of 1000 (40 ms a read)
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(40);
                } catch (InterruptedException e) {
                    return 0;
                }
                // Fills the buffer with 16-bit little-endian samples of 1000 (low byte 0xE8, high
                // byte 0x03); the i + 1 bound skips a trailing odd byte.
                for (int i = offset; i + 1 < offset + size; i += 2) {
                    data[i] = (byte) (1000 & 0xff);
                    data[i + 1] = (byte) (1000 >> 8);
                }
                return size;
            }
        });
        // RECORD_AUDIO is granted up front, so starting the broadcast does not stop at a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        SchoolServer server = AppDriver.server();
        FarEnd sip = new FarEnd(server.httpsBase().replace("https://", "wss://") + "websocket/audio/090601/bc-01");
        AppDriver app = openPanel(server);
        assertEquals("語音廣播(bc-01)", text(app, R.id.audioBroadcastTitle));

        app.waitMillis(600);
        app.tap("startAudioButton");
        ByteString sound = null;
        // SIP_READY is resent every 250 ms, and text frames are polled past, until the first
        // binary frame arrives or 60 seconds pass.
        for (long end = System.currentTimeMillis() + 60000; sound == null && System.currentTimeMillis() < end; ) {
            sip.socket.send("{\"type\":\"SIP_READY\"}");
            app.waitMillis(250);
            Object frame = sip.got.poll(250, TimeUnit.MILLISECONDS);
            if (frame instanceof ByteString) sound = (ByteString) frame;
        }
        assertNotNull("no sound reached the broadcast", sound);
        // A frame of 640 bytes holds 320 samples.
        assertEquals(640, sound.size());
        // the level is sent amplified five times: 5000, little-endian
        assertEquals(5000, (sound.getByte(0) & 0xff) | (sound.getByte(1) << 8));
        assertEquals("廣播中", text(app, R.id.statusLabel));

        app.tap("stopAudioButton");
        assertEquals("待機中", text(app, R.id.statusLabel));
        // After the stop, waits, drops anything sent before the stop took effect, then expects no
        // frame in the next 300 ms.
        app.waitMillis(300);
        sip.got.clear();
        assertTrue(sip.got.poll(300, TimeUnit.MILLISECONDS) == null);
        sip.socket.close(1000, "");
    }
}
