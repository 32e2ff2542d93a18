/* Stand-in for Minecraft's ChatTrustLevel (target of a mixin only). */
package net.minecraft;

import java.time.Instant;

public enum class_7595 {
    field_39780, field_39781, field_39782;

    public class_7591 method_44741(class_7471 message) { return this == field_39780 ? null : class_7591.method_44709(); }

    public static class_7595 method_44742(class_7471 message, class_2561 content, Instant timestamp) { return field_39781; }
}
