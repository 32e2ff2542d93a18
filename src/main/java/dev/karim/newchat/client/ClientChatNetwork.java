/*
 * Relays chat traffic between this client and the server over Fabric play networking.
 * registerClientReceivers must run once so that each incoming payload is passed to
 * ClientChatHooks. The other static methods wrap their arguments in a ChatNetwork payload and send
 * it. Attachment payloads arrive in numbered chunks, which are buffered per attachment id until
 * every index is present and then joined.
 */
package dev.karim.newchat.client;

import dev.karim.newchat.network.ChatNetwork;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

public final class ClientChatNetwork {
	/**
	 * Maps attachment id to chunk index to bytes. An entry is removed when it is delivered or when
	 * its combined size would overflow an int; otherwise it stays until the missing chunks arrive.
	 */
	private static final Map<String, Map<Integer, byte[]>> ATTACHMENT_CHUNKS = new ConcurrentHashMap<>();

	private ClientChatNetwork() {
	}

	public static void handleAttachmentChunk(
		String id, int index, int total, byte[] bytes
	) {
		// A total of 0 or 1 means the payload is already whole. It is delivered at once, and any
		// partial buffer left for the same id is dropped.
		if (total <= 1) {
			ATTACHMENT_CHUNKS.remove(id);
			ClientChatHooks.attachment(id, bytes);
			return;
		}
		// Out-of-range indices and null bytes are ignored and leave the buffer untouched.
		if (index < 0 || index >= total || bytes == null)
			return;
		Map<Integer, byte[]> chunks =
			ATTACHMENT_CHUNKS.computeIfAbsent(id, k -> new ConcurrentHashMap<>());
		// A repeated index replaces the earlier chunk, so size counts distinct indices. For
		// example, with total 3, chunks 0, 2, 2, 1 complete on the fourth arrival.
		chunks.put(index, bytes);
		if (chunks.size() == total) {
			// Lengths are summed first so the output array is allocated once at its exact size.
			// The check keeps the running sum from wrapping past Integer.MAX_VALUE.
			int totalBytes = 0;
			for (int i = 0; i < total; i++) {
				byte[] chunk = chunks.get(i);
				if (chunk == null)
					return;
				if (chunk.length > Integer.MAX_VALUE - totalBytes) {
					ATTACHMENT_CHUNKS.remove(id);
					return;
				}
				totalBytes += chunk.length;
			}
			byte[] assembled = new byte[totalBytes];
			int offset = 0;
			for (int i = 0; i < total; i++) {
				byte[] chunk = chunks.get(i);
				System.arraycopy(chunk, 0, assembled, offset, chunk.length);
				offset += chunk.length;
			}
			ATTACHMENT_CHUNKS.remove(id);
			ClientChatHooks.attachment(id, assembled);
		}
	}

	public static void registerClientReceivers() {
		// Every handler goes through context.client().execute, so ClientChatHooks and the chunk
		// buffer run on the client's main thread rather than on the network thread.
		ClientPlayNetworking.registerGlobalReceiver(ChatNetwork.SnapshotPacket.TYPE,
			(packet, context) ->
				context.client().execute(() -> ClientChatHooks.snapshot(packet.json())));
		ClientPlayNetworking.registerGlobalReceiver(ChatNetwork.HistoryPacket.TYPE,
			(packet, context) -> context.client()
				.execute(() -> ClientChatHooks.history(packet.channel(), packet.json())));
		ClientPlayNetworking.registerGlobalReceiver(ChatNetwork.MessagePacket.TYPE,
			(packet, context) ->
				context.client().execute(() -> ClientChatHooks.message(packet.json())));
		ClientPlayNetworking.registerGlobalReceiver(ChatNetwork.NoticePacket.TYPE,
			(packet, context) ->
				context.client().execute(() -> ClientChatHooks.system(packet.message())));
		ClientPlayNetworking.registerGlobalReceiver(ChatNetwork.AttachmentPacket.TYPE,
			(packet, context) -> context.client().execute(() -> handleAttachmentChunk(
				packet.id(), packet.index(), packet.total(), packet.bytes())));
		ClientPlayNetworking.registerGlobalReceiver(ChatNetwork.UploadResult.TYPE,
			(packet, context) -> context.client().execute(() -> ClientChatHooks.uploadResult(
				packet.requestId(), packet.success(), packet.notice())));
		ClientPlayNetworking.registerGlobalReceiver(ChatNetwork.MentionPacket.TYPE,
			(packet, context) ->
				context.client().execute(() -> ClientChatHooks.mention(packet.messageId())));
		ClientPlayNetworking.registerGlobalReceiver(ChatNetwork.ReportsPacket.TYPE,
			(packet, context) ->
				context.client().execute(() -> ClientChatHooks.reports(packet.json())));
	}

	public static void send(String channel, String text, String replyTo) {
		// A null replyTo is sent as the empty string.
		ClientPlayNetworking.send(
			new ChatNetwork.SendMessage(channel, text, replyTo == null ? "" : replyTo));
	}

	public static void load(String channel) {
		ClientPlayNetworking.send(new ChatNetwork.LoadChannel(channel));
	}

	public static void read(String channel) {
		ClientPlayNetworking.send(new ChatNetwork.ReadChannel(channel));
	}

	public static void stopViewing() {
		ClientPlayNetworking.send(new ChatNetwork.StopViewing());
	}

	public static void setPreferences(
		boolean hidePublic, boolean compact, String mentionMode, float volume
	) {
		ClientPlayNetworking.send(
			new ChatNetwork.SetPreferences(hidePublic, compact, mentionMode, volume));
	}

	public static void report(String messageId, String note) {
		ClientPlayNetworking.send(new ChatNetwork.ReportMessage(messageId, note));
	}

	public static void block(String id, boolean blocked) {
		ClientPlayNetworking.send(new ChatNetwork.BlockPlayer(id, blocked));
	}

	public static void sendScreenshot(
		String channel, String caption, String requestId, byte[] bytes
	) {
		ClientPlayNetworking.send(
			new ChatNetwork.SendScreenshot(channel, caption, requestId, bytes));
	}

	public static void sendCommand(String command) {
		// Only one leading slash is removed, so "/spawn" and "spawn" send the same command, and
		// "//x" sends "/x".
		ClientPlayNetworking.send(new ChatNetwork.ExecuteCommand(
			command.startsWith("/") ? command.substring(1) : command));
	}

	public static void requestAttachment(String id) {
		// A null or blank id sends nothing.
		if (id == null || id.isBlank())
			return;
		ClientPlayNetworking.send(new ChatNetwork.AttachmentRequest(id));
	}

	public static void requestReports() {
		ClientPlayNetworking.send(new ChatNetwork.RequestReports());
	}

	public static void sendVoiceMessage(
		String channel, String requestId, int durationSeconds, byte[] bytes
	) {
		ClientPlayNetworking.send(
			new ChatNetwork.SendVoiceMessage(channel, requestId, durationSeconds, bytes));
	}

	public static void openDm(String targetPlayer) {
		ClientPlayNetworking.send(new ChatNetwork.OpenDmPacket(targetPlayer));
	}
}
