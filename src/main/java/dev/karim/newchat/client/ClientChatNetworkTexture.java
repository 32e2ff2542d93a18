/*
 * Decodes image bytes with class_1011.method_4309 and passes each accepted image to method_4616 on
 * class_310.method_1551().method_1531(), under a new "newchat" id numbered from the shared NEXT
 * counter. preview keeps no record of its ids. attachment keeps one id per key and hands the
 * previous id to method_4615 first. Null, empty or undecodable input throws IOException.
 */
package dev.karim.newchat.client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

public final class ClientChatNetworkTexture {

	public record DecodedTexture(class_2960 id, int width, int height) {}

	private static final AtomicLong NEXT = new AtomicLong();
	private static final Map<String, class_2960> ATTACHMENTS = new ConcurrentHashMap<>();

	private ClientChatNetworkTexture() {}

	public static DecodedTexture preview(byte[] png) throws IOException {
		if (png == null || png.length == 0)
			throw new IOException("Empty image data");
		System.out.println("DEBUG: Decoding image of size " + png.length);
		class_1011 image = class_1011.method_4309(new ByteArrayInputStream(png));
		System.out.println("DEBUG: Image decoded: " + (image != null));
		// A rejected image is closed before the throw, because it is not handed on to class_1043.
		if (image == null || image.method_4307() <= 0 || image.method_4323() <= 0) {
			if (image != null)
				image.close();
			throw new IOException("Failed to decode screenshot image");
		}
		int w = image.method_4307();
		int h = image.method_4323();
		class_2960 id = class_2960.method_60655("newchat", "preview/" + NEXT.incrementAndGet());
		class_310.method_1551()
			.method_1531()
			.method_4616(id, new class_1043(() -> "newchat_dynamic", image));
		return new DecodedTexture(id, w, h);
	}

	public static class_2960 attachment(String key, byte[] png) throws IOException {
		// The old id is removed and released before the new bytes are checked, so a failed
		// replacement leaves the key with no id. For example, a second call for "k" with empty
		// bytes releases the first id and then throws.
		class_2960 previous = ATTACHMENTS.remove(key);
		if (previous != null)
			class_310.method_1551().method_1531().method_4615(previous);
		if (png == null || png.length == 0)
			throw new IOException("Empty attachment data");
		class_1011 image = class_1011.method_4309(new ByteArrayInputStream(png));
		if (image == null || image.method_4307() <= 0 || image.method_4323() <= 0) {
			if (image != null)
				image.close();
			throw new IOException("Failed to decode attachment");
		}
		class_2960 id = class_2960.method_60655("newchat", "attachments/" + NEXT.incrementAndGet());
		class_310.method_1551()
			.method_1531()
			.method_4616(id, new class_1043(() -> "newchat_dynamic", image));
		ATTACHMENTS.put(key, id);
		return id;
	}
}
