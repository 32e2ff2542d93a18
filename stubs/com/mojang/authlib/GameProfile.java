/* Stand-in for authlib's GameProfile: plain data, an id and a name. */
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
}
