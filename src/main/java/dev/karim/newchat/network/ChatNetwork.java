/*
 * Defines the chat packets that travel between client and server, and the server-side glue for
 * them. registerPayloads registers a codec for every record under its TYPE: thirteen
 * client-to-server and eight server-to-client. registerServerReceivers binds each of the thirteen
 * client-to-server types to a handler, and most handlers forward the decoded fields to
 * ServerChatService. The send helpers go the other way: they wrap strings, a Gson-serialized
 * ChatMessage or byte chunks in a server-to-client record, and send it only when remote(player)
 * holds. Each record's reader constructor must consume fields in the same order, with the same
 * numeric arguments, that its write method produces.
 */
package dev.karim.newchat.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.karim.newchat.server.ChatMessage;
import dev.karim.newchat.server.ServerChatService;
import dev.karim.newchat.server.ServerData;

import java.util.Arrays;
import java.util.Set;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_12099;
import net.minecraft.class_2535;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * Holds only static members and nested records; GSON is the one piece of shared state, and only
 * sendMessage uses it.
 */
public final class ChatNetwork {
    /**
     * Default Gson configuration gives compact output and leaves fields holding null out of the
     * JSON, so a ChatMessage is sent without its null fields.
     */
    private static final Gson GSON = new GsonBuilder().create();

    /**
     * Must run before registerServerReceivers, because each receiver there is keyed by a TYPE
     * registered here. Each TYPE is paired with the STREAM_CODEC of the same record, so the
     * record's write method and buffer constructor define that packet's body.
     */
    public static void registerPayloads() {
        PayloadTypeRegistry.playC2S().register(SendMessage.TYPE, SendMessage.STREAM_CODEC);
        PayloadTypeRegistry.playC2S().register(LoadChannel.TYPE, LoadChannel.STREAM_CODEC);
        PayloadTypeRegistry.playC2S().register(ReadChannel.TYPE, ReadChannel.STREAM_CODEC);
        PayloadTypeRegistry.playC2S().register(StopViewing.TYPE, StopViewing.STREAM_CODEC);
        PayloadTypeRegistry.playC2S().register(SetPreferences.TYPE, SetPreferences.STREAM_CODEC);
        PayloadTypeRegistry.playC2S().register(ReportMessage.TYPE, ReportMessage.STREAM_CODEC);
        PayloadTypeRegistry.playC2S().register(BlockPlayer.TYPE, BlockPlayer.STREAM_CODEC);
        PayloadTypeRegistry.playC2S().register(SendScreenshot.TYPE, SendScreenshot.STREAM_CODEC);
        PayloadTypeRegistry.playC2S().register(ExecuteCommand.TYPE, ExecuteCommand.STREAM_CODEC);
        PayloadTypeRegistry.playC2S().register(AttachmentRequest.TYPE, AttachmentRequest.STREAM_CODEC);
        PayloadTypeRegistry.playC2S().register(RequestReports.TYPE, RequestReports.STREAM_CODEC);
        PayloadTypeRegistry.playC2S().register(SendVoiceMessage.TYPE, SendVoiceMessage.STREAM_CODEC);
        PayloadTypeRegistry.playC2S().register(OpenDmPacket.TYPE, OpenDmPacket.STREAM_CODEC);

        // Server-to-client types; the send helpers below construct exactly these eight records.
        PayloadTypeRegistry.playS2C().register(SnapshotPacket.TYPE, SnapshotPacket.STREAM_CODEC);
        PayloadTypeRegistry.playS2C().register(HistoryPacket.TYPE, HistoryPacket.STREAM_CODEC);
        PayloadTypeRegistry.playS2C().register(MessagePacket.TYPE, MessagePacket.STREAM_CODEC);
        PayloadTypeRegistry.playS2C().register(NoticePacket.TYPE, NoticePacket.STREAM_CODEC);
        PayloadTypeRegistry.playS2C().register(AttachmentPacket.TYPE, AttachmentPacket.STREAM_CODEC);
        PayloadTypeRegistry.playS2C().register(UploadResult.TYPE, UploadResult.STREAM_CODEC);
        PayloadTypeRegistry.playS2C().register(MentionPacket.TYPE, MentionPacket.STREAM_CODEC);
        PayloadTypeRegistry.playS2C().register(ReportsPacket.TYPE, ReportsPacket.STREAM_CODEC);
    }

    /**
     * Every handler passes its work to context.server().execute instead of running it inline, so
     * the service calls run as tasks on the server's executor. The decoded record fields are
     * handed on unchanged, except that SetPreferences filters and clamps its values and
     * RequestReports checks a permission first.
     */
    public static void registerServerReceivers() {
        ServerPlayNetworking.registerGlobalReceiver(SendMessage.TYPE, (payload, context) -> context.server()
                .execute(() -> ServerChatService.accept(context.player(), payload.channel(), payload.text(), payload.replyTo())));
        ServerPlayNetworking.registerGlobalReceiver(LoadChannel.TYPE, (payload, context) -> context.server()
                .execute(() -> ServerChatService.load(context.player(), payload.channel())));
        ServerPlayNetworking.registerGlobalReceiver(ReadChannel.TYPE, (payload, context) -> context.server()
                .execute(() -> ServerChatService.markRead(context.player(), payload.channel())));
        // StopViewing has no fields, so only the sending player is passed on.
        ServerPlayNetworking.registerGlobalReceiver(StopViewing.TYPE, (payload, context) -> context.server()
                .execute(() -> ServerChatService.stopViewing(context.player())));
        // Updates the sender's stored preferences directly instead of going through
        // ServerChatService. Nothing is stored when there is no player or when ServerData.get()
        // returns null.
        ServerPlayNetworking.registerGlobalReceiver(SetPreferences.TYPE, (payload, context) -> context.server().execute(() -> {
            class_3222 player = context.player();
            if (player == null || ServerData.get() == null) {
                return;
            }
            // Looks up the record by method_5845() together with the name from method_7334();
            // every change below is applied to this one PlayerData object.
            ServerData.PlayerData data = ServerData.get().player(player.method_5845(), player.method_7334().name());
            // hidePublic is stored under the key "public" in hidden, replacing any earlier value
            // for that key, just as compact is stored under "*" further down.
            data.hidden.put("public", payload.hidePublic());
            // Only known mention modes are accepted
            if (Set.of("ALL", "FRIENDS_ONLY", "SILENT").contains(payload.mentionMode())) {
                // An unknown mode such as "LOUD" leaves the earlier mentionMode in place rather
                // than rejecting the packet; the visibility, volume and compact fields are still
                // applied.
                data.mentionMode = payload.mentionMode();
            }
            // Clamps the volume into 0..1: 1.7 becomes 1.0, -0.3 becomes 0.0, and 0.4 is kept as
            // sent.
            data.mentionVolume = Math.max(0f, Math.min(1f, payload.volume()));
            data.compact.put("*", payload.compact());
            // save runs once, after all four fields are set, so the saved state reflects the whole
            // packet rather than part of it.
            ServerData.get().save();
        }));
        ServerPlayNetworking.registerGlobalReceiver(ReportMessage.TYPE, (payload, context) -> context.server()
                .execute(() -> ServerChatService.report(context.player(), payload.messageId(), payload.note())));
        ServerPlayNetworking.registerGlobalReceiver(BlockPlayer.TYPE, (payload, context) -> context.server()
                .execute(() -> ServerChatService.block(context.player(), payload.playerId(), payload.blocked())));
        ServerPlayNetworking.registerGlobalReceiver(SendScreenshot.TYPE, (payload, context) -> context.server()
                .execute(() -> ServerChatService.acceptScreenshot(context.player(), payload.channel(), payload.caption(), payload.requestId(), payload.bytes())));
        ServerPlayNetworking.registerGlobalReceiver(ExecuteCommand.TYPE, (payload, context) -> context.server()
                .execute(() -> ServerChatService.executeCommand(context.player(), payload.command())));
        ServerPlayNetworking.registerGlobalReceiver(AttachmentRequest.TYPE, (payload, context) -> context.server()
                .execute(() -> ServerChatService.sendAttachment(context.player(), payload.id())));
        // Unlike the other receivers, this one checks the sender itself. Reports are sent only if
        // the player is present and method_75004().hasPermission(class_12099.field_63210) is true;
        // otherwise the request is dropped with no reply.
        ServerPlayNetworking.registerGlobalReceiver(RequestReports.TYPE, (payload, context) -> context.server().execute(() -> {
            class_3222 player = context.player();
            if (player != null && player.method_75004().hasPermission(class_12099.field_63210))
                ServerChatService.sendReports(player);
        }));
        ServerPlayNetworking.registerGlobalReceiver(SendVoiceMessage.TYPE, (payload, context) -> context.server()
                .execute(() -> ServerChatService.acceptVoiceMessage(context.player(), payload.channel(), payload.requestId(), payload.durationSeconds(), payload.bytes())));
        ServerPlayNetworking.registerGlobalReceiver(OpenDmPacket.TYPE, (payload, context) -> context.server()
                .execute(() -> ServerChatService.openDm(context.player(), payload.targetPlayer())));
    }

    /**
     * Sends the JSON text "{}", an empty object, as the snapshot body.
     */
    public static void sendSnapshot(class_3222 player) {
        sendSnapshot(player, "{}");
    }

    /**
     * Gate used by every send helper below, directly or through sendAttachmentChunk. It is false
     * for a null player, for a null field_13987, or when field_13987.method_48106() returns false;
     * in those cases nothing is sent.
     */
    private static boolean remote(class_3222 player) {
        return player != null && player.field_13987 != null && player.field_13987.method_48106();
    }

    /**
     * Drops the packet silently when remote(player) fails; callers get no signal that nothing was
     * sent.
     */
    public static void sendSnapshot(class_3222 player, String json) {
        if (remote(player)) {
            ServerPlayNetworking.send(player, new SnapshotPacket(json));
        }
    }

    public static void sendHistory(class_3222 player, String channel, String json) {
        if (remote(player)) {
            ServerPlayNetworking.send(player, new HistoryPacket(channel, json));
        }
    }

    /**
     * The message becomes one JSON string through GSON and travels in a MessagePacket. Its codec
     * uses 8192 as the string argument, compared with 1_000_000 for snapshots and history.
     */
    public static void sendMessage(class_3222 player, ChatMessage message) {
        if (remote(player)) {
            ServerPlayNetworking.send(player, new MessagePacket(GSON.toJson(message)));
        }

    }

    public static void sendNotice(class_3222 player, String message) {
        if (remote(player)) {
            ServerPlayNetworking.send(player, new NoticePacket(message));
        }
    }

    /**
     * Sends one piece of an attachment. index is zero-based and total is the piece count, both
     * computed by sendAttachment when it calls this.
     */
    public static void sendAttachmentChunk(class_3222 player, String id, int index, int total, byte[] bytes) {
        if (remote(player)) {
            ServerPlayNetworking.send(player, new AttachmentPacket(id, index, total, bytes));
        }
    }

    /**
     * Splits bytes into pieces and sends them in order. A null player, a null array or an empty
     * array sends nothing. The remote check happens per chunk inside sendAttachmentChunk, so a
     * player who fails it receives no chunks.
     */
    public static void sendAttachment(class_3222 player, String id, byte[] bytes) {
        if (player == null || bytes == null || bytes.length == 0)
            return;
        // Sent in 32 KiB chunks, each tagged with its index and the chunk count
        int chunk = 32 * 1024;
        // Ceiling division: 70,000 bytes gives (70000 + 32767) / 32768 = 3 chunks, and exactly
        // 32,768 bytes gives 1.
        int total = (bytes.length + chunk - 1) / chunk;
        // Forces a non-positive count to 1, so the loop always sends at least one chunk.
        if (total <= 0)
            total = 1;
        for (int i = 0; i < total; i++) {
            // For the 70,000-byte case the ranges are 0..32768, 32768..65536 and 65536..70000. end
            // is capped at bytes.length, so only the last chunk can be shorter: here it holds
            // 4,464 bytes.
            int start = i * chunk;
            int end = Math.min(bytes.length, start + chunk);
            // Each chunk is a fresh copy of its range, so each packet owns its own array.
            byte[] part = Arrays.copyOfRange(bytes, start, end);
            sendAttachmentChunk(player, id, i, total, part);
        }
    }

    /**
     * Carries a requestId string, the same kind of field that SendScreenshot and SendVoiceMessage
     * carry, together with a success flag and a notice.
     */
    public static void uploadResult(class_3222 player, String requestId, boolean success, String notice) {
        if (remote(player)) {
            ServerPlayNetworking.send(player, new UploadResult(requestId, success, notice));
        }
    }

    public static void sendMention(class_3222 player, String messageId) {
        if (remote(player)) {
            ServerPlayNetworking.send(player, new MentionPacket(messageId));
        }
    }

    public static void sendReports(class_3222 player, String json) {
        if (remote(player)) {
            ServerPlayNetworking.send(player, new ReportsPacket(json));
        }
    }

    /**
     * True only for a non-null connection whose method_10758() returns true. Unlike
     * remote(player), it takes a connection directly rather than a player.
     */
    public static boolean hasRemote(class_2535 connection) {
        return connection != null && connection.method_10758();
    }

    /**
     * Client-to-server packet; the receiver hands channel, text and replyTo to
     * ServerChatService.accept in that order.
     */
    public record SendMessage(String channel, String text,
            String replyTo) implements class_8710 {
        /**
         * TYPE is built from "newchat" and a second string unique among these records.
         * registerPayloads and registerServerReceivers both key this record by it.
         */
        public static final class_8710.class_9154<SendMessage> TYPE = new class_8710.class_9154<>(
                class_2960.method_60655("newchat", "send_message"));
        /**
         * STREAM_CODEC is built from write and the buffer constructor, so those two methods alone
         * define this packet's wire format.
         */
        public static final class_9139<class_2540, SendMessage> STREAM_CODEC = class_8710.method_56484(
                SendMessage::write, SendMessage::new);

        /**
         * Reads channel, text and replyTo in the order write emits them, with the same numbers
         * 256, 2048 and 128. Changing one side alone misaligns every later field.
         */
        public SendMessage(class_2540 buf) {
            this(buf.method_10800(256), buf.method_10800(2048), buf.method_10800(128));
        }

        public void write(class_2540 buf) {
            buf.method_10788(channel, 256);
            buf.method_10788(text, 2048);
            buf.method_10788(replyTo, 128);
        }

        /**
         * Must return this record's own TYPE, the key registerPayloads pairs with this record's
         * STREAM_CODEC.
         */
        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * Carries only a channel; the receiver passes it to ServerChatService.load.
     */
    public record LoadChannel(String channel) implements class_8710 {
        public static final class_8710.class_9154<LoadChannel> TYPE = new class_8710.class_9154<>(
                class_2960.method_60655("newchat", "load_channel"));
        public static final class_9139<class_2540, LoadChannel> STREAM_CODEC = class_8710.method_56484(
                LoadChannel::write, LoadChannel::new);

        /**
         * Uses 256, matching the argument in write.
         */
        public LoadChannel(class_2540 buf) {
            this(buf.method_10800(256));
        }

        public void write(class_2540 buf) {
            buf.method_10788(channel, 256);
        }

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * Same one-field layout as LoadChannel but with its own TYPE, so the receiver routes it to
     * markRead instead.
     */
    public record ReadChannel(String channel) implements class_8710 {
        public static final class_8710.class_9154<ReadChannel> TYPE = new class_8710.class_9154<>(
                class_2960.method_60655("newchat", "read_channel"));
        public static final class_9139<class_2540, ReadChannel> STREAM_CODEC = class_8710.method_56484(
                ReadChannel::write, ReadChannel::new);

        public ReadChannel(class_2540 buf) {
            this(buf.method_10800(256));
        }

        public void write(class_2540 buf) {
            buf.method_10788(channel, 256);
        }

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * Has no fields, so its body is empty.
     */
    public record StopViewing() implements class_8710 {
        public static final class_8710.class_9154<StopViewing> TYPE = new class_8710.class_9154<>(
                class_2960.method_60655("newchat", "stop_viewing"));
        public static final class_9139<class_2540, StopViewing> STREAM_CODEC = class_8710.method_56484(
                StopViewing::write, StopViewing::new);

        /**
         * The buffer is ignored because write emits nothing; only TYPE distinguishes this packet.
         */
        public StopViewing(class_2540 buf) {
            this();
        }

        public void write(class_2540 buf) {
        }

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * Two booleans, then the mode string, then the float: write and the reader follow this
     * component order exactly.
     */
    public record SetPreferences(boolean hidePublic, boolean compact, String mentionMode,
            float volume) implements class_8710 {
        public static final class_8710.class_9154<SetPreferences> TYPE = new class_8710.class_9154<>(
                class_2960.method_60655("newchat", "set_preferences"));
        public static final class_9139<class_2540, SetPreferences> STREAM_CODEC = class_8710.method_56484(
                SetPreferences::write, SetPreferences::new);

        /**
         * The order hidePublic, compact, mentionMode, volume must stay identical here and in
         * write. The mode string uses 32 on both sides.
         */
        public SetPreferences(class_2540 buf) {
            this(buf.readBoolean(), buf.readBoolean(), buf.method_10800(32), buf.readFloat());
        }

        public void write(class_2540 buf) {
            buf.method_52964(hidePublic);
            buf.method_52964(compact);
            buf.method_10788(mentionMode, 32);
            buf.method_52941(volume);
        }

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * Names a message by messageId and adds a note. They are read with 128, then 512, in the order
     * write emits them.
     */
    public record ReportMessage(String messageId, String note) implements class_8710 {
        public static final class_8710.class_9154<ReportMessage> TYPE = new class_8710.class_9154<>(
                class_2960.method_60655("newchat", "report_message"));
        public static final class_9139<class_2540, ReportMessage> STREAM_CODEC = class_8710.method_56484(
                ReportMessage::write, ReportMessage::new);

        public ReportMessage(class_2540 buf) {
            this(buf.method_10800(128), buf.method_10800(512));
        }

        public void write(class_2540 buf) {
            buf.method_10788(messageId, 128);
            buf.method_10788(note, 512);
        }

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * playerId is a string here and is passed unchanged to ServerChatService.block together with
     * the blocked flag. The string comes before the boolean on both sides.
     */
    public record BlockPlayer(String playerId, boolean blocked) implements class_8710 {
        public static final class_8710.class_9154<BlockPlayer> TYPE = new class_8710.class_9154<>(
                class_2960.method_60655("newchat", "block_player"));
        public static final class_9139<class_2540, BlockPlayer> STREAM_CODEC = class_8710.method_56484(
                BlockPlayer::write, BlockPlayer::new);

        public BlockPlayer(class_2540 buf) {
            this(buf.method_10800(128), buf.readBoolean());
        }

        public void write(class_2540 buf) {
            buf.method_10788(playerId, 128);
            buf.method_52964(blocked);
        }

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * Server-to-client JSON body; sendSnapshot called without a json argument sends "{}".
     */
    public record SnapshotPacket(String json) implements class_8710 {
        public static final class_8710.class_9154<SnapshotPacket> TYPE = new class_8710.class_9154<>(
                class_2960.method_60655("newchat", "snapshot_packet"));
        public static final class_9139<class_2540, SnapshotPacket> STREAM_CODEC = class_8710.method_56484(
                SnapshotPacket::write, SnapshotPacket::new);

        /**
         * 1_000_000 is used on both read and write. It is the largest string argument among these
         * records and is shared with HistoryPacket and ReportsPacket.
         */
        public SnapshotPacket(class_2540 buf) {
            this(buf.method_10800(1_000_000));
        }

        public void write(class_2540 buf) {
            buf.method_10788(json, 1_000_000);
        }

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * channel is written before json and read back in that order; sendHistory fills both from its
     * arguments.
     */
    public record HistoryPacket(String channel, String json) implements class_8710 {
        public static final class_8710.class_9154<HistoryPacket> TYPE = new class_8710.class_9154<>(
                class_2960.method_60655("newchat", "history_packet"));
        public static final class_9139<class_2540, HistoryPacket> STREAM_CODEC = class_8710.method_56484(
                HistoryPacket::write, HistoryPacket::new);

        public HistoryPacket(class_2540 buf) {
            this(buf.method_10800(256), buf.method_10800(1_000_000));
        }

        public void write(class_2540 buf) {
            buf.method_10788(channel, 256);
            buf.method_10788(json, 1_000_000);
        }

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * Carries one ChatMessage as JSON, produced by sendMessage through GSON.
     */
    public record MessagePacket(String json) implements class_8710 {
        public static final class_8710.class_9154<MessagePacket> TYPE = new class_8710.class_9154<>(
                class_2960.method_60655("newchat", "message_packet"));
        public static final class_9139<class_2540, MessagePacket> STREAM_CODEC = class_8710.method_56484(
                MessagePacket::write, MessagePacket::new);

        public MessagePacket(class_2540 buf) {
            this(buf.method_10800(8192));
        }

        public void write(class_2540 buf) {
            buf.method_10788(json, 8192);
        }

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * A single notice string, read and written with 2048.
     */
    public record NoticePacket(String message) implements class_8710 {
        public static final class_8710.class_9154<NoticePacket> TYPE = new class_8710.class_9154<>(
                class_2960.method_60655("newchat", "notice_packet"));
        public static final class_9139<class_2540, NoticePacket> STREAM_CODEC = class_8710.method_56484(
                NoticePacket::write, NoticePacket::new);

        public NoticePacket(class_2540 buf) {
            this(buf.method_10800(2048));
        }

        public void write(class_2540 buf) {
            buf.method_10788(message, 2048);
        }

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * Screenshot bytes travel in one packet. Server-to-client attachments are different:
     * sendAttachment splits them into 32 KiB AttachmentPacket chunks.
     */
    public record SendScreenshot(String channel, String caption, String requestId,
            byte[] bytes) implements class_8710 {
        public static final class_8710.class_9154<SendScreenshot> TYPE = new class_8710.class_9154<>(
                class_2960.method_60655("newchat", "send_screenshot"));
        public static final class_9139<class_2540, SendScreenshot> STREAM_CODEC = class_8710.method_56484(
                SendScreenshot::write, SendScreenshot::new);

        /**
         * Three strings come first, then the byte array, read with 16 * 1024 * 1024 as its
         * argument. write ends with method_10813(bytes) to match.
         */
        public SendScreenshot(class_2540 buf) {
            this(buf.method_10800(256), buf.method_10800(512), buf.method_10800(128),
                    buf.method_10803(16 * 1024 * 1024));
        }

        public void write(class_2540 buf) {
            buf.method_10788(channel, 256);
            buf.method_10788(caption, 512);
            buf.method_10788(requestId, 128);
            buf.method_10813(bytes);
        }

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * Same shape as SendScreenshot, but with an int durationSeconds in place of the caption. The
     * reader passes 4 * 1024 * 1024 for the byte array.
     */
    public record SendVoiceMessage(String channel, String requestId, int durationSeconds,
            byte[] bytes) implements class_8710 {
        public static final class_8710.class_9154<SendVoiceMessage> TYPE = new class_8710.class_9154<>(
                class_2960.method_60655("newchat", "send_voice_message"));
        public static final class_9139<class_2540, SendVoiceMessage> STREAM_CODEC = class_8710.method_56484(
                SendVoiceMessage::write, SendVoiceMessage::new);

        /**
         * durationSeconds sits between requestId and bytes on both sides. It is written with
         * method_10804 and read with method_10816.
         */
        public SendVoiceMessage(class_2540 buf) {
            this(buf.method_10800(256), buf.method_10800(128), buf.method_10816(),
                    buf.method_10803(4 * 1024 * 1024));
        }

        public void write(class_2540 buf) {
            buf.method_10788(channel, 256);
            buf.method_10788(requestId, 128);
            buf.method_10804(durationSeconds);
            buf.method_10813(bytes);
        }

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * targetPlayer is a string read and written with 128, then passed to ServerChatService.openDm.
     */
    public record OpenDmPacket(String targetPlayer) implements class_8710 {
        public static final class_8710.class_9154<OpenDmPacket> TYPE = new class_8710.class_9154<>(
                class_2960.method_60655("newchat", "open_dm_packet"));
        public static final class_9139<class_2540, OpenDmPacket> STREAM_CODEC = class_8710.method_56484(
                OpenDmPacket::write, OpenDmPacket::new);

        public OpenDmPacket(class_2540 buf) {
            this(buf.method_10800(128));
        }

        public void write(class_2540 buf) {
            buf.method_10788(targetPlayer, 128);
        }

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * The command string is handed to ServerChatService.executeCommand unchanged; this class
     * applies no filtering of its own.
     */
    public record ExecuteCommand(String command) implements class_8710 {
        public static final class_8710.class_9154<ExecuteCommand> TYPE = new class_8710.class_9154<>(
                class_2960.method_60655("newchat", "execute_command"));
        public static final class_9139<class_2540, ExecuteCommand> STREAM_CODEC = class_8710.method_56484(
                ExecuteCommand::write, ExecuteCommand::new);

        public ExecuteCommand(class_2540 buf) {
            this(buf.method_10800(2048));
        }

        public void write(class_2540 buf) {
            buf.method_10788(command, 2048);
        }

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * Asks for an attachment by id; the receiver calls ServerChatService.sendAttachment with the
     * sender and that id.
     */
    public record AttachmentRequest(String id) implements class_8710 {
        public static final class_8710.class_9154<AttachmentRequest> TYPE = new class_8710.class_9154<>(
                class_2960.method_60655("newchat", "attachment_request"));
        public static final class_9139<class_2540, AttachmentRequest> STREAM_CODEC = class_8710
                .method_56484(AttachmentRequest::write, AttachmentRequest::new);

        public AttachmentRequest(class_2540 buf) {
            this(buf.method_10800(128));
        }

        public void write(class_2540 buf) {
            buf.method_10788(id, 128);
        }

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * One chunk of an attachment. As sendAttachment produces them, all chunks of one attachment
     * share id and total, and index runs from 0 to total - 1.
     */
    public record AttachmentPacket(String id, int index, int total,
            byte[] bytes) implements class_8710 {
        public static final class_8710.class_9154<AttachmentPacket> TYPE = new class_8710.class_9154<>(
                class_2960.method_60655("newchat", "attachment_packet"));
        public static final class_9139<class_2540, AttachmentPacket> STREAM_CODEC = class_8710
                .method_56484(AttachmentPacket::write, AttachmentPacket::new);

        /**
         * id, index, total and bytes are read in write's order. The 1024 * 1024 argument for the
         * byte array is larger than the 32 KiB chunk size that sendAttachment uses.
         */
        public AttachmentPacket(class_2540 buf) {
            this(buf.method_10800(128), buf.method_10816(), buf.method_10816(),
                    buf.method_10803(1024 * 1024));
        }

        public void write(class_2540 buf) {
            buf.method_10788(id, 128);
            buf.method_10804(index);
            buf.method_10804(total);
            buf.method_10813(bytes);
        }

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * requestId, a success flag and a notice string travel in that order on both sides, with 128
     * and 2048 for the strings.
     */
    public record UploadResult(String requestId, boolean success,
            String notice) implements class_8710 {
        public static final class_8710.class_9154<UploadResult> TYPE = new class_8710.class_9154<>(
                class_2960.method_60655("newchat", "upload_result"));
        public static final class_9139<class_2540, UploadResult> STREAM_CODEC = class_8710
                .method_56484(UploadResult::write, UploadResult::new);

        public UploadResult(class_2540 buf) {
            this(buf.method_10800(128), buf.readBoolean(), buf.method_10800(2048));
        }

        public void write(class_2540 buf) {
            buf.method_10788(requestId, 128);
            buf.method_52964(success);
            buf.method_10788(notice, 2048);
        }

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * Carries only a messageId string, read and written with 128; sendMention is its sole
     * constructor call in this class.
     */
    public record MentionPacket(String messageId) implements class_8710 {
        public static final class_8710.class_9154<MentionPacket> TYPE = new class_8710.class_9154<>(
                class_2960.method_60655("newchat", "mention_packet"));
        public static final class_9139<class_2540, MentionPacket> STREAM_CODEC = class_8710
                .method_56484(MentionPacket::write, MentionPacket::new);

        public MentionPacket(class_2540 buf) {
            this(buf.method_10800(128));
        }

        public void write(class_2540 buf) {
            buf.method_10788(messageId, 128);
        }

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * JSON body sent by sendReports; it uses the same 1_000_000 argument as SnapshotPacket.
     */
    public record ReportsPacket(String json) implements class_8710 {
        public static final class_8710.class_9154<ReportsPacket> TYPE = new class_8710.class_9154<>(
                class_2960.method_60655("newchat", "reports_packet"));
        public static final class_9139<class_2540, ReportsPacket> STREAM_CODEC = class_8710
                .method_56484(ReportsPacket::write, ReportsPacket::new);

        public ReportsPacket(class_2540 buf) {
            this(buf.method_10800(1_000_000));
        }

        public void write(class_2540 buf) {
            buf.method_10788(json, 1_000_000);
        }

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * Empty client-to-server request; its receiver is the only one that checks a permission before
     * acting.
     */
    public record RequestReports() implements class_8710 {
        public static final class_8710.class_9154<RequestReports> TYPE = new class_8710.class_9154<>(
                class_2960.method_60655("newchat", "request_reports"));
        public static final class_9139<class_2540, RequestReports> STREAM_CODEC = class_8710
                .method_56484(RequestReports::write, RequestReports::new);

        /**
         * Ignores the buffer because write emits nothing, just as StopViewing does.
         */
        public RequestReports(class_2540 buf) {
            this();
        }

        public void write(class_2540 buf) {
        }

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }
}
