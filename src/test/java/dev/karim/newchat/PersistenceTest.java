/*
 * Checks the server data across a stop and start of the shared host. Stop clears ServerData and
 * writes newchat-data.json under the save directory, and start reads it back. A file that cannot
 * be parsed is moved aside, and attachments that are too old are deleted on start together with
 * their messages. Each test leaves the host running with readable data for the tests that follow.
 */
package dev.karim.newchat;

import static dev.karim.newchat.TestHost.last;
import static dev.karim.newchat.TestHost.player;
import static dev.karim.newchat.TestHost.run;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import dev.karim.newchat.server.ServerChatService;
import dev.karim.newchat.server.ServerData;

import org.junit.jupiter.api.Test;

import net.fabricmc.loader.launch.StandInHost;
import net.minecraft.class_3222;

/** The server's data survives a stop and start, and expired attachments are cleaned on start. */
class PersistenceTest {
    private static final StandInHost HOST = TestHost.get();

    @Test
    void dataIsSavedOnStopAndLoadedOnStart() {
        class_3222 p = player("Saver");
        // Adding the player's generated name to the group name keeps it unique in the shared data.
        run(p, "newchat group create Kept" + p.method_7334().name());
        run(p, "newchat test remember me");
        String id = last("public").id;
        HOST.stop();
        assertNull(ServerData.get());
        assertTrue(Files.exists(TestHost.saveDir().resolve("newchat-data.json")));
        HOST.start();
        assertEquals("remember me", ServerChatService.findMessage(id).text);
        assertTrue(ServerData.get().channels.values().stream().anyMatch(c -> c.name.equals("Kept" + p.method_7334().name())));
        // Still 0 after the reload, which shows the save carried over the limit that TestHost set
        // rather than a default.
        assertEquals(0, ServerData.get().textRateLimitMillis);
    }

    @Test
    void unreadableDataIsMovedAsideNotOverwritten() throws Exception {
        Path data = TestHost.saveDir().resolve("newchat-data.json");
        HOST.stop();
        String saved = Files.readString(data);
        // Cutting the file in half makes it fail to parse on the next start.
        Files.writeString(data, saved.substring(0, saved.length() / 2));
        HOST.start();
        try (var siblings = Files.list(TestHost.saveDir())) {
            Path broken = siblings.filter(f -> f.getFileName().toString().startsWith("newchat-data.json.broken-")).findFirst().orElseThrow();
            assertEquals(saved.substring(0, saved.length() / 2), Files.readString(broken));
            Files.delete(broken);
        }
        // The host is stopped before the good copy is written back, because stopping saves and
        // would overwrite it.
        HOST.stop();
        Files.writeString(data, saved);
        HOST.start();
    }

    @Test
    void expiredAttachmentsAndTheirMessagesGoOnStart() throws Exception {
        // Clears every upload cooldown so the local player's screenshot is accepted.
        ServerData.get().screenshotCooldowns.clear();
        ServerChatService.acceptScreenshot(HOST.localPlayer, "public", "old picture", "old", PayloadTest.png(4, 4));
        var message = last("public");
        var entry = ServerData.get().attachments.get(message.attachmentId);
        Path file = TestHost.saveDir().resolve("newchat-attachments").resolve(entry.filename);
        assertTrue(Files.exists(file));
        // Dates the entry 31 days back (31 × 86,400,000 = 2,678,400,000 ms), which the start-up
        // cleanup must treat as expired.
        entry.createdAt = System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000;
        HOST.stop();
        HOST.start();
        assertFalse(Files.exists(file));
        assertNull(ServerChatService.findMessage(message.id));
        assertFalse(ServerData.get().attachments.containsKey(message.attachmentId));
    }
}
