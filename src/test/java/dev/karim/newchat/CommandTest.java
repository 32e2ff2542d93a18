/*
 * Drives each /newchat subcommand as text through TestHost.run, which types it as a given player,
 * or TestHost.op, which runs it with operator rights, then checks the reply and the state left in
 * ServerData, ServerChatService or the player objects. All tests read and write the same
 * ServerData and chat channels, so a test that changes a setting puts it back before it ends. The
 * gif test does this in a finally block and the config test with trailing commands. Group names
 * are built from a player's name, so each test's groups differ as long as the players' names do.
 */
package dev.karim.newchat;

import static dev.karim.newchat.TestHost.last;
import static dev.karim.newchat.TestHost.op;
import static dev.karim.newchat.TestHost.player;
import static dev.karim.newchat.TestHost.run;
import static org.junit.jupiter.api.Assertions.*;

import dev.karim.newchat.server.ChatChannel;
import dev.karim.newchat.server.ServerChatService;
import dev.karim.newchat.server.ServerData;

import org.junit.jupiter.api.Test;

import net.minecraft.class_3222;

/** Each /newchat branch, typed as a player would, through the registered dispatcher. */
class CommandTest {
    /**
     * Looked up through ServerData.get() on every call instead of being held in a field.
     */
    private static ServerData data() {
        return ServerData.get();
    }

    /**
     * Command strings are built from the name that method_7334() reports, not from the literal
     * passed to player(), so they match whatever name the host gave the player.
     */
    private static String name(class_3222 player) {
        return player.method_7334().name();
    }

    /**
     * Finds a channel by exact, case-sensitive display name by scanning every channel. orElseThrow
     * fails the test with NoSuchElementException when no channel has that name.
     */
    private static ChatChannel group(String name) {
        return data().channels.values().stream().filter(c -> c.name.equals(name)).findFirst().orElseThrow();
    }

    @Test
    void helpListsTheManual() {
        String out = run(player("Helper"), "newchat help");
        assertTrue(out.contains("NewChat Commands Manual") && out.contains("/newchat dm"), out);
    }

    @Test
    void testPostsIntoTheActiveChannelAndNeedsText() {
        class_3222 p = player("Tester");
        // With no text the dispatcher rejects the line before any handler runs, so only its
        // generic parse error comes back.
        assertTrue(run(p, "newchat test").startsWith("Unknown or incomplete command"));
        // The reply echoes the line as chat renders it, "<name> text", and the next assertion
        // shows it was stored in "public".
        assertTrue(run(p, "newchat test hello from test").contains("<" + name(p) + "> hello from test"));
        assertEquals("hello from test", last("public").text);
    }

    @Test
    void dmOpensAndSendsToTheOtherPlayer() {
        class_3222 a = player("Dmer"), b = player("Dmee");
        run(a, "newchat dm " + name(b) + " psst");
        // Called with the same two players, getOrCreateDm yields the DM channel the command
        // already used, which supplies the id that last() needs.
        ChatChannel dm = ServerChatService.getOrCreateDm(a, name(b));
        assertEquals("psst", last(dm.id).text);
        // payloads records what was sent to b, so finding the text there shows delivery and not
        // just storage.
        assertTrue(b.payloads.stream().anyMatch(x -> x.toString().contains("psst")));
        // An unknown player name produces a refusal reply and no channel.
        assertEquals("Cannot direct message Nobody.", run(a, "newchat dm Nobody"));
    }

    @Test
    void friendAddListRemove() {
        class_3222 a = player("Friendly"), b = player("Pal");
        // The order matters: the empty list, then add, list, remove, and a second remove that
        // reaches the not-in-list branch.
        assertEquals("Your NewChat friends list is empty.", run(a, "newchat friend list"));
        assertEquals("Added " + name(b) + " to your friends list.", run(a, "newchat friend add " + name(b)));
        assertTrue(run(a, "newchat friend list").contains(name(b)));
        assertEquals("Removed " + name(b) + " from your friends list.", run(a, "newchat friend remove " + name(b)));
        assertEquals("That player is not in your friends list.", run(a, "newchat friend remove " + name(b)));
    }

    @Test
    void muteSilencesUntilUnmutedAndIsRecorded() {
        class_3222 p = player("Loud");
        run(p, "newchat test before");
        // The duration is echoed exactly as typed ("10m"), and the words after it become the
        // reason shown to the muted player.
        assertEquals("Muted " + name(p) + " for 10m.", op("newchat mute " + name(p) + " 10m spamming"));
        // received holds the chat lines sent to p, and the newest one is the mute notice.
        assertTrue(p.received.get(p.received.size() - 1).contains("Reason: spamming"));
        // "Dev" is the name the operator source is recorded under as the muter.
        assertTrue(op("newchat muteinfo " + name(p)).startsWith("Muted by Dev;"));
        // A muted player's message is refused with the remaining time, and the next line shows it
        // never reached the channel.
        assertTrue(run(p, "newchat test still here").startsWith("You are muted in NewChat for"));
        assertNotEquals("still here", last("public").text);
        assertEquals("Unmuted " + name(p) + ".", op("newchat unmute " + name(p)));
        // A second unmute reaches the not-muted branch, and muteinfo then reports no active mute.
        assertEquals("That player is not muted.", op("newchat unmute " + name(p)));
        assertEquals("No active mute for " + name(p) + ".", op("newchat muteinfo " + name(p)));
        assertEquals("Warning recorded for " + name(p) + ".", op("newchat warn " + name(p) + " be nice"));
        assertTrue(p.received.contains("Warning from server staff: be nice"));
        String history = op("newchat history " + name(p));
        // History now holds the warn entry and ends with a fixed closing line.
        assertTrue(history.contains("warn") && history.contains("End of NewChat moderation history."), history);
        // "soon" does not parse as a duration. Checking for "nvalid duration" matches the reply
        // whether it starts with "Invalid" or "invalid".
        assertTrue(op("newchat mute " + name(p) + " soon").contains("nvalid duration"));
    }

    @Test
    void moderatorCommandsNeedPermission() {
        class_3222 p = player("Plain"), q = player("Target");
        // For a level-0 player each moderator literal fails at parsing, so the dispatcher answers
        // "Incorrect argument for command" instead of running a handler. The command string serves
        // as the assertion message.
        for (String command : new String[] {"mute " + name(q) + " 5m", "warn " + name(q) + " x", "reports", "delete abc", "kick " + name(q), "ban " + name(q) + " 1d x", "filter list", "config gifs", "role list", "bridge status"}) {
            assertTrue(run(p, "newchat " + command).startsWith("Incorrect argument for command"), command);
        }
        // The rejected mute left no record under q's id.
        assertFalse(data().mutes.containsKey(q.method_5845()));
        // Level 2 is still refused kick and ban, so those two need a higher level than the other
        // moderator commands.
        p.permissionLevel = 2;
        for (String command : new String[] {"kick " + name(q), "ban " + name(q) + " 1d x"}) {
            assertTrue(run(p, "newchat " + command).startsWith("Incorrect argument for command"), command);
        }
        // disconnectReason still being null shows that no kick or ban reached q.
        assertNull(q.field_13987.disconnectReason);
    }

    @Test
    void reportsListAndResolve() {
        class_3222 p = player("Rude"), r = player("Reporter");
        run(p, "newchat test rude words");
        // The report is filed directly through ServerChatService, and the newest report is the
        // last element of the list.
        ServerChatService.report(r, last("public").id, "not nice");
        var report = data().reports.get(data().reports.size() - 1);
        String out = op("newchat reports");
        // Reports are listed and resolved by the first eight characters of their id, shown as "#"
        // plus id.substring(0, 8).
        assertTrue(out.contains("#" + report.id.substring(0, 8)) && out.contains("rude words"), out);
        assertEquals("Resolved report #" + report.id.substring(0, 8) + ".", op("newchat resolve " + report.id.substring(0, 8)));
        assertTrue(report.resolved);
        // Resolving again reaches the already-resolved branch, and "zzzzzzzz" matches no id
        // prefix.
        assertEquals("That report is already resolved.", op("newchat resolve " + report.id.substring(0, 8)));
        assertEquals("Report not found.", op("newchat resolve zzzzzzzz"));
    }

    @Test
    void channelSearchAndScreenshots() {
        class_3222 p = player("Seeker"), other = player("Stranger");
        // A group created by another player is invite-only, so p is refused when opening it.
        run(other, "newchat group create Hideout" + name(other));
        assertEquals("You do not have access to that channel.", run(p, "newchat channel Hideout" + name(other)));
        // The command accepts the id "public", while the reply and the panel use the display name
        // "Public".
        assertEquals("Opened NewChat channel Public.", run(p, "newchat channel public"));
        assertEquals("public", data().player(p.method_5845(), name(p)).activeChannel);
        run(p, "newchat test needle in haystack");
        // Search ignores case, so "NEEDLE" finds "needle in haystack". Each hit reads "[Channel]
        // sender: text (eight-character id prefix)".
        String found = run(p, "newchat search NEEDLE");
        assertTrue(found.contains("[Public] " + name(p) + ": needle in haystack (" + last("public").id.substring(0, 8) + ")"), found);
        assertEquals("No matching NewChat messages.", run(p, "newchat search zqxjk"));
        // With no query the command answers with usage text instead of a parse error.
        assertTrue(run(p, "newchat search").contains("Usage: /newchat search"));
    }

    @Test
    void demoAndBridgeMockWorkWithoutDiscord() {
        class_3222 p = player("Demo");
        run(p, "newchat channel public");
        // demo appends sample messages to the player's active channel, and "Hey! This is a sample
        // message." is the last one appended.
        assertEquals("Added demo messages to the active NewChat channel.", run(p, "newchat demo"));
        assertEquals("Hey! This is a sample message.", last("public").text);
        // No bridge settings exist here, so status, link and unlink take their unconfigured
        // branches, while bridge mock still injects a message under the fixed sender "Mock Discord
        // user".
        assertEquals("Discord bridge is disabled or not configured.", op("newchat bridge status"));
        assertEquals("Mock Discord message queued.", op("newchat bridge mock public hello from discord"));
        assertEquals("Mock Discord user", last("public").senderName);
        assertEquals("Channel not found.", op("newchat bridge mock nowhere hi"));
        assertEquals("Discord account linking requires the optional bridge to be configured.", run(p, "newchat link"));
        assertEquals("No Discord account is linked.", run(p, "newchat unlink"));
    }

    @Test
    void editReactPinAndDelete() {
        class_3222 p = player("Author"), other = player("Reader");
        run(p, "newchat test first draft");
        String id = last("public").id;
        // Only the author may edit. Any other player gets one combined refusal that does not say
        // which check failed.
        assertEquals("Message not found, inaccessible, or not yours.", run(other, "newchat edit " + id + " hijacked"));
        assertEquals("Message edited.", run(p, "newchat edit " + id + " final text"));
        assertTrue(ServerChatService.findMessage(id).edited);
        assertEquals("Reaction updated.", run(other, "newchat react " + id + " wow"));
        assertEquals("wow", ServerChatService.findMessage(id).reactions.get(other.method_5845()));
        // Sending the same reaction again toggles it off, removing the entry keyed by the
        // reactor's id.
        run(other, "newchat react " + id + " wow");
        assertFalse(ServerChatService.findMessage(id).reactions.containsKey(other.method_5845()));
        // Pinning needs operator rights, so the author gets the not-found-or-inaccessible reply.
        assertEquals("Message not found or inaccessible.", run(p, "newchat pin " + id));
        assertEquals("Message pin state changed.", op("newchat pin " + id));
        assertTrue(ServerChatService.findMessage(id).pinned);
        // Delete only flags the message, so findMessage still returns it with deleted set.
        assertEquals("Message removed from NewChat.", op("newchat delete " + id + " off topic"));
        assertTrue(ServerChatService.findMessage(id).deleted);
        assertEquals("Message ID not found.", op("newchat delete nope"));
    }

    @Test
    void discordMutes() {
        // Discord mutes are keyed by the user id string ("4242"), and "1h" gives an expiry time in
        // the future.
        assertEquals("Muted Discord user 4242.", op("newchat mute-discord 4242 1h spam"));
        assertTrue(data().discordMutes.get("4242").expiresAt > System.currentTimeMillis());
        assertEquals("Unmuted Discord user 4242.", op("newchat unmute-discord 4242"));
        assertEquals("That Discord user is not muted.", op("newchat unmute-discord 4242"));
    }

    @Test
    void kickAndBan() {
        class_3222 p = player("Kicked"), q = player("Banned");
        assertEquals("Kicked " + name(p) + ".", op("newchat kick " + name(p) + " go away"));
        // The kick reason is stored after a fixed "Removed from the server: " prefix, which the
        // test strips before comparing.
        assertEquals("go away", p.field_13987.disconnectReason.replace("Removed from the server: ", ""));
        // A ban both disconnects with "Banned: reason" and adds an entry to the host's ban list,
        // keyed by the player's method_5667 value.
        assertEquals("Banned " + name(q) + " (1d).", op("newchat ban " + name(q) + " 1d cheating"));
        assertEquals("Banned: cheating", q.field_13987.disconnectReason);
        assertNotNull(TestHost.get().server.method_3760().method_14563().entries.get(q.method_5667()));
        // "forever" is refused. Only minute, hour and day forms or "permanent" are accepted.
        assertEquals("Invalid duration. Use 5m, 1h, 1d, or permanent.", op("newchat ban " + name(q) + " forever x"));
    }

    @Test
    void gifPostsTheLinkUnlessDisabled() {
        class_3222 p = player("Gifter");
        // A GIF link is stored as the message text unchanged.
        run(p, "newchat gif https://example.invalid/cat.gif");
        assertEquals("https://example.invalid/cat.gif", last("public").text);
        op("newchat config gifs false");
        try {
            assertEquals("\u00A7cGIF embeds are disabled on this server.", run(p, "newchat gif https://example.invalid/dog.gif"));
        } finally {
            op("newchat config gifs true");
        }
    }

    @Test
    void groupLifecycle() {
        class_3222 owner = player("Owner"), guest = player("Guest"), walker = player("Walker");
        String g = "Crew" + name(owner);
        assertEquals("Created invite-only group " + g + ".", run(owner, "newchat group create " + g));
        assertEquals("A channel with that name already exists.", run(guest, "newchat group create " + g));
        // 25 characters is one more than the 24-character limit.
        assertEquals("Group name must be 1–24 characters.", run(guest, "newchat group create " + "x".repeat(25)));
        assertTrue(run(owner, "newchat group list").contains(g));
        // An invite-only group refuses join from a player who has no invitation.
        assertEquals("That group is private or unavailable.", run(walker, "newchat group join " + g));
        assertEquals("Only the group owner or an admin can invite members.", run(guest, "newchat group invite " + g + " " + name(walker)));
        assertEquals("Invited " + name(guest) + " to " + g + ".", run(owner, "newchat group invite " + g + " " + name(guest)));
        assertEquals("Accepted invitation to " + g + ".", run(guest, "newchat group accept " + g));
        assertTrue(group(g).members.contains(guest.method_5845()));
        // walker is invited a second time only to test decline. Declining removes the invitation,
        // so the accept that follows fails.
        run(owner, "newchat group invite " + g + " " + name(walker));
        assertEquals("Declined invitation.", run(walker, "newchat group decline " + g));
        assertEquals("You do not have a pending invitation to that group.", run(walker, "newchat group accept " + g));
        // Opening the group makes it appear in browse and lets anyone join without an invitation.
        assertEquals("Group is now open to everyone.", run(owner, "newchat group open " + g + " true"));
        assertTrue(run(walker, "newchat group browse").contains(g));
        assertEquals("Joined " + g + ".", run(walker, "newchat group join " + g));
        assertEquals("Left group " + g + ".", run(walker, "newchat group leave " + g));
        // An owner cannot leave. The owner can still remove members, as the next line does.
        assertEquals("Group owners must transfer ownership or disband the group to leave.", run(owner, "newchat group leave " + g));
        assertEquals("Removed " + name(guest) + " from " + g + ".", run(owner, "newchat group remove " + g + " " + name(guest)));
        assertFalse(group(g).members.contains(guest.method_5845()));
        assertEquals("Group icon updated.", run(owner, "newchat group icon " + g + " letter AB"));
        // Four letters is one more than the three allowed.
        assertEquals("Use up to three letters.", run(owner, "newchat group icon " + g + " letter ABCD"));
        // The hex color is accepted without a leading '#'.
        assertEquals("Group icon background updated.", run(owner, "newchat group background " + g + " 112233"));
        assertEquals("Use a six-digit hex color such as #5B4B9A.", run(owner, "newchat group background " + g + " blue"));
        // After the rename every command must use the new name g + "X". Once the group is
        // disbanded, that name is not found.
        assertEquals("Group renamed.", run(owner, "newchat group rename " + g + " " + g + "X"));
        assertEquals("Only the group owner or an admin can disband this group.", run(guest, "newchat group disband " + g + "X"));
        assertEquals("Disbanded group " + g + "X.", run(owner, "newchat group disband " + g + "X"));
        assertEquals("Group not found.", run(owner, "newchat group leave " + g + "X"));
    }

    @Test
    void displayRoles() {
        class_3222 p = player("Styled");
        run(p, "newchat test hi");
        // The arguments are the player, a role key, the prefix, a six-digit hex color and a
        // number. A color word such as "red" is refused.
        assertEquals("NewChat display role saved for " + name(p) + ".", op("newchat role set " + name(p) + " vip VIP 55C2FF 10"));
        assertEquals("Use a six-digit hex color such as #55C2FF.", op("newchat role set " + name(p) + " vip VIP red 10"));
        assertEquals("NewChat gradient display role saved for " + name(p) + ".", op("newchat role set-gradient " + name(p) + " star STAR FF0000 0000FF 20"));
        run(p, "newchat test styled");
        // With both roles saved, new messages carry STAR. After star is cleared they fall back to
        // VIP.
        assertEquals("STAR", last("public").rolePrefix);
        assertTrue(op("newchat role list").contains("Display roles listed."));
        assertEquals("Display role cleared for " + name(p) + ".", op("newchat role clear " + name(p) + " star"));
        assertEquals("No display role found.", op("newchat role clear " + name(p) + " star"));
        run(p, "newchat test plain");
        assertEquals("VIP", last("public").rolePrefix);
    }

    @Test
    void configShowsAndStoresEachSetting() {
        // Each row holds a setting key, the value to store, the reply to storing it, and the reply
        // when the key is given alone.
        String[][] cases = {
            {"public-chat", "false", "Public chat disabled.", "Public chat is off."},
            {"public-chat", "true", "Public chat enabled.", "Public chat is on."},
            {"screenshot-cooldown", "20", "Screenshot cooldown set to 20 seconds.", "Screenshot cooldown: 20 seconds."},
            {"screenshot-max-bytes", "2048", "Screenshot byte limit saved.", "Screenshot upload limit: 2048 bytes."},
            {"screenshot-dimensions", "800 600", "Screenshot dimensions saved.", "Screenshot dimensions: 800x600 maximum."},
            {"screenshot-retention", "7", "Screenshot retention saved.", "Screenshot retention: 7 days."},
            {"text-rate-limit", "0", "Text rate limit saved.", "Minimum text interval: 0 ms."},
            {"compact-window", "45", "Compact window updated.", "Compact window: 45 seconds."},
            {"gifs", "true", "GIF embeds enabled.", "GIF embeds are on."},
            {"report-channel", "555", "Discord report channel saved; it will be validated by the bridge.", "Discord report channel: 555."},
        };
        for (String[] c : cases) {
            // The setting key is the failure message, so a failing row names itself.
            assertEquals(c[2], op("newchat config " + c[0] + " " + c[1]), c[0]);
            assertEquals(c[3], op("newchat config " + c[0]), c[0]);
        }
        assertEquals("Discord report mirroring disabled.", op("newchat config report-channel off"));
        // 90000 is refused, so the reply lacks the "set to" confirmation.
        assertFalse(op("newchat config screenshot-cooldown 90000").contains("set to"));
        // Screenshot settings the loop changed are written back, so later tests in the same host
        // do not inherit the 20-second cooldown, the 800x600 limit or the 7-day retention.
        op("newchat config screenshot-cooldown 15");
        op("newchat config screenshot-dimensions 4096 4096");
        op("newchat config screenshot-retention 30");
    }

    @Test
    void filterMasksPhrases() {
        // Quoting lets the phrase contain a space.
        assertEquals("Added mask phrase: bad word", op("newchat filter add \"bad word\""));
        assertTrue(op("newchat filter list").contains("bad word"));
        // Matching ignores case: "BAD WORD" is masked, while the surrounding "a " and " here" stay
        // as typed.
        String masked = op("newchat filter test a BAD WORD here");
        assertFalse(masked.toLowerCase().contains("bad word"), masked);
        assertTrue(masked.startsWith("a ") && masked.endsWith(" here"), masked);
        class_3222 p = player("Swearer");
        run(p, "newchat test such a bad word");
        // The same mask is applied to chat messages before they are stored.
        assertFalse(last("public").text.contains("bad word"));
        // Removal also ignores case: "BAD WORD" removes "bad word", so the second removal finds
        // nothing.
        assertEquals("Mask removed.", op("newchat filter remove BAD WORD"));
        assertEquals("Mask not found.", op("newchat filter remove bad word"));
        assertEquals("Phrase cannot be empty.", op("newchat filter add \"\""));
    }
}
