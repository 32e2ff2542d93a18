package dev.karim.newchat;

import static dev.karim.newchat.TestHost.player;
import static dev.karim.newchat.TestHost.run;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import net.minecraft.class_3222;

/** Each /newchat branch, typed as a player would, through the registered dispatcher. */
class CommandTest {
    @Test
    void helpListsTheManual() {
        String out = run(player("Helper"), "newchat help");
        assertTrue(out.contains("NewChat Commands Manual"), out);
        assertTrue(out.contains("/newchat dm"), out);
    }

    @Test
    void testWithoutTextIsAUsageError() {
        String out = run(player("Tester"), "newchat test");
        assertFalse(out.isBlank());
        assertFalse(out.contains("Exception"), out);
    }
}
