/*
 * Shows a staff inbox of chat reports one at a time, with filter tabs, previous/next arrows and a
 * 2x2 grid of action buttons. Mute, Warn and Remove open a confirmation modal that sends a
 * /newchat command on Confirm, while Resolve sends its command at once. The draw method and the
 * click handler each recompute the same card, box and button geometry from the window size, so any
 * layout change must be made in both. They share filterMode, selectedIndex and evidenceScroll,
 * plus the modal fields that an action click fills in and Confirm reads back. While the modal is
 * open it consumes every left click, and Escape closes it before the screen.
 */
package dev.karim.newchat.client;

import dev.karim.newchat.server.ServerData;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

public final class StaffReportsScreen extends class_437 {
    /**
     * Formats reportedAt epoch milliseconds as hour:minute in the system zone, without the date,
     * so reports from different days at the same clock time look alike.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault());
    
    private static final class_2960 ICON_MUTE = class_2960.method_60655("newchat", "textures/gui/icons/mute.png");
    private static final class_2960 ICON_WARN = class_2960.method_60655("newchat", "textures/gui/icons/warn.png");
    private static final class_2960 ICON_REMOVE = class_2960.method_60655("newchat", "textures/gui/icons/close.png");
    private static final class_2960 ICON_RESOLVE = class_2960.method_60655("newchat", "textures/gui/icons/resolve.png");
    private static final class_2960 ICON_REPORT = class_2960.method_60655("newchat", "textures/gui/icons/report.png");

    final class_437 parent;
    /**
     * A new ArrayList of the given entries, so filtering never changes the caller's list, but the
     * entry objects are shared and Resolve mutates them.
     */
    private final List<ServerData.ReportEntry> allReports;
    /**
     * Index into the current filteredReports() result, not into allReports; reset to 0 on a filter
     * change and clamped on each draw.
     */
    private int selectedIndex = 0;
    /**
     * Pixel offset that moves the evidence text upward, kept in 0..100 by the scroll handler.
     */
    private int evidenceScroll = 0;
    private int filterMode = 0; // 0 = Open(unresolved), 1 = Resolved, 2 = All

    // Sanction confirmation popup elements
    private boolean showingSanctionModal = false;
    /**
     * Compared with equals against "Mute", "Warn" and "Remove" in both the modal drawing and the
     * Confirm branch, so a new action needs both places updated.
     */
    private String sanctionAction = "Mute";
    /**
     * The reported message's id; the delete command sends it.
     */
    private String modalTargetMessageId = "";
    private String modalTargetSenderId = "";
    private String modalSenderName = "";
    private String modalInputReason = "Spam / Harassment";
    /**
     * Index into DURATION_PRESETS; it is not reset when the modal reopens, so the last chosen
     * duration carries over to the next mute.
     */
    private int selectedDurationIndex = 1; // 0=5m, 1=15m, 2=30m, 3=1h, 4=6h, 5=1d, 6=7d, 7=permanent
    private static final String[] DURATION_PRESETS = {"5m", "15m", "30m", "1h", "6h", "1d", "7d", "permanent"};

    public StaffReportsScreen(class_437 parent, List<ServerData.ReportEntry> reports) {
        super(class_2561.method_43470("NewChat Staff Reports"));
        this.parent = parent;
        // A null list becomes empty, which makes the draw method show the "No open reports" text.
        this.allReports = reports == null ? new ArrayList<>() : new ArrayList<>(reports);
    }

    public StaffReportsScreen(List<ServerData.ReportEntry> reports) {
        // Without a parent, closing opens a new NewChatScreen.
        this(null, reports);
    }

    /**
     * Mode 0 keeps unresolved entries and mode 1 resolved ones, and any other value returns
     * allReports itself. The filtered lists are rebuilt on every draw and every click, so after a
     * report is resolved under Open, later entries shift down one index.
     */
    private List<ServerData.ReportEntry> filteredReports() {
        if (filterMode == 0) {
            return allReports.stream().filter(r -> !r.resolved).toList(); // Open by default
        } else if (filterMode == 1) {
            return allReports.stream().filter(r -> r.resolved).toList();
        }
        return allReports; // All
    }

    @Override
    public void method_25419() {
        // Only acts when field_22787 is set, passing parent, or a new NewChatScreen when parent is
        // null, to method_1507.
        if (this.field_22787 != null) {
            this.field_22787.method_1507(parent != null ? parent : new NewChatScreen());
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float partialTick) {
        // Dark panel background
        g.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF0D0E15);
        // The card is at most 460x280 and otherwise keeps a 20 px margin on each side. For
        // example, a 400x300 window gives cardW 360, cardH 260, cardX 20 and cardY 20.
        int cardW = Math.min(460, this.field_22789 - 40);
        int cardH = Math.min(280, this.field_22790 - 40);
        int cardX = (this.field_22789 - cardW) / 2;
        int cardY = (this.field_22790 - cardH) / 2;

        g.method_25294(cardX, cardY, cardX + cardW, cardY + cardH, 0xEE101116);
        g.method_25294(cardX, cardY, cardX + cardW, cardY + 1, 0xAAFFFFFF);
        g.method_25294(cardX, cardY + 1, cardX + cardW, cardY + 2, 0x30FFFFFF);
        g.method_25294(cardX, cardY + cardH - 1, cardX + cardW, cardY + cardH, 0xAA07080D);
        g.method_25294(cardX, cardY, cardX + 1, cardY + cardH, 0x44FFFFFF);
        g.method_25294(cardX + cardW - 1, cardY, cardX + cardW, cardY + cardH, 0x44FFFFFF);

        // Header
        g.method_25294(cardX, cardY, cardX + cardW, cardY + 24, 0xFA17191F);
        g.method_25294(cardX, cardY + 24, cardX + cardW, cardY + 25, 0xFF45434F);
        g.method_51433(this.field_22793, "NewChat   /   Reports", cardX + 10, cardY + 8, 0xFFF3F1F7, true);

        // Filter/Refresh buttons in header
        int tabW = 46; int tabH = 16; int tabY = cardY + 4;
        // Tab hit boxes in the click handler mirror these spans: Open 150..196, Resolved 200..252
        // and All 256..292 from cardX.
        drawBtn(g, cardX + 150, tabY, tabW, tabH, "Open", mouseX, mouseY, filterMode == 0);
        drawBtn(g, cardX + 200, tabY, 52, tabH, "Resolved", mouseX, mouseY, filterMode == 1);
        drawBtn(g, cardX + 256, tabY, 36, tabH, "All", mouseX, mouseY, filterMode == 2);
        
        // Anchored to the right edge. Refresh spans cardW-100..cardW-54 and Close spans
        // cardW-50..cardW-8, matching the click checks.
        drawBtn(g, cardX + cardW - 100, tabY, 46, tabH, "Refresh", mouseX, mouseY, false);
        drawBtn(g, cardX + cardW - 50, tabY, 42, tabH, "Close", mouseX, mouseY, false);

        List<ServerData.ReportEntry> reports = filteredReports();
        if (reports.isEmpty()) {
            // In All mode the inserted word is the empty string.
            g.method_25300(this.field_22793, "No " + (filterMode == 0 ? "open" : (filterMode == 1 ? "resolved" : "")) + " reports in inbox.", cardX + cardW / 2, cardY + cardH / 2, 0xFFA4A0AD);
        } else {
            // Represent current selected report
            if (selectedIndex < 0 || selectedIndex >= reports.size()) selectedIndex = 0;
            // The clamp just above is needed because the filtered list can shrink between frames,
            // for example after Resolve or a filter change.
            ServerData.ReportEntry report = reports.get(selectedIndex);

            // 1. Card details box
            int boxX = cardX + 12;
            int boxY = cardY + 32;
            int boxW = cardW - 24;
            int boxH = cardH - 64;
            g.method_25294(boxX, boxY, boxX + boxW, boxY + boxH, 0xDD1C1E26);
            g.method_25294(boxX, boxY, boxX + boxW, boxY + 1, 0xFF45434F);
            g.method_25294(boxX, boxY + boxH - 1, boxX + boxW, boxY + boxH, 0xFF45434F);
            g.method_25294(boxX, boxY, boxX + 1, boxY + boxH, 0xFF45434F);
            g.method_25294(boxX + boxW - 1, boxY, boxX + boxW, boxY + boxH, 0xFF45434F);

            // Report details header with icon
            g.method_25294(boxX + 1, boxY + 1, boxX + boxW - 1, boxY + 22, 0x882A2038);
            NewChatClient.blit(g, ICON_REPORT, boxX + 6, boxY + 3, 0.0F, 0.0F, 16, 16, 16, 16);
            // Shows at most the first six characters of the id. For example, "a1b2c3d4" becomes
            // "Report #a1b2c3".
            String repNum = "Report #" + (report.id.length() > 6 ? report.id.substring(0, 6) : report.id);
            g.method_51433(this.field_22793, repNum, boxX + 26, boxY + 6, 0xFFB878F5, true);
            
            String timeStr = TIME.format(Instant.ofEpochMilli(report.reportedAt));
            // Right-aligned: x is the box's right edge minus the measured text width minus 8.
            g.method_51433(this.field_22793, timeStr, boxX + boxW - this.field_22793.method_1727(timeStr) - 8, boxY + 6, 0xFFA4A0AD, false);

            // 2. Evidence and Target section
            int scrollAreaY = boxY + 24;
            // Ends 56 px above the box bottom. The button grid starts 52 px above it, so evidence
            // text cannot run into the buttons.
            int scrollAreaH = boxH - 24 - 56; // Leave room for buttons at the bottom
            
            // Scissor area for evidence
            g.method_44379(boxX + 2, scrollAreaY, boxX + boxW - 2, scrollAreaY + scrollAreaH);
            // The first line sits 4 px into the area, and the whole block shifts up by
            // evidenceScroll. At the maximum of 100, the first lines are hidden above the clip.
            int textY = scrollAreaY + 4 - evidenceScroll;

            // The § sequences are Minecraft formatting codes that colour the following text.
            // safe() turns null fields into empty text.
            g.method_51433(this.field_22793, "Target: §e" + safe(report.senderName) + " §8(UUID: " + safe(report.senderId) + ")", boxX + 10, textY, 0xFFD8D6E0, false);
            textY += 13;
            g.method_51433(this.field_22793, "Reported by: §b" + safe(report.reporterName), boxX + 10, textY, 0xFFD8D6E0, false);
            textY += 13;
            g.method_51433(this.field_22793, "Channel: §d" + safe(report.channelId) + (report.resolved ? " §a[Resolved]" : " §c[Open]"), boxX + 10, textY, 0xFFA4A0AD, false);
            textY += 13;
            String reasonText = (report.note == null || report.note.isBlank()) ? "No reason specified" : report.note;
            g.method_51433(this.field_22793, "Reason: §7" + safe(reasonText), boxX + 10, textY, 0xFFA4A0AD, false);
            textY += 15;

            g.method_51433(this.field_22793, "Reported Message Evidence:", boxX + 10, textY, 0xFFFFFFFF, true);
            textY += 12;
            int evW = boxW - 20;
            g.method_25294(boxX + 10, textY, boxX + 10 + evW, textY + 28, 0xEE14161F);
            g.method_25294(boxX + 10, textY, boxX + 10 + evW, textY + 1, 0xFF45434F);
            // §r resets formatting after the sender name, so the message text is drawn in the base
            // colour.
            g.method_51433(this.field_22793, "§f" + safe(report.senderName) + ": §r" + safe(report.originalText), boxX + 16, textY + 8, 0xFFFFFFFF, false);
            textY += 34;

            // The screenshot line is drawn only when evidenceId is non-blank, which adds 14 px to
            // the scrolled content.
            if (report.evidenceId != null && !report.evidenceId.isBlank()) {
                g.method_51433(this.field_22793, "📷 Screenshot Evidence: [Attached: " + report.evidenceId + "]", boxX + 10, textY, 0xFF55FFFF, false);
                textY += 14;
            }

            g.method_44380();

            // 3. Action Buttons (icon flat buttons)
            int btnAreaY = boxY + boxH - 52;
            int btnW = (boxW - 28) / 2;
            int btnH = 22;

            // Mute and Warn are drawn disabled once the report is resolved, and Remove once its
            // message is marked removed.
            drawActionBtn(g, boxX + 8, btnAreaY, btnW, btnH, ICON_MUTE, "Mute", mouseX, mouseY, report.resolved);
            drawActionBtn(g, boxX + 16 + btnW, btnAreaY, btnW, btnH, ICON_WARN, "Warn", mouseX, mouseY, report.resolved);
            drawActionBtn(g, boxX + 8, btnAreaY + 26, btnW, btnH, ICON_REMOVE, "Remove", mouseX, mouseY, report.messageRemoved);
            // Resolve is never drawn disabled. Its label switches to "Resolved", which also drops
            // the highlighted texture that drawActionBtn gives the "Resolve" label.
            drawActionBtn(g, boxX + 16 + btnW, btnAreaY + 26, btnW, btnH, ICON_RESOLVE, report.resolved ? "Resolved" : "Resolve", mouseX, mouseY, false);

            // Scroll/selection info and Footer
            if (reports.size() > 1) {
                String nav = (selectedIndex + 1) + " / " + reports.size();
                g.method_51433(this.field_22793, nav, cardX + 16, cardY + cardH - 18, 0xFFA4A0AD, false);
                drawBtn(g, cardX + 70, cardY + cardH - 22, 22, 16, "<", mouseX, mouseY, false);
                drawBtn(g, cardX + 96, cardY + cardH - 22, 22, 16, ">", mouseX, mouseY, false);
            }
        }
        
        g.method_51433(this.field_22793, "Staff only", cardX + cardW - 68, cardY + cardH - 18, 0xFF6E6B7B, false);

        // Render Sanction Modal
        if (showingSanctionModal) {
            // Drawn last, so the dimming layer and modal cover the card.
            renderSanctionConfirmModal(g, mouseX, mouseY);
        }
    }

    /**
     * Fixed 280x150 modal centred in the window. The click handler uses the same constants for its
     * duration, Confirm and Cancel hit boxes.
     */
    private void renderSanctionConfirmModal(class_332 g, int mx, int my) {
        int w = 280; int h = 150;
        int x = (this.field_22789 - w) / 2;
        int y = (this.field_22790 - h) / 2;

        // Translucent black over the whole screen, behind the modal box.
        g.method_25294(0, 0, this.field_22789, this.field_22790, 0x88000000);
        g.method_25294(x, y, x + w, y + h, 0xF5101116);
        g.method_25294(x, y, x + w, y + 1, 0xFFFF5555);
        g.method_25294(x, y + h - 1, x + w, y + h, 0xFF45434F);
        g.method_25294(x, y, x + 1, y + h, 0xFF45434F);
        g.method_25294(x + w - 1, y, x + w, y + h, 0xFF45434F);

        g.method_51433(this.field_22793, "§cConfirm " + sanctionAction, x + 12, y + 10, 0xFFF3F1F7, true);
        g.method_51433(this.field_22793, "Target: §e" + modalSenderName, x + 12, y + 28, 0xFFFFFFFF, false);
        g.method_51433(this.field_22793, "UUID: §8" + modalTargetSenderId, x + 12, y + 40, 0xFFA4A0AD, false);
        g.method_51433(this.field_22793, "Reason: §7" + modalInputReason, x + 12, y + 54, 0xFFE0E0E0, false);

        // The duration label and picker appear only for Mute, and only Mute clicks test the preset
        // hit boxes.
        if (sanctionAction.equals("Mute")) {
            g.method_51433(this.field_22793, "Duration: §d" + DURATION_PRESETS[selectedDurationIndex], x + 12, y + 68, 0xFFB878F5, false);
            // Quick duration picker row
            int px = x + 12;
            int py = y + 82;
            for (int i = 0; i < DURATION_PRESETS.length; i++) {
                boolean sel = (i == selectedDurationIndex);
                // Eight presets in two rows of four, 64 px apart horizontally and 16 px
                // vertically. For example, i=5 ("1d") sits at column 1, row 1, which is px+64,
                // py+16.
                drawBtn(g, px + (i % 4) * 64, py + (i / 4) * 16, 60, 14, DURATION_PRESETS[i], mx, my, sel);
            }
        }

        // Buttons
        int btnY = y + h - 28;
        // Confirm spans x+16..x+132 and Cancel x+148..x+264, as the click handler checks.
        drawBtn(g, x + 16, btnY, 116, 20, "✔ Confirm " + sanctionAction, mx, my, false);
        drawBtn(g, x + 148, btnY, 116, 20, "❌ Cancel", mx, my, false);
    }

    private void drawActionBtn(class_332 g, int x, int y, int w, int h, class_2960 icon, String label, int mx, int my, boolean disabled) {
        // A disabled button never shows hover. Edges are inclusive on all sides.
        boolean hover = !disabled && mx >= x && mx <= x + w && my >= y && my <= y + h;
        // Texture priority is disabled, then hover, then the selected look for the "Resolve"
        // label, then normal.
        class_2960 btnTex = disabled ? NewChatClient.BUTTON_DISABLED : (hover ? NewChatClient.BUTTON_HOVER : (label.equals("Resolve") ? NewChatClient.BUTTON_SELECTED : NewChatClient.BUTTON_NORMAL));
        
        NewChatClient.drawButtonSurface(g, btnTex, x, y, w, h);
        // Draw icon
        int textW = this.field_22793.method_1727(label);
        // Centres the 16 px icon, a 4 px gap and the label together. For example, w=204 and
        // textW=24 give startX = x + (204-44)/2 = x+80.
        int startX = x + (w - (16 + 4 + textW)) / 2;
        NewChatClient.blit(g, icon, startX, y + (h - 16) / 2, 0.0F, 0.0F, 16, 16, 16, 16);
        g.method_51433(this.field_22793, label, startX + 20, y + (h - 8) / 2, disabled ? 0xFF6E6B7B : (hover ? 0xFFFFFFFF : 0xFFE0E0E6), false);
    }

    private void drawBtn(class_332 g, int x, int y, int w, int h, String text, int mx, int my, boolean active) {
        boolean hover = mx >= x && mx <= x + w && my >= y && my <= y + h;
        class_2960 btnTex = active ? NewChatClient.BUTTON_SELECTED : (hover ? NewChatClient.BUTTON_HOVER : NewChatClient.BUTTON_NORMAL);
        NewChatClient.drawButtonSurface(g, btnTex, x, y, w, h);
        // The label is centred horizontally at x+w/2 and vertically assuming 8 px text height. The
        // active state wins over hover for colour.
        g.method_25300(this.field_22793, text, x + w / 2, y + (h - 8) / 2, active ? 0xFFB878F5 : (hover ? 0xFFFFFFFF : 0xFFD8D6E0));
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        double delta = scrollY;
        if (!showingSanctionModal) {
            // Each scroll notch of 1.0 moves 12 px. Scrolling up lowers the offset, and the result
            // is clamped to 0..100. The event is always consumed while no modal is open.
            evidenceScroll = Math.max(0, Math.min(100, evidenceScroll - (int)(delta * 12)));
            return true;
        }
        return super.method_25401(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean method_25402(class_11909 event, boolean doubleClick) {
        double mouseX = event.comp_4798();
        double mouseY = event.comp_4799();
        int button = event.method_74245();
        // Only button 0 is handled here. Other buttons go straight to the superclass.
        if (button != 0) return super.method_25402(event, doubleClick);

        // Must match the card geometry in the draw method, or hit boxes drift away from the drawn
        // buttons.
        int cardW = Math.min(460, this.field_22789 - 40);
        int cardH = Math.min(280, this.field_22790 - 40);
        int cardX = (this.field_22789 - cardW) / 2;
        int cardY = (this.field_22790 - cardH) / 2;

        // While the modal is open, every left click returns true, even outside its buttons, so the
        // card underneath cannot be clicked.
        if (showingSanctionModal) {
            int w = 280; int h = 150;
            int x = (this.field_22789 - w) / 2;
            int y = (this.field_22790 - h) / 2;
            int btnY = y + h - 28;

            // Preset hit boxes use the same 4-column grid, 60x14 cells and 64/16 spacing as the
            // drawn picker.
            if (sanctionAction.equals("Mute")) {
                int px = x + 12;
                int py = y + 82;
                for (int i = 0; i < DURATION_PRESETS.length; i++) {
                    int bx = px + (i % 4) * 64;
                    int by = py + (i / 4) * 16;
                    if (mouseX >= bx && mouseX <= bx + 60 && mouseY >= by && mouseY <= by + 14) {
                        selectedDurationIndex = i;
                        return true;
                    }
                }
            }

            // Confirm
            if (mouseX >= x + 16 && mouseX <= x + 132 && mouseY >= btnY && mouseY <= btnY + 20) {
                if (sanctionAction.equals("Mute")) {
                    String dur = DURATION_PRESETS[selectedDurationIndex];
                    // Builds a plain command string, for example "/newchat mute Player1 15m Spam /
                    // Harassment". A multi-word reason is appended as trailing words.
                    ClientChatNetwork.sendCommand("/newchat mute " + modalSenderName + " " + dur + " " + modalInputReason);
                } else if (sanctionAction.equals("Warn")) {
                    ClientChatNetwork.sendCommand("/newchat warn " + modalSenderName + " " + modalInputReason);
                } else if (sanctionAction.equals("Remove")) {
                    // Sends the stored messageId with a fixed "Staff removal" text. The "Violates
                    // server rules" reason shown in the modal is not included.
                    ClientChatNetwork.sendCommand("/newchat delete " + modalTargetMessageId + " Staff removal");
                }
                // Closes the modal after sending. No local report state changes for Mute, Warn or
                // Remove.
                showingSanctionModal = false;
                return true;
            }
            // Cancel
            if (mouseX >= x + 148 && mouseX <= x + 264 && mouseY >= btnY && mouseY <= btnY + 20) {
                showingSanctionModal = false;
                return true;
            }
            return true;
        }

        // Header filters
        int tabY = cardY + 4;
        // Each filter tab resets selection and scroll, so the new list starts at its first entry
        // and top.
        if (mouseX >= cardX + 150 && mouseX <= cardX + 196 && mouseY >= tabY && mouseY <= tabY + 16) {
            filterMode = 0; selectedIndex = 0; evidenceScroll = 0; return true;
        }
        if (mouseX >= cardX + 200 && mouseX <= cardX + 252 && mouseY >= tabY && mouseY <= tabY + 16) {
            filterMode = 1; selectedIndex = 0; evidenceScroll = 0; return true;
        }
        if (mouseX >= cardX + 256 && mouseX <= cardX + 292 && mouseY >= tabY && mouseY <= tabY + 16) {
            filterMode = 2; selectedIndex = 0; evidenceScroll = 0; return true;
        }
        if (mouseX >= cardX + cardW - 100 && mouseX <= cardX + cardW - 54 && mouseY >= tabY && mouseY <= tabY + 16) {
            // Asks the server for reports. This screen's own allReports copy is not changed by
            // this call.
            ClientChatNetwork.requestReports(); // Refreshes
            return true;
        }
        if (mouseX >= cardX + cardW - 50 && mouseX <= cardX + cardW - 8 && mouseY >= tabY && mouseY <= tabY + 16) {
            method_25419();
            return true;
        }

        // Action buttons (in card)
        List<ServerData.ReportEntry> reports = filteredReports();
        // With no reports, the click is consumed without further hit tests.
        if (reports.isEmpty()) return true;
        // Only the upper bound is checked, because the shown code never makes selectedIndex
        // negative.
        if (selectedIndex >= reports.size()) selectedIndex = 0;
        ServerData.ReportEntry report = reports.get(selectedIndex);

        int boxX = cardX + 12;
        int boxY = cardY + 32;
        int boxW = cardW - 24;
        int boxH = cardH - 64;
        int btnAreaY = boxY + boxH - 52;
        int btnW = (boxW - 28) / 2;
        int btnH = 22;

        // 1. Mute
        if (!report.resolved && mouseX >= boxX + 8 && mouseX <= boxX + 8 + btnW && mouseY >= btnAreaY && mouseY <= btnAreaY + btnH) {
            sanctionAction = "Mute";
            modalTargetMessageId = report.messageId;
            modalTargetSenderId = report.senderId;
            modalSenderName = report.senderName;
            // Mute's fallback reason is "Spam / Harassment" when the report note is null or blank.
            modalInputReason = (report.note == null || report.note.isBlank()) ? "Spam / Harassment" : report.note;
            showingSanctionModal = true;
            return true;
        }
        // 2. Warn
        if (!report.resolved && mouseX >= boxX + 16 + btnW && mouseX <= boxX + 16 + btnW * 2 && mouseY >= btnAreaY && mouseY <= btnAreaY + btnH) {
            sanctionAction = "Warn";
            modalTargetMessageId = report.messageId;
            modalTargetSenderId = report.senderId;
            modalSenderName = report.senderName;
            // Warn uses its own fallback reason, "Staff warning".
            modalInputReason = (report.note == null || report.note.isBlank()) ? "Staff warning" : report.note;
            showingSanctionModal = true;
            return true;
        }
        // 3. Remove
        if (!report.messageRemoved && mouseX >= boxX + 8 && mouseX <= boxX + 8 + btnW && mouseY >= btnAreaY + 26 && mouseY <= btnAreaY + 26 + btnH) {
            sanctionAction = "Remove";
            modalTargetMessageId = report.messageId;
            modalTargetSenderId = report.senderId;
            modalSenderName = report.senderName;
            // A fixed reason that is only displayed in the modal.
            modalInputReason = "Violates server rules";
            showingSanctionModal = true;
            return true;
        }
        // 4. Resolve
        if (mouseX >= boxX + 16 + btnW && mouseX <= boxX + 16 + btnW * 2 && mouseY >= btnAreaY + 26 && mouseY <= btnAreaY + 26 + btnH) {
            // Resolve uses report.id rather than messageId and sends without confirmation.
            ClientChatNetwork.sendCommand("/newchat resolve " + report.id);
            // Marks the shared entry locally. Under the Open filter it drops out of the next list,
            // so the same index shows the following report, or the draw clamp moves it back to 0.
            report.resolved = true; // optimistic update
            return true;
        }

        // Nav arrows
        if (reports.size() > 1) {
            if (mouseX >= cardX + 70 && mouseX <= cardX + 92 && mouseY >= cardY + cardH - 22 && mouseY <= cardY + cardH - 6) {
                // The arrows clamp at both ends instead of wrapping, and each move resets evidence
                // scroll.
                selectedIndex = Math.max(0, selectedIndex - 1);
                evidenceScroll = 0;
                return true;
            }
            if (mouseX >= cardX + 96 && mouseX <= cardX + 118 && mouseY >= cardY + cardH - 22 && mouseY <= cardY + cardH - 6) {
                selectedIndex = Math.min(reports.size() - 1, selectedIndex + 1);
                evidenceScroll = 0;
                return true;
            }
        }

        return super.method_25402(event, doubleClick);
    }

    private static String safe(String s) {
        // Lets display strings be concatenated without showing "null".
        return s == null ? "" : s;
    }

    @Override
    public boolean method_25404(class_11908 event) {
        int keyCode = event.comp_4795();
        // Escape first closes an open modal, and only a second press closes the screen.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            if (showingSanctionModal) {
                showingSanctionModal = false;
                return true;
            }
            method_25419();
            return true;
        }
        return super.method_25404(event);
    }
}
