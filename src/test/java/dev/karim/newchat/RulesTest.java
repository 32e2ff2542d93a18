/*
 * Unit checks of the server rules that the tests above rely on. Most of them call
 * ServerChatService or helpers directly, without commands or ticks, and read the results from
 * ServerData or from a player's recorded payloads. Settings that a test changes on the shared data
 * are put back in finally blocks, because the host and its data live for the whole JVM. The codec
 * test goes over every payload record and checks, by reflection, that a round trip keeps every
 * component.
 */
package dev.karim.newchat;

import static dev.karim.newchat.TestHost.last;
import static dev.karim.newchat.TestHost.lastPayload;
import static dev.karim.newchat.TestHost.player;
import static dev.karim.newchat.TestHost.run;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.RecordComponent;
import java.util.Arrays;
import java.util.List;

import dev.karim.newchat.network.ChatNetwork;
import dev.karim.newchat.server.DiscordRoleAccess;
import dev.karim.newchat.server.RepeatHasher;
import dev.karim.newchat.server.ServerChatService;
import dev.karim.newchat.server.ServerData;
import dev.karim.newchat.server.WordMask;

import org.junit.jupiter.api.Test;

import net.minecraft.class_2540;
import net.minecraft.class_3222;
import net.minecraft.class_9139;

/** The rules the jobs rest on: durations, mutes, rate limit, masks, hashes, access, upload limits, codecs, roles. */
class RulesTest {
    private static ServerData data() {
        return ServerData.get();
    }

    @Test
    void durationParsing() {
        long now = System.currentTimeMillis();
        // duration returns an absolute expiry time in milliseconds as a string. 15 minutes is
        // 900,000 ms, and the upper case unit is accepted. The value must lie between the clock
        // before the call plus 900,000 and the clock after it plus 900,000.
        long at = Long.parseLong(ServerChatService.duration("15M"));
        assertTrue(at >= now + 900_000 && at <= System.currentTimeMillis() + 900_000);
        // 2 days is 2 × 86,400,000 = 172,800,000 ms.
        assertTrue(Long.parseLong(ServerChatService.duration("2d")) >= now + 172_800_000);
        assertEquals("Duration must be greater than zero.", assertThrows(IllegalArgumentException.class, () -> ServerChatService.duration("0h")).getMessage());
        // An unknown unit, a missing number and a number that is not numeric all fail with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> ServerChatService.duration("5w"));
        assertThrows(IllegalArgumentException.class, () -> ServerChatService.duration("m"));
        assertThrows(IllegalArgumentException.class, () -> ServerChatService.duration("xxm"));
        // Long.MAX_VALUE / 1000 days in milliseconds goes past the range of long, and the test
        // expects ArithmeticException instead of a wrapped, bogus timestamp.
        assertThrows(ArithmeticException.class, () -> ServerChatService.duration(Long.MAX_VALUE / 1000 + "d"));
    }

    @Test
    void expiredMutesLiftAndPermanentOnesHold() {
        class_3222 p = player("Muted");
        TestHost.op("newchat mute " + p.method_7334().name() + " permanent");
        assertTrue(run(p, "newchat test can you hear me").startsWith("You are muted in NewChat permanently"));
        // Back-dating the expiry by 1 ms must lift the mute on the player's next message and
        // remove the entry.
        data().mutes.get(p.method_5845()).expiresAt = System.currentTimeMillis() - 1;
        run(p, "newchat test free again");
        assertEquals("free again", last("public").text);
        assertFalse(data().mutes.containsKey(p.method_5845()));
    }

    @Test
    void rateLimitDropsFastMessagesExceptTheHosts() throws InterruptedException {
        class_3222 p = player("Fast");
        // A 1000 ms gap is restored only for this test. The finally block sets it back to 0 so
        // that later tests can send in quick succession.
        data().textRateLimitMillis = 1000;
        try {
            ServerChatService.accept(p, "public", "one", "");
            Thread.sleep(150);
            // Sent 150 ms after "one", inside the 1000 ms window, so it is dropped and "one" stays
            // last.
            ServerChatService.accept(p, "public", "two", "");
            assertEquals("one", last("public").text);
            ServerChatService.accept(TestHost.get().localPlayer, "public", "host one", "");
            // The host's player is exempt, so both of its messages are stored back to back.
            ServerChatService.accept(TestHost.get().localPlayer, "public", "host two", "");
            assertEquals("host two", last("public").text);
        } finally {
            data().textRateLimitMillis = 0;
        }
    }

    @Test
    void textLengthAndRepeatHash() {
        class_3222 p = player("Long");
        run(p, "newchat test ok");
        String before = last("public").id;
        // 513 characters is over the length limit and whitespace alone is empty. Neither is
        // stored, so the last id stays that of "ok".
        ServerChatService.accept(p, "public", "x".repeat(513), "");
        ServerChatService.accept(p, "public", "   ", "");
        assertEquals(before, last("public").id);
        // Stored messages carry a hash of their text keyed with the server's repeatSecret. The
        // next three lines show that the hash is deterministic and changes when either the key or
        // the text changes.
        assertEquals(RepeatHasher.hash(data().repeatSecret, "ok"), last("public").repeatHash);
        assertEquals(RepeatHasher.hash("s", "same"), RepeatHasher.hash("s", "same"));
        assertNotEquals(RepeatHasher.hash("s", "same"), RepeatHasher.hash("t", "same"));
        assertNotEquals(RepeatHasher.hash("s", "same"), RepeatHasher.hash("s", "other"));
    }

    @Test
    void maskedWordsMatchWholeWordsIgnoringCase() {
        data().maskedWords.add("heck");
        try {
            // Matching ignores case and each letter of a match becomes "*", so "HECK" and "heck"
            // both turn into "****".
            assertEquals("what the **** and ****!", WordMask.mask("what the HECK and heck!"));
            // Only whole words are masked, so "checkpoint" and "heckle" keep their "heck".
            assertEquals("checkpoint heckle", WordMask.mask("checkpoint heckle"));
        } finally {
            data().maskedWords.remove("heck");
        }
        assertEquals("what the heck", WordMask.mask("what the heck"));
    }

    @Test
    void channelAccessAndBlocking() {
        class_3222 owner = player("Keeper"), outsider = player("Outsider");
        String name = "Vault" + owner.method_7334().name();
        run(owner, "newchat group create " + name);
        String id = data().channels.values().stream().filter(c -> c.name.equals(name)).findFirst().orElseThrow().id;
        assertTrue(ServerChatService.canAccess(owner, id));
        // The channel name is also accepted in place of the id, ignoring case.
        assertTrue(ServerChatService.canAccess(owner, name.toUpperCase()));
        assertFalse(ServerChatService.canAccess(outsider, id));
        // A message from a member who is not allowed is dropped silently, leaving the group empty.
        ServerChatService.accept(outsider, id, "let me in", "");
        assertTrue(data().channels.get(id).messages.isEmpty());
        assertTrue(ServerChatService.canAccess(outsider, "PUBLIC"));
        data().publicEnabled = false;
        try {
            // Turning public off denies even the public channel, and the finally block turns it
            // back on for later tests.
            assertFalse(ServerChatService.canAccess(outsider, "public"));
        } finally {
            data().publicEnabled = true;
        }
        class_3222 a = player("Ignorer"), b = player("Pest");
        ServerChatService.block(a, b.method_5845(), true);
        // The blocked player can still open a DM and send to it, but the one who blocked them gets
        // no payload with the text and no unread count.
        ServerChatService.accept(b, ServerChatService.getOrCreateDm(b, a.method_7334().name()).id, "hello?", "");
        assertTrue(a.payloads.stream().noneMatch(x -> x.toString().contains("hello?")));
        assertEquals(0, data().player(a.method_5845(), "").unread.values().stream().mapToInt(Integer::intValue).sum());
    }

    @Test
    void mentionModesAndCooldown() {
        class_3222 quiet = player("Quiet"), loud = player("Caller");
        data().player(quiet.method_5845(), quiet.method_7334().name()).mentionMode = "SILENT";
        ServerChatService.accept(loud, "public", "@" + quiet.method_7334().name() + " hi", "");
        // SILENT gets no MentionPacket at all.
        assertNull(lastPayload(quiet, ChatNetwork.MentionPacket.class));
        data().player(quiet.method_5845(), quiet.method_7334().name()).mentionMode = "ALL";
        ServerChatService.accept(loud, "public", "@" + quiet.method_7334().name() + " again", "");
        ServerChatService.accept(loud, "public", "@" + quiet.method_7334().name() + " and again", "");
        // Two mentions in a row under ALL deliver only one packet, because the second falls within
        // the mention cooldown.
        assertEquals(1, quiet.payloads.stream().filter(x -> x instanceof ChatNetwork.MentionPacket).count());
    }

    @Test
    void screenshotLimits() throws Exception {
        class_3222 p = player("Shooter");
        // A one-element array lets the lambda store the latest notice, since a lambda cannot
        // assign a local variable.
        String[] notice = new String[1];
        Runnable check = () -> notice[0] = lastPayload(p, ChatNetwork.UploadResult.class).notice();
        // Four bytes do not decode as an image.
        ServerChatService.acceptScreenshot(p, "public", "", "r1", new byte[4]);
        check.run();
        assertEquals("Invalid screenshot data.", notice[0]);
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        // A JPEG that is valid is still rejected, because only PNG is allowed.
        ServerChatService.acceptScreenshot(p, "public", "", "r2", jpeg.toByteArray());
        check.run();
        assertEquals("Screenshots must be PNG images.", notice[0]);
        data().screenshotMaxWidth = 64;
        try {
            // 65 is one pixel over the lowered width limit of 64, and the finally block puts back
            // 4096.
            ServerChatService.acceptScreenshot(p, "public", "", "r3", PayloadTest.png(65, 10));
            check.run();
            assertEquals("Screenshot dimensions are too large.", notice[0]);
        } finally {
            data().screenshotMaxWidth = 4096;
        }
        ServerChatService.acceptScreenshot(p, "public", "", "r4", PayloadTest.png(10, 10));
        assertTrue(lastPayload(p, ChatNetwork.UploadResult.class).success());
        // An immediate second upload from the same new player hits the cooldown and is refused
        // with the remaining seconds.
        ServerChatService.acceptScreenshot(p, "public", "", "r5", PayloadTest.png(10, 10));
        check.run();
        assertTrue(notice[0].startsWith("Screenshot cooldown: 15s remaining."), notice[0]);
    }

    @Test
    void payloadCodecsRoundTripAndEnforceLengths() throws Exception {
        byte[] bytes = {1, 2, 3};
        List<Record> payloads = List.of(new ChatNetwork.SendMessage("public", "hi", "r"), new ChatNetwork.LoadChannel("c"),
                new ChatNetwork.ReadChannel("c"), new ChatNetwork.StopViewing(), new ChatNetwork.SetPreferences(true, false, "ALL", 0.5F),
                new ChatNetwork.ReportMessage("m", "n"), new ChatNetwork.BlockPlayer("p", true), new ChatNetwork.SnapshotPacket("{}"),
                new ChatNetwork.HistoryPacket("c", "[]"), new ChatNetwork.MessagePacket("{}"), new ChatNetwork.NoticePacket("n"),
                new ChatNetwork.SendScreenshot("c", "cap", "r", bytes), new ChatNetwork.SendVoiceMessage("c", "r", 4, bytes),
                new ChatNetwork.OpenDmPacket("t"), new ChatNetwork.ExecuteCommand("newchat help"), new ChatNetwork.AttachmentRequest("a"),
                new ChatNetwork.AttachmentPacket("a", 1, 2, bytes), new ChatNetwork.UploadResult("r", true, "ok"),
                new ChatNetwork.MentionPacket("m"), new ChatNetwork.ReportsPacket("[]"), new ChatNetwork.RequestReports());
        for (Record payload : payloads) {
            @SuppressWarnings("unchecked")
            class_9139<class_2540, Record> codec = (class_9139<class_2540, Record>) payload.getClass().getField("STREAM_CODEC").get(null);
            class_2540 buffer = new class_2540();
            codec.encode(buffer, payload);
            Record decoded = codec.decode(buffer);
            // The decoder must consume exactly what the encoder wrote, with no bytes left over.
            assertEquals(0, buffer.readableBytes(), payload.toString());
            for (RecordComponent c : payload.getClass().getRecordComponents()) {
                Object a = c.getAccessor().invoke(payload), b = c.getAccessor().invoke(decoded);
                // Byte arrays are compared by content and other components with equals.
                assertTrue(a instanceof byte[] x ? Arrays.equals(x, (byte[]) b) : a.equals(b), payload + " " + c.getName());
            }
        }
        // A third string of 129 characters exceeds the codec's length limit, so encoding throws
        // instead of sending.
        assertThrows(RuntimeException.class, () -> ChatNetwork.SendMessage.STREAM_CODEC.encode(new class_2540(), new ChatNetwork.SendMessage("c", "t", "r".repeat(129))));
    }

    @Test
    void discordRoleAccess() {
        // Access is granted when the two lists share an id ("8" here). An empty first list or a
        // null second list grants nothing.
        assertTrue(DiscordRoleAccess.allows(List.of("9", "8"), List.of("1", "8")));
        assertFalse(DiscordRoleAccess.allows(List.of("9"), List.of("1")));
        assertFalse(DiscordRoleAccess.allows(List.of(), List.of("1")));
        assertFalse(DiscordRoleAccess.allows(List.of("9"), null));
    }
}
