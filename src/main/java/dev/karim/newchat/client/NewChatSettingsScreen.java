/*
 * Presents a tabbed settings panel whose buttons edit the chat profile in place and store each
 * change as soon as it is made. The layout is built in a fixed 540 by 270 logical space. Init
 * computes a scale and offset that fit this space into the window, render applies that transform,
 * and every mouse handler maps raw coordinates back into it before the widgets see them. Each
 * button action changes a profile field, then saves and rebuilds all widgets, so labels always
 * show current values. A reset flag swaps the widgets for a hand-drawn confirmation dialog whose
 * clicks are handled directly.
 */
package dev.karim.newchat.client;

import dev.karim.newchat.server.ChatMessage;

import java.util.Locale;

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_320;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_4068;
import net.minecraft.class_408;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7919;

import org.joml.Matrix3x2fStack;

/**
 * Geometry constants are repeated across init, render, the dialog drawing and the click handler. A
 * change to one copy (540, 270, the swatch row, the dialog box) must be made in all of them.
 */
public final class NewChatSettingsScreen extends class_437 {
    /**
     * Screen reopened by close; when null, close opens a new NewChatScreen instead.
     */
    private final class_437 parent;
    /**
     * Profile taken from ClientChatState when the screen is constructed. Every button writes
     * straight into this object, and save() persists it.
     */
    private final ClientChatState.Profile p;
    /**
     * Init treats any value other than 0 to 3 as the Accessibility tab, because that tab is the
     * final else branch.
     */
    private int currentTab = 0; // 0: Appearance, 1: Chat, 2: Notifications, 3: Screenshots, 4: Accessibility
    /**
     * While true, init adds no widgets, render draws the confirmation dialog, and mouse clicks are
     * consumed by the dialog logic.
     */
    private boolean showResetConfirm = false;

    /**
     * Preset ids, index-aligned with THEME_NAMES. The id is passed to applyThemePreset and
     * compared case-insensitively with the profile's current preset.
     */
    private static final String[] THEMES = {
            "VANILLA_RETRO", "VANILLA_PLUS", "FROSTED_GLASS", "MIDNIGHT_OLED", "DISCORD_DARK"
    };
    private static final String[] THEME_NAMES = {
            "Vanilla", "Vanilla+", "Frosted", "OLED", "Discord"
    };
    /**
     * Accent hex strings, index-aligned with SWATCH_NAMES. They are stored verbatim in the
     * profile's accentColor field.
     */
    private static final String[] SWATCH_COLORS = {
            "#B878F5", "#5865F2", "#00D2D3", "#2ECC71", "#FF4757", "#FFAA00", "#FFFFFF"
    };
    private static final String[] SWATCH_NAMES = {
            "Lavender", "Blurple", "Cyan", "Emerald", "Ruby", "Gold", "Snow"
    };

    /**
     * Set in init and read by render and every mouse handler. Screen x equals screenOffsetX +
     * logical x * screenScale, so logical x equals (screen x - offset) / scale.
     */
    private float screenScale = 1.0F;
    private int screenOffsetX = 0;
    private int screenOffsetY = 0;

    /**
     * The title is a literal text. The profile is read once here, so all later edits go to that
     * same object.
     */
    public NewChatSettingsScreen(class_437 parent) {
        super(class_2561.method_43470("NewChat Settings & Customization"));
        this.parent = parent;
        this.p = ClientChatState.profile();
    }

    /**
     * Builds the widgets for the current tab. It is called again after every change, through
     * saveAndRebuild or a tab click, and each rebuild clears existing children first so buttons
     * never pile up.
     */
    @Override
    protected void method_25426() {
        // The reset button has already cleared the widgets, so an early return leaves the dialog
        // with no buttons behind it.
        if (showResetConfirm) {
            return;
        }
        this.method_37067();

        int baseW = 540;
        int baseH = 270;
        // Shrinks but never enlarges the panel, keeping 6 px of margin per side. In a 400x300
        // window: min((400-12)/540, (300-12)/270) = min(0.7185, 1.0667) = 0.7185.
        screenScale = Math.min(1.0F, Math.min((float)(this.field_22789 - 12) / baseW, (float)(this.field_22790 - 12) / baseH));
        // Centres the scaled panel. Continuing the example, (400 - 540*0.7185)/2 = 6 and (300 -
        // 270*0.7185)/2 = 53.
        screenOffsetX = (int)((this.field_22789 - (baseW * screenScale)) / 2.0F);
        screenOffsetY = (int)((this.field_22790 - (baseH * screenScale)) / 2.0F);

        // Every widget position below is in logical panel units with the origin at the panel's
        // top-left. Render's matrix transform places them on screen.
        int panelW = baseW;
        int panelH = baseH;

        int left = 0;
        int top = 0;

        // Header Tabs
        int tabY = top + 26;
        // Tabs step by 61 px from x = 14, giving 14, 75, 136, 197 and 258. The last tab ends at
        // 316, which is where render draws the divider.
        int tabW = 58;
        int tabSpacing = 3;
        int tabStartX = left + 14;

        String[] tabNames = {"Look", "Chat", "Notifs", "Shots", "Access"};

        // The loop bound of 5 must match the length of the name array.
        for (int i = 0; i < 5; i++) {
            // A copy of the loop index, captured by the click lambda, because the loop variable
            // itself cannot be captured.
            int t = i;
            boolean active = currentTab == t;
            // The § codes colour the active tab label light purple and the others grey.
            String tabLabel = (active ? "§d" : "§7") + tabNames[i];
            // A tab click only changes currentTab and rebuilds. It saves nothing, so no profile
            // data changes.
            this.method_37063(class_4185.method_46430(class_2561.method_43470(tabLabel), b -> {
                currentTab = t;
                playClickSound();
                this.method_37067();
                this.method_25426();
            }).method_46434(tabStartX + i * (tabW + tabSpacing), tabY, tabW, 18).method_46431());
        }

        int contentY = tabY + 24;
        int buttonH = 20;
        int col1X = left + 14;
        int col2X = left + 160;
        int colW = 142;
        int itemSpacing = 22;

        if (currentTab == 0) {
            // Appearance Tab
            // Theme selection presets
            int themeW = 56;
            // Theme buttons are 56 wide on a 59 px step, so the fifth starts at 250 and ends at
            // 306.
            for (int i = 0; i < THEMES.length; i++) {
                String preset = THEMES[i];
                // The compare is case-insensitive, so a preset stored in lower case still gets the
                // ▶ marker.
                boolean active = preset.equalsIgnoreCase(p.themePreset);
                String label = (active ? "▶ " : "") + THEME_NAMES[i];
                this.method_37063(class_4185.method_46430(class_2561.method_43470(label), b -> {
                    // applyThemePreset decides which fields the preset changes. Afterwards
                    // saveAndRebuild persists the profile and redraws the markers.
                    p.applyThemePreset(preset);
                    playClickSound();
                    saveAndRebuild();
                }).method_46434(col1X + i * (themeW + 3), contentY, themeW, 18).method_46431());
            }

            // Draw Accent Color Swatch selection buttons
            int swatchW = 38;
            int swatchSpacing = 3;
            // At most seven swatches fit the 41 px step: the last starts at 14 + 6*41 = 260 and
            // ends at 298.
            for (int i = 0; i < Math.min(7, SWATCH_COLORS.length); i++) {
                String hex = SWATCH_COLORS[i];
                boolean active = hex.equalsIgnoreCase(p.accentColor);
                // The label is cut to four characters, so "Lavender" becomes "Lave". Render's
                // hover tooltip shows the full name and hex value.
                String label = (active ? "● " : "") + SWATCH_NAMES[i].substring(0, Math.min(4, SWATCH_NAMES[i].length()));
                this.method_37063(class_4185.method_46430(class_2561.method_43470(label), b -> {
                    p.accentColor = hex;
                    // Picking a swatch, or changing opacity, sheen or blur below, marks the preset
                    // as CUSTOM. This shows the profile no longer matches a named theme.
                    p.themePreset = "CUSTOM";
                    playClickSound();
                    saveAndRebuild();
                }).method_46434(col1X + i * (swatchW + swatchSpacing), contentY + itemSpacing, swatchW, 18).method_46431());
            }

            // Sliders / cyclic buttons
            this.method_37063(class_4185.method_46430(class_2561.method_43470("Opacity: " + Math.round(p.opacity * 100) + "%"), b -> {
                // Opacity rises by 0.10 per click and wraps to 0.40 once it would pass 1.00. For
                // example 0.90 gives 1.00, and the next click gives 1.10, which wraps to 0.40.
                p.opacity = stepFloat(p.opacity, 0.10F, 0.40F, 1.00F);
                p.themePreset = "CUSTOM";
                playClickSound();
                saveAndRebuild();
            }).method_46434(col1X, contentY + itemSpacing * 2, colW, buttonH).method_46431());

            this.method_37063(class_4185.method_46430(class_2561.method_43470("Glass Sheen: " + onOff(p.glassSheen)), b -> {
                p.glassSheen = !p.glassSheen;
                p.themePreset = "CUSTOM";
                playClickSound();
                saveAndRebuild();
            }).method_46434(col2X, contentY + itemSpacing * 2, colW, buttonH).method_46431());

            this.method_37063(class_4185.method_46430(class_2561.method_43470("Blur: " + Math.round(p.blurIntensity * 100) + "%"), b -> {
                // Blur cycles 0, 25, 50, 75, 100 percent. From 1.00, 1.25 exceeds the maximum and
                // returns to 0.00.
                p.blurIntensity = stepFloat(p.blurIntensity, 0.25F, 0.00F, 1.00F);
                p.themePreset = "CUSTOM";
                playClickSound();
                saveAndRebuild();
            }).method_46434(col1X, contentY + itemSpacing * 3, colW, buttonH).method_46431());

        } else if (currentTab == 1) {
            // Chat Style Tab
            this.method_37063(class_4185.method_46430(class_2561.method_43470("Text Scale: " + String.format(Locale.ROOT, "%.2fx", p.textScale)), b -> {
                // Text scale steps by 0.05 from 0.85 to 1.30. From 1.30 it wraps to 0.85. The same
                // field is also edited from the Accessibility tab.
                p.textScale = stepFloat(p.textScale, 0.05F, 0.85F, 1.30F);
                playClickSound();
                saveAndRebuild();
            }).method_46434(col1X, contentY, colW, buttonH).method_46431());

            this.method_37063(class_4185.method_46430(class_2561.method_43470("Line Spacing: +" + p.lineSpacing + "px"), b -> {
                // Cycles 0, 1, 2, 3, 4, 6, then back to 0. A stored value outside the list, such
                // as 5, jumps to 0.
                p.lineSpacing = cycleInt(p.lineSpacing, new int[]{0, 1, 2, 3, 4, 6});
                playClickSound();
                saveAndRebuild();
            }).method_46434(col2X, contentY, colW, buttonH).method_46431());

            // Each boolean toggle follows the same pattern: flip the field, click, then save and
            // rebuild so the On/Off label refreshes.
            this.method_37063(class_4185.method_46430(class_2561.method_43470("Cozy Grouping: " + onOff(p.authorGrouping)), b -> {
                p.authorGrouping = !p.authorGrouping;
                playClickSound();
                saveAndRebuild();
            }).method_46434(col1X, contentY + itemSpacing, colW, buttonH).method_46431());

            this.method_37063(class_4185.method_46430(class_2561.method_43470("Timestamps: " + onOff(p.timestamps)), b -> {
                p.timestamps = !p.timestamps;
                playClickSound();
                saveAndRebuild();
            }).method_46434(col2X, contentY + itemSpacing, colW, buttonH).method_46431());

            this.method_37063(class_4185.method_46430(class_2561.method_43470("Compact Chat: " + onOff(p.compact)), b -> {
                p.compact = !p.compact;
                playClickSound();
                saveAndRebuild();
            }).method_46434(col1X, contentY + itemSpacing * 2, colW, buttonH).method_46431());

            this.method_37063(class_4185.method_46430(class_2561.method_43470("Curved Replies: " + onOff(p.curvedReplies)), b -> {
                p.curvedReplies = !p.curvedReplies;
                playClickSound();
                saveAndRebuild();
            }).method_46434(col2X, contentY + itemSpacing * 2, colW, buttonH).method_46431());

            this.method_37063(class_4185.method_46430(class_2561.method_43470("Hover Actions: " + onOff(p.hoverActions)), b -> {
                p.hoverActions = !p.hoverActions;
                playClickSound();
                saveAndRebuild();
            }).method_46434(col1X, contentY + itemSpacing * 3, colW, buttonH).method_46431());

            this.method_37063(class_4185.method_46430(class_2561.method_43470("Avatars: " + onOff(p.showAvatars)), b -> {
                p.showAvatars = !p.showAvatars;
                playClickSound();
                saveAndRebuild();
            }).method_46434(col2X, contentY + itemSpacing * 3, colW, buttonH).method_46431());

            this.method_37063(class_4185.method_46430(class_2561.method_43470("Vanilla Override: " + onOff(p.overrideVanillaChat)), b -> {
                p.overrideVanillaChat = !p.overrideVanillaChat;
                playClickSound();
                saveAndRebuild();
            }).method_46434(col1X, contentY + itemSpacing * 4, colW, buttonH).method_46436(class_7919.method_47407(class_2561.method_43470("When ON, pressing T opens NewChat (hold Shift+T for vanilla). When OFF, pressing T opens standard Minecraft chat."))).method_46431());

            this.method_37063(class_4185.method_46430(class_2561.method_43470("Open Vanilla Chat 💬"), b -> {
                // Opens the game's chat screen with empty text. No sound is played and nothing is
                // saved.
                if (this.field_22787 != null) {
                    this.field_22787.method_1507(new class_408("", false));
                }
            }).method_46434(col2X, contentY + itemSpacing * 4, colW, buttonH).method_46431());

            // Voice Chat / Voice Messages status
            boolean hasSVC = VoiceChatIntegration.isSimpleVoiceChatInstalled();
            // Both integration checks are read once per rebuild. The label shows vmEnabled, and
            // the button itself only flips forceVoiceMessages, so the label reflects whatever
            // VoiceChatIntegration reports after the save.
            boolean vmEnabled = VoiceChatIntegration.isVoiceMessagesEnabled();
            String vmLabel = "Voice Msgs: " + (vmEnabled ? "§aEnabled" : "§cDisabled");
            this.method_37063(class_4185.method_46430(class_2561.method_43470(vmLabel), b -> {
                p.forceVoiceMessages = !p.forceVoiceMessages;
                playClickSound();
                saveAndRebuild();
            }).method_46436(class_7919.method_47407(class_2561.method_43470(
                    hasSVC ? "Voice messages are active via Simple Voice Chat integration. Click to toggle manual override."
                    : (p.forceVoiceMessages ? "Manual Voice Message override is ACTIVE. Install Simple Voice Chat for automatic detection."
                    : "Install Simple Voice Chat or click here to enable voice message recording.")))).method_46434(col1X, contentY + itemSpacing * 5, colW, buttonH).method_46431());

            String svcStatus = hasSVC ? "§aVoice Chat: Loaded" : "§7Voice Chat: Not Found";
            // Status display only; clicking it just plays the click sound.
            this.method_37063(class_4185.method_46430(class_2561.method_43470(svcStatus), b -> {
                playClickSound();
            }).method_46436(class_7919.method_47407(class_2561.method_43470(
                    hasSVC ? "Simple Voice Chat mod ('voicechat') was detected! Voice message recording & playback are enabled."
                    : "Simple Voice Chat mod is not installed. You can still force-enable voice messages using the left button."))).method_46434(col2X, contentY + itemSpacing * 5, colW, buttonH).method_46431());

        } else if (currentTab == 2) {
            // Notifications Tab
            this.method_37063(class_4185.method_46430(class_2561.method_43470("Mentions: " + p.mentionMode), b -> {
                // The local copy shadows the field and refers to the same profile, so the switch
                // and the assignment act on the stored object.
                ClientChatState.Profile p = this.p;
                String nextMode;
                // Cycles ALL, FRIENDS_ONLY, SILENT. Any other value, including an unknown one,
                // moves to ALL.
                switch (p.mentionMode) {
                    case "ALL" -> nextMode = "FRIENDS_ONLY";
                    case "FRIENDS_ONLY" -> nextMode = "SILENT";
                    default -> nextMode = "ALL";
                }
                p.mentionMode = nextMode;
                playClickSound();
                saveAndRebuild();
            }).method_46434(col1X, contentY, colW, buttonH).method_46431());

            this.method_37063(class_4185.method_46430(class_2561.method_43470("Volume: " + Math.round(p.mentionVolume * 100) + "%"), b -> {
                // Volume steps 25, 50, 75, 100 percent, then wraps from 1.00 to 0.25, so it never
                // reaches zero through this button.
                p.mentionVolume = stepFloat(p.mentionVolume, 0.25F, 0.25F, 1.00F);
                playClickSound();
                saveAndRebuild();
            }).method_46434(col2X, contentY, colW, buttonH).method_46431());

            this.method_37063(class_4185.method_46430(class_2561.method_43470("UI Sounds: " + onOff(p.soundEffects)), b -> {
                p.soundEffects = !p.soundEffects;
                playClickSound();
                saveAndRebuild();
            }).method_46434(col1X, contentY + itemSpacing, colW, buttonH).method_46431());

            this.method_37063(class_4185.method_46430(class_2561.method_43470("UI Volume: " + Math.round(p.soundVolume * 100) + "%"), b -> {
                p.soundVolume = stepFloat(p.soundVolume, 0.25F, 0.25F, 1.00F);
                playClickSound();
                saveAndRebuild();
            }).method_46434(col2X, contentY + itemSpacing, colW, buttonH).method_46431());

            // Unrecognised style ids are shown as Cozy Chimes.
            String styleLabel;
            switch (p.soundStyle) {
                case "COZY_CHIMES" -> styleLabel = "Cozy Chimes";
                case "WARM_WOOD" -> styleLabel = "Warm Wood";
                case "GENTLE_MINIMAL" -> styleLabel = "Gentle Minimal";
                default -> styleLabel = "Cozy Chimes";
            }
            this.method_37063(class_4185.method_46430(class_2561.method_43470("Sound Style: " + styleLabel), b -> {
                ClientChatState.Profile p = this.p;
                String nextStyle;
                switch (p.soundStyle) {
                    case "COZY_CHIMES" -> nextStyle = "WARM_WOOD";
                    case "WARM_WOOD" -> nextStyle = "GENTLE_MINIMAL";
                    default -> nextStyle = "COZY_CHIMES";
                }
                p.soundStyle = nextStyle;
                playClickSound();
                saveAndRebuild();
            }).method_46434(col1X, contentY + itemSpacing * 2, colW, buttonH).method_46431());

            // Plays the mention sound directly, with no click sound, and changes no settings.
            this.method_37063(class_4185.method_46430(class_2561.method_43470("Test Sound 🔔"), b -> {
                ChatSounds.playMention();
            }).method_46434(col2X, contentY + itemSpacing * 2, colW, buttonH).method_46431());

            this.method_37063(class_4185.method_46430(class_2561.method_43470("Pill Badges: " + onOff(p.showBadges)), b -> {
                p.showBadges = !p.showBadges;
                playClickSound();
                saveAndRebuild();
            }).method_46434(col1X, contentY + itemSpacing * 3, colW, buttonH).method_46431());

            this.method_37063(class_4185.method_46430(class_2561.method_43470("Hide Public: " + onOff(p.hidePublic)), b -> {
                p.hidePublic = !p.hidePublic;
                playClickSound();
                saveAndRebuild();
            }).method_46434(col2X, contentY + itemSpacing * 3, colW, buttonH).method_46431());

            // Underscores become spaces for display. The cycle is NEW_MESSAGES_ONLY, ALWAYS,
            // ONLY_WHEN_OPEN, and any other value restarts at NEW_MESSAGES_ONLY.
            this.method_37063(class_4185.method_46430(class_2561.method_43470("Visibility: " + p.visibility.replace('_', ' ')), b -> {
                ClientChatState.Profile p = this.p;
                String nextVisibility;
                switch (p.visibility) {
                    case "NEW_MESSAGES_ONLY" -> nextVisibility = "ALWAYS";
                    case "ALWAYS" -> nextVisibility = "ONLY_WHEN_OPEN";
                    default -> nextVisibility = "NEW_MESSAGES_ONLY";
                }
                p.visibility = nextVisibility;
                playClickSound();
                saveAndRebuild();
            }).method_46434(col1X, contentY + itemSpacing * 4, colW * 2 + 10, buttonH).method_46431());

            this.method_37063(class_4185.method_46430(class_2561.method_43470("Typing Clicker: " + onOff(p.typingSounds)), b -> {
                p.typingSounds = !p.typingSounds;
                playClickSound();
                saveAndRebuild();
            }).method_46434(col1X, contentY + itemSpacing * 5, colW, buttonH).method_46431());

            this.method_37063(class_4185.method_46430(class_2561.method_43470("Typing Vol: " + Math.round(p.typingVolume * 100) + "%"), b -> {
                p.typingVolume = stepFloat(p.typingVolume, 0.25F, 0.25F, 1.00F);
                // The typing sound plays in place of the click sound so the new volume can be
                // heard at once.
                ChatSounds.playTyping(97); // test sound 'a'
                saveAndRebuild();
            }).method_46434(col2X, contentY + itemSpacing * 5, colW, buttonH).method_46431());

        } else if (currentTab == 3) {
            // Screenshots Tab
            this.method_37063(class_4185.method_46430(class_2561.method_43470("Spoiler Default: " + onOff(p.spoilerByDefault)), b -> {
                p.spoilerByDefault = !p.spoilerByDefault;
                playClickSound();
                saveAndRebuild();
            }).method_46434(col1X, contentY, colW, buttonH).method_46431());

            // The label is informational; the click only plays a sound.
            this.method_37063(class_4185.method_46430(class_2561.method_43470("Clean GUI: Hotkey P"), b -> {
                playClickSound();
            }).method_46434(col2X, contentY, colW, buttonH).method_46431());

            // This screen is passed as the parent, so the gallery can return here.
            this.method_37063(class_4185.method_46430(class_2561.method_43470("📷 Recent Gallery"), b -> {
                playClickSound();
                if (this.field_22787 != null) {
                    this.field_22787.method_1507(new RecentScreenshotPickerScreen(this));
                }
            }).method_46434(col1X, contentY + itemSpacing, colW * 2 + 4, buttonH).method_46431());

            // The button's action is empty; it only displays the fixed text.
            this.method_37063(class_4185.method_46430(class_2561.method_43470("Upload Cooldown: 15s"), b -> {
            }).method_46434(col1X, contentY + itemSpacing * 2, colW * 2 + 4, buttonH).method_46431());

        } else {
            // Accessibility Tab
            this.method_37063(class_4185.method_46430(class_2561.method_43470("Reduce Motion: " + onOff(p.reduceMotion)), b -> {
                p.reduceMotion = !p.reduceMotion;
                // Smooth animations are kept as the inverse of reduce motion, so the two fields
                // never agree.
                p.smoothAnimations = !p.reduceMotion;
                playClickSound();
                saveAndRebuild();
            }).method_46434(col1X, contentY, colW, buttonH).method_46431());

            this.method_37063(class_4185.method_46430(class_2561.method_43470("High Contrast: " + onOff(p.highContrastBorders)), b -> {
                p.highContrastBorders = !p.highContrastBorders;
                playClickSound();
                saveAndRebuild();
            }).method_46434(col2X, contentY, colW, buttonH).method_46431());

            this.method_37063(class_4185.method_46430(class_2561.method_43470("Text Scale: " + String.format(Locale.ROOT, "%.2fx", p.textScale)), b -> {
                p.textScale = stepFloat(p.textScale, 0.05F, 0.85F, 1.30F);
                playClickSound();
                saveAndRebuild();
            }).method_46434(col1X, contentY + itemSpacing, colW, buttonH).method_46431());

            // A fade of 0 seconds is labelled "Always"; any other value is shown in seconds.
            String fadeLabel = p.fadeSeconds == 0 ? "Always" : p.fadeSeconds + "s";
            this.method_37063(class_4185.method_46430(class_2561.method_43470("HUD Fade: " + fadeLabel), b -> {
                // Cycles 0, 5, 10, 15, 20, 30. Any value not in the list jumps to 0.
                p.fadeSeconds = cycleInt(p.fadeSeconds, new int[]{0, 5, 10, 15, 20, 30});
                playClickSound();
                saveAndRebuild();
            }).method_46434(col2X, contentY + itemSpacing, colW, buttonH).method_46431());

            // Null is treated as BOTTOM_LEFT, and stored values are upper-cased, so both the label
            // switch and the cycle below are case-insensitive.
            String currentPos = p.hudPosition == null ? "BOTTOM_LEFT" : p.hudPosition.toUpperCase(Locale.ROOT);
            String posLabel;
            switch (currentPos) {
                case "BOTTOM_LEFT" -> posLabel = "Bottom-Left";
                case "TOP_LEFT" -> posLabel = "Top-Left";
                case "TOP_RIGHT" -> posLabel = "Top-Right";
                case "BOTTOM_RIGHT" -> posLabel = "Bottom-Right";
                case "ATTACHED_TO_CHAT" -> posLabel = "Attached";
                default -> posLabel = "Bottom-Left";
            }
            this.method_37063(class_4185.method_46430(class_2561.method_43470("HUD Pos: " + posLabel), b -> {
                ClientChatState.Profile p = this.p;
                String nextPos;
                // The lambda switches on currentPos captured at build time, not on the field. This
                // stays correct because every click rebuilds the button from the updated value.
                switch (currentPos) {
                    case "BOTTOM_LEFT" -> nextPos = "TOP_LEFT";
                    case "TOP_LEFT" -> nextPos = "TOP_RIGHT";
                    case "TOP_RIGHT" -> nextPos = "BOTTOM_RIGHT";
                    case "BOTTOM_RIGHT" -> nextPos = "ATTACHED_TO_CHAT";
                    default -> nextPos = "BOTTOM_LEFT";
                }
                p.hudPosition = nextPos;
                playClickSound();
                saveAndRebuild();
            }).method_46436(class_7919.method_47407(class_2561.method_43470("Controls screen placement of the closed HUD: Bottom-Left, Top-Left (RPG/FPS style), Top-Right (Toast feed), Bottom-Right (Streamer), or Attached to chat window.")))
                    .method_46434(col1X, contentY + itemSpacing * 2, colW, buttonH).method_46431());

            // Same rule as the position: null becomes GLASS_CARDS, and the captured upper-cased
            // value drives the cycle of four styles.
            String currentStyle = p.hudStyle == null ? "GLASS_CARDS" : p.hudStyle.toUpperCase(Locale.ROOT);
            String styleLabel;
            switch (currentStyle) {
                case "GLASS_CARDS" -> styleLabel = "Glass Cards";
                case "CLASSIC_BOX" -> styleLabel = "Classic Box";
                case "MINIMAL_TEXT" -> styleLabel = "Minimal Text";
                case "COMPACT_PILL" -> styleLabel = "Compact Pill";
                default -> styleLabel = "Glass Cards";
            }
            this.method_37063(class_4185.method_46430(class_2561.method_43470("HUD Style: " + styleLabel), b -> {
                ClientChatState.Profile p = this.p;
                String nextStyle;
                switch (currentStyle) {
                    case "GLASS_CARDS" -> nextStyle = "CLASSIC_BOX";
                    case "CLASSIC_BOX" -> nextStyle = "MINIMAL_TEXT";
                    case "MINIMAL_TEXT" -> nextStyle = "COMPACT_PILL";
                    default -> nextStyle = "GLASS_CARDS";
                }
                p.hudStyle = nextStyle;
                playClickSound();
                saveAndRebuild();
            }).method_46436(class_7919.method_47407(class_2561.method_43470("Visual style: Glass Cards (frosted floating cards), Classic Box (unified backdrop), Minimal Text (clean text, no card clutter), or Compact Pill (rounded capsule badges).")))
                    .method_46434(col2X, contentY + itemSpacing * 2, colW, buttonH).method_46431());

            this.method_37063(class_4185.method_46430(class_2561.method_43470("✨ Test HUD Preview (" + posLabel + " · " + styleLabel + ")"), b -> {
                playClickSound();
                // The session may be absent, in which case the preview is sent as "preview" /
                // "You".
                class_320 user = class_310.method_1551().method_1548();

                String senderId = user != null ? user.method_44717().toString() : "preview";
                String senderName = user != null ? user.method_1676() : "You";
                // The id carries the current time in milliseconds, so repeated previews get
                // distinct ids. The channel argument is "public", and the timestamp is the same
                // clock read again.
                ChatMessage previewMsg = new ChatMessage("preview-" + System.currentTimeMillis(), "public", senderId, senderName, "Testing " + styleLabel + " mode at " + posLabel + "! ✨", System.currentTimeMillis());
                previewMsg.roleColor = p.accentColor;
                ClientChatState.acceptLocalMessage(previewMsg);

                // Closing returns to the parent screen, so the preview can be seen as soon as the
                // menu is gone.
                this.method_25419();
            }).method_46436(class_7919.method_47407(class_2561.method_43470("Dispatches a live preview notification and closes the settings menu so you can view it immediately!")))
                    .method_46434(col1X, contentY + itemSpacing * 3, colW * 2 + 4, buttonH).method_46431());

            // Null becomes AUTO. The cycle runs AUTO, AZERTY, QWERTZ, QWERTY, then back to AUTO.
            String curKb = p.keyboardLayout == null ? "AUTO" : p.keyboardLayout.toUpperCase(Locale.ROOT);
            String kbLabel;
            switch (curKb) {
                case "AUTO" -> kbLabel = "Auto (OS Layout)";
                case "QWERTY" -> kbLabel = "QWERTY (US/UK)";
                case "AZERTY" -> kbLabel = "AZERTY (FR/BE)";
                case "QWERTZ" -> kbLabel = "QWERTZ (DE/CH)";
                default -> kbLabel = "Auto (OS Layout)";
            }
            this.method_37063(class_4185.method_46430(class_2561.method_43470("Keyboard: " + kbLabel), b -> {
                ClientChatState.Profile p = this.p;
                String nextLayout;
                switch (curKb) {
                    case "AUTO" -> nextLayout = "AZERTY";
                    case "AZERTY" -> nextLayout = "QWERTZ";
                    case "QWERTZ" -> nextLayout = "QWERTY";
                    default -> nextLayout = "AUTO";
                }
                p.keyboardLayout = nextLayout;
                playClickSound();
                saveAndRebuild();
            }).method_46436(class_7919.method_47407(class_2561.method_43470("Keyboard layout for shortcuts (Ctrl+A, Ctrl+C, Ctrl+V, etc.): Auto automatically queries your active keyboard layout from GLFW.")))
                    .method_46434(col1X, contentY + itemSpacing * 4, colW * 2 + 4, buttonH).method_46431());
        }

        // Reset Defaults button widget
        int btnW = 92;
        // Both footer buttons sit at y = 270 - 24 = 246. Done is right-aligned at 540 - 92 - 14 =
        // 434.
        int bottomY = top + panelH - 24;
        // Clears every widget and sets the flag. Later rebuilds return early, so only the dialog
        // remains until Confirm or Cancel resets the flag.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Reset Defaults"), b -> {
            playClickSound();
            showResetConfirm = true;
            this.method_37067();
        }).method_46434(col1X, bottomY, btnW, 18).method_46431());

        // Done button widget
        this.method_37063(class_4185.method_46430(class_2561.method_43470("§a✔ Done"), b -> this.method_25419())
                .method_46434(left + panelW - btnW - 14, bottomY, btnW, 18).method_46431());
    }

    private void playClickSound() {
        ChatSounds.playClick();
    }

    /**
     * Order matters: the profile is saved before the widgets are cleared and rebuilt, so rebuilt
     * labels read the stored values. Because init returns early while the reset flag is set, the
     * flag must be cleared before this is called.
     */
    private void saveAndRebuild() {
        save();
        this.method_37067();
        this.method_25426();
    }

    /**
     * Always persists locally. Only hidePublic, compact, mentionMode and mentionVolume are also
     * sent to the server, and only when the network is available.
     */
    private void save() {
        ClientChatState.persist();
        // With no network, preferences stay local and nothing is sent.
        if (NewChatClient.networkAvailable()) {
            ClientChatNetwork.setPreferences(p.hidePublic, p.compact, p.mentionMode, p.mentionVolume);
        }
    }

    /**
     * Adds one step, rounds to hundredths so float error does not build up, and wraps to min past
     * max. Values below min are not clamped; they simply step upward.
     */
    private static float stepFloat(float current, float step, float min, float max) {
        float val = current + step;
        // Round to the nearest 2 decimal places
        val = (float) (Math.round(val * 100.0) / 100.0);
        // The 0.001 tolerance keeps a rounded value equal to max, such as 1.00, from being treated
        // as past it.
        if (val > max + 0.001F) {
            return min;
        }
        return val;
    }

    /**
     * Returns the entry after current, wrapping at the end. If current is missing from the list it
     * returns the first entry. The array must not be empty.
     */
    private static int cycleInt(int current, int[] values) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == current) {
                return values[(i + 1) % values.length];
            }
        }
        return values[0];
    }

    /**
     * The string form of cycleInt, matched case-insensitively. An unmatched value falls back to
     * the first entry.
     */
    private static String cycleString(String current, String[] values) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].equalsIgnoreCase(current)) {
                return values[(i + 1) % values.length];
            }
        }
        return values[0];
    }

    /**
     * Green "On" or red "Off", using § colour codes.
     */
    private static String onOff(boolean enabled) {
        return enabled ? "§aOn" : "§cOff";
    }

    /**
     * Draws the panel, the preview and the widgets in logical space under a translate-then-scale
     * transform. The full-window backdrop is drawn before the transform so it covers the whole
     * window.
     */
    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float partialTick) {
        g.method_25296(0, 0, this.field_22789, this.field_22790, 0xC0101010, 0xD0101010);

        // Mouse coordinates are mapped into logical space with the same formula the click handlers
        // use, so hover states line up with what is drawn.
        int scaledMouseX = (int) ((mouseX - screenOffsetX) / screenScale);
        int scaledMouseY = (int) ((mouseY - screenOffsetY) / screenScale);

        Matrix3x2fStack matrices = g.method_51448();
        // Translating before scaling makes logical (x, y) land at offset + (x, y) * scale. The
        // push must stay paired with the pop at the end of the method.
        matrices.pushMatrix();
        matrices.translate(screenOffsetX, screenOffsetY);
        matrices.scale(screenScale, screenScale);

        // Must equal init's 540 by 270 base size, or the drawn card and the widget layout drift
        // apart.
        int panelW = 540;
        int panelH = 270;
        int left = 0;
        int top = 0;

        // Draw a floating card with layered shadow outlines
        g.method_25294(left - 4, top - 3, left + panelW + 4, top + panelH + 5, 0x1A000000); // broad shadow
        g.method_25294(left - 2, top - 1, left + panelW + 2, top + panelH + 3, 0x35000000); // tight shadow
        // A colour value carries alpha in its top byte, so 0xEE draws a nearly opaque panel.
        int panelBg = 0xEE111422;
        g.method_25294(left, top, left + panelW, top + panelH, panelBg);

        // Panel Header gradient
        g.method_25296(left + 1, top + 1, left + panelW - 1, top + 45, 0x24FFFFFF, 0xFFFFFF);

        // Semi-transparent white frame / border top highlight
        g.method_25294(left + 1, top, left + panelW - 1, top + 1, 0xAAFFFFFF); // glossy top stroke
        g.method_25294(left + 2, top + 1, left + panelW - 2, top + 2, 0x35FFFFFF); // surface highlight
        g.method_25294(left, top + panelH - 1, left + panelW, top + panelH, 0xAA07080D); // dark bottom edge
        g.method_25294(left, top + 1, left + 1, top + panelH - 1, 0x44A0B4D0); // left rim
        g.method_25294(left + panelW - 1, top + 1, left + panelW, top + panelH - 1, 0x44A0B4D0); // right rim

        // Subtle accent glow on sidebar
        int accent = NewChatClient.parseHexColor(p.accentColor, 0xFFB878F5);
        // Keeps the accent's RGB and replaces its alpha with 0x35 for a faint glow beneath the
        // solid bar.
        g.method_25294(left + 1, top + 2, left + 6, top + panelH - 2, 0x35000000 | (accent & 0xFFFFFF)); // soft glow
        g.method_25294(left + 1, top + 3, left + 4, top + panelH - 3, accent); // solid accent bar

        // Inner highlight bar
        g.method_25294(left + 1, top + 5, left + 3, top + panelH - 5, 0xCCFFFFFF);

        // Title header
        g.method_51433(this.field_22793, "§d[⚙] §fNewChat Settings & Themes", left + 14, top + 10, 0xFFF3F1F7, true);

        // Draw center split border
        int divX = left + 316;
        // The divider sits at x 316, where the tab row ends. Buttons occupying both columns stop
        // short of it.
        g.method_25294(divX, top + 24, divX + 1, top + panelH - 30, 0x33FFFFFF);

        // Right Pane: Live Mock Preview Panel
        int previewX = divX + 10;
        int previewY = top + 26;
        int previewW = 194;
        int previewH = panelH - 60;
        // The preview spans x 326 to 520 and is 210 tall, using the right-hand pane.
        renderLivePreview(g, previewX, previewY, previewW, previewH, accent);

        // Footer hints
        g.method_51433(this.field_22793, "Theme: §b" + p.themePreset + "§r • 5 Categories", left + 114, top + panelH - 19, 0xFF8E8B99, false);

        // Draw button widgets with scaled mouse coordinates
        for (class_364 elt : this.method_25396()) {
            // Widgets are drawn here one by one with the scaled mouse position instead of the raw
            // one. Only children that can render are drawn.
            if (elt instanceof class_4068 renderable) {
                renderable.method_25394(g, scaledMouseX, scaledMouseY, partialTick);
            }
        }

        // Tooltip drawing for color swatches
        if (currentTab == 0 && !showResetConfirm) {
            // Recomputes the swatch row position: 26 + 24 + 22 = 72. It must match init's contentY
            // + itemSpacing for tab 0.
            int col1X = left + 14;
            int contentY = top + 26 + 24 + 22;
            int swatchW = 38;
            for (int i = 0; i < Math.min(7, SWATCH_COLORS.length); i++) {
                int swatchX = col1X + i * (swatchW + 3);
                // The hit test includes the edges and breaks on the first match, so at most one
                // tooltip is drawn per frame.
                if (scaledMouseX >= swatchX && scaledMouseX <= swatchX + swatchW &&
                        scaledMouseY >= contentY && scaledMouseY <= contentY + 18) {
                    g.method_51438(this.field_22793, class_2561.method_43470(SWATCH_NAMES[i] + " (" + SWATCH_COLORS[i] + ")"), scaledMouseX, scaledMouseY);
                    break;
                }
            }
        }

        // Draw Reset Defaults overlay
        if (showResetConfirm) {
            // Drawn last, inside the transform, so the dialog covers the panel and the buttons.
            renderResetConfirmModal(g, scaledMouseX, scaledMouseY);
        }

        // Restores the matrix pushed above. Without it the scale would carry over to later
        // drawing.
        matrices.popMatrix();
    }

    /**
     * Draws a mock chat panel from the current profile values (opacity, sheen, avatars, grouping,
     * accent), so changes show up on the next frame.
     */
    private void renderLivePreview(class_332 g, int x, int y, int w, int h, int accent) {
        class_310 mc = class_310.method_1551();

        g.method_51433(this.field_22793, "§d✦ LIVE PREVIEW ✦", x + (w - this.field_22793.method_1727("✦ LIVE PREVIEW ✦")) / 2, y - 12, 0xFFD8D6E0, false);

        // Alpha is opacity * 255 with a floor of 60. For example, opacity 0.20 gives 51, which is
        // raised to 60 so the mock panel stays visible.
        int a = Math.max(60, (int) (p.opacity * 255.0F));
        int bg = NewChatClient.getPanelColor(p, a);

        g.method_25294(x, y, x + w, y + h, bg);

        // Subtle Glass Top Shine
        int topTone = p.glassSheen ? 0xAAFFFFFF : 0x55FFFFFF;
        int topHighlight = p.glassSheen ? 0x30FFFFFF : 0x00000000;
        g.method_25294(x, y, x + w, y + 1, topTone);
        g.method_25294(x, y + 1, x + w, y + 2, topHighlight);

        // Bottom shadow rim
        g.method_25294(x, y + h - 1, x + w, y + h, 0x8807080D);
        g.method_25294(x, y, x + 1, y + h, 0x44FFFFFF);
        g.method_25294(x + w - 1, y, x + w, y + h, 0x44FFFFFF);

        // Accent sidebar indicator
        g.method_25294(x, y + 1, x + 2, y + h - 1, accent);

        // Preview Header
        int headerH = 16;
        // The header is 25 alpha steps more opaque than the body, capped at 255.
        int headerColor = NewChatClient.getPanelColor(p, Math.min(255, a + 25));
        g.method_25294(x, y, x + w, y + headerH, headerColor);
        g.method_25294(x, y + headerH, x + w, y + headerH + 1, 0x33FFFFFF);

        g.method_51433(mc.field_1772, "§f# general", x + 8, y + 4, 0xFFFFFFFF, false);

        // Message Rendering simulation
        int msgY = y + headerH + 8;

        // With avatars on, the body text is indented to 16 (6 + 8 px avatar + 2 gap). Without them
        // it starts at 6.
        if (p.showAvatars) {
            // Mock Avatar Square
            int avSize = 8;
            g.method_25294(x + 6, msgY + 1, x + 6 + avSize, msgY + 1 + avSize, accent);
            // Mock Nametag
            String mockUser = "§8[§dMod§8] §bNova";
            g.method_51433(mc.field_1772, mockUser, x + 6 + avSize + 2, msgY, 0xFFFFFFFF, false);
        } else {
            String mockUser = "§8[§dMod§8] §bNova";
            g.method_51433(mc.field_1772, mockUser, x + 6, msgY, 0xFFFFFFFF, false);
        }
        msgY += 12;

        // Sample message body
        String original = "Welcome to the update!";
        g.method_51433(mc.field_1772, "§7" + original, x + (p.showAvatars ? 16 : 6), msgY, 0xFFD8D6E0, false);

        // Cozy Message Grouping simulation
        msgY += 14;
        // Grouping on shows a follow-up line without the author name; off repeats the name,
        // showing how the two modes differ.
        String groupedMsg = p.authorGrouping ? "§7Themes update instantly." : "§bNova§7: Instant preview.";
        g.method_51433(mc.field_1772, groupedMsg, x + (p.showAvatars ? 16 : 6), msgY, 0xFFF3F1F7, false);

        // Reaction Pill simulation
        msgY += 16;
        int pillW = 28;
        int pillH = 10;
        int pillX = x + (p.showAvatars ? 16 : 6);
        // The pill fill keeps the accent's RGB at alpha 0x55. The four 1 px edges below use the
        // full accent colour.
        int pillBg = 0x55000000 | (accent & 0xFFFFFF);
        g.method_25294(pillX, msgY, pillX + pillW, msgY + pillH, pillBg);
        g.method_25294(pillX, msgY, pillX + pillW, msgY + 1, accent); // thin border
        g.method_25294(pillX, msgY + pillH - 1, pillX + pillW, msgY + pillH, accent);
        g.method_25294(pillX, msgY, pillX + 1, msgY + pillH, accent);
        g.method_25294(pillX + pillW - 1, msgY, pillX + pillW, msgY + pillH, accent);

        g.method_51433(mc.field_1772, "👍 2", pillX + 3, msgY + 1, 0xFFFFFFFF, false);

        // Another message piece to highlight readability
        msgY += 18;
        int discordBg = 0x885865F2;
        g.method_25294(pillX, msgY, pillX + 38, msgY + 8, discordBg);
        g.method_51433(mc.field_1772, "§9Discord §fAlex: 🔥", pillX + 2, msgY, 0xFFFFFFFF, false);

        // Preview Input box mock down the bottom
        int inputY = y + h - 18;
        // The input box is inset 4 px on each side, so it is w - 8 wide.
        int inputW = w - 8;
        g.method_25294(x + 4, inputY, x + 4 + inputW, inputY + 14, 0xAA17191F);

        // Accent borders
        int inputBorderColor = 0xDD000000 | (accent & 0xFFFFFF);
        g.method_25294(x + 4, inputY, x + 4 + inputW, inputY + 1, inputBorderColor); // Top
        g.method_25294(x + 4, inputY + 13, x + 4 + inputW, inputY + 14, 0x44FFFFFF); // Bottom
        g.method_25294(x + 4, inputY, x + 5, inputY + 14, 0x44FFFFFF); // Left
        g.method_25294(x + 4 + inputW, inputY, x + 4 + inputW + 1, inputY + 14, 0x44FFFFFF); // Right

        g.method_51433(mc.field_1772, "§8Type here…", x + 8, inputY + 3, 0xFFA4A0AD, false);

        // Blinking caret simulation using standard cycles
        long tick = System.currentTimeMillis() / 450L;
        // Integer division by 450 ms alternates even and odd, so the caret is visible for 450 ms,
        // then hidden for 450 ms.
        if (tick % 2 == 0) {
            // Placed 2 px past the measured width of the placeholder text.
            int caretX = x + 8 + mc.field_1772.method_1727("Type here…") + 2;
            g.method_25294(caretX, inputY + 3, caretX + 1, inputY + 11, accent);
        }
    }

    /**
     * Draws the dialog in logical coordinates. The box and button positions must match the hit
     * tests in the mouse-click handler.
     */
    private void renderResetConfirmModal(class_332 g, int mouseX, int mouseY) {
        int mw = 320;
        int mh = 130;
        // The box is centred in the panel: left (540-320)/2 = 110 and top (270-130)/2 = 70. The
        // buttons then sit at y 170, x 130 (Confirm) and x 300 (Cancel).
        int left = (540 - mw) / 2;
        int top = (270 - mh) / 2;

        // Dark overlay backdrop
        g.method_25294(-40, -40, 580, 310, 0x88000000);

        // Modal card
        g.method_25294(left, top, left + mw, top + mh, 0xF5101116);
        g.method_25294(left, top, left + mw, top + 1, 0xFFFF5555); // red alert line
        g.method_25294(left, top + mh - 1, left + mw, top + mh, 0xFF45434F);
        g.method_25294(left, top, left + 1, top + mh, 0xFF45434F);
        g.method_25294(left + mw - 1, top, left + mw, top + mh, 0xFF45434F);

        g.method_51433(this.field_22793, "§c⚠ Confirm Reset Defaults", left + 14, top + 12, 0xFFFFFFFF, true);
        g.method_51433(this.field_22793, "Reset all settings to default values?", left + 14, top + 32, 0xFFE0E0E0, false);
        g.method_51433(this.field_22793, "§7Appearance, Chat, Notifs, & Accessibility will reset.", left + 14, top + 46, 0xFFA4A0AD, false);
        g.method_51433(this.field_22793, "§8(Your channel drafts and history are preserved.)", left + 14, top + 60, 0xFF8E8B99, false);

        // Confirm Button
        int btnW = 110;
        int btnH = 20;
        int btnY = top + mh - 30;
        int cY0 = btnY;
        int cX0 = left + 20;
        boolean hoverConfirm = mouseX >= cX0 && mouseX <= cX0 + btnW && mouseY >= cY0 && mouseY <= cY0 + btnH;
        // Confirm brightens on hover. Its colour comes from the mouse position passed in, which is
        // already in logical units.
        int cBg = hoverConfirm ? 0xDDCC3333 : 0xAA992222;
        g.method_25294(cX0, cY0, cX0 + btnW, cY0 + btnH, cBg);
        g.method_25294(cX0, cY0, cX0 + btnW, cY0 + 1, 0xFFFF6666);
        g.method_25300(this.field_22793, "✔ Confirm Reset", cX0 + btnW / 2, cY0 + 6, 0xFFFFFFFF);

        // Cancel Button
        int cX1 = left + mw - btnW - 20;
        // Cancel is drawn as a top stroke and centred text only.
        g.method_25294(cX1, cY0, cX1 + btnW, cY0 + 1, 0xFF666677);
        g.method_25300(this.field_22793, "❌ Cancel", cX1 + btnW / 2, cY0 + 6, 0xFFD8D6E0);
    }

    /**
     * Maps a click into logical space. While the dialog is shown it hit-tests the two buttons
     * itself; otherwise it forwards a rebuilt event to the normal handler.
     */
    @Override
    public boolean method_25402(class_11909 mouseButtonEvent, boolean doubleClick) {
        // Same mapping as render. With offset 6 and scale 0.7185, a raw x of 100 becomes (100 - 6)
        // / 0.7185 ≈ 130.8.
        double mouseX = (mouseButtonEvent.comp_4798() - screenOffsetX) / screenScale;
        double mouseY = (mouseButtonEvent.comp_4799() - screenOffsetY) / screenScale;

        // The geometry below repeats the dialog drawing code and has to change with it.
        if (showResetConfirm) {
            // Handle confirmation modal interaction
            int mw = 320;
            int mh = 130;
            int left = (540 - mw) / 2;
            int top = (270 - mh) / 2;
            int btnW = 110;
            int btnH = 20;
            int btnY = top + mh - 30;
            int cX0 = left + 20;
            int cX1 = left + mw - btnW - 20;

            if (mouseX >= cX0 && mouseX <= cX0 + btnW && mouseY >= btnY && mouseY <= btnY + btnH) {
                // Confirm Reset!
                p.applyThemePreset("FROSTED_GLASS");
                // The reset applies the Frosted preset, then sets size, position, text, motion,
                // blur, contrast and spoiler fields explicitly. Other profile fields keep their
                // values unless the preset changes them.
                p.width = 380;
                p.height = 210;
                p.scale = 1.0F;
                p.textScale = 1.1F;
                p.lineSpacing = 2;
                p.x = 8;
                p.bottom = 44;
                p.reduceMotion = false;
                p.backgroundBlur = true;
                p.highContrastBorders = false;
                p.spoilerByDefault = false;
                // The flag is cleared before saveAndRebuild, because init returns early while it
                // is set and would otherwise rebuild no widgets.
                showResetConfirm = false;
                playClickSound();
                saveAndRebuild();
                return true;
            }
            // Cancel only clears the flag and runs init. The widgets were already cleared when the
            // dialog opened, so there are no duplicates.
            if (mouseX >= cX1 && mouseX <= cX1 + btnW && mouseY >= btnY && mouseY <= btnY + btnH) {
                showResetConfirm = false;
                playClickSound();
                this.method_25426();
                return true;
            }
            // Clicks outside both buttons are still consumed, so the dialog stays open until one
            // is chosen.
            return true;
        }

        // Convert raw screen to logical scaled coordinates
        class_11909 event = new class_11909(mouseX, mouseY, mouseButtonEvent.comp_4800());
        // The button field from the original event is kept; only the coordinates are replaced with
        // logical ones.
        return super.method_25402(event, doubleClick);
    }

    @Override
    public boolean method_25406(class_11909 event) {
        // Releases use the same mapping, so a press and its release are tested against the same
        // widget positions.
        double mouseX = (event.comp_4798() - screenOffsetX) / screenScale;
        double mouseY = (event.comp_4799() - screenOffsetY) / screenScale;
        class_11909 mapped = new class_11909(mouseX, mouseY, event.comp_4800());
        return super.method_25406(mapped);
    }

    @Override
    public boolean method_25403(class_11909 event, double dragX, double dragY) {
        double mouseX = (event.comp_4798() - screenOffsetX) / screenScale;
        double mouseY = (event.comp_4799() - screenOffsetY) / screenScale;
        class_11909 mapped = new class_11909(mouseX, mouseY, event.comp_4800());
        // Drag deltas are divided by the scale as well: at scale 0.5, a 10 px mouse move becomes
        // 20 logical units.
        return super.method_25403(mapped, dragX / screenScale, dragY / screenScale);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Only the pointer position is mapped; the scroll amounts are passed on unchanged.
        double mx = (mouseX - screenOffsetX) / screenScale;
        double my = (mouseY - screenOffsetY) / screenScale;
        return super.method_25401(mx, my, scrollX, scrollY);
    }

    @Override
    public void method_25419() {
        // Falls back to a new NewChatScreen when no parent was given. Does nothing without a
        // client.
        if (this.field_22787 != null) {
            this.field_22787.method_1507(this.parent != null ? this.parent : new NewChatScreen());
        }
    }

    @Override
    public boolean method_25421() {
        // Returning false keeps the game from pausing while this screen is open.
        return false;
    }
}
