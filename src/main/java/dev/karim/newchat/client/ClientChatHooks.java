/*
 * Static entry points that forward each network event to ClientChatState or NewChatClient. For a
 * message, the state is updated first and then the same JSON is passed to
 * NewChatClient.checkOwnAttachmentMessage.
 */
package dev.karim.newchat.client;

import dev.karim.newchat.server.ChatMessage;

import java.util.UUID;

public final class ClientChatHooks {
    private ClientChatHooks() {}

    public static void snapshot(String json) { ClientChatState.acceptSnapshot(json); }
    public static void history(String channel, String json) { ClientChatState.acceptHistory(channel, json); }
    public static void message(String json) {
        ClientChatState.acceptMessage(json);
        NewChatClient.checkOwnAttachmentMessage(json);
    }
    public static void system(String text) {
        // System notices are built locally with a random id, the active channel, the fixed sender
        // newchat/NewChat and the current time.
        ChatMessage message = new ChatMessage(UUID.randomUUID().toString(), ClientChatState.active(), "newchat", "NewChat", text, System.currentTimeMillis());
        ClientChatState.acceptLocalMessage(message);
    }
    public static void attachment(String id, byte[] bytes) { ClientChatState.acceptAttachment(id, bytes); }
    public static void uploadResult(String id, boolean success, String notice) { NewChatClient.uploadResult(id, success, notice); }
    /**
     * The id is not used; each call just plays the mention sound.
     */
    public static void mention(String id) { NewChatClient.playMention(); }
    public static void reports(String json) { NewChatClient.showReports(json); }
}
