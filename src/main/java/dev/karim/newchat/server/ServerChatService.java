/*
 * Runs the server side of a chat system. It takes text, screenshot and voice messages from players
 * and from a Discord bridge, stores them in ServerData channels, keeps unread and mention counts
 * for each player, and pushes messages and JSON snapshots out through ChatNetwork. started must
 * run first: it stores the MinecraftServer in a static field, loads ServerData and starts
 * DiscordBridge, and stopping undoes this; most methods return early while ServerData.get() or the
 * server is null. Text and screenshot posts go through the same steps: validate, check mutes and
 * access, mask with WordMask, append under a 2000-message cap, bump counters, deliver, save.
 * Moderation actions and Discord account linking edit the same shared ServerData.
 */
package dev.karim.newchat.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.authlib.GameProfile;

import dev.karim.newchat.network.ChatNetwork;
import dev.karim.newchat.network.ClientSnapshot;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

import net.minecraft.class_11560;
import net.minecraft.class_12099;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3336;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Only static members, so all callers share one server reference, one data object and the two
 * throttle maps below.
 */
public final class ServerChatService {
    private static final Logger LOGGER = LoggerFactory.getLogger("NewChat");
    private static final Gson GSON = new GsonBuilder().create();
    /**
     * Set by started and reset to null by stopping; methods that reach the world directory or the
     * online player list check it first.
     */
    private static MinecraftServer server;
    /**
     * Maps a sender's method_5845 id to the earliest time in epoch milliseconds at which accept
     * will take that sender's next text message.
     */
    private static final Map<String,Long> textLimit = new ConcurrentHashMap<>();
    /**
     * Keyed by "recipientId:senderId" with the time of the last mention ping, so pings are
     * throttled per pair rather than per recipient.
     */
    private static final Map<String,Long> pingCooldowns = new ConcurrentHashMap<>();
    private static final Pattern DISCORD_MENTION = Pattern.compile("<@!?(\\d{15,22})>");
    private ServerChatService() {}

    /**
     * Hands out a one-time code that a Discord user sends back to complete linking. Expired
     * challenges and this player's earlier challenges are dropped first, so each player has at
     * most one pending code. The code lives 10 minutes, 10 * 60_000 = 600000 ms after creation.
     */
    public static String createDiscordLinkCode(class_3222 player) {
        var data = ServerData.get();
        if (data == null) return "";
        var playerId = player.method_5845();
        var now = System.currentTimeMillis();
        data.discordLinkChallenges.entrySet().removeIf(entry ->
            entry.getValue().expiresAt <= now || entry.getValue().playerId.equals(playerId));
        // A UUID without dashes is 32 hex characters; the first 12 are kept and upper-cased,
        // giving a code of digits and A–F.
        var code = UUID.randomUUID().toString().replace("-", "").substring(0, 12).toUpperCase(Locale.ROOT);
        var challenge = new ServerData.LinkChallenge();
        challenge.playerId = playerId;
        challenge.playerName = player.method_7334().name();
        challenge.expiresAt = now + 10 * 60_000L;
        // Only the hash is stored as the key, so the plain code exists only in the value returned
        // to the caller.
        data.discordLinkChallenges.put(hashLinkCode(code), challenge);
        data.save();
        return code;
    }

    /**
     * Drops dashes and upper-cases before hashing, so "ab-cd12" and "ABCD12" map to the same key;
     * the result is 64 lowercase hex characters from the 32-byte SHA-256 digest.
     */
    private static String hashLinkCode(String code) {
        try {
            var digest = MessageDigest.getInstance("SHA-256")
                .digest(code.replace("-", "").toUpperCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
            var builder = new StringBuilder();
            for (byte value : digest) builder.append(String.format(Locale.ROOT, "%02x", value));
            return builder.toString();
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Runs the link on the server thread through execute, because it changes ServerData and may
     * message an online player. Discord always gets a DM reply, whether the link succeeds or
     * fails.
     */
    public static void completeDiscordLink(String code, String discordId, String dmChannel) {
        var target = server;
        if (target == null || code == null || discordId == null) return;
        target.execute(() -> {
            var data = ServerData.get();
            if (data == null) return;
            var now = System.currentTimeMillis();
            // The challenge is removed before any check, so a code works at most once even when
            // linking then fails; the save on each early return persists that removal.
            var challenge = data.discordLinkChallenges.remove(hashLinkCode(code));
            if (challenge == null || challenge.expiresAt <= now) {
                data.save();
                DiscordBridge.replyToDm(dmChannel, "That NewChat link code is invalid or expired.");
                return;
            }
            // A Discord id may be linked to only one Minecraft player; linking it again to the
            // same player is allowed and just overwrites the entry.
            for (var linked : data.discordAccountLinks.entrySet()) {
                if (linked.getValue().equals(discordId) && !linked.getKey().equals(challenge.playerId)) {
                    data.save();
                    DiscordBridge.replyToDm(dmChannel, "This Discord account is already linked to another Minecraft account.");
                    return;
                }
            }
            data.discordAccountLinks.put(challenge.playerId, discordId);
            data.save();
            // The stored player id is parsed as a UUID to find the player if they are online;
            // offline players get only the Discord reply.
            var player = target.method_3760().method_14602(UUID.fromString(challenge.playerId));
            if (player != null) player.method_64398(class_2561.method_43470("Your Discord account is linked to NewChat."));
            DiscordBridge.replyToDm(dmChannel, "Linked this Discord account to Minecraft player " + challenge.playerName + ".");
        });
    }

    /**
     * Removes both the existing link and any pending challenges for the player. Returns true only
     * if a link was actually there.
     */
    public static boolean unlinkDiscordAccount(class_3222 player) {
        var data = ServerData.get();
        if (data == null) return false;
        var id = player.method_5845();
        var removed = data.discordAccountLinks.remove(id) != null;
        data.discordLinkChallenges.entrySet().removeIf(entry -> entry.getValue().playerId.equals(id));
        data.save();
        return removed;
    }

    public static MinecraftServer getServer(){return server;}
    /**
     * Order matters: the server is stored before ServerData.load and DiscordBridge.start receive
     * it, and cleanExpiredAttachments runs last because it needs both the loaded data and a
     * non-null server.
     */
    public static void started(MinecraftServer minecraftServer){server=minecraftServer;ServerData.load(server);DiscordBridge.start(server);cleanExpiredAttachments();}
    /**
     * The throttle maps are cleared as well, so a restarted server does not inherit cooldowns from
     * the previous run.
     */
    public static void stopping(MinecraftServer minecraftServer){DiscordBridge.stop();ServerData.clear();server=null;textLimit.clear();pingCooldowns.clear();}

    /**
     * Creates the player's record if needed and resets viewing, so messages arriving before the
     * client opens a channel count as unread; the fresh snapshot is then sent.
     */
    public static void loggedIn(class_3222 player){
        if(player==null)return;
        var data=ServerData.get();
        if(data==null)return;
        var state=data.player(player.method_5845(),player.method_7334().name());
        state.viewing=false;data.save();sendSnapshotTo(player);
    }
    /**
     * Clears viewing on logout so later messages add to unread counts for the absent player.
     */
    public static void loggedOut(class_3222 player){if(player==null||ServerData.get()==null)return;ServerData.get().player(player.method_5845(),player.method_7334().name()).viewing=false;ServerData.get().save();}

    /**
     * Sends a snapshot first. If a channel is given, markRead then clears its counters and sends a
     * second snapshot.
     */
    public static void load(class_3222 player,String channelId){
        var data=ServerData.get();if(data==null)return;
        var snapshot=snapshot(player);ChatNetwork.sendSnapshot(player,GSON.toJson(snapshot));
        if(channelId!=null&&!channelId.isBlank())markRead(player,channelId);
    }

    /**
     * Builds the client's complete view: settings, pending invites, online names and each visible
     * channel. The public channel appears only when publicEnabled is set; any other channel
     * appears only when the player is a member. An empty snapshot is returned when no data is
     * loaded.
     */
    public static ClientSnapshot snapshot(class_3222 player){
        var data=ServerData.get();var out=new ClientSnapshot();if(data==null)return out;
        var id=player.method_5845();var me=data.player(id,player.method_7334().name());
        // A missing or blank active channel falls back to "public".
        out.activeChannel=me.activeChannel==null||me.activeChannel.isBlank()?"public":me.activeChannel;
        // Compact mode is read from the "*" key and defaults to true when the player has never set
        // it.
        out.hidePublic=me.hidden.getOrDefault("public",false);out.compact=me.compact.getOrDefault("*",true);out.gifsEnabled=data.gifsEnabled;
        out.blockedIds=new ArrayList<>(me.blockedIds);out.mentionMode=me.mentionMode;out.mentionVolume=me.mentionVolume;
        out.compactWindowSeconds=data.compactWindowSeconds;
        if(me.pendingInvites!=null)for(var inv:me.pendingInvites)out.pendingInvites.add(new ClientSnapshot.PendingInvite(inv.groupId,inv.groupName,inv.inviterName));
        // playerNames holds online players only; names of offline players come from stored data
        // elsewhere.
        if(server!=null)for(var p:server.method_3760().method_14571())out.playerNames.put(p.method_5845(),p.method_7334().name());
        for(var channel:data.channels.values()){
            if(channel==null||channel.id==null)continue;
            if(channel.id.equals("public")&&!data.publicEnabled)continue;
            if(!channel.id.equals("public")&&!channel.members.contains(id))continue;
            var dto=new ClientSnapshot.Channel();dto.id=channel.id;
            dto.name=channel.name;dto.iconType=channel.iconType;dto.iconValue=channel.iconValue;dto.iconColor=channel.iconColor;
            boolean isDm=channel.id.startsWith("dm-");
            dto.isDm=isDm;
            if(isDm){
                // The other member of a DM is the first member whose id differs from the viewer's;
                // if there is none, the viewer's own id is used.
                String otherId=channel.members.stream().filter(m->!m.equals(id)).findFirst().orElse(id);
                String otherName=otherId;
                var otherData=data.players.get(otherId);
                if(otherData!=null&&otherData.lastName!=null&&!otherData.lastName.isBlank())otherName=otherData.lastName;
                // The name is taken by priority: the raw id, then the stored lastName, then the
                // live name if the player is online. Any failure, such as an id that is not a
                // UUID, leaves the earlier choice in place.
                if(server!=null)try{var op=server.method_3760().method_14602(UUID.fromString(otherId));if(op!=null)otherName=op.method_7334().name();}catch(Throwable ignored){}
                dto.name=otherName;
                dto.iconType="head";
                dto.iconValue=otherName;
            }
            dto.discordDestination=DiscordBridge.destination(channel.id);
            dto.open=channel.open;dto.publicChannel=channel.id.equals("public");dto.ownerId=channel.ownerId==null?"":channel.ownerId;
            // Only the newest 150 messages are sent: with 400 stored, subList(250, 400) is used,
            // and with 90 stored, subList(0, 90).
            dto.members=new ArrayList<>(channel.members);dto.unread=me.unread.getOrDefault(channel.id,0);dto.mentions=me.mentionUnread.getOrDefault(channel.id,0);dto.messages=new ArrayList<>(channel.messages.subList(Math.max(0,channel.messages.size()-150),channel.messages.size()));
            out.channels.add(dto);
        }
        return out;
    }

    public static void sendSnapshotTo(class_3222 player){ChatNetwork.sendSnapshot(player,GSON.toJson(snapshot(player)));}
    /**
     * Requires access, then clears both counters for the channel and marks it as the player's
     * active, viewed channel; accept checks activeChannel and viewing to decide whether new
     * messages count as unread.
     */
    public static void markRead(class_3222 player,String channelId){var d=ServerData.get();if(d==null||!canAccess(player,channelId))return;var p=d.player(player.method_5845(),player.method_7334().name());p.unread.remove(channelId);p.mentionUnread.remove(channelId);p.activeChannel=channelId;p.viewing=true;d.save();sendSnapshotTo(player);}
    /**
     * Only the viewing flag changes; activeChannel stays, so reopening does not lose the
     * selection.
     */
    public static void stopViewing(class_3222 player){var d=ServerData.get();if(d==null)return;var p=d.player(player.method_5845(),player.method_7334().name());p.viewing=false;d.save();}
    /**
     * Blocking yourself is ignored, and the target must be a known player or a "discord:"-prefixed
     * id. Adding an id already on the list does nothing, so no duplicates appear.
     */
    public static void block(class_3222 actor,String targetId,boolean blocked){
        if(targetId==null||targetId.equals(actor.method_5845()))return;
        var d=ServerData.get();if(d==null||(!d.players.containsKey(targetId)&&!targetId.startsWith("discord:")))return;
        var p=d.player(actor.method_5845(),actor.method_7334().name());if(blocked){if(!p.blockedIds.contains(targetId))p.blockedIds.add(targetId);}else p.blockedIds.remove(targetId);d.save();sendSnapshotTo(actor);
    }

    public static void accept(class_3222 sender,String channelId,String raw,String replyTo){ accept(sender,channelId,raw,replyTo,false); }
    /**
     * Handles a text message from a player: rate limit, mute check, channel access, masking, role
     * styling, reply linking, mention detection, storage, counters, delivery and the Discord
     * hand-off. Text is stripped first and must be 1 to 512 characters. Any rejection returns
     * without telling the sender, except a mute.
     */
    public static void accept(class_3222 sender,String channelId,String raw,String replyTo,boolean fromVanillaChat){
        var d=ServerData.get();if(d==null||raw==null)return;var text=raw.strip();if(text.isEmpty()||text.length()>512)return;var last=textLimit.getOrDefault(sender.method_5845(),0L);
        boolean isSingleplayer = sender.method_51469().method_8503() != null && sender.method_51469().method_8503().method_19466(new class_11560(sender.method_7334()));
        // The rate check is skipped when isSingleplayer holds; otherwise a message before the
        // stored time is dropped.
        if (!isSingleplayer && System.currentTimeMillis() < last) return;
        // The next allowed time is now plus textRateLimitMillis. It is written before the mute
        // and channel checks, so a rejected message still starts the gap.
        textLimit.put(sender.method_5845(),System.currentTimeMillis()+ServerData.get().textRateLimitMillis);
// An expiresAt of 0 means a permanent mute. The seconds left round up: 1500 ms remaining gives
// (1500 + 999) / 1000 = 2.
var senderId=sender.method_5845();var now=System.currentTimeMillis();var mute=d.mutes.get(senderId);if(mute!=null&&(mute.expiresAt==0L||mute.expiresAt>now)){long secondsLeft=mute.expiresAt==0L?-1L:Math.max(0L,(mute.expiresAt-now+999L)/1000L);sender.method_64398(class_2561.method_43470("You are muted in NewChat"+(secondsLeft<0L?" permanently":" for "+secondsLeft+" seconds")+((mute.reason!=null&&!mute.reason.isBlank())?": "+mute.reason:".")));return;}
// A mute found here has already expired, so it is removed when the player next speaks. The public
// channel needs publicEnabled; any other channel needs the sender to be a member.
if(mute!=null)d.mutes.remove(senderId);var channel=d.channels.get(channelId);if(channel==null||(channelId.equals("public")&&!d.publicEnabled)||(!channelId.equals("public")&&!channel.members.contains(senderId)))return;
// The masked text is what is shown; the unmasked text goes to originalText and messageEvidence for
// reports. Of the sender's display roles, the one with the highest priority styles the message. A
// reply target is kept only if it exists in the same channel, otherwise replyTo is empty.
String storedText=WordMask.mask(text);var message=new ChatMessage(UUID.randomUUID().toString(),channelId,senderId,sender.method_7334().name(),storedText,now);var displayRoles=d.displayRoles.get(senderId);if(displayRoles!=null)displayRoles.values().stream().max(Comparator.comparingInt(role->role.priority)).ifPresent(role->{message.rolePrefix=role.prefix;message.roleColor=role.color;message.roleGradientColor=role.gradientColor;message.roleName=role.name;message.rolePriority=role.priority;});message.originalText=text;d.messageEvidence.put(message.id,text);message.repeatHash=RepeatHasher.hash(d.repeatSecret,text);ChatMessage r=replyTo==null||replyTo.isBlank()?null:findMessage(replyTo);message.replyTo=r!=null&&r.channelId.equals(channelId)?replyTo:"";
// Mentions are found by matching every stored player's lastName against the masked text, so
// offline players can be mentioned too.
for(var entry:d.players.entrySet())if(mentions(message,entry.getValue().lastName))message.mentionIds.add(entry.getKey());
// Each channel is capped at 2000 messages; the oldest are removed from the front along with their
// evidence text.
if(channel.messages==null)channel.messages=new ArrayList<>();channel.messages.add(message);while(channel.messages.size()>2000){var evicted=channel.messages.remove(0);d.messageEvidence.remove(evicted.id);}
// Makes sure the sender has a stored record under the current name before counters are updated.
d.player(senderId,sender.method_7334().name());
// Unread counters go to every stored player, online or not, except the sender, non-members of a
// private channel, and players who block the sender.
for(var playerEntry:d.players.entrySet()){
 String recipientId=playerEntry.getKey();
 if(recipientId.equals(senderId)||(!channelId.equals("public")&&!channel.members.contains(recipientId)))continue;
 var state=playerEntry.getValue();
 if(state.blockedIds.contains(senderId))continue;
 // Counters rise only when the recipient is not viewing this exact channel.
 if((!state.viewing||!channelId.equals(state.activeChannel))){
  state.unread.merge(channelId,1,Integer::sum);
  // In a DM, every unread message also counts as a mention; elsewhere only players named in
  // mentionIds get one.
  if(!state.viewing||!channelId.equals(state.activeChannel))if((channelId.startsWith("dm-")||message.mentionIds.contains(recipientId)))state.mentionUnread.merge(channelId,1,Integer::sum);
 }
}
// Delivery goes to online players only; the sender is included, so their own client gets the
// stored message.
for(var recipient:serverPlayers(sender)){
 String recipientId=recipient.method_5845();
 if(!channelId.equals("public")&&!channel.members.contains(recipientId))continue;
 var state=d.player(recipientId,recipient.method_7334().name());if(state.blockedIds.contains(senderId))continue;
 ChatNetwork.sendMessage(recipient,message);
 // Public messages are also shown as a plain "<name> text" line unless fromVanillaChat is set.
 if(!fromVanillaChat && channelId.equals("public")) recipient.method_64398(class_2561.method_43470("<" + sender.method_7334().name() + "> " + storedText));
 // DMs and direct mentions ping every recipient except the sender, subject to the recipient's
 // mention mode and the per-pair cooldown in notifyMention.
 if((channelId.startsWith("dm-")||message.mentionIds.contains(recipientId))&&!recipientId.equals(senderId))notifyMention(recipient,senderId,state,message.id);
}
// Saved once after all changes, then passed to DiscordBridge.outbound.
d.save();DiscordBridge.outbound(message);
    }

    /**
     * Same as the full form with mock false, empty Discord channel and message ids, and no
     * profile.
     */
    public static void acceptDiscord(String channelId,String discordId,String displayName,String raw){ acceptDiscord(channelId,discordId,displayName,raw,false); }
    public static void acceptDiscord(String channelId,String discordId,String displayName,String raw,boolean mock){ acceptDiscord(channelId,discordId,displayName,raw,mock,"",""); }
    public static void acceptDiscord(String channelId,String discordId,String displayName,String raw,boolean mock,String discordChannel,String discordMessage){ acceptDiscord(channelId,discordId,displayName,raw,mock,discordChannel,discordMessage,null); }
    /**
     * Handles a message coming from Discord. Unless mock is set, the channel must be linked
     * through DiscordBridge.linked. A non-public channel also needs at least one member. The
     * sender id becomes "discord:" plus the Discord id, which block lists and moderation use to
     * target Discord users.
     */
    public static void acceptDiscord(String channelId,String discordId,String displayName,String raw,boolean mock,String discordChannel,String discordMessage,ChatMessage.DiscordProfile profile){
        var d=ServerData.get();if(d==null||server==null||discordId==null||raw==null||(!mock&&!DiscordBridge.linked(channelId)))return;
        var channel=d.channels.get(channelId);if(channel==null||(channelId.equals("public")&&!d.publicEnabled)||(channelId.equals("public")?false:channel.members.isEmpty()))return;
        // Discord mutes are keyed by the bare Discord id; an active one drops the message silently
        // and an expired one is removed.
        long now=System.currentTimeMillis();var mute=d.discordMutes.get(discordId);if(mute!=null&&(mute.expiresAt==0L||mute.expiresAt>now))return;if(mute!=null)d.discordMutes.remove(discordId);
        // A non-blank profile display name overrides the one passed in; with neither, the sender
        // is shown as "Discord user".
        var text=raw.strip();if(text.isEmpty()||text.length()>512)return;if(profile!=null&&!profile.displayName.isBlank())displayName=profile.displayName;var message=new ChatMessage(UUID.randomUUID().toString(),channelId,"discord:"+discordId,displayName==null?"Discord user":displayName,WordMask.mask(text),now);
        // The text is rebuilt so linked-account mention tokens become @name before masking. For
        // example "<@123456789012345678> hi" from a user linked to Steve becomes "@Steve hi", and
        // Steve's id is added first. Name mentions are then added without duplicates.
        message.text=WordMask.mask(resolveLinkedDiscordMentions(text,d,message));for(var entry:d.players.entrySet())if(mentions(message,entry.getValue().lastName)&&!message.mentionIds.contains(entry.getKey()))message.mentionIds.add(entry.getKey());
        message.source="discord";message.originalText=text;message.discordChannelId=discordChannel==null?"":discordChannel;message.discordMessageId=discordMessage==null?"":discordMessage;message.repeatHash=RepeatHasher.hash(d.repeatSecret,text);d.messageEvidence.put(message.id,text);channel.messages.add(message);
        // Profile styling is copied onto the message, and the role list is copied into a new list.
        if(profile!=null){message.discordDisplayName=profile.displayName;message.discordRoles=profile.roles==null?new ArrayList<>():new ArrayList<>(profile.roles);message.roleColor=profile.color;message.roleGradientColor=profile.gradientColor;message.rolePrefix=profile.prefix;message.roleName=profile.roleName;message.rolePriority=profile.priority;}
        while(channel.messages.size()>2000){var evicted=channel.messages.remove(0);d.messageEvidence.remove(evicted.id);}
        // Unlike player messages, DMs get no automatic mention count here, and no recipient is
        // skipped as the sender, since the sender is not a stored player.
        for(var playerEntry:d.players.entrySet()){String recipientId=playerEntry.getKey();var state=playerEntry.getValue();if((channelId.equals("public")||channel.members.contains(recipientId))&&!state.blockedIds.contains(message.senderId)&&!(state.viewing&&channelId.equals(state.activeChannel))){state.unread.merge(channelId,1,Integer::sum);if(message.mentionIds.contains(recipientId))state.mentionUnread.merge(channelId,1,Integer::sum);}}
        // Only recipients in mentionIds are pinged, and the message is not passed back to
        // DiscordBridge.outbound.
        for(var recipient:server.method_3760().method_14571()){String recipientId=recipient.method_5845();var state=d.player(recipientId,recipient.method_7334().name());if((channelId.equals("public")||channel.members.contains(recipientId))&&!state.blockedIds.contains(message.senderId)){ChatNetwork.sendMessage(recipient,message);if(message.mentionIds.contains(recipientId))notifyMention(recipient,message.senderId,state,message.id);}}
        d.save();
    }

    /**
     * Handles a screenshot upload. Every rejection is reported back through uploadFailed with the
     * client's requestId. It is synchronized, so two uploads are never processed at the same time.
     */
    public static synchronized void acceptScreenshot(class_3222 sender,String channelId,String caption,String requestId,byte[] bytes){
var d=ServerData.get();
if(channelId!=null&&channelId.equalsIgnoreCase("public"))channelId="public";
// The byte limit is the larger of 16 MiB (16777216 bytes) and screenshotMaxBytes.
int maxBytes=Math.max(16*1024*1024,d==null?16*1024*1024:d.screenshotMaxBytes);
if(d==null){uploadFailed(sender,requestId,"Server chat data is unavailable.");return;}
if(bytes==null||bytes.length<16){uploadFailed(sender,requestId,"Invalid screenshot data.");return;}
// Sizes are shown in whole KB: 20000000 bytes reads as 19531 KB against a limit of 16384 KB.
if(bytes.length>maxBytes){uploadFailed(sender,requestId,"Screenshot size ("+(bytes.length/1024)+" KB) exceeds maximum allowed ("+(maxBytes/1024)+" KB).");return;}
        if(!canAccess(sender,channelId)){uploadFailed(sender,requestId,"You do not have access to upload screenshots in this channel.");return;}
        var senderId=sender.method_5845();long now=System.currentTimeMillis();
        var mute=d.mutes.get(senderId);if(mute!=null&&(mute.expiresAt==0L||mute.expiresAt>now)){uploadFailed(sender,requestId,"You are muted in NewChat; screenshots are disabled until the mute expires.");return;}
        // With cooldowns enabled, the remaining time rounds up to whole seconds: 1200 ms left
        // shows as "2s".
        long cooldownExpires=d.screenshotCooldowns.getOrDefault(senderId,0L);if(d.screenshotCooldownSeconds>0&&now<cooldownExpires){uploadFailed(sender,requestId,"Screenshot cooldown: "+(((cooldownExpires-now)+999L)/1000L)+"s remaining. Your preview is still ready.");return;}
try(var input=ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))){
 if(input==null){uploadFailed(sender,requestId,"That screenshot could not be read.");return;}
 // The decoder is picked from the image content, not from any name the client sent.
 var readers=ImageIO.getImageReaders(input);if(!readers.hasNext()){uploadFailed(sender,requestId,"Unsupported screenshot image.");return;}
 var reader=readers.next();try{
  reader.setInput(input,true,true);if(!"png".equalsIgnoreCase(reader.getFormatName())){uploadFailed(sender,requestId,"Screenshots must be PNG images.");return;}
  // Width and height are read from the header before decoding, so oversized images are rejected
  // cheaply. Besides the configured maxima, the area may be at most 12,000,000 pixels: 4000x3000
  // passes and 4001x3000 fails.
  int width=reader.getWidth(0),height=reader.getHeight(0);if(width<1||height<1||width>d.screenshotMaxWidth||height>d.screenshotMaxHeight||(long)width*height>12_000_000L){uploadFailed(sender,requestId,"Screenshot dimensions are too large.");return;}
// The image is re-encoded to PNG and stored in that form, and the re-encoded size is checked
// again. The hash covers the width, the height and each pixel's ARGB value in row order, so
// identical pixels give the same hash however the file was encoded.
var image=reader.read(0);if(image==null||image.getWidth()!=width||image.getHeight()!=height){uploadFailed(sender,requestId,"That screenshot could not be decoded.");return;}var normalized=new ByteArrayOutputStream();if(!ImageIO.write(image,"png",normalized)||normalized.size()>maxBytes){uploadFailed(sender,requestId,"Screenshot exceeds the configured upload limit.");return;}var digestEngine=MessageDigest.getInstance("SHA-256");var pixel=ByteBuffer.allocate(4);digestEngine.update(ByteBuffer.allocate(8).putInt(width).putInt(height).array());for(int yy=0;yy<height;yy++)for(int xx=0;xx<width;xx++){pixel.clear();pixel.putInt(image.getRGB(xx,yy));digestEngine.update(pixel.array());}String hash=HexFormat.of().formatHex(digestEngine.digest());
        // Channel existence and publicEnabled are checked only after decoding; canAccess above
        // handles membership.
        var channel=d.channels.get(channelId);if(channel==null||(channelId.equals("public")&&!d.publicEnabled)){uploadFailed(sender,requestId,"This channel is not accepting screenshots.");return;}
        // The file is stored as a random UUID plus ".png" in the newchat-attachments folder, and
        // an AttachmentEntry records the channel, owner, hash, size and dimensions for later
        // lookup and cleanup.
        String attachmentId=UUID.randomUUID().toString();var directory=server.method_27050(class_5218.field_24188).resolve("newchat-attachments");Files.createDirectories(directory);var path=directory.resolve(attachmentId+".png");Files.write(path,normalized.toByteArray());var entry=new ServerData.AttachmentEntry();entry.id=attachmentId;entry.channelId=channelId;entry.ownerId=senderId;entry.sha256=hash;entry.filename=attachmentId+".png";entry.createdAt=now;entry.width=width;entry.height=height;entry.bytes=normalized.size();d.attachments.put(attachmentId,entry);
// A caption starting or ending with "[spoiler]", in any case, marks the message as a spoiler, and
// the 9-character tag is removed: "[SPOILER] look" becomes "look".
String msgCaption = caption == null ? "" : caption.strip(); boolean isSpoiler = false; if (msgCaption.toLowerCase().startsWith("[spoiler]")) { isSpoiler = true; msgCaption = msgCaption.substring(9).strip(); } else if (msgCaption.toLowerCase().endsWith("[spoiler]")) { isSpoiler = true; msgCaption = msgCaption.substring(0, msgCaption.length() - 9).strip(); } var message=new ChatMessage(UUID.randomUUID().toString(),channelId,senderId, sender.method_7334().name(),WordMask.mask(msgCaption),now);message.spoiler=isSpoiler;message.originalText=msgCaption;d.messageEvidence.put(message.id,msgCaption);message.attachmentId=attachmentId;message.attachmentHash=hash;message.attachmentWidth=width;message.attachmentHeight=height;message.repeatHash=RepeatHasher.hash(d.repeatSecret,msgCaption);
        for(var mentionEntry:d.players.entrySet())if(mentions(message,mentionEntry.getValue().lastName))message.mentionIds.add(mentionEntry.getKey());
        channel.messages.add(message);while(channel.messages.size()>2000){var evicted=channel.messages.remove(0);d.messageEvidence.remove(evicted.id);}
// The cooldown starts only after a successful post: with screenshotCooldownSeconds 30 the next
// upload is allowed at now + 30000.
if(d.screenshotCooldownSeconds>0)d.screenshotCooldowns.put(senderId,now+d.screenshotCooldownSeconds*1000L);d.player(senderId,sender.method_7334().name());
// Same unread and mention rules as text, except that DMs do not count as mentions automatically.
for(var userEntry:d.players.entrySet()){String recipientId=userEntry.getKey();var state=userEntry.getValue();if(recipientId.equals(senderId)||(!channelId.equals("public")&&!channel.members.contains(recipientId))||state.blockedIds.contains(senderId))continue;if(!state.viewing||!channelId.equals(state.activeChannel))state.unread.merge(channelId,1,Integer::sum);if(message.mentionIds.contains(recipientId)&&(!state.viewing||!channelId.equals(state.activeChannel)))state.mentionUnread.merge(channelId,1,Integer::sum);}
        for(var recipient:server.method_3760().method_14571()){String recipientId=recipient.method_5845();var state=d.player(recipientId,recipient.method_7334().name());if((channelId.equals("public")||channel.members.contains(recipientId))&&!state.blockedIds.contains(senderId)){ChatNetwork.sendMessage(recipient,message);if(message.mentionIds.contains(recipientId)&&!recipientId.equals(senderId))notifyMention(recipient,senderId,state,message.id);}}
// Saves, hands off to Discord and reports success; the finally block releases the image reader on
// every path, early returns included.
d.save();DiscordBridge.outbound(message);ChatNetwork.uploadResult(sender,requestId,true,"Screenshot posted.");}finally{reader.dispose();}
}catch(Exception exception){uploadFailed(sender,requestId,"Screenshot upload failed; the preview is still ready.");}}
    private static void uploadFailed(class_3222 sender,String requestId,String notice){ChatNetwork.uploadResult(sender,requestId,false,notice);}

/**
 * Handles a voice upload of 100 bytes up to 4 MiB (4194304 bytes). The bytes are not decoded or
 * checked as audio; they are written as is to a ".wav" file.
 */
public static synchronized void acceptVoiceMessage(class_3222 sender,String channelId,String requestId,int durationSeconds,byte[] bytes) {
var d=ServerData.get();
if(channelId!=null&&channelId.equalsIgnoreCase("public"))channelId="public";
if(d==null){uploadFailed(sender,requestId,"Server chat data is unavailable.");return;}
if(bytes==null||bytes.length<100){uploadFailed(sender,requestId,"Voice message is too short or empty.");return;}
if(bytes.length>4*1024*1024){uploadFailed(sender,requestId,"Voice message size exceeds maximum limit.");return;}
if(!canAccess(sender,channelId)){uploadFailed(sender,requestId,"You do not have access to send voice messages in this channel.");return;}
var senderId=sender.method_5845();
long now=System.currentTimeMillis();
var mute=d.mutes.get(senderId);
if(mute!=null&&(mute.expiresAt==0L||mute.expiresAt>now)){uploadFailed(sender,requestId,"You are muted in NewChat; voice messages are disabled."); return;}
try{
// The id is "voice-" plus the first 12 characters of a UUID; sendAttachment finds the file by
// adding ".wav".
String attachmentId="voice-" + UUID.randomUUID().toString().substring(0,12);
String filename=attachmentId + ".wav";
Path dir=server.method_27050(class_5218.field_24188).resolve("newchat-attachments");
Files.createDirectories(dir);
Files.write(dir.resolve(filename),bytes);
var entry=new ServerData.AttachmentEntry();
entry.id=attachmentId;entry.channelId=channelId;entry.ownerId=senderId;entry.filename=filename;entry.createdAt=now;entry.bytes=bytes.length;
d.attachments.put(attachmentId,entry);
var channel=d.channels.get(channelId);
if(channel==null||(channelId.equals("public")&&!d.publicEnabled)){uploadFailed(sender,requestId,"Channel is not accepting messages."); return;}
// No caption text is taken; the text shows the client-reported duration, e.g. "🎙️ Voice Message
// (12s)".
var message=new ChatMessage(UUID.randomUUID().toString(),channelId,senderId,sender.method_7334().name(),"🎙️ Voice Message ("+durationSeconds+"s)",now);
message.attachmentId=attachmentId;
message.attachmentType="voice";
message.voiceDurationSeconds=durationSeconds;
message.source="minecraft";
if(channel.messages==null)channel.messages=new ArrayList<>();
channel.messages.add(message);
while(channel.messages.size()>2000){var evict=channel.messages.remove(0);d.messageEvidence.remove(evict.id);}
for(var recipient:server.method_3760().method_14571()){
String recipientId=recipient.method_5845();
var state=d.player(recipientId,recipient.method_7334().name());
if((channelId.equals("public")||channel.members.contains(recipientId))&&!state.blockedIds.contains(senderId)){
ChatNetwork.sendMessage(recipient,message);
// Unread counts here rise only for online recipients who are not viewing the channel, and only DMs
// count as mentions and trigger a ping; names in the text are not scanned.
if(!recipientId.equals(senderId)&&(!state.viewing||!channelId.equals(state.activeChannel))){state.unread.merge(channelId,1,Integer::sum);if(channelId.startsWith("dm-")){state.mentionUnread.merge(channelId,1,Integer::sum);notifyMention(recipient,senderId,state,message.id);}}
}
}
d.save();
ChatNetwork.uploadResult(sender,requestId,true,"Voice message sent.");
}catch(Exception e){
// The exception's message is included in the failure notice.
uploadFailed(sender,requestId,"Voice message upload failed: "+e.getMessage());
}}

/**
 * Finds or creates the DM channel between the sender and a target given by name or id, compared
 * without case. Online players are searched first, then stored players by id or lastName. It
 * returns null for missing input, an unknown target or the sender themself.
 */
public static ChatChannel getOrCreateDm(class_3222 sender, String targetIdentifier) {
    var d = ServerData.get();
    if (d == null || sender == null || targetIdentifier == null || targetIdentifier.isBlank()) return null;
    String senderId = sender.method_5845();
    
    String targetId = null;
    String targetName = targetIdentifier;
    
    if (server != null) {
        for (var p : server.method_3760().method_14571()) {
            if (p.method_7334().name().equalsIgnoreCase(targetIdentifier) || p.method_5845().equalsIgnoreCase(targetIdentifier)) {
                targetId = p.method_5845();
                targetName = p.method_7334().name();
                break;
            }
        }
    }
    if (targetId == null) {
        for (var e : d.players.entrySet()) {
            if (e.getKey().equalsIgnoreCase(targetIdentifier) || (e.getValue().lastName != null && e.getValue().lastName.equalsIgnoreCase(targetIdentifier))) {
                targetId = e.getKey();
                targetName = e.getValue().lastName != null ? e.getValue().lastName : targetIdentifier;
                break;
            }
        }
    }
    
    if (targetId == null || targetId.equals(senderId)) return null;
    
    // Putting the smaller id first gives both players the same channel: ids "b1" and "a9" both
    // yield "dm-a9-b1".
    String dmId = senderId.compareTo(targetId) < 0 ? "dm-" + senderId + "-" + targetId : "dm-" + targetId + "-" + senderId;
    var dm = d.channels.get(dmId);
    if (dm == null) {
        // The stored name is the target's name when created, but snapshot shows each viewer the
        // other member's name instead.
        dm = new ChatChannel(dmId, targetName);
        dm.ownerId = senderId;
        dm.open = false;
        dm.members.add(senderId);
        dm.members.add(targetId);
        d.channels.put(dmId, dm);
        d.save();
    }
    return dm;
}

/**
 * Makes the DM the sender's active, viewed channel, then sends fresh snapshots to the sender and
 * to the other member if online, so the channel appears for both.
 */
public static void openDm(class_3222 sender, String targetIdentifier) {
    var dm = getOrCreateDm(sender, targetIdentifier);
    if (dm == null) {
        ChatNetwork.sendNotice(sender, "Could not start direct message with " + targetIdentifier + ".");
        return;
    }
    var d = ServerData.get();
    if (d != null) {
        var state = d.player(sender.method_5845(), sender.method_7334().name());
        state.activeChannel = dm.id;
        state.viewing = true;
        d.save();
    }
    sendSnapshotTo(sender);
    if (server != null) {
        // Member ids that do not parse as UUIDs are skipped by the ignored catch.
        for (var mId : dm.members) {
            if (!mId.equals(sender.method_5845())) {
                try {
                    var op = server.method_3760().method_14602(UUID.fromString(mId));
                    if (op != null) sendSnapshotTo(op);
                } catch (Throwable ignored) {}
            }
        }
    }
}

/**
 * Removes attachments older than attachmentRetentionDays, along with every message that references
 * them, their evidence and their files. With 30 days the cutoff is now minus 2,592,000,000 ms;
 * entries created exactly at the cutoff are kept.
 */
private static void cleanExpiredAttachments() {
        var d = ServerData.get();
        if (d == null || server == null) return;
        long cutoff = System.currentTimeMillis() - d.attachmentRetentionDays * 24L * 60 * 60 * 1000L;
        var iterator = d.attachments.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            if (entry.getValue().createdAt >= cutoff) continue;
            for (var channel : d.channels.values()) channel.messages.removeIf(m -> {
                if (entry.getKey().equals(m.attachmentId)) { d.messageEvidence.remove(m.id); return true; }
                return false;
            });
            // A failed file delete is ignored and the entry is still removed.
            try { Files.deleteIfExists(server.method_27050(class_5218.field_24188).resolve("newchat-attachments").resolve(entry.getValue().filename)); } catch (Exception ignored) {}
            iterator.remove();
        }
        d.save();
    }

    /**
     * Soft-deletes the first message with this id: it stays in the channel, marked deleted, with
     * placeholder text and no attachment link. Reports that point to it are flagged and updated on
     * Discord, and the channel is refreshed for everyone with access.
     */
    public static void deleteMessage(String id){
        var d=ServerData.get();if(d==null)return;
        for(var channel:d.channels.values()){for(int i=0;i<channel.messages.size();i++){var message=channel.messages.get(i);if(message.id.equals(id)){
            message.deleted=true;message.text="§8[Message removed]";message.attachmentId=null;DiscordBridge.delete(message);for(var report:d.reports)if(report.messageId.equals(message.id)){report.messageRemoved=true;DiscordBridge.updateReport(report);}d.save();refreshChannel(channel.id);return;}}}
    }


    public static void sendNotice(class_3222 player,String message){ChatNetwork.sendNotice(player,message);}
    /**
     * Only players who pass the hasPermission check receive the report list, as JSON.
     */
    public static void sendReports(class_3222 player){var d=ServerData.get();if(d==null||player==null||!player.method_75004().hasPermission(class_12099.field_63210))return;ChatNetwork.sendReports(player,GSON.toJson(d.reports));}
    /**
     * Carries out a moderation action chosen on Discord for a report and returns the reply text
     * for each outcome, never throwing for bad input. A missing or already resolved report stops
     * every action. The target is always the reported message's sender.
     */
    public static String applyDiscordAction(String reportId,String action,String actorId,String actorName,String duration,String reason,String confirmation){
        var data=ServerData.get();if(data==null||server==null)return "The NewChat server is unavailable.";
        var report=data.reports.stream().filter(item->item.id.equals(reportId)).findFirst().orElse(null);if(report==null)return "That report no longer exists.";if(report.resolved)return "That report has already been resolved.";
        String targetId=report.senderId,targetName=report.senderName;long now=System.currentTimeMillis();
        switch(action){
            // Resolving sets the flag, records the audit, updates the Discord report and resends
            // the list to online staff.
            case "resolve"->{report.resolved=true;data.save();auditExternal(actorId,actorName,targetId,targetName,"resolve-report",report.id);DiscordBridge.updateReport(report);sendReportsToStaff();return "Resolved report #"+report.id.substring(0,8)+".";}
            // Removal goes through deleteMessage, which also flags the report.
            case "remove"->{if(report.messageRemoved)return "That message was already removed.";if(findMessage(report.messageId)==null)return "The reported message is no longer available.";deleteMessage(report.messageId);auditExternal(actorId,actorName,targetId,targetName,"delete","Discord report "+report.id+": "+reason);return "Removed the reported NewChat message.";}
            // A reason is required. A duration such as "1h" becomes an absolute epoch-millisecond
            // expiry through duration(), and "permanent" gives 0. Discord senders go to
            // discordMutes under their bare id, others to mutes; an online Minecraft target is
            // told at once.
            case "mute"->{if(reason==null||reason.isBlank())return "A mute reason is required.";long expires=0L;if(!"permanent".equalsIgnoreCase(duration)){try{expires=Long.parseLong(duration(duration));}catch(Exception exception){return exception.getMessage()==null?"Invalid mute duration.":exception.getMessage();}}var mute=new ServerData.MuteEntry();mute.actorId="discord:"+actorId;mute.actorName="Discord "+actorName;mute.targetName=targetName;mute.reason=reason;mute.expiresAt=expires;mute.createdAt=now;if(targetId.startsWith("discord:"))data.discordMutes.put(targetId.substring("discord:".length()),mute);else data.mutes.put(targetId,mute);auditExternal(actorId,actorName,targetId,targetName,"mute",reason+(expires==0?" (permanent)":" until "+expires));data.save();if(!targetId.startsWith("discord:")){class_3222 online;try{online=server.method_3760().method_14602(UUID.fromString(targetId));}catch(IllegalArgumentException invalid){online=null;}if(online!=null)online.method_64398(class_2561.method_43470("You are muted in NewChat by Discord staff: "+reason));}return "Muted "+targetName+(expires==0?" permanently":" until "+expires)+".";}
            // Kicking needs the confirmation string "KICK" exactly, a UUID target id and the
            // target online; a blank reason becomes "Removed by server staff".
            case "kick"->{if(targetId.startsWith("discord:"))return "Kick is only available for Minecraft players.";if(!"KICK".equals(confirmation))return "Kick confirmation did not match.";class_3222 online;try{online=server.method_3760().method_14602(UUID.fromString(targetId));}catch(IllegalArgumentException invalid){return "That Minecraft player ID is invalid.";}if(online==null)return "That player is not online.";String notice=reason==null||reason.isBlank()?"Removed by server staff":reason;auditExternal(actorId,actorName,targetId,targetName,"kick",notice);online.field_13987.method_52396(class_2561.method_43470("Removed from the server: "+notice));return "Kicked "+targetName+".";}
            // Banning needs "BAN" and a reason; the duration becomes an expiry Date, or null when
            // permanent. The ban profile uses the stored lastName when the player is known, and an
            // online target is disconnected.
            case "ban"->{if(targetId.startsWith("discord:"))return "Ban is only available for Minecraft players.";if(!"BAN".equals(confirmation))return "Ban confirmation did not match.";if(reason==null||reason.isBlank())return "A ban reason is required.";Date expires=null;if(!"permanent".equalsIgnoreCase(duration)){try{expires=new Date(Long.parseLong(duration(duration)));}catch(Exception exception){return exception.getMessage()==null?"Invalid ban duration.":exception.getMessage();}}UUID uuid;try{uuid=UUID.fromString(targetId);}catch(IllegalArgumentException invalid){return "That Minecraft player ID is invalid.";}var known=data.players.get(targetId);String name=known==null?targetName:known.lastName;GameProfile profile=new GameProfile(uuid,name);server.method_3760().method_14563().method_74006(new class_3336(new class_11560(profile),new Date(),"Discord "+actorName,expires,reason));auditExternal(actorId,actorName,targetId,name,"ban",reason+" ("+duration+")");class_3222 online=server.method_3760().method_14602(uuid);if(online!=null)online.field_13987.method_52396(class_2561.method_43470("Banned: "+reason));return "Banned "+name+" ("+duration+").";}
            default->{return "Unknown Discord moderation action.";}
        }
    }
    /**
     * Resends the report list to each online player who passes the permission check.
     */
    private static void sendReportsToStaff(){if(server==null)return;for(var player:server.method_3760().method_14571())if(player.method_75004().hasPermission(class_12099.field_63210))sendReports(player);}
    /**
     * Audit entry for actions from Discord: the actor id gets the "discord:" prefix and the name
     * gets a "Discord " prefix.
     */
    public static void auditExternal(String actorId,String actorName,String targetId,String targetName,String action,String reason){var data=ServerData.get();if(data==null)return;var audit=new ServerData.ModerationEntry();audit.id=UUID.randomUUID().toString();audit.actorId="discord:"+actorId;audit.actorName="Discord "+actorName;audit.targetId=targetId;audit.targetName=targetName;audit.action=action;audit.reason=reason;audit.timestamp=System.currentTimeMillis();data.moderation.add(audit);data.save();}
    /**
     * Sends an attachment's bytes to a player. Access is checked only when an entry records a
     * channel. The file is looked up in order: the recorded filename, id + ".png", id + ".wav",
     * then the bare id.
     */
    public static void sendAttachment(class_3222 player,String attachmentId){if(player==null||attachmentId==null||attachmentId.isBlank())return;var data=ServerData.get();var activeServer=player.method_51469().method_8503()!=null?player.method_51469().method_8503():server;if(activeServer==null)return;var entry=data!=null?data.attachments.get(attachmentId):null;if(entry!=null&&entry.channelId!=null&&!canAccess(player,entry.channelId))return;try{var directory=activeServer.method_27050(class_5218.field_24188).resolve("newchat-attachments");Path path=null;if(entry!=null&&entry.filename!=null&&!entry.filename.isBlank())path=directory.resolve(entry.filename);if(path==null||!Files.exists(path))path=directory.resolve(attachmentId+".png");if(!Files.exists(path))path=directory.resolve(attachmentId+".wav");if(!Files.exists(path))path=directory.resolve(attachmentId);
        // only files inside the attachment directory may be sent
        if(!path.normalize().startsWith(directory.normalize()))return;
        // Files over the byte limit are skipped without notice; a missing file is logged as a
        // warning and a read error is logged with the player's name.
        if(Files.exists(path)){byte[] bytes=Files.readAllBytes(path);int maxBytes=Math.max(16*1024*1024,data==null?16*1024*1024:data.screenshotMaxBytes);if(bytes.length<=maxBytes){ChatNetwork.sendAttachment(player,attachmentId,bytes);}}else{LOGGER.warn("Attachment {} not found on server disk.",attachmentId);}}catch(Exception exception){LOGGER.error("Failed to send attachment {} to {}",attachmentId,player.method_7334().name(),exception);}}
    /** Runs the command through the server's command dispatcher as the player. */
    public static void executeCommand(class_3222 player,String command){player.method_51469().method_8503().method_3734().method_44252(player.method_64396(),command);}
    private static boolean mentions(ChatMessage message,String playerName){return playerName!=null&&!playerName.isBlank()&&message.text!=null&&message.text.matches("(?is).*@"+Pattern.quote(playerName)+"(?![\\p{L}\\p{N}_]).*");}
    private static String resolveLinkedDiscordMentions(String raw,ServerData data,ChatMessage message){var matcher=DISCORD_MENTION.matcher(raw);var display=new StringBuffer();while(matcher.find()){String discordId=matcher.group(1);String playerId=null;String playerName=null;for(var link:data.discordAccountLinks.entrySet())if(link.getValue().equals(discordId)){playerId=link.getKey();var state=data.players.get(playerId);playerName=state==null?null:state.lastName;break;}if(playerId!=null){if(!message.mentionIds.contains(playerId))message.mentionIds.add(playerId);matcher.appendReplacement(display,Matcher.quoteReplacement("@"+(playerName==null||playerName.isBlank()?"player":playerName)));}else matcher.appendReplacement(display,"@unknown");}matcher.appendTail(display);return display.toString();}
    /**
     * SILENT stops every ping, FRIENDS_ONLY pings only for senders in friendIds, and any sender
     * can ping a given recipient at most once per 5000 ms; unread counters are handled elsewhere.
     */
    private static void notifyMention(class_3222 recipient,String senderId,ServerData.PlayerData state,String messageId){
        if("SILENT".equalsIgnoreCase(state.mentionMode))return;
        if("FRIENDS_ONLY".equalsIgnoreCase(state.mentionMode)&&!state.friendIds.contains(senderId))return;
        String key=recipient.method_5845()+":"+senderId;long now=System.currentTimeMillis();if(now-pingCooldowns.getOrDefault(key,0L)<5000L)return;pingCooldowns.put(key,now);ChatNetwork.sendMention(recipient,messageId);
    }
    private static List<class_3222> serverPlayers(class_3222 fallback){if(server==null)return List.of();return server.method_3760().method_14571();}

    /**
     * Linear search over every channel's messages; returns null when nothing matches or no data is
     * loaded.
     */
    public static ChatMessage findMessage(String id) {
        var d = ServerData.get(); if (d == null) return null;
        for (var channel : d.channels.values()) for (var m : channel.messages) if (m.id.equals(id)) return m;
        return null;
    }
    /**
     * Allowed for the message's sender or a player passing the permission check, with channel
     * access and 1 to 512 characters. It updates the evidence, the masked text and the repeat
     * hash, marks the message edited, syncs to Discord, refreshes the channel and records an audit
     * entry.
     */
    public static boolean editMessage(class_3222 actor, String id, String raw) {
        var m = findMessage(id); var d = ServerData.get();
        if (m == null || d == null || !canAccess(actor,m.channelId) || !(actor.method_75004().hasPermission(class_12099.field_63210) || actor.method_5845().equals(m.senderId)) || raw==null || raw.isBlank() || raw.length()>512) return false;
        m.originalText=raw.strip();d.messageEvidence.put(m.id,m.originalText);m.text=WordMask.mask(m.originalText);m.repeatHash=RepeatHasher.hash(d.repeatSecret,m.originalText);m.edited=true;DiscordBridge.edit(m);refreshChannel(m.channelId);d.save();audit(actor,m.senderId,m.senderName,"edit",m.id); return true;
    }
    /**
     * One reaction per player per message, of up to 8 characters: sending the same emoji again
     * removes it, and a different one replaces it.
     */
    public static boolean react(class_3222 actor, String id, String emoji) {
        var m = findMessage(id); var d = ServerData.get();
        if (m == null || d == null || !canAccess(actor,m.channelId) || emoji == null || emoji.isBlank() || emoji.length() > 8) return false;
        if (m.reactions == null) m.reactions = new LinkedHashMap<>();
        if (emoji.equals(m.reactions.get(actor.method_5845()))) m.reactions.remove(actor.method_5845());
        else m.reactions.put(actor.method_5845(), emoji);
        refreshChannel(m.channelId); d.save(); DiscordBridge.reaction(m); return true;
    }
    /**
     * Toggles the pin. Allowed for a player passing the permission check, or for the owner of a
     * non-public channel.
     */
    public static boolean pin(class_3222 actor, String id) {
        var m=findMessage(id);var d=ServerData.get();var channel=m==null||d==null?null:d.channels.get(m.channelId);
        if(m==null||d==null||!canAccess(actor,m.channelId)||!(actor.method_75004().hasPermission(class_12099.field_63210)||(channel!=null&&!channel.id.equals("public")&&actor.method_5845().equals(channel.ownerId))))return false;m.pinned=!m.pinned;refreshChannel(m.channelId);d.save();audit(actor,m.senderId,m.senderName,m.pinned?"pin":"unpin",m.id);return true;
    }
    /**
     * Sends a full snapshot, not a diff, to every online player who can access the channel.
     */
    private static void refreshChannel(String channelId) {
        if (server == null) return; var channel = ServerData.get().channels.get(channelId);
        if (channel == null) return;
        for (var player : server.method_3760().method_14571()) if (canAccess(player, channelId)) sendSnapshotTo(player);
    }
    /**
     * "public" matches in any case and depends only on publicEnabled. Other ids are looked up
     * directly, then by channel name in any case, and access requires membership.
     */
    public static boolean canAccess(class_3222 player,String channelId){var d=ServerData.get();if(d==null||channelId==null)return false;
        if(channelId.equalsIgnoreCase("public"))return d.publicEnabled;
        var channel=d.channels.get(channelId);if(channel==null){for(var c:d.channels.values())if(c.name.equalsIgnoreCase(channelId)){channel=c;break;}}
        return channel!=null&&channel.members.contains(player.method_5845());}
    /**
     * Sends the newest 150 messages as JSON, then marks the channel read, which also sends a
     * snapshot.
     */
    public static void broadcastHistory(class_3222 player,String channelId){if(!canAccess(player,channelId))return;var channel=ServerData.get().channels.get(channelId);var json=GSON.toJson(channel.messages.subList(Math.max(0,channel.messages.size()-150),channel.messages.size()));ChatNetwork.sendHistory(player,channelId,json);markRead(player,channelId);}
    /**
     * Turns "<number><m|h|d>" into an absolute expiry, returned as a decimal string of epoch
     * milliseconds: "15m" gives now + 900000 and "2d" gives now + 172800000. Zero, negative
     * numbers and other units throw IllegalArgumentException, and overflow throws
     * ArithmeticException.
     */
    public static String duration(String input){String value=input.toLowerCase(Locale.ROOT).trim();if(value.length()<2)throw new IllegalArgumentException("Use a duration such as 15m, 1h, or 2d.");long amount;try{amount=Long.parseLong(value.substring(0,value.length()-1));}catch(NumberFormatException e){throw new IllegalArgumentException("Invalid duration.");}if(amount<1)throw new IllegalArgumentException("Duration must be greater than zero.");long multiplier=switch(value.charAt(value.length()-1)){case 'm'->60_000L;case 'h'->3_600_000L;case 'd'->86_400_000L;default->throw new IllegalArgumentException("Use m, h, or d for duration units.");};return Long.toString(Math.addExact(System.currentTimeMillis(),Math.multiplyExact(amount,multiplier)));}
    /**
     * A null actor is recorded as the console.
     */
    public static void audit(class_1657 actor,String targetId,String targetName,String action,String reason){var data=ServerData.get();if(data==null)return;var entry=new ServerData.ModerationEntry();entry.id=UUID.randomUUID().toString();entry.actorId=actor==null?"console":actor.method_5845();entry.actorName=actor==null?"Console":actor.method_7334().name();entry.targetId=targetId;entry.targetName=targetName;entry.action=action;entry.reason=reason;entry.timestamp=System.currentTimeMillis();data.moderation.add(entry);data.save();}
    /**
     * The report keeps the unmasked text from messageEvidence when present, otherwise the shown
     * text, along with reply and time details, so the report survives later edits.
     */
    public static void report(class_3222 reporter,String messageId,String note){var message=findMessage(messageId);if(message==null||!canAccess(reporter,message.channelId))return;var data=ServerData.get();var report=new ServerData.ReportEntry();report.id=UUID.randomUUID().toString();report.messageId=message.id;report.reporterId=reporter.method_5845();report.reporterName=reporter.method_7334().name();report.senderId=message.senderId;report.senderName=message.senderName;report.channelId=message.channelId;report.originalText=data.messageEvidence.getOrDefault(message.id,message.text);report.replyTo=message.replyTo;report.messageTime=message.createdAt;report.reportedAt=System.currentTimeMillis();report.note=note;data.reports.add(report);data.save();
        // An attached file is copied into newchat-report-evidence as the report id plus ".png";
        // any failure is ignored and the report stays without evidenceId.
        if(message.attachmentId!=null){var attachment=data.attachments.get(message.attachmentId);if(attachment!=null&&server!=null)try{var source=server.method_27050(class_5218.field_24188).resolve("newchat-attachments").resolve(attachment.filename);var dir=server.method_27050(class_5218.field_24188).resolve("newchat-report-evidence");Files.createDirectories(dir);var copy=dir.resolve(report.id+".png");Files.copy(source,copy);report.evidenceId=copy.getFileName().toString();data.save();}catch(Exception ignored){}}
        DiscordBridge.report(report);
    }
}
