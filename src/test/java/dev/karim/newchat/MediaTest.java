/*
 * Checks the client panel's media paths from send to screen. A two-frame 8x6 GIF is encoded in
 * memory, served by the JDK HttpServer on loopback, posted as a link, then fetched, decoded and
 * labelled in the panel. A voice message is recorded with two clicks on Voice, sent, played
 * through VoicePlayer, and its clip checked to be closed once playback ends. Panel input and text
 * come from ClientPanelTest's helpers, and after each test the playback is stopped and the screen
 * cleared.
 */
package dev.karim.newchat;

import static dev.karim.newchat.ClientPanelTest.click;
import static dev.karim.newchat.ClientPanelTest.openPanel;
import static dev.karim.newchat.ClientPanelTest.send;
import static dev.karim.newchat.ClientPanelTest.shown;
import static dev.karim.newchat.TestHost.last;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import javax.imageio.IIOImage;
import javax.sound.sampled.Clip;

import com.sun.net.httpserver.HttpServer;

import dev.karim.newchat.client.ClientChatState;
import dev.karim.newchat.client.ClientGifTexture;
import dev.karim.newchat.client.audio.VoicePlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.fabricmc.loader.launch.StandInHost;

/** GIF links and voice messages in the panel: a GIF made here and served on loopback, and the stand-in audio device. */
class MediaTest {
    private static final StandInHost HOST = TestHost.get();

    private static void waitUntilShown(String text) throws InterruptedException {
        // Polls up to 200 times, one tick plus 25 ms each (about five seconds), and on failure
        // prints everything the panel shows.
        for (int i = 0; i < 200 && !shown().contains(text); i++) {
            HOST.tick();
            Thread.sleep(25);
        }
        assertTrue(shown().contains(text), shown());
    }

    @AfterEach
    void close() {
        // Stops any clip still playing and clears the screen, so the next test starts with no
        // panel open.
        VoicePlayer.stop();
        HOST.client.method_1507(null);
        HOST.tick();
    }

    private static byte[] gif() throws Exception {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (MemoryCacheImageOutputStream stream = new MemoryCacheImageOutputStream(out)) {
            writer.setOutput(stream);
            // Null metadata selects the writer's defaults, and writeToSequence then adds each
            // image as a separate frame.
            writer.prepareWriteSequence(null);
            // Two frames that differ in one pixel's color give the file a frame count of 2, which
            // the GIF test asserts.
            for (int color : new int[] {0xFF0000, 0x0000FF}) {
                BufferedImage frame = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
                frame.setRGB(1, 1, color);
                writer.writeToSequence(new IIOImage(frame, null, null), null);
            }
            writer.endWriteSequence();
        }
        return out.toByteArray();
    }

    @Test
    void gifLinkIsFetchedDecodedAndShown() throws Exception {
        byte[] bytes = gif();
        // Port 0 lets the system pick a free port, read back through getAddress when the URL is
        // built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cat.gif", exchange -> {
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            openPanel();
            ClientChatState.setActive("public");
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/cat.gif";
            send(url);
            assertEquals(url, last("public").text);
            // The label carries the decoded width and height, so "[GIF 8x6]" shows the bytes were
            // fetched and decoded.
            waitUntilShown("[GIF 8x6]");
            assertEquals(2, ClientGifTexture.getOrLoad(url).gif().getFrameCount());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void voiceMessageIsRecordedSentAndPlayed() throws Exception {
        ClientChatState.profile().forceVoiceMessages = true;
        openPanel();
        ClientChatState.setActive("public");
        click("Voice");
        // 1.3 seconds between the two clicks makes the recording at least one second long, which
        // the duration assertion needs.
        Thread.sleep(1300);
        click("Voice");
        HOST.tick();
        var message = last("public");
        assertEquals("voice", message.attachmentType);
        assertTrue(message.voiceDurationSeconds >= 1);
        waitUntilShown("[Play] " + message.voiceDurationSeconds + "s voice message");
        click("[Play]");
        assertTrue(VoicePlayer.isPlaying(message.id));
        // The private static currentClip is read by reflection so the clip can be checked as
        // closed once playback finishes.
        var field = VoicePlayer.class.getDeclaredField("currentClip");
        field.setAccessible(true);
        var clip = (Clip) field.get(null);
        for (int i = 0; i < 200 && VoicePlayer.isPlaying(message.id); i++) Thread.sleep(25);
        assertFalse(VoicePlayer.isPlaying(message.id));
        assertFalse(clip.isOpen());
    }
}
