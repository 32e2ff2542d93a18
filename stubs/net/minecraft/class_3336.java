/* Stand-in for Minecraft's UserBanListEntry. */
package net.minecraft;

import java.util.Date;

public record class_3336(class_11560 user, Date created, String source, Date expires, String reason) {
}
