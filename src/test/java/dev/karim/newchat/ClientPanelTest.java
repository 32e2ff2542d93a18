/*
 * Drives the chat panel through key presses, typing and clicks on one shared TestHost and checks
 * the outcome both in client state and in the server's ServerData. openPanel, send and click are
 * the steps every test builds on: click renders a frame and clicks the drawn text that matches a
 * label. All tests share one host and one set of server data. Each test therefore reads the newest
 * message of a channel, adds random suffixes where names must be unique, and the AfterEach step
 * clears the open screen, the input and the draft.
 */
package dev.karim.newchat;

import static dev.karim.newchat.TestHost.last;
import static dev.karim.newchat.TestHost.player;
import static dev.karim.newchat.TestHost.run;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import dev.karim.newchat.client.AttachmentViewerScreen;
import dev.karim.newchat.client.ClientChatState;
import dev.karim.newchat.client.NewChatClient;
import dev.karim.newchat.client.NewChatScreen;
import dev.karim.newchat.client.NewChatSettingsScreen;
import dev.karim.newchat.client.RecentScreenshotPickerScreen;
import dev.karim.newchat.server.ServerChatService;
import dev.karim.newchat.server.ServerData;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import net.fabricmc.loader.launch.StandInHost;
import net.minecraft.class_332;
import net.minecraft.class_3222;

/** The chat panel driven through its key, typing and clicks, as a player uses it. */
class ClientPanelTest {
    /**
     * The host is shared by every test in the class, so state left by one test is visible to the
     * next.
     */
    private static final StandInHost HOST = TestHost.get();

    static void openPanel() {
        // Y is pressed only when a NewChatScreen is not already held in field_1755, so calling
        // this twice still leaves the panel open.
        if (!(HOST.client.field_1755 instanceof NewChatScreen)) HOST.press(GLFW.GLFW_KEY_Y, 0);
        HOST.tick();
        assertTrue(NewChatClient.isOpen());
    }

    static void send(String text) {
        HOST.type(text);
        // Two ticks run after Enter so that the sent line has been handled before the caller
        // asserts on it.
        HOST.press(GLFW.GLFW_KEY_ENTER, 0);
        HOST.tick();
        HOST.tick();
    }

    /** Clicks the middle of the drawn text equal to the label, or else the first that starts with it. */
    static void click(String label) {
        class_332 g = HOST.render(0, 0);
        var texts = g.draws.stream().filter(d -> d.kind().equals("text")).toList();
        // Text is compared with § codes removed. An exact match wins over a prefix match, so
        // click("Settings") picks a label "Settings" before a longer label that starts with it.
        var draw = texts.stream().filter(d -> d.text().replaceAll("\u00A7.", "").equals(label)).findFirst()
                .or(() -> texts.stream().filter(d -> d.text().replaceAll("\u00A7.", "").startsWith(label)).findFirst())
                .orElseThrow(() -> new AssertionError(label + " not in " + g.texts()));
        // The click lands at the horizontal middle, at least 1 pixel in, and 2 pixels below the
        // draw's y.
        HOST.click(draw.x() + Math.max(1, draw.w() / 2), draw.y() + 2);
        HOST.tick();
        HOST.tick();
    }

    static String shown() {
        // The drawn texts are joined with " | " for contains checks, and the same string serves as
        // the failure message.
        return String.join(" | ", HOST.render(0, 0).texts());
    }

    @AfterEach
    void close() {
        HOST.client.method_1507(null);
        HOST.tick();
        NewChatClient.setInputText("");
        ClientChatState.setDraft("");
    }

    @Test
    void typedMessageReachesTheServerAndTheList() {
        // After sending, the input must be empty, Up must recall the line just sent, and Escape
        // must close the panel.
        openPanel();
        ClientChatState.setActive("public");
        String text = "from the panel " + UUID.randomUUID().toString().substring(0, 6);
        send(text);
        assertEquals(text, last("public").text);
        assertTrue(shown().contains("Dev: " + text), shown());
        assertEquals("", NewChatClient.inputText());
        HOST.press(GLFW.GLFW_KEY_UP, 0);
        assertEquals(text, NewChatClient.inputText());
        HOST.press(GLFW.GLFW_KEY_ESCAPE, 0);
        assertFalse(NewChatClient.isOpen());
    }

    @Test
    void slashLinesRunAsCommandsAndTabSwitchesChannel() {
        openPanel();
        ClientChatState.setActive("public");
        // The random suffix keeps the group name unique, since server data is kept across tests.
        String group = "Tabbed" + UUID.randomUUID().toString().substring(0, 4);
        // A line starting with "/" must run as a command, so the group exists afterwards instead
        // of appearing as chat.
        send("/newchat group create " + group);
        assertTrue(ServerData.get().channels.values().stream().anyMatch(c -> c.name.equals(group)));
        click(group);
        assertEquals(group, ClientChatState.activeName());
        send("inside the group");
        assertEquals("inside the group", last(ClientChatState.active()).text);
        String before = ClientChatState.active();
        HOST.press(GLFW.GLFW_KEY_TAB, 0);
        assertNotEquals(before, ClientChatState.active());
    }

    @Test
    void messageRowActions() {
        class_3222 other = player("Rowan");
        openPanel();
        ClientChatState.setActive("public");
        run(other, "newchat test pick me");
        HOST.tick();
        String id = last("public").id;
        // Clicking a row selects it, which brings up the row actions such as Reply, Report and
        // Edit that are clicked next.
        click(other.method_7334().name() + ": pick me");
        click("Reply");
        send("answering");
        assertEquals(id, last("public").replyTo);
        click(other.method_7334().name() + ": pick me");
        click("Report");
        assertEquals(id, ServerData.get().reports.get(ServerData.get().reports.size() - 1).messageId);
        click("Dev: answering");
        click("Edit");
        assertEquals("answering", NewChatClient.inputText());
        // Backspace drops the last character of the loaded "answering", and sending "!" then gives
        // "answerin!", stored as edited.
        HOST.press(GLFW.GLFW_KEY_BACKSPACE, 0);
        send("!");
        assertEquals("answerin!", ServerChatService.findMessage(last("public").id).text);
        assertTrue(ServerChatService.findMessage(last("public").id).edited);
    }

    @Test
    void settingsScreenChangesAndPersistsTheProfile() throws Exception {
        openPanel();
        click("Settings");
        assertInstanceOf(NewChatSettingsScreen.class, HOST.client.field_1755);
        click("Chat");
        boolean compact = ClientChatState.profile().compact;
        click("Compact Chat");
        assertEquals(!compact, ClientChatState.profile().compact);
        Path config = TestHost.saveDir().resolve("config/newchat-client.json");
        // The client config file on disk must hold the flipped value.
        assertTrue(Files.readString(config).contains("\"compact\": " + !compact), Files.readString(config));
        // The server-side profile under the "*" key must match as well.
        assertEquals(!compact, ServerData.get().player(HOST.localPlayer.method_5845(), "Dev").compact.get("*"));
        // The in-memory value is flipped back, and loadConfig must restore the flipped value from
        // the file.
        ClientChatState.profile().compact = !ClientChatState.profile().compact;
        ClientChatState.loadConfig();
        assertEquals(!compact, ClientChatState.profile().compact);
        // The second click restores the original setting for later tests.
        click("Compact Chat");
    }

    @Test
    void screenshotPickerSendsAnImageAndTheViewerShowsIt() throws Exception {
        // Cooldowns from earlier sends are cleared so that this send is not refused.
        ServerData.get().screenshotCooldowns.clear();
        Path shots = Files.createDirectories(TestHost.saveDir().resolve("screenshots"));
        // The image is 40 by 20 pixels, which is why the message later shows "[image 40x20]".
        Files.write(shots.resolve("2026-12-25_picked.png"), PayloadTest.png(40, 20));
        openPanel();
        ClientChatState.setActive("public");
        click("Image");
        assertInstanceOf(RecentScreenshotPickerScreen.class, HOST.client.field_1755);
        click("2026-12-25_picked.png");
        assertInstanceOf(NewChatScreen.class, HOST.client.field_1755);
        send("my picture");
        var message = last("public");
        assertEquals("my picture", message.text);
        assertNotNull(message.attachmentId);
        click("[image 40x20]");
        assertInstanceOf(AttachmentViewerScreen.class, HOST.client.field_1755);
    }

    @Test
    void hudShowsNoticesWhileClosed() {
        // The notice must be drawn while the panel is closed.
        NewChatClient.showNotice("Heads up from a test");
        assertTrue(shown().contains("Heads up from a test"));
    }

    @Test
    void vanillaChatGoesIntoThePublicChannel() {
        class_3222 other = player("Vanilla");
        // Vanilla chat from another player must land in the public channel under that player's
        // name.
        HOST.chat(other, "plain vanilla line");
        HOST.tick();
        assertEquals("plain vanilla line", last("public").text);
        assertEquals(other.method_7334().name(), last("public").senderName);
    }
}
