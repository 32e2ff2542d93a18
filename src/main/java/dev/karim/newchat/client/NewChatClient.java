/*
 * The client's chat panel. While NewChatScreen is open it draws the panel (channel tabs, the
 * message list, the input line and its buttons) where the profile puts it, and turns clicks and
 * keys into the existing calls: ClientChatNetwork for sending, commands, reports, blocks, DMs,
 * screenshots and voice messages, ClientChatState for channels, drafts, history and replies, and
 * the settings, staff reports, screenshot picker and attachment viewer screens. While the panel is
 * closed, render draws the HUD: recent messages as the profile's visibility allows, and notices.
 * Every clickable area is recorded as it is drawn, so a click acts on what was last shown.
 */
package dev.karim.newchat.client;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dev.karim.newchat.client.audio.VoicePlayer;
import dev.karim.newchat.client.audio.VoiceRecorder;
import dev.karim.newchat.network.ClientSnapshot;
import dev.karim.newchat.server.ChatMessage;
import dev.karim.newchat.server.ServerData;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1011;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/**
 * Keeps every piece of panel state in static fields shared by the tick, draw and input entry
 * points, so the screen calls them in a fixed rhythm. renderOpenChat empties and refills ZONES and
 * computes maxScroll on each frame, and mouseClick and mouseScroll then act on those values. A
 * clean screenshot passes through captureStage 1 and 2 on two ticks. The PNG it yields waits in
 * pendingImage until submit sends it or handleEscape drops it. Image and voice uploads are tracked
 * by uploadingId: it is set when they are sent and cleared by uploadResult or by
 * checkOwnAttachmentMessage.
 */
public final class NewChatClient {
    /**
     * Both bindings are drained in tick: OPEN opens NewChatScreen and SCREENSHOT starts a clean
     * capture, each only when no other screen is showing.
     */
    public static final class_304 OPEN = new class_304("key.newchat.open", class_3675.class_307.field_1668, GLFW.GLFW_KEY_Y, "key.categories.newchat");
    public static final class_304 SCREENSHOT = new class_304("key.newchat.screenshot", class_3675.class_307.field_1668, GLFW.GLFW_KEY_F7, "key.categories.newchat");

    /**
     * button draws with SELECTED first, then HOVER, then NORMAL.
     */
    public static final class_2960 BUTTON_NORMAL = class_2960.method_60655("newchat", "textures/gui/button.png");
    public static final class_2960 BUTTON_HOVER = class_2960.method_60655("newchat", "textures/gui/button_hover.png");
    public static final class_2960 BUTTON_SELECTED = class_2960.method_60655("newchat", "textures/gui/button_selected.png");
    public static final class_2960 BUTTON_DISABLED = class_2960.method_60655("newchat", "textures/gui/button_disabled.png");

    /**
     * One instance parses both single chat messages and report lists.
     */
    private static final Gson GSON = new Gson();
    /**
     * Pixel height of the title bar that holds the tabs, the buttons and the drag area.
     */
    private static final int HEADER = 16;
    /**
     * Height of the input strip at the bottom of the panel; the bars and the message list are
     * stacked above it.
     */
    private static final int INPUT = 18;
    /**
     * Base row height; the profile's lineSpacing is added to it for list and HUD rows.
     */
    private static final int LINE = 10;
    /**
     * Labels shown while the reaction picker is up; the chosen one is sent as the last word of a
     * "newchat react" command.
     */
    private static final String[] REACTIONS = {"+1", "heart", "lol", "wow", "fire"};

    /** A rectangle drawn on the last frame and what a left click on it does. */
    private record Zone(int x, int y, int w, int h, Runnable action) {
        /**
         * The left and top edges are inside and the right and bottom edges are not, so two zones
         * that share an edge never both match one point; a zone with x 10 and w 20 matches 10 up
         * to but not including 30.
         */
        boolean contains(double mx, double my) { return mx >= x && my >= y && mx < x + w && my < y + h; }
    }

    /**
     * until is a wall-clock time in milliseconds, after which tick removes the notice.
     */
    private record Notice(String text, long until) {}

    /**
     * Cleared at the start of renderOpenChat and filled in drawing order; mouseClick searches it
     * from the end, so the control drawn last wins.
     */
    private static final List<Zone> ZONES = new ArrayList<>();
    /**
     * Oldest first and never more than four, as showNotice trims it.
     */
    private static final List<Notice> NOTICES = new ArrayList<>();
    private static boolean open;
    private static String input = "";
    /**
     * Index into input where insert adds text and Backspace deletes; the key handlers keep it
     * within 0 to input.length().
     */
    private static int cursor;
    /**
     * Number of list rows hidden below the bottom; 0 means the newest line is visible, which tick
     * requires before it marks a channel read.
     */
    private static int scroll;
    /**
     * Written by renderOpenChat from the row count of the last frame, so mouseScroll clamps
     * against what was last drawn.
     */
    private static int maxScroll;
    private static int mouseX;
    private static int mouseY;
    /**
     * An empty string means nothing is selected; ids use "" rather than null throughout.
     */
    private static String selectedId = "";
    private static String editingId = "";
    /**
     * While true, the action bar shows REACTIONS in place of the message actions.
     */
    private static boolean reactionPicker;
    /**
     * PNG bytes waiting to be sent; while this is set, submit sends the image instead of text.
     */
    private static byte[] pendingImage;
    private static ClientChatNetworkTexture.DecodedTexture pendingPreview;
    /**
     * Non-empty while an image or voice upload is in flight; submit will not send a second image
     * until it is cleared.
     */
    private static String uploadingId = "";
    /**
     * 0 is idle, 1 means a capture was asked for, and 2 means one tick has passed with the HUD
     * hidden, so the next tick reads the frame.
     */
    private static int captureStage;
    private static boolean dragging;
    /**
     * dragOffsetX is the distance from the profile's x to the mouse. dragOffsetY holds the last
     * mouse y, because height is stored as a distance from the bottom and is moved by each step.
     */
    private static int dragOffsetX;
    private static int dragOffsetY;
    /**
     * Set by the Reports button, so showReports opens a screen only for a list the player asked
     * for.
     */
    private static boolean reportsRequested;

    private NewChatClient() {}

    public static class_304 openKey() { return OPEN; }

    public static class_304 screenshotKey() { return SCREENSHOT; }

    public static boolean isOpen() { return open; }

    public static String inputText() { return input; }

    /**
     * A null becomes empty, and the caret goes to the end of the new text.
     */
    public static void setInputText(String text) {
        input = text == null ? "" : text;
        cursor = input.length();
    }

    public static boolean isViewingLatest() { return scroll == 0; }

    /**
     * True only when both the client instance and the value of method_1562 exist; most network
     * calls in this class are guarded by it.
     */
    public static boolean networkAvailable() {
        class_310 mc = class_310.method_1551();
        return mc != null && mc.method_1562() != null;
    }

    // ---- life of the panel ----

    public static void onScreenOpened(String initialDraft) {
        open = true;
        scroll = 0;
        // The saved draft is restored first, so a non-empty initialDraft overwrites it.
        ClientChatState.restoreDraft();
        if (initialDraft != null && !initialDraft.isEmpty()) setInputText(initialDraft);
        if (networkAvailable()) ClientChatNetwork.load(ClientChatState.active());
        ClientChatState.markViewed();
    }

    public static void closePanel() {
        // Closing twice does nothing the second time, so the draft is saved once and stopViewing
        // is sent once.
        if (!open) return;
        open = false;
        dragging = false;
        ClientChatState.saveDraft();
        // A recording still running when the panel closes is dropped, not sent.
        if (VoiceRecorder.isRecording()) VoiceRecorder.cancel();
        if (networkAvailable()) ClientChatNetwork.stopViewing();
    }

    private static void switchChannel(String id) {
        // Choosing the active channel again reloads nothing and plays no sound.
        if (id.equals(ClientChatState.active())) return;
        ClientChatState.setActive(id);
        scroll = 0;
        // The selected and edited ids belong to the old channel's messages, so both are cleared.
        selectedId = "";
        editingId = "";
        ChatSounds.playTabSwitch();
        if (networkAvailable()) ClientChatNetwork.load(id);
        ClientChatState.markViewed();
    }

    public static void tick(class_310 client) {
        long now = System.currentTimeMillis();
        // Expired notices are removed here on each tick, not while drawing.
        NOTICES.removeIf(n -> n.until < now);
        // The loop consumes every queued press, so presses made while a screen is open are used up
        // and do not open the panel later.
        while (OPEN.method_1436()) {
            if (client.field_1755 == null) client.method_1507(new NewChatScreen());
        }
        while (SCREENSHOT.method_1436()) {
            if (client.field_1755 == null) requestCleanScreenshot();
        }
        if (captureStage == 1) {
            // One tick passes with the HUD hidden before the frame is read.
            captureStage = 2;
        } else if (captureStage == 2) {
            captureStage = 0;
            // The captured image is turned into PNG bytes and held as the pending image.
            // try-with-resources closes the image on both paths, and an IOException only shows a
            // notice.
            class_318.method_1663(client.method_1522(), image -> {
                try (image) {
                    openImagePreview(nativeImageToPng(image));
                    ChatSounds.playScreenshot();
                } catch (IOException e) {
                    showNotice("Could not capture the screenshot.");
                }
            });
            // The panel is reopened so the image-ready bar is shown.
            client.method_1507(new NewChatScreen());
        }
        // Messages count as read only while the panel is open and scrolled to the newest line;
        // scrolling back postpones markViewed and the read call.
        if (open && scroll == 0) {
            ClientSnapshot.Channel channel = ClientChatState.channel(ClientChatState.active());
            if (channel != null && channel.unread > 0) {
                ClientChatState.markViewed();
                if (networkAvailable()) ClientChatNetwork.read(channel.id);
            }
        }
    }

    /** Asks for a screenshot taken with the HUD hidden; it opens as an image ready to send. */
    public static void requestCleanScreenshot() {
        // A request while a capture is already under way is ignored, so one press cannot start two
        // captures.
        if (captureStage == 0) captureStage = 1;
    }

    public static boolean isCleanCaptureInProgress() { return captureStage != 0; }

    // ---- results from the network ----

    /** When the player's own image or voice message comes back, the upload is done. */
    public static void checkOwnAttachmentMessage(String json) {
        // Bad JSON is swallowed, since this only serves to clear the upload state.
        try {
            ChatMessage message = GSON.fromJson(json, ChatMessage.class);
            class_310 mc = class_310.method_1551();
            // Messages without an attachmentId are not uploads, so they never clear the upload
            // state.
            if (message == null || message.attachmentId == null || mc.field_1724 == null) return;
            // Any attachment message from the local player clears uploadingId; its id is not
            // compared with the one sent.
            if (message.senderId.equals(mc.field_1724.method_5845()) && !uploadingId.isEmpty()) {
                uploadingId = "";
                scroll = 0;
            }
        } catch (RuntimeException ignored) {
        }
    }

    public static void uploadResult(String id, boolean success, String notice) {
        // Only a result for the upload in flight clears it. A notice from the server is shown in
        // place of the generic failure text.
        if (id != null && id.equals(uploadingId)) uploadingId = "";
        if (notice != null && !notice.isBlank()) showNotice(notice);
        else if (!success) showNotice("Upload failed.");
    }

    public static void playMention() { ChatSounds.playMention(); }

    public static void showReports(String json) {
        List<ServerData.ReportEntry> reports;
        try {
            // A list that cannot be parsed is dropped without changing any screen.
            reports = GSON.fromJson(json, new TypeToken<List<ServerData.ReportEntry>>() {}.getType());
        } catch (RuntimeException e) {
            return;
        }
        // A new list replaces an open reports screen; otherwise it opens one only when asked for.
        class_310 mc = class_310.method_1551();
        class_437 parent = mc.field_1755;
        // Refreshing an open reports screen reuses its parent, so reports screens do not stack on
        // one another.
        if (parent instanceof StaffReportsScreen shown) parent = shown.parent;
        else if (!reportsRequested) return;
        // The request flag is used up by the first list that opens or refreshes a screen.
        reportsRequested = false;
        // A null list is shown as an empty one.
        mc.method_1507(new StaffReportsScreen(parent, reports == null ? List.of() : reports));
    }

    /** Vanilla chat shown in the public channel, unless the same line already came through NewChat. */
    public static void onClientChatReceived(class_2561 text, UUID sender) {
        // Blank lines are ignored before any lookup.
        if (text == null || text.method_10851().isBlank()) return;
        String line = text.method_10851();
        long now = System.currentTimeMillis();
        ClientSnapshot.Channel channel = ClientChatState.channel("public");
        if (channel != null && channel.messages != null) {
            for (ChatMessage m : channel.messages) {
                // A vanilla line that matches a public message from the last 5000 ms is skipped.
                // The match may be the bare text or "<name> text": with senderName Sam and text
                // hi, both "hi" and "<Sam> hi" are skipped.
                if (now - m.createdAt < 5000 && (line.equals(m.text) || line.equals("<" + m.senderName + "> " + m.text))) return;
            }
        }
        // Lines with no sender are credited to "minecraft". A sender whose name is unknown is
        // shown as "Player".
        String id = sender == null ? "minecraft" : sender.toString();
        String name = sender == null ? "Minecraft" : ClientChatState.playerName(id);
        // A fresh random id keeps the local message apart from any server message id.
        ChatMessage message = new ChatMessage(UUID.randomUUID().toString(), "public", id, name == null ? "Player" : name, line, now);
        message.source = "minecraft";
        ClientChatState.acceptLocalMessage(message);
    }

    public static void showNotice(String text) {
        // Each notice lasts 4000 ms. A fifth notice pushes out the oldest.
        NOTICES.add(new Notice(text, System.currentTimeMillis() + 4000));
        while (NOTICES.size() > 4) NOTICES.remove(0);
    }

    /** Holds an image to send; Enter sends it with the input as its caption, Escape drops it. */
    public static void openImagePreview(byte[] pngBytes) {
        // The bytes are kept even when the preview fails; the bar then shows only its text line,
        // and Enter still sends the image.
        pendingImage = pngBytes;
        try {
            pendingPreview = ClientChatNetworkTexture.preview(pngBytes);
        } catch (IOException e) {
            pendingPreview = null;
        }
    }

    public static byte[] nativeImageToPng(class_1011 image) throws IOException {
        return image.method_24036();
    }

    // ---- shared drawing helpers ----

    public static void blit(class_332 g, class_2960 texture, int x, int y, float u, float v, int w, int h, int textureWidth, int textureHeight) {
        g.method_25290(texture, x, y, u, v, w, h, textureWidth, textureHeight);
    }

    public static void drawButtonSurface(class_332 g, class_2960 texture, int x, int y, int w, int h) {
        // Texture size is passed as the drawn size with u and v at 0, so the whole texture is
        // stretched over the button.
        blit(g, texture, x, y, 0.0F, 0.0F, w, h, w, h);
    }

    /** "#RRGGBB" (opaque) or "#AARRGGBB" as ARGB; anything else gives the fallback. */
    public static int parseHexColor(String text, int fallback) {
        if (text == null) return fallback;
        String hex = text.strip();
        if (hex.startsWith("#")) hex = hex.substring(1);
        try {
            if (hex.length() == 6) return 0xFF000000 | Integer.parseInt(hex, 16);
            if (hex.length() == 8) return (int) Long.parseLong(hex, 16);
        } catch (NumberFormatException ignored) {
        }
        return fallback;
    }

    public static int getPanelColor(ClientChatState.Profile profile, int alpha) {
        // Any alpha in the profile's color is dropped. The alpha argument is clamped to 0..255, so
        // 300 becomes 255.
        int rgb = parseHexColor(profile.panelColor, 0xFF101116) & 0xFFFFFF;
        return Math.max(0, Math.min(255, alpha)) << 24 | rgb;
    }

    // ---- drawing ----

    private static int[] panelBounds(int screenW, int screenH) {
        ClientChatState.Profile p = ClientChatState.profile();
        // The floor of 160 wins over the screen limit on narrow screens. A profile width of 320 at
        // scale 1.5 gives 480, which a 400-wide screen cuts to 392.
        int w = Math.max(160, Math.min(Math.round(p.width * p.scale), screenW - 8));
        int h = Math.max(90, Math.min(Math.round(p.height * p.scale), screenH - 8));
        int x = Math.max(0, Math.min(p.x, screenW - w));
        // y comes from the profile's distance to the bottom edge. With screenH 240, bottom 20 and
        // h 100, y is 120; the clamp keeps the panel on screen when bottom is too large.
        int y = Math.max(0, Math.min(screenH - p.bottom - h, screenH - h));
        return new int[]{x, y, w, h};
    }

    private static void button(class_332 g, class_327 font, int x, int y, int w, String label, boolean selected, Runnable action) {
        // Hover uses the mouse position stored by the last render or mouseMove.
        boolean hover = mouseX >= x && mouseY >= y && mouseX < x + w && mouseY < y + 12;
        drawButtonSurface(g, selected ? BUTTON_SELECTED : hover ? BUTTON_HOVER : BUTTON_NORMAL, x, y, w, 12);
        g.method_25300(font, label, x + w / 2, y + 2, hover ? 0xFFFFFFFF : 0xFFE0E0E6);
        // The zone is added after drawing, so a control drawn later in the frame takes the click
        // over this one.
        ZONES.add(new Zone(x, y, w, 12, action));
    }

    /**
     * Label width plus 8 pixels of padding.
     */
    private static int buttonWidth(class_327 font, String label) { return font.method_1727(label) + 8; }

    public static void renderOpenChat(class_332 g, int mx, int my, int screenW, int screenH, float partialTick) {
        mouseX = mx;
        mouseY = my;
        // Clearing first means clicks can only reach controls drawn in this frame.
        ZONES.clear();
        class_327 font = class_310.method_1551().field_1772;
        ClientChatState.Profile p = ClientChatState.profile();
        int[] b = panelBounds(screenW, screenH);
        int x = b[0], y = b[1], w = b[2], h = b[3];
        int accent = parseHexColor(p.accentColor, 0xFFB878F5);
        int textColor = parseHexColor(p.textColor, 0xFFFFFFFF);
        g.method_25294(x, y, x + w, y + h, getPanelColor(p, Math.round(p.opacity * 255)));
        // The header is drawn over the body 25 alpha steps more opaque, capped at 255.
        g.method_25294(x, y, x + w, y + HEADER, getPanelColor(p, Math.min(255, Math.round(p.opacity * 255) + 25)));
        if (p.highContrastBorders) g.method_25294(x, y + h - 1, x + w, y + h, accent);

        // Header: the title bar drags the panel; tabs for each channel; settings and reports.
        int right = x + w - 2;
        // Header buttons are laid out from the right edge leftward. After this run, right is the
        // left edge of the leftmost button, which limits how far the tabs may go.
        right -= buttonWidth(font, "Settings");
        button(g, font, right, y + 2, buttonWidth(font, "Settings"), "Settings", false,
                () -> class_310.method_1551().method_1507(new NewChatSettingsScreen(class_310.method_1551().field_1755)));
        right -= buttonWidth(font, "Reports") + 2;
        button(g, font, right, y + 2, buttonWidth(font, "Reports"), "Reports", false, () -> {
            if (!networkAvailable()) return;
            reportsRequested = true;
            ClientChatNetwork.requestReports();
        });
        right -= buttonWidth(font, "DM") + 2;
        button(g, font, right, y + 2, buttonWidth(font, "DM"), "DM", false, NewChatClient::openDmFromInput);
        int tabX = x + 2;
        for (ClientSnapshot.Channel channel : ClientChatState.channels()) {
            // A mention count takes the place of the unread count when both are non-zero.
            String label = channel.name + (channel.mentions > 0 ? " @" + channel.mentions : channel.unread > 0 ? " (" + channel.unread + ")" : "");
            int tw = buttonWidth(font, label);
            // The first tab that does not fit ends the loop, so it and every tab after it are not
            // drawn.
            if (tabX + tw > right - 2) break;
            button(g, font, tabX, y + 2, tw, label, channel.id.equals(ClientChatState.active()), () -> switchChannel(channel.id));
            tabX += tw + 2;
        }
        // The drag area fills the header between the last tab and the buttons. The offset uses the
        // profile's stored x, not the clamped x, so mouseDrag writes back a value of the same
        // kind.
        ZONES.add(new Zone(tabX, y, Math.max(0, right - tabX), HEADER, () -> {
            dragging = true;
            dragOffsetX = mouseX - p.x;
            dragOffsetY = mouseY;
        }));

        // Bars above the input: notices, invites, an orphaned draft, reply/edit state, pending uploads, message actions.
        int barY = y + h - INPUT - 2;
        for (Notice notice : NOTICES) {
            barY -= 12;
            g.method_51433(font, notice.text, x + 4, barY + 2, 0xFFFFDD55, false);
        }
        for (ClientSnapshot.PendingInvite invite : ClientChatState.pendingInvites()) {
            barY -= 12;
            g.method_51433(font, "Invite to " + invite.groupName + " from " + invite.inviterName, x + 4, barY + 2, textColor, false);
            // Decline and Accept are right-aligned with Accept to the left. These commands are
            // sent without the network check.
            int bx = x + w - 4 - buttonWidth(font, "Decline");
            button(g, font, bx, barY, buttonWidth(font, "Decline"), "Decline", false, () -> ClientChatNetwork.sendCommand("newchat group decline " + invite.groupId));
            bx -= buttonWidth(font, "Accept") + 2;
            button(g, font, bx, barY, buttonWidth(font, "Accept"), "Accept", false, () -> ClientChatNetwork.sendCommand("newchat group accept " + invite.groupId));
        }
        String orphan = ClientChatState.orphanedDraftLabel();
        if (!orphan.isEmpty()) {
            barY -= 12;
            button(g, font, x + 4, barY, buttonWidth(font, "Restore draft from " + orphan), "Restore draft from " + orphan, false, ClientChatState::restoreOrphanedDraft);
        }
        if (pendingImage != null) {
            barY -= 12;
            g.method_51433(font, uploadingId.isEmpty() ? "Image ready: Enter sends it, Esc drops it" : "Uploading image...", x + 4, barY + 2, accent, false);
            if (pendingPreview != null) {
                // The preview is at most 40 pixels tall with its aspect ratio kept: a 1920x1080
                // image becomes 71x40.
                int ph = Math.min(40, pendingPreview.height());
                int pw = Math.max(1, pendingPreview.width() * ph / Math.max(1, pendingPreview.height()));
                barY -= ph + 2;
                blit(g, pendingPreview.id(), x + 4, barY, 0, 0, pw, ph, pw, ph);
            }
        }
        if (VoiceRecorder.isRecording()) {
            barY -= 12;
            g.method_51433(font, "Recording " + VoiceRecorder.getRecordingElapsedSeconds() + "s: Voice again sends it, Esc cancels", x + 4, barY + 2, 0xFFFF5555, false);
        }
        if (!editingId.isEmpty()) {
            barY -= 12;
            g.method_51433(font, "Editing a message: Enter saves, Esc cancels", x + 4, barY + 2, accent, false);
        }
        // If the selected message is no longer known, the lookup gives null and the action bar is
        // not drawn.
        ChatMessage selected = selectedId.isEmpty() ? null : ClientChatState.message(selectedId);
        if (selected != null) {
            barY -= 14;
            int bx = x + 4;
            List<String> labels = new ArrayList<>(List.of("Reply", "React", "Pin", "Edit", "Report", "Block", "DM"));
            // Each button passes its own label to messageAction, which treats any label it does
            // not know as a reaction.
            if (reactionPicker) labels = List.of(REACTIONS);
            for (String label : labels) {
                int bw = buttonWidth(font, label);
                button(g, font, bx, barY, bw, label, false, () -> messageAction(selected, label));
                bx += bw + 2;
            }
        }

        // Message list, newest at the bottom, wrapped to the panel's width.
        int listTop = y + HEADER + 2;
        int listBottom = barY - 2;
        int lineH = LINE + p.lineSpacing;
        // Each row is {message, text or null, color}. When the text is null the third value is the
        // attachment kind: 0 for a file attachment and 1 for a GIF link.
        List<Object[]> lines = new ArrayList<>();
        ChatMessage previous = null;
        for (ChatMessage m : ClientChatState.messages()) {
            // Blocked messages are skipped before previous is updated, so they do not break
            // grouping across them.
            if (ClientChatState.isBlocked(m.senderId)) continue;
            // With compactWindowSeconds at 60, a message from the same sender within 60000 ms of
            // the one before it loses its stamp and name.
            boolean grouped = p.authorGrouping && previous != null && previous.senderId.equals(m.senderId)
                    && m.createdAt - previous.createdAt < ClientChatState.compactWindowSeconds() * 1000L;
            String stamp = p.timestamps ? "[" + new SimpleDateFormat("HH:mm").format(new Date(m.createdAt)) + "] " : "";
            String reply = m.replyTo == null || m.replyTo.isBlank() ? "" : replyLabel(m.replyTo);
            if (!reply.isEmpty()) lines.add(new Object[]{m, "  \u21B3 " + reply, 0xFF8E8B99});
            // A message that shows a reply line always gets a full head, even inside a group.
            String head = grouped && reply.isEmpty() ? "  " : stamp + (m.rolePrefix == null || m.rolePrefix.isBlank() ? "" : m.rolePrefix + " ") + m.senderName + ": ";
            String body = (m.pinned ? "[pinned] " : "") + (m.text == null ? "" : m.text) + (m.edited ? " (edited)" : "") + reactions(m);
            for (String part : wrap(font, head + body, w - 10)) lines.add(new Object[]{m, part, textColor});
            // An attachment takes one extra row after the message text. A GIF link gets a row only
            // when GIFs are enabled and the message has no attachment.
            if (m.attachmentId != null && !m.attachmentId.isBlank()) lines.add(new Object[]{m, null, 0});
            else if (ClientChatState.isGifsEnabled() && ClientGifTexture.extractGifUrl(m.text) != null) lines.add(new Object[]{m, null, 1});
            previous = m;
        }
        // With 120 pixels of list and lineH 12, 10 rows are visible, so 25 rows give a maxScroll
        // of 15. At least one row always counts as visible.
        int visible = Math.max(1, (listBottom - listTop) / lineH);
        maxScroll = Math.max(0, lines.size() - visible);
        // When the list shrinks, or the channel changes, scroll is pulled back to the new limit.
        scroll = Math.min(scroll, maxScroll);
        int end = lines.size() - scroll;
        int ly = listBottom - lineH;
        g.method_44379(x, listTop, x + w, listBottom);
        // Rows are drawn from the last visible one upward and stop at listTop, so older rows above
        // the list are never drawn.
        for (int i = end - 1; i >= 0 && ly >= listTop; i--, ly -= lineH) {
            Object[] line = lines.get(i);
            ChatMessage m = (ChatMessage) line[0];
            int rowY = ly;
            // Every row of the selected message is highlighted, including its reply and attachment
            // rows.
            if (m.id.equals(selectedId)) g.method_25294(x + 2, rowY - 1, x + w - 2, rowY + lineH - 1, 0x30FFFFFF);
            if (line[1] != null) {
                g.method_51433(font, (String) line[1], x + 5, rowY, (int) line[2], false);
                // Only text rows select a message; attachment rows get their own zones from
                // drawAttachment.
                ZONES.add(new Zone(x + 2, rowY - 1, w - 4, lineH, () -> select(m)));
            } else {
                drawAttachment(g, font, m, (int) line[2] == 1, x + 5, rowY, accent);
            }
        }
        g.method_44380();
        if (scroll > 0) g.method_51433(font, "\u2193 " + scroll + " more", x + w - 60, listBottom - lineH, accent, false);

        // Input line with its buttons.
        int iy = y + h - INPUT;
        g.method_25294(x + 2, iy, x + w - 2, iy + INPUT - 2, 0x60000000);
        int bx = x + w - 4 - buttonWidth(font, "Send");
        button(g, font, bx, iy + 2, buttonWidth(font, "Send"), "Send", false, NewChatClient::submit);
        if (VoiceChatIntegration.isVoiceMessagesEnabled()) {
            bx -= buttonWidth(font, "Voice") + 2;
            // The Voice button is shown as selected while recording, and a second press stops and
            // sends.
            button(g, font, bx, iy + 2, buttonWidth(font, "Voice"), "Voice", VoiceRecorder.isRecording(), NewChatClient::toggleVoice);
        }
        bx -= buttonWidth(font, "Image") + 2;
        button(g, font, bx, iy + 2, buttonWidth(font, "Image"), "Image", false,
                () -> class_310.method_1551().method_1507(new RecentScreenshotPickerScreen(class_310.method_1551().field_1755)));
        // The placeholder names the active channel; line breaks in the input are shown as spaces.
        String shown = input.isEmpty() ? "Message " + ClientChatState.activeName() + "..." : input.replace('\n', ' ');
        int room = bx - x - 10;
        while (font.method_1727(shown) > room && shown.length() > 1) shown = shown.substring(1);
        g.method_51433(font, shown, x + 6, iy + 4, input.isEmpty() ? 0xFF8E8B99 : textColor, false);
        if (System.currentTimeMillis() / 500 % 2 == 0 && !input.isEmpty()) {
            // The caret sits left of the shown text's end by the width of the text after the
            // cursor. This works because trimming only removes characters from the front.
            int caretX = x + 6 + font.method_1727(shown) - font.method_1727(input.substring(cursor).replace('\n', ' '));
            g.method_25294(caretX, iy + 3, caretX + 1, iy + 13, textColor);
        }
    }

    private static String replyLabel(String id) {
        ChatMessage target = ClientChatState.message(id);
        // A reply to a message not held locally is shown simply as "reply".
        if (target == null) return "reply";
        String text = target.text == null ? "" : target.text;
        return target.senderName + ": " + (text.length() > 40 ? text.substring(0, 40) + "..." : text);
    }

    /**
     * Counts how many reactors chose each reaction, in the order first seen: values heart, +1,
     * heart give " [heart 2] [+1 1]".
     */
    private static String reactions(ChatMessage m) {
        if (m.reactions == null || m.reactions.isEmpty()) return "";
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (String emoji : m.reactions.values()) counts.merge(emoji, 1, Integer::sum);
        StringBuilder out = new StringBuilder();
        counts.forEach((emoji, count) -> out.append(" [").append(emoji).append(' ').append(count).append(']'));
        return out.toString();
    }

    /**
     * Splitting with -1 keeps empty paragraphs, so blank lines typed with Shift+Enter stay as
     * empty rows.
     */
    private static List<String> wrap(class_327 font, String text, int width) {
        List<String> out = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            String rest = paragraph;
            while (font.method_1727(rest) > width) {
                int cut = rest.length();
                while (cut > 1 && font.method_1727(rest.substring(0, cut)) > width) cut--;
                int space = rest.lastIndexOf(' ', cut);
                // The line breaks at the last space at or before the cut. A space at index 0, or
                // none at all, leaves a hard cut inside the word.
                if (space > 0) cut = space;
                out.add(rest.substring(0, cut));
                // Leading spaces are stripped from the rest, so the next line does not begin with
                // the space it was broken at.
                rest = rest.substring(cut).stripLeading();
            }
            out.add(rest);
        }
        return out;
    }

    /** An image, voice message or GIF under its message; a click views or plays it. */
    private static void drawAttachment(class_332 g, class_327 font, ChatMessage m, boolean gif, int x, int y, int accent) {
        if (gif) {
            ClientGifTexture.GifEntry entry = ClientGifTexture.getOrLoad(ClientGifTexture.extractGifUrl(m.text));
            // A GIF that is loading or has failed shows a placeholder with no click zone.
            if (entry == null || entry.status() != ClientGifTexture.Status.READY) {
                g.method_51433(font, entry != null && entry.status() == ClientGifTexture.Status.FAILED ? "[GIF failed]" : "[GIF loading]", x, y, 0xFF8E8B99, false);
                return;
            }
            ClientGifTexture.AnimatedGif animated = entry.gif();
            int h = LINE - 1;
            // The thumbnail is LINE - 1, that is 9 pixels tall, with its aspect ratio kept: a
            // 200x100 GIF becomes 18x9.
            int w = Math.max(1, animated.getWidth() * h / Math.max(1, animated.getHeight()));
            blit(g, animated.getCurrentTexture(), x, y, 0, 0, w, h, w, h);
            g.method_51433(font, "[GIF " + animated.getWidth() + "x" + animated.getHeight() + "]", x + w + 4, y, accent, false);
            // The click zone is 80 pixels wider than the thumbnail, so it also covers the label.
            ZONES.add(new Zone(x, y, w + 80, LINE, () -> class_310.method_1551().method_1507(new AttachmentViewerScreen(
                    class_310.method_1551().field_1755, animated::getCurrentTexture, animated.getWidth(), animated.getHeight()))));
            return;
        }
        String id = m.attachmentId;
        // A voice message is recognised by its type or by the "voice-" id prefix that toggleVoice
        // gives its uploads.
        if ("voice".equals(m.attachmentType) || id.startsWith("voice-")) {
            byte[] audio = ClientChatState.audioData(id);
            if (audio == null) {
                // While no audio is held, the data is asked for and a placeholder is drawn.
                ClientChatState.requestAttachment(id);
                g.method_51433(font, "[voice message loading]", x, y, 0xFF8E8B99, false);
                return;
            }
            boolean playing = VoicePlayer.isPlaying(m.id);
            String label = (playing ? "[Pause] " + VoicePlayer.getElapsedSeconds(m.id) + "s / " : "[Play] ") + m.voiceDurationSeconds + "s voice message";
            g.method_51433(font, label, x, y, accent, false);
            ZONES.add(new Zone(x, y - 1, font.method_1727(label), LINE, () -> VoicePlayer.togglePlay(m.id, audio)));
            return;
        }
        class_2960 texture = ClientChatState.texture(id);
        if (texture == null) {
            // Attachments marked as failed are not asked for again; they show as unavailable.
            if (!ClientChatState.isAttachmentFailed(id)) ClientChatState.requestAttachment(id);
            g.method_51433(font, ClientChatState.isAttachmentFailed(id) ? "[image unavailable]" : "[image loading]", x, y, 0xFF8E8B99, false);
            return;
        }
        // Sizes are kept at 1 or more, so the width calculation never divides by zero.
        int iw = Math.max(1, m.attachmentWidth), ih = Math.max(1, m.attachmentHeight);
        int h = LINE - 1;
        int w = Math.max(1, iw * h / ih);
        blit(g, texture, x, y, 0, 0, w, h, w, h);
        String label = m.spoiler ? "[spoiler image]" : "[image " + iw + "x" + ih + "]";
        g.method_51433(font, label, x + w + 4, y, accent, false);
        ZONES.add(new Zone(x, y - 1, w + 4 + font.method_1727(label), LINE,
                () -> class_310.method_1551().method_1507(new AttachmentViewerScreen(class_310.method_1551().field_1755, texture, iw, ih))));
    }

    // ---- actions ----

    private static void select(ChatMessage m) {
        // Clicking the selected message again clears the selection. Any click also closes the
        // reaction picker.
        selectedId = m.id.equals(selectedId) ? "" : m.id;
        reactionPicker = false;
        ChatSounds.playClick();
    }

    private static void messageAction(ChatMessage m, String action) {
        ChatSounds.playClick();
        switch (action) {
            case "Reply" -> ClientChatState.setReplyTo(m.id);
            // React returns before the reset at the end, so the selection stays and the picker
            // replaces the action bar on the next frame.
            case "React" -> {
                reactionPicker = true;
                return;
            }
            case "Pin" -> ClientChatNetwork.sendCommand("newchat pin " + m.id);
            case "Edit" -> {
                editingId = m.id;
                // The message text is loaded into the input, and submit sends it as an edit while
                // editingId is set.
                setInputText(m.text == null ? "" : m.text);
            }
            case "Report" -> {
                // The current input, if any, becomes the report reason.
                ClientChatNetwork.report(m.id, input.isBlank() ? "Reported from chat" : input.strip());
                showNotice("Report sent to staff.");
            }
            // Block flips the sender's current blocked state.
            case "Block" -> ClientChatNetwork.block(m.senderId, !ClientChatState.isBlocked(m.senderId));
            case "DM" -> ClientChatNetwork.openDm(m.senderName);
            default -> {
                // The picker's labels end up here, so each becomes a react command.
                ClientChatNetwork.sendCommand("newchat react " + m.id + " " + action);
                ChatSounds.playReaction();
            }
        }
        // Every action except React closes the picker and clears the selection.
        reactionPicker = false;
        selectedId = "";
    }

    /** The DM button opens a direct chat with the player named in the input. */
    private static void openDmFromInput() {
        String name = input.strip();
        // A name containing a space is refused, since only a single player name is accepted.
        if (name.isEmpty() || name.contains(" ")) {
            showNotice("Type a player name, then press DM.");
            return;
        }
        ClientChatNetwork.openDm(name);
        setInputText("");
    }

    private static void toggleVoice() {
        if (!VoiceRecorder.isRecording()) {
            // A failed start only shows a notice; the next press tries again.
            if (!VoiceRecorder.start()) showNotice("No microphone is available.");
            return;
        }
        VoiceRecorder.VoiceResult result = VoiceRecorder.stopAndGetWav();
        // A null result, or one without WAV bytes, is reported as too short and nothing is sent.
        if (result == null || result.wavBytes() == null) {
            showNotice("The recording was too short.");
            return;
        }
        // The "voice-" prefix lets drawAttachment treat this id as a voice message.
        uploadingId = "voice-" + UUID.randomUUID();
        ClientChatNetwork.sendVoiceMessage(ClientChatState.active(), uploadingId, result.durationSeconds(), result.wavBytes());
    }

    /** Enter: sends the pending image, saves an edit, runs a command, or sends the message. */
    private static void submit() {
        String text = input.strip();
        String channel = ClientChatState.active();
        // The image check comes first, so Enter sends an image even with no caption.
        if (pendingImage != null) {
            // While an upload is in flight, Enter does nothing and the input is kept.
            if (!uploadingId.isEmpty()) return;
            uploadingId = UUID.randomUUID().toString();
            ClientChatNetwork.sendScreenshot(channel, text, uploadingId, pendingImage);
            // The image is cleared as soon as it is handed to the network, so a second Enter
            // cannot send it again.
            pendingImage = null;
            pendingPreview = null;
        } else if (text.isEmpty()) {
            return;
        } else if (!editingId.isEmpty()) {
            ClientChatNetwork.sendCommand("newchat edit " + editingId + " " + text);
            editingId = "";
        } else if (text.startsWith("/")) {
            ClientChatNetwork.sendCommand(text);
        } else {
            // takeReplyTo consumes the reply target, so only this message is sent as a reply.
            ClientChatNetwork.send(channel, text, ClientChatState.takeReplyTo());
            ChatSounds.playMessageSent();
        }
        ClientChatState.addHistory(text);
        setInputText("");
        scroll = 0;
    }

    // ---- input ----

    public static void mouseMove(int x, int y) {
        mouseX = x;
        mouseY = y;
    }

    public static boolean mouseClick(double x, double y, int button) {
        // Only the left button is handled; other buttons return false so the screen can use them.
        if (button != 0) return false;
        // Zones are searched from the last one drawn, and only the first match runs.
        for (int i = ZONES.size() - 1; i >= 0; i--) {
            Zone zone = ZONES.get(i);
            if (zone.contains(x, y)) {
                zone.action.run();
                return true;
            }
        }
        return false;
    }

    public static void mouseRelease() {
        // The profile is saved once, on release, and only after a drag moved it.
        if (dragging) ClientChatState.persist();
        dragging = false;
    }

    /** Dragging the header moves the panel; the new place is kept in the profile. */
    public static void mouseDrag(double x, double y, int button) {
        if (!dragging) return;
        ClientChatState.Profile p = ClientChatState.profile();
        // x follows the mouse minus the grab offset and is never negative.
        p.x = Math.max(0, (int) x - dragOffsetX);
        // Screen y grows downward, so moving the mouse up 5 pixels adds 5 to bottom. The change is
        // measured from the last y, which is stored again below.
        p.bottom = Math.max(0, p.bottom - ((int) y - dragOffsetY));
        dragOffsetY = (int) y;
    }

    public static boolean mouseScroll(double x, double y, double amount) {
        int before = scroll;
        // Each notch moves three rows, and a positive amount moves toward older lines. The result
        // stays between 0 and the maxScroll of the last frame.
        scroll = Math.max(0, Math.min(maxScroll, scroll + (amount > 0 ? 3 : -3)));
        // Any non-zero amount counts as handled, even when the list is already at its limit.
        return scroll != before || amount != 0;
    }

    /** Escape first undoes what is in progress; it returns false when there is nothing, so the panel closes. */
    public static boolean handleEscape() {
        // Escape undoes one thing at a time in this order: recording, pending image, edit,
        // selection or picker, then reply.
        if (VoiceRecorder.isRecording()) VoiceRecorder.cancel();
        else if (pendingImage != null) {
            pendingImage = null;
            pendingPreview = null;
        } else if (!editingId.isEmpty()) {
            editingId = "";
            setInputText("");
        } else if (reactionPicker || !selectedId.isEmpty()) {
            reactionPicker = false;
            selectedId = "";
        } else {
            String reply = ClientChatState.takeReplyTo();
            // With nothing else to undo, a pending reply is cleared and counts as handled. Only
            // when there is none does this return false.
            return !reply.isEmpty();
        }
        return true;
    }

    public static boolean handleKey(int keyCode, int scanCode, int action, int modifiers) {
        // Keys not listed return whether Control is held, so Control shortcuts are consumed and
        // other keys are left to the caller.
        boolean control = (modifiers & GLFW.GLFW_MOD_CONTROL) != 0;
        switch (keyCode) {
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                // Shift+Enter inserts a line break instead of sending.
                if ((modifiers & GLFW.GLFW_MOD_SHIFT) != 0) insert("\n");
                else submit();
            }
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (cursor > 0) {
                    input = input.substring(0, cursor - 1) + input.substring(cursor);
                    cursor--;
                    // Backspace plays a typing sound only when the profile enables it; Delete
                    // plays none.
                    if (ClientChatState.profile().typingSounds) ChatSounds.playTypingBackspace();
                }
            }
            case GLFW.GLFW_KEY_DELETE -> {
                if (cursor < input.length()) input = input.substring(0, cursor) + input.substring(cursor + 1);
            }
            case GLFW.GLFW_KEY_LEFT -> cursor = Math.max(0, cursor - 1);
            case GLFW.GLFW_KEY_RIGHT -> cursor = Math.min(input.length(), cursor + 1);
            case GLFW.GLFW_KEY_HOME -> cursor = 0;
            case GLFW.GLFW_KEY_END -> cursor = input.length();
            // Up and Down replace the input with history entries, passing the current text along.
            case GLFW.GLFW_KEY_UP -> setInputText(ClientChatState.previousHistoryEntry(input));
            case GLFW.GLFW_KEY_DOWN -> setInputText(ClientChatState.nextHistoryEntry(input));
            case GLFW.GLFW_KEY_PAGE_UP -> mouseScroll(0, 0, 1);
            case GLFW.GLFW_KEY_PAGE_DOWN -> mouseScroll(0, 0, -1);
            case GLFW.GLFW_KEY_TAB -> {
                List<ClientSnapshot.Channel> channels = ClientChatState.channels();
                // With no channels, Tab is still consumed.
                if (channels.isEmpty()) return true;
                int at = 0;
                // If the active channel is not found, at stays 0 and Tab moves to the second
                // channel. With three channels and the active one at index 2, it wraps to index 0.
                for (int i = 0; i < channels.size(); i++) if (channels.get(i).id.equals(ClientChatState.active())) at = i;
                switchChannel(channels.get((at + 1) % channels.size()).id);
            }
            default -> {
                // Ctrl+A only moves the caret to the end.
                if (control && keyCode == GLFW.GLFW_KEY_A) cursor = input.length();
                return control;
            }
        }
        return true;
    }

    public static boolean handleCharacter(int codePoint) {
        // Control characters are refused. The limit counts chars, so a code point that needs two
        // chars can take the input past 512.
        if (codePoint < ' ' || input.length() >= 512) return false;
        insert(Character.toString(codePoint));
        if (ClientChatState.profile().typingSounds) {
            if (codePoint == ' ') ChatSounds.playTypingSpace();
            else ChatSounds.playTyping(codePoint);
        }
        // Typing leaves history browsing, so the next Up starts again from the newest entry.
        ClientChatState.resetHistoryCursor();
        return true;
    }

    private static void insert(String text) {
        input = input.substring(0, cursor) + text + input.substring(cursor);
        cursor += text.length();
    }

    // ---- HUD while the panel is closed ----

    public static void render(class_332 g) {
        class_310 mc = class_310.method_1551();
        // The HUD is hidden while the panel is open and during both capture stages, so clean
        // screenshots leave it out.
        if (mc == null || open || isCleanCaptureInProgress()) return;
        ClientChatState.Profile p = ClientChatState.profile();
        class_327 font = mc.field_1772;
        int screenW = mc.guiWidth, screenH = mc.guiHeight;
        // Unlike panelBounds, this width has no 160-pixel floor.
        int w = Math.min(Math.round(p.width * p.scale), screenW - 8);
        // A hudPosition ending in RIGHT puts the rows against the right edge, and one starting
        // with TOP starts them 4 pixels from the top.
        boolean left = !p.hudPosition.endsWith("RIGHT");
        boolean top = p.hudPosition.startsWith("TOP");
        int x = left ? Math.max(2, p.x) : screenW - w - 2;
        // In a bottom position, y is the bottom edge and the rows are stacked upward from it.
        int y = top ? 4 : screenH - p.bottom;
        int lineH = LINE + p.lineSpacing;
        List<String> rows = new ArrayList<>();
        for (Notice notice : NOTICES) rows.add(notice.text);
        // ONLY_WHEN_OPEN leaves only notices and the unread count on the HUD.
        if (!"ONLY_WHEN_OPEN".equals(p.visibility)) {
            long cutoff = System.currentTimeMillis() - p.fadeSeconds * 1000L;
            List<ChatMessage> messages = ClientChatState.messages();
            // Only the last six entries are checked, so blocked or faded ones still count toward
            // those six.
            for (int i = Math.max(0, messages.size() - 6); i < messages.size(); i++) {
                ChatMessage m = messages.get(i);
                // NEW_MESSAGES_ONLY hides messages older than fadeSeconds; with 10 seconds, a
                // message from 11 seconds ago is skipped.
                if (ClientChatState.isBlocked(m.senderId) || "NEW_MESSAGES_ONLY".equals(p.visibility) && m.createdAt < cutoff) continue;
                rows.add(m.senderName + ": " + (m.text == null ? "" : m.text));
            }
        }
        int unread = 0;
        // Unread counts from every channel except the active one are added together.
        for (ClientSnapshot.Channel channel : ClientChatState.channels()) if (!channel.id.equals(ClientChatState.active())) unread += channel.unread;
        if (unread > 0) rows.add(unread + " unread in other channels");
        int rowY = top ? y : y - rows.size() * lineH;
        for (String row : rows) {
            String shown = row;
            while (font.method_1727(shown) > w - 8 && shown.length() > 1) shown = shown.substring(0, shown.length() - 1);
            // A background box is drawn unless the style is MINIMAL_TEXT. Its alpha is opacity
            // times 200, lighter than the open panel's opacity times 255.
            if (!"MINIMAL_TEXT".equals(p.hudStyle)) g.method_25294(x, rowY - 1, x + font.method_1727(shown) + 8, rowY + lineH - 1, getPanelColor(p, Math.round(p.opacity * 200)));
            g.method_51433(font, shown, x + 4, rowY, parseHexColor(p.textColor, 0xFFFFFFFF), true);
            rowY += lineH;
        }
    }
}
