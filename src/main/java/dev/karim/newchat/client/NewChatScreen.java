/*
 * Hosts the open chat panel. Each mouse, scroll, key and character event is first offered to the
 * matching NewChatClient handler, and only unconsumed events fall through to the superclass.
 * Opening records the time and passes the initial draft to NewChatClient.onScreenOpened, while
 * closing calls NewChatClient.closePanel and picks the next screen. openTime and chatKeySwallowed
 * together keep the keystroke that opened the chat from being typed into the draft.
 */
package dev.karim.newchat.client;

import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_423;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

public final class NewChatScreen extends class_437 {
    private final String initialDraft;
    private long openTime = 0;

    public NewChatScreen() {
        this("");
    }

    public NewChatScreen(String initialDraft) {
        super(class_2561.method_43470("NewChat"));
        // A null draft is normalised to an empty string, so onScreenOpened never receives null.
        this.initialDraft = initialDraft == null ? "" : initialDraft;
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // The swallow window in method_25400 is measured from this timestamp, and the flag reset
        // beside it re-arms swallowing for each opening.
        openTime = System.currentTimeMillis();
        chatKeySwallowed = false;
        NewChatClient.onScreenOpened(initialDraft);
        ChatSounds.playChatOpen();
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // The pointer position is pushed before drawing, so renderOpenChat and mouseMove agree on
        // where the mouse is; the screen width and height are passed in for layout.
        NewChatClient.mouseMove(mouseX, mouseY);
        NewChatClient.renderOpenChat(graphics, mouseX, mouseY, this.field_22789, this.field_22790, partialTick);
        super.method_25394(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean method_25402(class_11909 event, boolean doubleClick) {
        double mouseX = event.comp_4798();
        double mouseY = event.comp_4799();
        int button = event.method_74245();
        if (NewChatClient.mouseClick(mouseX, mouseY, button)) {
            return true;
        }
        return super.method_25402(event, doubleClick);
    }

    @Override
    public boolean method_25406(class_11909 event) {
        // Release is always reported to NewChatClient, with no position or button, before the
        // superclass sees it.
        NewChatClient.mouseRelease();
        return super.method_25406(event);
    }

    @Override
    public boolean method_25403(class_11909 event, double dragX, double dragY) {
        double mouseX = event.comp_4798();
        double mouseY = event.comp_4799();
        int button = event.method_74245();
        NewChatClient.mouseDrag(mouseX, mouseY, button);
        // Drags are always forwarded and always reported as consumed, so the superclass never
        // handles a drag here.
        return true;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Only the vertical scroll amount is passed on; the event reaches the superclass only when
        // mouseScroll declines it.
        if (NewChatClient.mouseScroll(mouseX, mouseY, scrollY)) {
            return true;
        }
        return super.method_25401(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean method_25404(class_11908 event) {
        int keyCode = event.comp_4795();
        int scanCode = event.comp_4796();
        int modifiers = event.comp_4797();
        // Escape is first offered to handleEscape; if that declines, the screen closes through
        // method_25419. Either way escape is consumed and never reaches the superclass.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            if (NewChatClient.handleEscape()) {
                return true;
            }
            method_25419();
            return true;
        }
        if (NewChatClient.handleKey(keyCode, scanCode, 1, modifiers)) {
            return true;
        }
        return super.method_25404(event);
    }

    /**
     * Set once the first character after opening has been seen, whether it was swallowed or
     * forwarded, so at most one character per opening is dropped.
     */
    private boolean chatKeySwallowed = false;

    /**
     * Swallows the first character if it arrives shortly after opening and
     * matches the key that opened the chat; every later character is forwarded.
     */
    @Override
    public boolean method_25400(class_11905 event) {
        int codePoint = event.comp_4793();
        long elapsed = System.currentTimeMillis() - openTime;

        // Example: with the screen opened at t=0, a 't' at 120 ms is swallowed. A second 't' at
        // 200 ms is forwarded because the flag is already set, and a first 't' arriving at 400 ms
        // is forwarded because the window has passed.
        if (!chatKeySwallowed && elapsed < 350) {
            class_310 mc = class_310.method_1551();
            boolean isTrigger = codePoint == '^' || codePoint == '`' || codePoint == '~'
                    || codePoint == '°' || Character.toLowerCase(codePoint) == 't';
            // Besides the fixed characters, the bound chat key counts as a trigger when its type
            // is class_3675.class_307.field_1668, comparing its code as a lower-cased char with
            // the typed character.
            if (mc != null && mc.field_1690 != null && mc.field_1690.field_1890 != null) {
                class_3675.class_306 chatKey = mc.field_1690.field_1890.method_1429();
                if (chatKey.method_1442() == class_3675.class_307.field_1668) {
                    if (Character.toLowerCase(codePoint) == Character.toLowerCase((char) chatKey.method_1444())) {
                        isTrigger = true;
                    }
                }
            }
            if (isTrigger) {
                chatKeySwallowed = true;
                return true;
            }
        }

        // Marked as seen even for a non-trigger character, so a trigger character arriving later
        // inside the 350 ms window is still typed.
        chatKeySwallowed = true;
        if (NewChatClient.handleCharacter(codePoint)) {
            return true;
        }
        return super.method_25400(event);
    }

    @Override
    public void method_25419() {
        NewChatClient.closePanel();
        ChatSounds.playChatClose();
        class_310 mc = class_310.method_1551();
        // The panel is closed and the sound played before the screen switches. When field_1724
        // exists and its method_6113 returns true, a new class_423 replaces this screen; otherwise
        // the screen is cleared.
        if (mc != null && mc.field_1724 != null && mc.field_1724.method_6113()) {
            mc.method_1507(new class_423("", false));
        } else if (mc != null) {
            mc.method_1507(null);
        }
    }

    @Override
    public void method_25432() {
        super.method_25432();
        // closePanel is called from this hook independently of method_25419, so closing through
        // this path alone still shuts the panel.
        NewChatClient.closePanel();
    }
}
