package dev.karim.newchat;

import static dev.karim.newchat.TestHost.last;
import static dev.karim.newchat.TestHost.lastPayload;
import static dev.karim.newchat.TestHost.player;
import static dev.karim.newchat.TestHost.run;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.UUID;

import javax.imageio.ImageIO;

import dev.karim.newchat.client.ClientChatNetwork;
import dev.karim.newchat.client.ClientChatState;
import dev.karim.newchat.client.NewChatScreen;
import dev.karim.newchat.client.StaffReportsScreen;
import dev.karim.newchat.network.ChatNetwork;
import dev.karim.newchat.server.ServerChatService;
import dev.karim.newchat.server.ServerData;

import org.junit.jupiter.api.Test;

import net.fabricmc.loader.launch.StandInHost;
import net.minecraft.class_3222;

/** Each client-to-server payload sent by the client's own code, and the answers reaching the client. */
class PayloadTest {
    private static final StandInHost HOST = TestHost.get();
    private static final class_3222 DEV = HOST.localPlayer;

    private static ServerData.PlayerData dev() {
        // Reads the server-side record for the local player, keyed by DEV.method_5845(), so
        // assertions see what the server stored rather than what the client believes.
        return ServerData.get().player(DEV.method_5845(), "Dev");
    }

    /** Lets the server handle what the client sent, then the client handle the answers. */
    private static void roundTrip() {
        // Two ticks, because one leaves the client's ClientChatState unchanged and its assertions
        // would read stale data.
        HOST.tick();
        HOST.tick();
    }

    static byte[] png(int width, int height) throws Exception {
        // Only pixel (0,0) is set, to opaque red in ARGB. The rest stays transparent, which gives
        // a small but valid PNG of the asked size for the upload checks.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, 0xFFFF0000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    @Test
    void sentMessageComesBackIntoTheClientList() {
        ClientChatState.setActive("public");
        // A random UUID keeps the text unique, because earlier tests leave messages in the shared
        // public channel.
        ClientChatNetwork.send("public", "round trip " + UUID.randomUUID(), "");
        roundTrip();
        String text = last("public").text;
        assertTrue(text.startsWith("round trip"));
        assertTrue(ClientChatState.messages().stream().anyMatch(m -> text.equals(m.text)));
    }

    @Test
    void loadReadAndStopViewing() {
        class_3222 other = player("Chatter");
        run(other, "newchat test unread for dev");
        // With viewing off, the following message counts as unread for DEV, which the next
        // assertion depends on.
        dev().viewing = false;
        run(other, "newchat test second");
        assertTrue(dev().unread.getOrDefault("public", 0) > 0);
        // Loading must answer with a snapshot that already holds "second", and the client must
        // merge it into its copy of the channel.
        ClientChatNetwork.load("public");
        roundTrip();
        assertTrue(lastPayload(DEV, ChatNetwork.SnapshotPacket.class).json().contains("second"));
        assertTrue(ClientChatState.channel("public").messages.stream().anyMatch(m -> "second".equals(m.text)));
        run(other, "newchat test third");
        // Read clears the count on both sides, even after "third" arrived after the load.
        ClientChatNetwork.read("public");
        roundTrip();
        assertEquals(0, dev().unread.getOrDefault("public", 0));
        assertEquals(0, ClientChatState.channel("public").unread);
        ClientChatNetwork.stopViewing();
        roundTrip();
        assertFalse(dev().viewing);
    }

    @Test
    void preferencesAreStoredFilteredAndClamped() {
        // A volume of 1.7 is expected to be clamped to 1.0, and the first flag to mark public as
        // hidden.
        ClientChatNetwork.setPreferences(true, false, "FRIENDS_ONLY", 1.7F);
        roundTrip();
        assertEquals("FRIENDS_ONLY", dev().mentionMode);
        assertEquals(1.0F, dev().mentionVolume);
        assertTrue(dev().hidden.get("public"));
        // "LOUD" is not an accepted mode, so the stored mode stays FRIENDS_ONLY, while the volume
        // -0.3 still clamps to 0.0. A bad mode therefore does not reject the whole packet.
        ClientChatNetwork.setPreferences(false, true, "LOUD", -0.3F);
        roundTrip();
        assertEquals("FRIENDS_ONLY", dev().mentionMode);
        assertEquals(0.0F, dev().mentionVolume);
        // Leaves DEV on a valid mode ALL at volume 0.7, because DEV's data outlives this test and
        // mentionReachesTheMentionedPlayer expects mentions to reach DEV.
        ClientChatNetwork.setPreferences(false, true, "ALL", 0.7F);
        roundTrip();
    }

    @Test
    void reportAndReportsScreen() {
        // Resolving every earlier report leaves the new one as the only open report, which the
        // first Resolve button found below is expected to act on.
        ServerData.get().reports.forEach(r -> r.resolved = true);
        class_3222 other = player("Offender");
        run(other, "newchat test reportable line");
        String id = last("public").id;
        ClientChatNetwork.report(id, "spam");
        roundTrip();
        var report = ServerData.get().reports.get(ServerData.get().reports.size() - 1);
        assertEquals(id, report.messageId);
        assertEquals("spam", report.note);
        ClientPanelTest.openPanel();
        ClientPanelTest.click("Reports");
        assertInstanceOf(StaffReportsScreen.class, HOST.client.field_1755);
        String shown = String.join("|", HOST.render(0, 0).texts());
        assertTrue(shown.contains("reportable line"), shown);
        var resolve = HOST.render(0, 0).draws.stream().filter(d -> "Resolve".equals(d.text())).findFirst().orElseThrow();
        // Clicking two pixels inside the drawn label's origin lands on the button rather than on
        // its edge.
        HOST.click(resolve.x() + 2, resolve.y() + 2);
        roundTrip();
        assertTrue(report.resolved);
        HOST.client.method_1507(null);
    }

    @Test
    void refreshedReportsReplaceTheScreenAndUnaskedOnesOpenNothing() {
        ClientPanelTest.openPanel();
        ClientPanelTest.click("Reports");
        // Clicking Refresh twice checks that the answers replace the reports screen in place
        // instead of stacking or closing it.
        ClientPanelTest.click("Refresh");
        ClientPanelTest.click("Refresh");
        assertInstanceOf(StaffReportsScreen.class, HOST.client.field_1755);
        ClientPanelTest.click("Close");
        assertInstanceOf(NewChatScreen.class, HOST.client.field_1755);
        // This report list is pushed by the server without the client asking, and it must not
        // switch the open NewChatScreen to the reports screen.
        ServerChatService.sendReports(DEV);
        roundTrip();
        assertInstanceOf(NewChatScreen.class, HOST.client.field_1755);
        HOST.client.method_1507(null);
    }

    @Test
    void blockHidesThePlayer() {
        class_3222 other = player("Blocked");
        ClientChatNetwork.block(other.method_5845(), true);
        roundTrip();
        assertTrue(dev().blockedIds.contains(other.method_5845()));
        // Only payloads that arrive after this point are searched, so earlier traffic to DEV
        // cannot satisfy or break the check.
        int before = DEV.payloads.size();
        run(other, "newchat test you cannot see me");
        assertTrue(DEV.payloads.subList(before, DEV.payloads.size()).stream().noneMatch(p -> p.toString().contains("you cannot see me")));
        ClientChatNetwork.block(other.method_5845(), false);
        roundTrip();
        assertFalse(dev().blockedIds.contains(other.method_5845()));
    }

    @Test
    void screenshotUploadAndAttachmentRequest() throws Exception {
        // Clears DEV's upload cooldown, which an earlier screenshot from another test may have
        // started.
        ServerData.get().screenshotCooldowns.remove(DEV.method_5845());
        ClientChatNetwork.sendScreenshot("public", "[spoiler] my base", "req-1", png(32, 16));
        roundTrip();
        var result = lastPayload(DEV, ChatNetwork.UploadResult.class);
        assertTrue(result.success(), result.toString());
        var message = last("public");
        // The "[spoiler] " prefix is expected to be stripped from the caption and turned into the
        // spoiler flag.
        assertEquals("my base", message.text);
        assertTrue(message.spoiler);
        assertEquals(32, message.attachmentWidth);
        ClientChatNetwork.requestAttachment(message.attachmentId);
        roundTrip();
        assertEquals(message.attachmentId, lastPayload(DEV, ChatNetwork.AttachmentPacket.class).id());
        assertNotNull(ClientChatState.texture(message.attachmentId));
    }

    @Test
    void commandPayloadRunsAsThePlayer() {
        int before = DEV.received.size();
        // The leading slash is sent as typed. The server runs the command as DEV, so its reply
        // lands in DEV.received.
        ClientChatNetwork.sendCommand("/newchat config compact-window");
        roundTrip();
        assertTrue(DEV.received.subList(before, DEV.received.size()).stream().anyMatch(s -> s.startsWith("Compact window:")));
    }

    @Test
    void voiceMessageIsStoredAndDelivered() {
        // 400 zero bytes with a stated 3 seconds are accepted, and the stored text shows that
        // duration.
        byte[] wav = new byte[400];
        ClientChatNetwork.sendVoiceMessage("public", "voice-req", 3, wav);
        roundTrip();
        assertTrue(lastPayload(DEV, ChatNetwork.UploadResult.class).success());
        var message = last("public");
        assertEquals("voice", message.attachmentType);
        assertEquals("🎙️ Voice Message (3s)", message.text);
        // 10 bytes at 1 second must fail with the notice, showing that too little audio is
        // refused.
        ClientChatNetwork.sendVoiceMessage("public", "voice-short", 1, new byte[10]);
        roundTrip();
        assertEquals("Voice message is too short or empty.", lastPayload(DEV, ChatNetwork.UploadResult.class).notice());
        ClientChatNetwork.requestAttachment(message.attachmentId);
        roundTrip();
        // The audio fetched back must match the uploaded bytes exactly.
        assertArrayEquals(wav, ClientChatState.audioData(message.attachmentId));
    }

    @Test
    void openDmMakesItActiveForBoth() {
        class_3222 other = player("Penpal");
        ClientChatNetwork.openDm(other.method_7334().name());
        roundTrip();
        String dm = dev().activeChannel;
        // The DM channel id starts with "dm-" and embeds the partner's method_5845() value, and
        // the partner also gets a snapshot naming it.
        assertTrue(dm.startsWith("dm-") && dm.contains(other.method_5845()));
        assertNotNull(ClientChatState.channel(dm));
        assertTrue(lastPayload(other, ChatNetwork.SnapshotPacket.class).json().contains(dm));
        ClientChatNetwork.openDm("NoSuchPlayer");
        roundTrip();
        assertEquals("Could not start direct message with NoSuchPlayer.", lastPayload(DEV, ChatNetwork.NoticePacket.class).message());
        // The client files the failure notice as a message in the DM channel, which is still
        // active.
        assertTrue(ClientChatState.channel(dm).messages.stream().anyMatch(m -> m.text.equals("Could not start direct message with NoSuchPlayer.")));
    }

    @Test
    void historyReachesTheClientWhenAChannelIsOpened() {
        class_3222 other = player("Historian");
        run(other, "newchat test for the record");
        // Emptying the client's copy first means the line can only come back through the
        // HistoryPacket.
        ClientChatState.channel("public").messages.clear();
        TestHost.op("newchat channel public");
        // One tick is enough here: op already ticked once while the server ran the command.
        HOST.tick();
        assertEquals("public", lastPayload(DEV, ChatNetwork.HistoryPacket.class).channel());
        assertTrue(ClientChatState.channel("public").messages.stream().anyMatch(m -> "for the record".equals(m.text)));
    }

    @Test
    void mentionReachesTheMentionedPlayer() {
        class_3222 other = player("Pinger");
        // Calls the server directly, without a command. "@Dev" must match DEV's name, so DEV gets
        // a MentionPacket and is listed in mentionIds.
        ServerChatService.accept(other, "public", "hey @Dev look", "");
        roundTrip();
        assertNotNull(lastPayload(DEV, ChatNetwork.MentionPacket.class));
        assertTrue(last("public").mentionIds.contains(DEV.method_5845()));
    }
}
