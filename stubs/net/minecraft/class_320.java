/* Stand-in for Minecraft's User: the signed-in account's name and id. */
package net.minecraft;

import java.util.UUID;

public record class_320(String method_1676, UUID method_44717) {
}
