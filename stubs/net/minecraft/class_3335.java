/* Stand-in for Minecraft's UserBanList: the entries added, keyed by player id. */
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class class_3335 {
    public final Map<UUID, class_3336> entries = new LinkedHashMap<>();

    public void method_74006(class_3336 entry) {
        entries.put(entry.user().comp_4422(), entry);
    }
}
