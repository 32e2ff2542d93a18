/*
 * Writes a Discord settings file through DiscordStandIn and restarts the host so the bridge starts
 * configured, then checks chat mirroring, report buttons and modals, account linking, and gateway
 * reconnection. Bridge work happens off the test thread, so results are awaited with waitFor,
 * which keeps ticking the host while it polls. After all tests the settings file is deleted and
 * the host restarted again, leaving later test classes with the bridge unconfigured.
 */
package dev.karim.newchat;

import static dev.karim.newchat.TestHost.last;
import static dev.karim.newchat.TestHost.player;
import static dev.karim.newchat.TestHost.run;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.karim.newchat.server.DiscordBridge;
import dev.karim.newchat.server.DiscordGateway;
import dev.karim.newchat.server.ServerChatService;
import dev.karim.newchat.server.ServerData;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.fabricmc.loader.launch.StandInHost;
import net.minecraft.class_3222;
import standin.discord.DiscordStandIn;

/** The bridge against the loopback Discord stand-in, reached only through its settings file. */
class DiscordBridgeTest {
    private static final StandInHost HOST = TestHost.get();
    private static DiscordStandIn discord;

    @BeforeAll
    static void connect() throws Exception {
        discord = new DiscordStandIn();
        // The arguments map the NewChat "public" channel to Discord channel "100", make "200" the
        // report channel and make "900" a role allowed to moderate, as the tests below rely on.
        discord.writeSettings(TestHost.saveDir().resolve("config"), Map.of("public", "100"), "200", "900");
        // The host is restarted so the bridge is set up from the new file.
        HOST.stop();
        HOST.start();
        assertTrue(DiscordBridge.configured());
        waitFor(discord::gatewayConnected);
    }

    @AfterAll
    static void disconnect() throws Exception {
        Files.delete(TestHost.saveDir().resolve("config/newchat-discord.properties"));
        HOST.stop();
        HOST.start();
        discord.close();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times, one tick plus 25 ms each, so about five seconds. Ticking lets the
        // server process bridge events. On timeout the message lists every call Discord received.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            HOST.tick();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean(), "timed out; Discord saw " + discord.calls);
    }

    /**
     * type is the Discord interaction type: 3 for a button click, 5 for a modal submit. The member
     * is always user "42" holding the single given role, and fields supplies the submitted modal
     * rows.
     */
    private static JsonObject interaction(int type, String customId, String role, JsonArray fields) {
        JsonObject event = JsonParser.parseString("{\"id\":\"" + discord.nextId() + "\",\"token\":\"t\",\"type\":" + type
                + ",\"member\":{\"user\":{\"id\":\"42\",\"username\":\"mod\"},\"roles\":[\"" + role + "\"]}}").getAsJsonObject();
        JsonObject data = new JsonObject();
        data.addProperty("custom_id", customId);
        if (fields != null) data.add("components", fields);
        event.add("data", data);
        return event;
    }

    private static JsonObject callbackFor(JsonObject event) throws InterruptedException {
        // The bridge answers an interaction by POSTing to /interactions/{id}/..., and the body of
        // the first such call is returned.
        String path = "/interactions/" + event.get("id").getAsString() + "/";
        waitFor(() -> !discord.calls("POST", path).isEmpty());
        return discord.calls("POST", path).get(0).body();
    }

    @Test
    void aMissedHeartbeatReconnectsOnceAndTheNewConnectionStays() throws Exception {
        // Uses its own gateway and client, separate from the shared bridge, with a 200 ms
        // heartbeat and one heartbeat ack dropped, so the client should detect the miss and
        // resume.
        try (DiscordStandIn gateway = new DiscordStandIn(); DiscordGateway client = new DiscordGateway("standin-token", gateway.gatewayUrl(), null)) {
            gateway.heartbeatInterval = 200;
            gateway.acksToDrop = 1;
            client.start();
            for (int i = 0; i < 200 && gateway.calls("GATEWAY", "resume").isEmpty(); i++) Thread.sleep(25);
            // Waiting a further 2.6 s, about 13 heartbeats, shows that the new connection is not
            // resumed again.
            Thread.sleep(2600);
            assertEquals(1, gateway.calls("GATEWAY", "resume").size());
            assertTrue(gateway.gatewayConnected());
        }
    }

    @Test
    void chatIsMirroredBothWays() throws Exception {
        assertEquals("Discord text bridge is configured.", TestHost.op("newchat bridge status"));
        class_3222 p = player("Bridged");
        run(p, "newchat test to discord");
        waitFor(() -> discord.channels.getOrDefault("100", java.util.List.of()).stream().anyMatch(m -> m.toString().contains("to discord")));
        // The arguments are the Discord channel, user id, username and content. Channel "100" is
        // mapped to public, so the message should appear there with source "discord".
        discord.pushMessage("100", "555", "discordian", "from discord");
        waitFor(() -> "from discord".equals(last("public").text));
        assertEquals("discord", last("public").source);
        assertTrue(p.payloads.stream().anyMatch(x -> x.toString().contains("from discord")));
    }

    @Test
    void reportIsPostedAndItsButtonsApply() throws Exception {
        class_3222 p = player("Reported");
        run(p, "newchat test report me");
        String messageId = last("public").id;
        ServerChatService.report(HOST.localPlayer, messageId, "rude");
        var report = ServerData.get().reports.get(ServerData.get().reports.size() - 1);
        waitFor(() -> discord.channels.getOrDefault("200", java.util.List.of()).stream().anyMatch(m -> m.toString().contains("newchat:resolve:" + report.id)));

        JsonObject denied = interaction(3, "newchat:resolve:" + report.id, "1", null);
        discord.pushInteraction(denied);
        // Role "1" is not the moderator role, so the button is refused with a message instead of
        // resolving the report.
        assertEquals("You are not allowed to moderate NewChat reports.", callbackFor(denied).getAsJsonObject("data").get("content").getAsString());

        JsonObject mute = interaction(3, "newchat:mute:" + report.id, "900", null);
        discord.pushInteraction(mute);
        // Response type 9 means the bridge opened a modal to ask for the mute details.
        assertEquals(9, callbackFor(mute).get("type").getAsInt());
        // Two modal rows supply the reason and a 15-minute duration, read by their custom_id.
        JsonArray fields = JsonParser.parseString("[{\"components\":[{\"custom_id\":\"reason\",\"value\":\"rude\"}]},"
                + "{\"components\":[{\"custom_id\":\"duration\",\"value\":\"15m\"}]}]").getAsJsonArray();
        JsonObject submit = interaction(5, "newchat:mute:" + report.id, "900", fields);
        discord.pushInteraction(submit);
        callbackFor(submit);
        assertTrue(ServerData.get().mutes.get(p.method_5845()).expiresAt > System.currentTimeMillis());

        JsonObject resolve = interaction(3, "newchat:resolve:" + report.id, "900", null);
        discord.pushInteraction(resolve);
        assertEquals("Resolved report #" + report.id.substring(0, 8) + ".", callbackFor(resolve).getAsJsonObject("data").get("content").getAsString());
        assertTrue(report.resolved);
    }

    @Test
    void linkCodeSentByDmLinksTheAccount() throws Exception {
        class_3222 p = player("Linker");
        String reply = run(p, "newchat link");
        // The code sits between "!newchat-link " (14 characters, hence the +14) and the closing "`
        // within" of the reply.
        String code = reply.substring(reply.indexOf("!newchat-link ") + 14, reply.indexOf("` within"));
        String dm = discord.openDm();
        Thread.sleep(400);
        discord.pushMessage(dm, "777", "linker", "!newchat-link " + code);
        // The link is stored under the player's id, with the Discord user id "777" as its value.
        waitFor(() -> "777".equals(ServerData.get().discordAccountLinks.get(p.method_5845())));
        assertTrue(p.received.contains("Your Discord account is linked to NewChat."));
        waitFor(() -> discord.channels.get(dm).stream().anyMatch(m -> m.get("content").getAsString().startsWith("Linked this Discord account")));
        assertEquals("Discord account unlinked.", run(p, "newchat unlink"));
    }
}
