/*
 * Registers the /newchat command tree on a Brigadier dispatcher and implements each leaf as a
 * static handler working on the shared ServerData store. Handlers read their arguments from the
 * CommandContext and check access through hasPermission, ownerOrAdmin or
 * ServerChatService.canAccess. They then change ServerData (channels, players, mutes, roles,
 * reports, masked words) and call save(). Most also push fresh state to affected online players
 * through ServerChatService.sendSnapshotTo. Moderation actions are recorded with
 * ServerChatService.audit, Discord paths go through DiscordBridge, typed player names become ids
 * through findPlayerId, and most text answers go through reply, which returns 1.
 */
package dev.karim.newchat.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_11560;
import net.minecraft.class_12099;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3336;
import net.minecraft.class_7923;

/**
 * Holds only static members, and the private constructor keeps it from being instantiated.
 * register is the single public entry point, and everything else is a builder or handler reached
 * from the tree it builds.
 */
public final class NewChatCommands {
	/**
	 * Returns false for a null source or when method_75037() gives null. Otherwise the answer
	 * comes from that object's hasPermission check against the given level. Every
	 * requires(...) guard in this class and the admin half of ownerOrAdmin go through here.
	 */
	private static boolean hasPermission(class_2168 s, int level) {
		return s != null && s.method_75037() != null && s.method_75037().hasPermission(new class_12099(level));
	}

	private NewChatCommands() {
	}

	/**
	 * Builds the whole tree under the literal "newchat" before anything is registered, because
	 * Brigadier builds the node from the builder when d.register is called. Children attached
	 * after that call would not be part of the registered command. Literals are made with
	 * class_2170.method_9247 and typed arguments with class_2170.method_9244.
	 */
	public static void register(CommandDispatcher<class_2168> d) {
		LiteralArgumentBuilder<class_2168> root = class_2170.method_9247("newchat");
		root.then(class_2170.method_9247("help").executes(c -> {
			c.getSource().method_9226(() -> class_2561.method_43470("\u00A76=== NewChat Commands Manual ==="), false);
			c.getSource().method_9226(() -> class_2561.method_43470("\u00A7e/newchat channel <name> \u00A77- Switch active chat channel"), false);
			c.getSource().method_9226(() -> class_2561.method_43470("\u00A7e/newchat dm <player> [message] \u00A77- Start or send a direct message"), false);
			c.getSource().method_9226(() -> class_2561.method_43470("\u00A7e/newchat friend <add|remove|list> \u00A77- Manage your friends list"), false);
			c.getSource().method_9226(() -> class_2561.method_43470("\u00A7e/newchat group <create|list|browse|join|leave|invite|kick|disband|rename>"), false);
			c.getSource().method_9226(() -> class_2561.method_43470("\u00A7e/newchat search <query> \u00A77- Search chat message history"), false);
			c.getSource().method_9226(() -> class_2561.method_43470("\u00A7e/newchat pin <msgId> \u00A77- Pin a message to channel header"), false);
			c.getSource().method_9226(() -> class_2561.method_43470("\u00A7e/newchat react <msgId> <emoji> \u00A77- React to a message"), false);
			c.getSource().method_9226(() -> class_2561.method_43470("\u00A7e/newchat screenshots \u00A77- View recent screenshots in channel"), false);
			c.getSource().method_9226(() -> class_2561.method_43470("\u00A76--- Moderation (Staff) ---"), false);
			c.getSource().method_9226(() -> class_2561.method_43470("\u00A7e/newchat mute <player> [duration] [reason] \u00A77- Mute a player"), false);
			c.getSource().method_9226(() -> class_2561.method_43470("\u00A7e/newchat unmute <player> \u00A77- Unmute a player"), false);
			c.getSource().method_9226(() -> class_2561.method_43470("\u00A7e/newchat muteinfo <player> \u00A77- Check mute status"), false);
			c.getSource().method_9226(() -> class_2561.method_43470("\u00A7e/newchat warn <player> <reason> \u00A77- Issue formal warning"), false);
			c.getSource().method_9226(() -> class_2561.method_43470("\u00A7e/newchat history <player> \u00A77- View player moderation history"), false);
			c.getSource().method_9226(() -> class_2561.method_43470("\u00A7e/newchat reports \u00A77- Review active user reports"), false);
			c.getSource().method_9226(() -> class_2561.method_43470("\u00A7e/newchat resolve <reportId> \u00A77- Resolve a report"), false);
			c.getSource().method_9226(() -> class_2561.method_43470("\u00A7e/newchat delete <msgId> [reason] \u00A77- Delete a message"), false);
			c.getSource().method_9226(() -> class_2561.method_43470("\u00A7e/newchat filter <add|remove|list> \u00A77- Manage word blacklist"), false);
			c.getSource().method_9226(() -> class_2561.method_43470("\u00A7e/newchat config <option> [value] \u00A77- Configure server chat options"), false);
			c.getSource().method_9226(() -> class_2561.method_43470("\u00A7e/newchat bridge status \u00A77- Check Discord bridge status"), false);
			return 1;
		}));
		// The group subtree is built separately in groupBranch; here it is only attached to the
		// root.
		root.then(groupBranch());
		// The message argument is optional: "/newchat dm Steve" reaches handleDm with "" and only
		// opens the conversation, while "/newchat dm Steve hi there" sends the greedy remainder as
		// one message.
		root.then(class_2170.method_9247("dm")
				.then(class_2170.method_9244("player", StringArgumentType.word()).suggests(NewChatCommands::suggestKnownPlayers)
				.executes(c -> handleDm(c, StringArgumentType.getString(c, "player"), ""))
				.then(class_2170.method_9244("message", StringArgumentType.greedyString())
				.executes(c -> handleDm(c, StringArgumentType.getString(c, "player"), StringArgumentType.getString(c, "message"))))));
		// add resolves its target with class_2186.method_9315, so the target must be resolvable by
		// that argument type. remove takes a plain word that findPlayerId looks up among stored
		// names, so it also works for players who are not resolvable that way.
		root.then(class_2170.method_9247("friend")
				.then(class_2170.method_9247("list").executes(NewChatCommands::friendList))
				.then(class_2170.method_9247("add").then(class_2170.method_9244("player", class_2186.method_9305()).executes(c -> friend(c, true))))
				.then(class_2170.method_9247("remove").then(class_2170.method_9244("player", StringArgumentType.word()).suggests(NewChatCommands::suggestKnownPlayers).executes(NewChatCommands::friendRemove))));
		root.then(configBranch());
		// mute is built by muteBranch so the duration suggestions and optional reason stay in one
		// place.
		root.then(muteBranch("mute"));
		// Suggestions here come from suggestMutedPlayers, so only names with a still-active mute
		// are offered. Any word is still accepted and checked in unmute.
		root.then(class_2170.method_9247("unmute").requires(s -> hasPermission(s, 2))
				.then(class_2170.method_9244("player", StringArgumentType.word()).suggests(NewChatCommands::suggestMutedPlayers).executes(c -> unmute(c, StringArgumentType.getString(c, "player")))));
		root.then(class_2170.method_9247("muteinfo").requires(s -> hasPermission(s, 2))
				.then(class_2170.method_9244("player", StringArgumentType.word()).suggests(NewChatCommands::suggestKnownPlayers).executes(c -> muteInfo(c, StringArgumentType.getString(c, "player")))));
		// The reason is a required greedy argument, so a warning can't be issued without text. The
		// leaf routes to moderate with the fixed action string "warn", which becomes the audit
		// action.
		root.then(class_2170.method_9247("warn").requires(s -> hasPermission(s, 2))
				.then(class_2170.method_9244("player", StringArgumentType.word()).suggests(NewChatCommands::suggestKnownPlayers)
				.then(class_2170.method_9244("reason", StringArgumentType.greedyString()).executes(c -> moderate(c, "warn")))));
		root.then(class_2170.method_9247("history").requires(s -> hasPermission(s, 2))
				.then(class_2170.method_9244("player", StringArgumentType.word()).suggests(NewChatCommands::suggestKnownPlayers).executes(NewChatCommands::history)));
		// Lists open reports in chat and also calls ServerChatService.sendReports for the
		// executing player (null from console).
		root.then(class_2170.method_9247("reports").requires(s -> hasPermission(s, 2)).executes(NewChatCommands::reports));
		// The report argument is matched as an id prefix by resolveReport, so the 8-character form
		// printed by reports is enough.
		root.then(class_2170.method_9247("resolve").requires(s -> hasPermission(s, 2))
				.then(class_2170.method_9244("report", StringArgumentType.word()).executes(NewChatCommands::resolveReport)));
		// The name is resolved by selectChannel: "public" by literal id, anything else through
		// findGroup by group id or name.
		root.then(class_2170.method_9247("channel")
				.then(class_2170.method_9244("name", StringArgumentType.word()).suggests(NewChatCommands::suggestGroups).executes(NewChatCommands::selectChannel)));
		// A bare "/newchat search" prints usage instead of failing to parse. With a query, search
		// runs in text mode over the greedy remainder.
		root.then(class_2170.method_9247("search")
				.executes(c -> reply(c, "\u00A7e[NewChat] Usage: /newchat search <keyword> \u00A77\u2014 search chat history for messages or player names."))
				.then(class_2170.method_9244("query", StringArgumentType.greedyString()).executes(c -> search(c, false))));
		// Reuses search with screenshots=true, which ignores text and matches only messages
		// carrying an attachment id.
		root.then(class_2170.method_9247("screenshots").executes(c -> search(c, true)));
		// Sends the greedy text into the player's active channel through the same
		// ServerChatService.accept path as normal chat.
		root.then(class_2170.method_9247("test").then(class_2170.method_9244("message", StringArgumentType.greedyString()).executes(NewChatCommands::testMessage)));
		// Injects fixed sample messages through DiscordBridge.mock into the caller's active
		// channel.
		root.then(class_2170.method_9247("demo").executes(NewChatCommands::demoMessages));
		// Stops early with a reply when DiscordBridge.configured() is false, so no link code is
		// created for an unconfigured bridge. The ten-minute window in the reply is only message
		// text here.
		root.then(class_2170.method_9247("link").executes(c -> {
			if (!DiscordBridge.configured()) return reply(c, "Discord account linking requires the optional bridge to be configured.");
			class_3222 player = c.getSource().method_9207();
			// The code comes from ServerChatService.createDiscordLinkCode for this player. It is
			// shown wrapped in backticks inside the command the player must send.
			String code = ServerChatService.createDiscordLinkCode(player);
			return reply(c, "DM the NewChat bot `!newchat-link " + code + "` within 10 minutes to link your Discord account.");
		}));
		// The reply is chosen by the boolean from unlinkDiscordAccount: true means a link existed
		// and was removed.
		root.then(class_2170.method_9247("unlink").executes(c -> {
			class_3222 player = c.getSource().method_9207();
			return reply(c, ServerChatService.unlinkDiscordAccount(player) ? "Discord account unlinked." : "No Discord account is linked.");
		}));
		// message is a single word (the message id) and text is the greedy rest. Ownership and
		// access are judged inside ServerChatService.editMessage.
		root.then(class_2170.method_9247("edit").then(class_2170.method_9244("message", StringArgumentType.word())
				.then(class_2170.method_9244("text", StringArgumentType.greedyString()).executes(NewChatCommands::editMessage))));
		// The emoji must be one word, since StringArgumentType.word() stops at the first space.
		root.then(class_2170.method_9247("react").then(class_2170.method_9244("message", StringArgumentType.word())
				.then(class_2170.method_9244("emoji", StringArgumentType.word()).executes(NewChatCommands::react))));
		root.then(class_2170.method_9247("pin").then(class_2170.method_9244("message", StringArgumentType.word()).executes(NewChatCommands::pin)));
		// bridge as a whole needs hasPermission. status only reports DiscordBridge.configured();
		// mock needs a channel and a greedy message and is handled by mockBridge.
		root.then(class_2170.method_9247("bridge").requires(s -> hasPermission(s, 2))
				.then(class_2170.method_9247("status").executes(c -> reply(c, DiscordBridge.configured() ? "Discord text bridge is configured." : "Discord bridge is disabled or not configured.")))
				.then(class_2170.method_9247("mock").then(class_2170.method_9244("channel", StringArgumentType.word()).suggests(NewChatCommands::suggestGroups)
						.then(class_2170.method_9244("message", StringArgumentType.greedyString()).executes(NewChatCommands::mockBridge)))));
		// All three arguments are required, unlike the in-game mute where the reason is optional.
		// The id is kept as typed, with no format check before it becomes a map key.
		root.then(class_2170.method_9247("mute-discord").requires(s -> hasPermission(s, 2)).then(class_2170.method_9244("id", StringArgumentType.word())
				.then(class_2170.method_9244("duration", StringArgumentType.word())
				.then(class_2170.method_9244("reason", StringArgumentType.greedyString()).executes(NewChatCommands::muteDiscord)))));
		root.then(class_2170.method_9247("unmute-discord").requires(s -> hasPermission(s, 2)).then(class_2170.method_9244("id", StringArgumentType.word()).executes(NewChatCommands::unmuteDiscord)));
		// Role management lives in roleBranch, whose requires guard covers set, set-gradient,
		// clear and list alike.
		root.then(roleBranch());
		// The reason is optional: without it delete gets "", which is what ends up in the audit
		// record.
		root.then(class_2170.method_9247("delete").requires(s -> hasPermission(s, 2))
				.then(class_2170.method_9244("message", StringArgumentType.word()).executes(c -> delete(c, ""))
				.then(class_2170.method_9244("reason", StringArgumentType.greedyString()).executes(c -> delete(c, StringArgumentType.getString(c, "reason"))))));
		// Without a reason, "NewChat moderation" is used as the text. The target is resolved by
		// class_2186.method_9315 like friend add.
		root.then(class_2170.method_9247("kick").requires(s -> hasPermission(s, 3))
				.then(class_2170.method_9244("player", class_2186.method_9305()).executes(c -> kick(c, "NewChat moderation"))
				.then(class_2170.method_9244("reason", StringArgumentType.greedyString()).executes(c -> kick(c, StringArgumentType.getString(c, "reason"))))));
		// Duration and reason are both required for ban. The player is a plain word so stored
		// names can be banned through findPlayerId.
		root.then(class_2170.method_9247("ban").requires(s -> hasPermission(s, 3))
				.then(class_2170.method_9244("player", StringArgumentType.word()).suggests(NewChatCommands::suggestKnownPlayers)
				.then(class_2170.method_9244("duration", StringArgumentType.word()).suggests((c, b) -> {
					for (String v : new String[]{"5m", "15m", "30m", "1h", "6h", "1d", "7d", "permanent"}) b.suggest(v);
					return b.buildFuture();
				}).then(class_2170.method_9244("reason", StringArgumentType.greedyString()).executes(NewChatCommands::ban)))));
		// Posts the URL as a normal chat message through ServerChatService.accept in the player's
		// active channel. There is no separate attachment record.
		root.then(class_2170.method_9247("gif").then(class_2170.method_9244("url", StringArgumentType.greedyString()).executes(c -> {
			class_3222 player = c.getSource().method_9207();
			// The server-wide gifsEnabled flag is checked before the argument is read, so nothing
			// is sent while it is off.
			if (!ServerData.get().gifsEnabled) return reply(c, "\u00A7cGIF embeds are disabled on this server.");
			String url = StringArgumentType.getString(c, "url").strip();
			ServerData.PlayerData prefs = ServerData.get().player(player.method_5845(), player.method_7334().name());
			// A null or blank activeChannel falls back to "public", the same rule testMessage and
			// demoMessages use.
			String channelId = prefs.activeChannel == null || prefs.activeChannel.isBlank() ? "public" : prefs.activeChannel;
			ServerChatService.accept(player, channelId, url, "");
			return 1;
		})));
		// Masked-word commands come from filterBranch and share its permission guard.
		root.then(filterBranch());
		// Must stay the last step, because registration builds the node tree from everything
		// attached above.
		d.register(root);
	}

	/**
	 * Most subcommands take the group by id or case-insensitive name, resolved later by findGroup.
	 * Suggestions list every non-public group name whether or not the player can see it. invite
	 * and remove take their player through class_2186, so the target must be resolvable by that
	 * argument type. Permission checks are done inside the handlers, not with requires, because
	 * they depend on group ownership.
	 */
	private static LiteralArgumentBuilder<class_2168> groupBranch() {
		return class_2170.method_9247("group")
				.then(class_2170.method_9247("create").then(class_2170.method_9244("name", StringArgumentType.word()).executes(NewChatCommands::createGroup)))
				.then(class_2170.method_9247("list").executes(NewChatCommands::listGroups))
				.then(class_2170.method_9247("browse").executes(NewChatCommands::browseGroups))
				.then(class_2170.method_9247("join").then(class_2170.method_9244("group", StringArgumentType.word()).suggests(NewChatCommands::suggestGroups).executes(NewChatCommands::joinGroup)))
				.then(class_2170.method_9247("invite").then(class_2170.method_9244("group", StringArgumentType.word()).suggests(NewChatCommands::suggestGroups)
						.then(class_2170.method_9244("player", class_2186.method_9305()).executes(NewChatCommands::invite))))
				.then(class_2170.method_9247("accept").then(class_2170.method_9244("group", StringArgumentType.word()).suggests(NewChatCommands::suggestGroups).executes(NewChatCommands::acceptInvite)))
				.then(class_2170.method_9247("decline").then(class_2170.method_9244("group", StringArgumentType.word()).suggests(NewChatCommands::suggestGroups).executes(NewChatCommands::declineInvite)))
				.then(class_2170.method_9247("leave").then(class_2170.method_9244("group", StringArgumentType.word()).suggests(NewChatCommands::suggestGroups).executes(NewChatCommands::leaveGroup)))
				.then(class_2170.method_9247("disband").then(class_2170.method_9244("group", StringArgumentType.word()).suggests(NewChatCommands::suggestGroups).executes(NewChatCommands::disbandGroup)))
				.then(class_2170.method_9247("remove").then(class_2170.method_9244("group", StringArgumentType.word()).suggests(NewChatCommands::suggestGroups)
						.then(class_2170.method_9244("player", class_2186.method_9305()).executes(NewChatCommands::removeMember))))
				.then(class_2170.method_9247("open").then(class_2170.method_9244("group", StringArgumentType.word()).suggests(NewChatCommands::suggestGroups)
						.then(class_2170.method_9244("enabled", BoolArgumentType.bool()).executes(NewChatCommands::setOpen))))
				.then(class_2170.method_9247("rename").then(class_2170.method_9244("group", StringArgumentType.word()).suggests(NewChatCommands::suggestGroups)
						.then(class_2170.method_9244("name", StringArgumentType.word()).executes(NewChatCommands::rename))))
				.then(class_2170.method_9247("icon").then(class_2170.method_9244("group", StringArgumentType.word()).suggests(NewChatCommands::suggestGroups)
						.then(class_2170.method_9244("kind", StringArgumentType.word()).suggests((c, b) -> { for (String s : new String[]{"item", "head", "letter"}) b.suggest(s); return b.buildFuture(); })
								.then(class_2170.method_9244("value", StringArgumentType.word()).executes(NewChatCommands::setIcon)))))
				.then(class_2170.method_9247("background").then(class_2170.method_9244("group", StringArgumentType.word()).suggests(NewChatCommands::suggestGroups)
						.then(class_2170.method_9244("hex-color", StringArgumentType.word()).executes(NewChatCommands::setGroupBackground))));
	}

	/**
	 * Brigadier arguments are chained child first, so each builder is created before the one that
	 * contains it. set reads player, name, prefix, color and priority. set-gradient reads player,
	 * name, prefix, start-color, end-color and priority.
	 */
	private static LiteralArgumentBuilder<class_2168> roleBranch() {
		// Priority is limited to 0..1000 by the argument type itself, so setRole never sees a
		// value outside that range.
		RequiredArgumentBuilder<class_2168, Integer> priority = class_2170.method_9244("priority", IntegerArgumentType.integer(0, 1000)).executes(NewChatCommands::setRole);
		RequiredArgumentBuilder<class_2168, String> color = class_2170.method_9244("color", StringArgumentType.word()).then(priority);
		RequiredArgumentBuilder<class_2168, String> prefix = class_2170.method_9244("prefix", StringArgumentType.word()).then(color);
		RequiredArgumentBuilder<class_2168, String> name = class_2170.method_9244("name", StringArgumentType.word()).then(prefix);
		RequiredArgumentBuilder<class_2168, String> player = class_2170.method_9244("player", StringArgumentType.word()).suggests(NewChatCommands::suggestKnownPlayers).then(name);
		RequiredArgumentBuilder<class_2168, Integer> gradientPriority = class_2170.method_9244("priority", IntegerArgumentType.integer(0, 1000)).executes(NewChatCommands::setGradientRole);
		RequiredArgumentBuilder<class_2168, String> gradientEnd = class_2170.method_9244("end-color", StringArgumentType.word()).then(gradientPriority);
		RequiredArgumentBuilder<class_2168, String> gradientStart = class_2170.method_9244("start-color", StringArgumentType.word()).then(gradientEnd);
		RequiredArgumentBuilder<class_2168, String> gradientPrefix = class_2170.method_9244("prefix", StringArgumentType.word()).then(gradientStart);
		RequiredArgumentBuilder<class_2168, String> gradientName = class_2170.method_9244("name", StringArgumentType.word()).then(gradientPrefix);
		RequiredArgumentBuilder<class_2168, String> gradientPlayer = class_2170.method_9244("player", StringArgumentType.word()).suggests(NewChatCommands::suggestKnownPlayers).then(gradientName);
		// clear needs only player and role name. Its child is attached in a separate statement,
		// which gives the same tree as the chained form above.
		RequiredArgumentBuilder<class_2168, String> clearPlayer = class_2170.method_9244("player", StringArgumentType.word()).suggests(NewChatCommands::suggestKnownPlayers);
		clearPlayer.then(class_2170.method_9244("name", StringArgumentType.word()).executes(NewChatCommands::clearRole));
		// One requires guard on "role" hides and blocks every role subcommand for sources that
		// fail hasPermission.
		return class_2170.method_9247("role").requires(s -> hasPermission(s, 2))
				.then(class_2170.method_9247("set").then(player))
				.then(class_2170.method_9247("set-gradient").then(gradientPlayer))
				.then(class_2170.method_9247("clear").then(clearPlayer))
				.then(class_2170.method_9247("list").executes(NewChatCommands::listRoles));
	}

	/**
	 * Each option follows the same pattern: the bare literal prints the current value, and adding
	 * the argument stores it, saves ServerData and replies. Ranges are enforced by the Brigadier
	 * argument types, so out-of-range input fails to parse and never reaches the handlers.
	 */
	private static LiteralArgumentBuilder<class_2168> configBranch() {
		return class_2170.method_9247("config").requires(s -> hasPermission(s, 2))
				.then(class_2170.method_9247("public-chat")
						.executes(c -> reply(c, "Public chat is " + (ServerData.get().publicEnabled ? "on" : "off") + "."))
						.then(class_2170.method_9244("enabled", BoolArgumentType.bool()).executes(c -> {
							// Set and save come before the snapshot loop, so every online player's
							// snapshot already holds the new publicEnabled value.
							ServerData.get().publicEnabled = BoolArgumentType.getBool(c, "enabled");
							ServerData.get().save();
							// Every online player is refreshed, not only the caller, since the
							// flag affects all clients.
							for (class_3222 p : c.getSource().method_9211().method_3760().method_14571()) ServerChatService.sendSnapshotTo(p);
							return reply(c, "Public chat " + (ServerData.get().publicEnabled ? "enabled" : "disabled") + ".");
						})))
				.then(class_2170.method_9247("screenshot-cooldown")
						.executes(c -> reply(c, "Screenshot cooldown: " + ServerData.get().screenshotCooldownSeconds + " seconds."))
						.then(class_2170.method_9244("seconds", IntegerArgumentType.integer(0, 86_400)).executes(c -> {
							ServerData.get().screenshotCooldownSeconds = IntegerArgumentType.getInteger(c, "seconds");
							ServerData.get().save();
							return reply(c, "Screenshot cooldown set to " + ServerData.get().screenshotCooldownSeconds + " seconds.");
						})))
				.then(class_2170.method_9247("screenshot-max-bytes")
						.executes(c -> reply(c, "Screenshot upload limit: " + ServerData.get().screenshotMaxBytes + " bytes."))
						.then(class_2170.method_9244("bytes", IntegerArgumentType.integer(1024, 16 * 1024 * 1024)).executes(c -> {
							ServerData.get().screenshotMaxBytes = IntegerArgumentType.getInteger(c, "bytes");
							ServerData.get().save();
							return reply(c, "Screenshot byte limit saved.");
						})))
				.then(class_2170.method_9247("screenshot-dimensions")
						.executes(c -> reply(c, "Screenshot dimensions: " + ServerData.get().screenshotMaxWidth + "x" + ServerData.get().screenshotMaxHeight + " maximum."))
						.then(class_2170.method_9244("width", IntegerArgumentType.integer(64, 4096))
								.then(class_2170.method_9244("height", IntegerArgumentType.integer(64, 4096)).executes(c -> {
									ServerData.get().screenshotMaxWidth = IntegerArgumentType.getInteger(c, "width");
									ServerData.get().screenshotMaxHeight = IntegerArgumentType.getInteger(c, "height");
									ServerData.get().save();
									return reply(c, "Screenshot dimensions saved.");
								}))))
				.then(class_2170.method_9247("screenshot-retention")
						.executes(c -> reply(c, "Screenshot retention: " + ServerData.get().attachmentRetentionDays + " days."))
						.then(class_2170.method_9244("days", LongArgumentType.longArg(0, 3650)).executes(c -> {
							ServerData.get().attachmentRetentionDays = LongArgumentType.getLong(c, "days");
							ServerData.get().save();
							return reply(c, "Screenshot retention saved.");
						})))
				.then(class_2170.method_9247("text-rate-limit")
						.executes(c -> reply(c, "Minimum text interval: " + ServerData.get().textRateLimitMillis + " ms."))
						.then(class_2170.method_9244("milliseconds", IntegerArgumentType.integer(0, 5000)).executes(c -> {
							ServerData.get().textRateLimitMillis = IntegerArgumentType.getInteger(c, "milliseconds");
							ServerData.get().save();
							return reply(c, "Text rate limit saved.");
						})))
				.then(class_2170.method_9247("report-channel")
						.executes(c -> reply(c, "Discord report channel: " + DiscordBridge.reportChannel() + "."))
						.then(class_2170.method_9247("off").executes(c -> {
							DiscordBridge.setReportChannel("");
							return reply(c, "Discord report mirroring disabled.");
						}))
						.then(class_2170.method_9244("channel-id", StringArgumentType.word()).executes(c -> {
							// This branch has no ServerData.save call; the value goes straight to
							// DiscordBridge.setReportChannel, and the reply says the bridge will
							// validate it.
							DiscordBridge.setReportChannel(StringArgumentType.getString(c, "channel-id"));
							return reply(c, "Discord report channel saved; it will be validated by the bridge.");
						})))
				.then(class_2170.method_9247("compact-window")
						.executes(c -> reply(c, "Compact window: " + ServerData.get().compactWindowSeconds + " seconds."))
						.then(class_2170.method_9244("seconds", IntegerArgumentType.integer(1, 3600)).executes(c -> {
							ServerData.get().compactWindowSeconds = IntegerArgumentType.getInteger(c, "seconds");
							ServerData.get().save();
							return reply(c, "Compact window updated.");
						})))
				.then(class_2170.method_9247("gifs")
						.executes(c -> reply(c, "GIF embeds are " + (ServerData.get().gifsEnabled ? "on" : "off") + "."))
						.then(class_2170.method_9244("enabled", BoolArgumentType.bool()).executes(c -> {
							// Same flow as public-chat: set, save, then snapshot every online
							// player so clients learn the new gifsEnabled value.
							ServerData.get().gifsEnabled = BoolArgumentType.getBool(c, "enabled");
							ServerData.get().save();
							for (class_3222 p : c.getSource().method_9211().method_3760().method_14571())
								ServerChatService.sendSnapshotTo(p);
							return reply(c, "GIF embeds " + (ServerData.get().gifsEnabled ? "enabled" : "disabled") + ".");
						})));
	}

	/**
	 * Takes the literal as a parameter and guards it with hasPermission. Duration is required,
	 * with the same suggestions as ban. The reason is optional, and without it mute gets "".
	 */
	private static LiteralArgumentBuilder<class_2168> muteBranch(String literal) {
		return class_2170.method_9247(literal).requires(s -> hasPermission(s, 2))
				.then(class_2170.method_9244("player", StringArgumentType.word()).suggests(NewChatCommands::suggestKnownPlayers)
				.then(class_2170.method_9244("duration", StringArgumentType.word()).suggests((c, b) -> {
					for (String v : new String[]{"5m", "15m", "30m", "1h", "6h", "1d", "7d", "permanent"}) b.suggest(v);
					return b.buildFuture();
				}).executes(c -> mute(c, ""))
				.then(class_2170.method_9244("reason", StringArgumentType.greedyString()).executes(c -> mute(c, StringArgumentType.getString(c, "reason"))))));
	}

	/**
	 * Manages ServerData.maskedWords. Every change is saved right away, and test only shows
	 * WordMask.mask output without changing anything.
	 */
	private static LiteralArgumentBuilder<class_2168> filterBranch() {
		return class_2170.method_9247("filter").requires(s -> hasPermission(s, 2))
				.then(class_2170.method_9247("add").then(class_2170.method_9244("phrase", StringArgumentType.greedyString()).executes(c -> {
					// unquote trims the phrase and strips one matching pair of outer quotes, so
					// '"bad word"' stores bad word.
					String value = unquote(StringArgumentType.getString(c, "phrase"));
					if (value.isBlank()) return reply(c, "Phrase cannot be empty.");
					// The duplicate check is case-sensitive (contains), so "Bad" and "bad" can
					// both be stored. remove matches ignoring case, so removing "BAD" drops both.
					if (!ServerData.get().maskedWords.contains(value)) ServerData.get().maskedWords.add(value);
					ServerData.get().save();
					return reply(c, "Added mask phrase: " + value);
				})))
				.then(class_2170.method_9247("remove").then(class_2170.method_9244("phrase", StringArgumentType.greedyString()).suggests((c, b) -> {
					// Suggests the stored phrases as they are, in list order.
					for (String v : ServerData.get().maskedWords) b.suggest(v);
					return b.buildFuture();
				}).executes(c -> {
					String value = unquote(StringArgumentType.getString(c, "phrase"));
					// save() runs even when nothing matched, and the reply shows whether anything
					// was removed.
					boolean removed = ServerData.get().maskedWords.removeIf(s -> s.equalsIgnoreCase(value));
					ServerData.get().save();
					return reply(c, removed ? "Mask removed." : "Mask not found.");
				})))
				.then(class_2170.method_9247("list").executes(c -> reply(c, "Mask phrases: " + String.join(", ", ServerData.get().maskedWords))))
				.then(class_2170.method_9247("test").then(class_2170.method_9244("text", StringArgumentType.greedyString())
				.executes(c -> reply(c, WordMask.mask(StringArgumentType.getString(c, "text"))))));
	}

	/**
	 * Requires a player source, since method_9207 declares CommandSyntaxException for other
	 * sources. The new group starts invite-only with the caller as owner and only member.
	 */
	private static int createGroup(CommandContext<class_2168> c) throws CommandSyntaxException {
		class_3222 owner = c.getSource().method_9207();
		String name = StringArgumentType.getString(c, "name").trim();
		// The name is trimmed first, so "  Team  " becomes "Team" and counts as 4 characters
		// against the 1–24 limit.
		if (name.isBlank() || name.length() > 24) return reply(c, "Group name must be 1–24 characters.");
		ServerData data = ServerData.get();
		// Checks names against every channel, "public" included, ignoring case, so "TEAM" is
		// refused when "team" exists.
		for (ChatChannel channel : data.channels.values()) if (channel.name.equalsIgnoreCase(name)) return reply(c, "A channel with that name already exists.");
		// The id is "g-" plus the first eight hex characters of a random UUID, 10 characters in
		// all. It is also what findGroup's exact lookup matches.
		String id = "g-" + UUID.randomUUID().toString().substring(0, 8);
		ChatChannel group = new ChatChannel(id, name);
		// ownerId is what ownerOrAdmin and leaveGroup compare against. Adding the owner to members
		// makes the group show up in listGroups.
		group.ownerId = owner.method_5845();
		group.members.add(owner.method_5845());
		data.channels.put(id, group);
		data.save();
		// Only the owner gets a snapshot, since no one else can see the new group yet.
		ServerChatService.sendSnapshotTo(owner);
		return reply(c, "Created invite-only group " + name + ".");
	}

	/**
	 * From a source with no player, playerOrNull is null and the command shows the open-group list
	 * instead.
	 */
	private static int listGroups(CommandContext<class_2168> c) {
		class_3222 p = playerOrNull(c);
		if (p == null) return browseGroups(c);
		ServerData data = ServerData.get();
		// "public" is always listed, plus every channel whose members contain the caller's id. An
		// empty result prints "none".
		String list = data.channels.values().stream().filter(ch -> ch.id.equals("public") || ch.members.contains(p.method_5845()))
				.map(ch -> ch.name).reduce((a, b) -> a + ", " + b).orElse("none");
		return reply(c, "Your NewChat channels: " + list);
	}

	private static int browseGroups(CommandContext<class_2168> c) {
		// Lists only channels with open set, leaving out "public".
		String groups = ServerData.get().channels.values().stream().filter(ch -> ch.open && !ch.id.equals("public"))
				.map(ch -> ch.name).reduce((a, b) -> a + ", " + b).orElse("none");
		return reply(c, "Open groups: " + groups);
	}

	/**
	 * A missing group and a closed group give the same reply. Only open groups can be joined
	 * directly; closed ones need the invite and accept flow.
	 */
	private static int joinGroup(CommandContext<class_2168> c) throws CommandSyntaxException {
		class_3222 p = c.getSource().method_9207();
		ChatChannel ch = findGroup(StringArgumentType.getString(c, "group"));
		if (ch == null || !ch.open) return reply(c, "That group is private or unavailable.");
		ch.members.add(p.method_5845());
		ServerData.get().save();
		ServerChatService.sendSnapshotTo(p);
		return reply(c, "Joined " + ch.name + ".");
	}

	/**
	 * ownerOrAdmin runs before anything reads ch, and it returns false for a null group, so an
	 * unknown name ends with the refusal reply.
	 */
	private static int invite(CommandContext<class_2168> c) throws CommandSyntaxException {
		ChatChannel ch = findGroup(StringArgumentType.getString(c, "group"));
		class_3222 actor = playerOrNull(c);
		class_3222 target = class_2186.method_9315(c, "player");
		if (!ownerOrAdmin(ch, actor, c)) return reply(c, "Only the group owner or an admin can invite members.");
		ServerData.PlayerData prefs = ServerData.get().player(target.method_5845(), target.method_7334().name());
		// pendingInvites may be null on stored player data, so it is created on first use.
		if (prefs.pendingInvites == null) prefs.pendingInvites = new ArrayList<>();
		// Any earlier invite to the same group id is dropped first, so a player holds at most one
		// pending invite per group. The inviter name becomes "Owner" when there is no player
		// source.
		prefs.pendingInvites.removeIf(pi -> pi.groupId.equals(ch.id));
		prefs.pendingInvites.add(new ServerData.PendingInviteEntry(ch.id, ch.name, actor == null ? "Owner" : actor.method_7334().name()));
		ServerData.get().save();
		// The target gets a snapshot so their client can show the new pending invite.
		ServerChatService.sendSnapshotTo(target);
		return reply(c, "Invited " + target.method_7334().name() + " to " + ch.name + ".");
	}

	/**
	 * Membership is granted only when a pending invite carries this group's id. After joining,
	 * invites are removed by id, and also by name ignoring case.
	 */
	private static int acceptInvite(CommandContext<class_2168> c) throws CommandSyntaxException {
		class_3222 p = c.getSource().method_9207();
		ChatChannel ch = findGroup(StringArgumentType.getString(c, "group"));
		if (ch == null) return reply(c, "Group not found.");
		ServerData.PlayerData prefs = ServerData.get().player(p.method_5845(), p.method_7334().name());
		// A null pendingInvites list counts as not invited, so the removeIf below only runs on a
		// non-null list.
		boolean invited = prefs.pendingInvites != null && prefs.pendingInvites.stream().anyMatch(pi -> ch.id.equals(pi.groupId));
		if (!invited) return reply(c, "You do not have a pending invitation to that group.");
		prefs.pendingInvites.removeIf(pi -> pi.groupId.equals(ch.id) || pi.groupName.equalsIgnoreCase(ch.name));
		ch.members.add(p.method_5845());
		ServerData.get().save();
		ServerChatService.sendSnapshotTo(p);
		return reply(c, "Accepted invitation to " + ch.name + ".");
	}

	/**
	 * Works even if the group no longer exists (ch null), because invites can also match by the
	 * stored group name.
	 */
	private static int declineInvite(CommandContext<class_2168> c) throws CommandSyntaxException {
		class_3222 p = c.getSource().method_9207();
		ChatChannel ch = findGroup(StringArgumentType.getString(c, "group"));
		ServerData.PlayerData prefs = ServerData.get().player(p.method_5845(), p.method_7334().name());
		// Because && binds tighter than ||, an invite is removed when its id equals the found
		// group's id, or when its groupName equals the typed argument ignoring case. It saves and
		// replies "Declined" even if nothing matched.
		if (prefs.pendingInvites != null) prefs.pendingInvites.removeIf(pi -> ch != null && pi.groupId.equals(ch.id) || pi.groupName.equalsIgnoreCase(StringArgumentType.getString(c, "group")));
		ServerData.get().save();
		ServerChatService.sendSnapshotTo(p);
		return reply(c, "Declined invitation.");
	}

	/**
	 * Removes the caller from members. Owners are refused, since ownerId would otherwise point at
	 * someone outside the group.
	 */
	private static int leaveGroup(CommandContext<class_2168> c) throws CommandSyntaxException {
		class_3222 p = c.getSource().method_9207();
		ChatChannel ch = findGroup(StringArgumentType.getString(c, "group"));
		if (ch == null) return reply(c, "Group not found.");
		if (p.method_5845().equals(ch.ownerId)) return reply(c, "Group owners must transfer ownership or disband the group to leave.");
		ch.members.remove(p.method_5845());
		ServerData.get().save();
		ServerChatService.sendSnapshotTo(p);
		return reply(c, "Left group " + ch.name + ".");
	}

	/**
	 * getOrCreateDm decides whether a DM channel to target can exist; null means refused. A blank
	 * message only opens the DM, otherwise the text goes through accept into dm.id.
	 */
	private static int handleDm(CommandContext<class_2168> c, String target, String message) throws CommandSyntaxException {
		class_3222 sender = c.getSource().method_9207();
		ChatChannel dm = ServerChatService.getOrCreateDm(sender, target);
		if (dm == null) return reply(c, "Cannot direct message " + target + ".");
		if (message == null || message.isBlank()) {
			ServerChatService.openDm(sender, target);
		} else {
			ServerChatService.accept(sender, dm.id, message, "");
		}
		return 1;
	}

	/**
	 * Removes the whole channel from ServerData.channels. Every online player is then refreshed,
	 * not only members, so nobody keeps a stale copy.
	 */
	private static int disbandGroup(CommandContext<class_2168> c) throws CommandSyntaxException {
		class_3222 p = c.getSource().method_9207();
		ChatChannel ch = findGroup(StringArgumentType.getString(c, "group"));
		if (ch == null) return reply(c, "Group not found.");
		if (!ownerOrAdmin(ch, p, c)) return reply(c, "Only the group owner or an admin can disband this group.");
		ServerData.get().channels.remove(ch.id);
		ServerData.get().save();
		for (class_3222 online : c.getSource().method_9211().method_3760().method_14571()) ServerChatService.sendSnapshotTo(online);
		return reply(c, "Disbanded group " + ch.name + ".");
	}

	/**
	 * Permission is checked before the group is read, so a missing group gets the refusal reply.
	 * Only the removed player is refreshed; the actor and other members are not sent a snapshot
	 * here.
	 */
	private static int removeMember(CommandContext<class_2168> c) throws CommandSyntaxException {
		ChatChannel ch = findGroup(StringArgumentType.getString(c, "group"));
		class_3222 actor = playerOrNull(c);
		class_3222 target = class_2186.method_9315(c, "player");
		if (!ownerOrAdmin(ch, actor, c)) return reply(c, "Only the group owner or an admin can remove members.");
		ch.members.remove(target.method_5845());
		ServerData.get().save();
		ServerChatService.sendSnapshotTo(target);
		return reply(c, "Removed " + target.method_7334().name() + " from " + ch.name + ".");
	}

	/**
	 * Toggles whether joinGroup accepts anyone. true means open, false means invite-only.
	 */
	private static int setOpen(CommandContext<class_2168> c) {
		ChatChannel ch = findGroup(StringArgumentType.getString(c, "group"));
		if (!ownerOrAdmin(ch, playerOrNull(c), c)) return reply(c, "Only the group owner or an admin can change this group.");
		ch.open = BoolArgumentType.getBool(c, "enabled");
		ServerData.get().save();
		return reply(c, ch.open ? "Group is now open to everyone." : "Group is invite-only.");
	}

	/**
	 * Only the 24-character upper limit is checked here. Every online player is refreshed because
	 * the name shows up in listings and suggestions for everyone.
	 */
	private static int rename(CommandContext<class_2168> c) {
		ChatChannel ch = findGroup(StringArgumentType.getString(c, "group"));
		if (!ownerOrAdmin(ch, playerOrNull(c), c)) return reply(c, "Only the group owner or an admin can rename this group.");
		String name = StringArgumentType.getString(c, "name");
		if (name.length() > 24) return reply(c, "Group name is too long.");
		ch.name = name;
		ServerData.get().save();
		for (class_3222 p : c.getSource().method_9211().method_3760().method_14571()) ServerChatService.sendSnapshotTo(p);
		return reply(c, "Group renamed.");
	}

	/**
	 * kind is lowercased first, so "HEAD" works. The value is checked according to kind before
	 * iconType and iconValue change, and only online members are refreshed.
	 */
	private static int setIcon(CommandContext<class_2168> c) {
		ChatChannel ch = findGroup(StringArgumentType.getString(c, "group"));
		if (!ownerOrAdmin(ch, playerOrNull(c), c)) return reply(c, "Only the group owner or an admin can change its icon.");
		String type = StringArgumentType.getString(c, "kind").toLowerCase(Locale.ROOT);
		String value = StringArgumentType.getString(c, "value");
		// Only item, head and letter get past this check. For letter, up to three characters are
		// allowed, so "ABC" passes and "ABCD" does not.
		if (!Set.of("item", "head", "letter").contains(type))
			return reply(c, "Icon types: item, head, letter. Set its background with /newchat group background.");
		if (type.equals("letter") && value.length() > 3) return reply(c, "Use up to three letters.");
		if (type.equals("color") && !value.matches("#?[0-9A-Fa-f]{6}")) return reply(c, "Use a six-digit hex color, such as #5B4B9A.");
		// An item value is parsed with class_2960.method_12829 and must pass method_10250 on
		// class_7923.field_41178, or the command stops with "Unknown item ID."
		if (type.equals("item") && !class_7923.field_41178.method_10250(class_2960.method_12829(value)))
			return reply(c, "Unknown item ID.");
		if (type.equals("head")) {
			// For a head, an online player with that name is used first, otherwise
			// class_11560.method_72371(value). The resolved comp_4422() string must already be in
			// members and replaces the typed name as the stored value. Any exception on this path
			// gives the profile-cache reply.
			try {
				class_3222 targetPl = c.getSource().method_9211().method_3760().method_14566(value);
				class_11560 profile = targetPl != null
						? new class_11560(targetPl.method_7334())
						: class_11560.method_72371(value);
				if (!ch.members.contains(profile.comp_4422().toString()))
					return reply(c, "A group head must belong to a current group member.");
				value = profile.comp_4422().toString();
			} catch (Exception ex) {
				return reply(c, "Player skin not found in the server profile cache.");
			}
		}
		ch.iconType = type;
		ch.iconValue = value;
		ServerData.get().save();
		for (class_3222 p : c.getSource().method_9211().method_3760().method_14571()) if (ch.members.contains(p.method_5845())) ServerChatService.sendSnapshotTo(p);
		return reply(c, "Group icon updated.");
	}

	/**
	 * The colour must be six hex digits with an optional leading '#'. "5B4B9A" is stored as
	 * "#5B4B9A", so iconColor always begins with '#'.
	 */
	private static int setGroupBackground(CommandContext<class_2168> c) {
		ChatChannel ch = findGroup(StringArgumentType.getString(c, "group"));
		if (!ownerOrAdmin(ch, playerOrNull(c), c)) return reply(c, "Only the group owner or an admin can change this group.");
		String color = StringArgumentType.getString(c, "hex-color");
		if (!color.matches("#?[0-9A-Fa-f]{6}")) return reply(c, "Use a six-digit hex color such as #5B4B9A.");
		ch.iconColor = color.startsWith("#") ? color : "#" + color;
		ServerData.get().save();
		for (class_3222 p : c.getSource().method_9211().method_3760().method_14571())
			if (ch.members.contains(p.method_5845())) ServerChatService.sendSnapshotTo(p);
		return reply(c, "Group icon background updated.");
	}

	/**
	 * Prints one line per stored friend id, using that player's lastName when their data exists
	 * and the raw id when it does not.
	 */
	private static int friendList(CommandContext<class_2168> c) throws CommandSyntaxException {
		class_3222 actor = c.getSource().method_9207();
		ServerData.PlayerData prefs = ServerData.get().player(actor.method_5845(), actor.method_7334().name());
		if (prefs.friendIds.isEmpty()) return reply(c, "Your NewChat friends list is empty.");
		for (String id : prefs.friendIds) {
			ServerData.PlayerData friend = ServerData.get().players.get(id);
			c.getSource().method_9226(() -> class_2561.method_43470(friend == null ? id : friend.lastName), false);
		}
		return 1;
	}

	/**
	 * Shared add/remove handler. Adding skips ids already present, so repeats don't duplicate.
	 * Saving comes after the reply, and the method always returns 1.
	 */
	private static int friend(CommandContext<class_2168> c, boolean add) throws CommandSyntaxException {
		class_3222 actor = c.getSource().method_9207();
		class_3222 target = class_2186.method_9315(c, "player");
		ServerData.PlayerData prefs = ServerData.get().player(actor.method_5845(), actor.method_7334().name());
		String id = target.method_5845();
		if (add) {
			if (!prefs.friendIds.contains(id)) prefs.friendIds.add(id);
			reply(c, "Added " + target.method_7334().name() + " to your friends list.");
		} else {
			prefs.friendIds.remove(id);
			reply(c, "Removed " + target.method_7334().name() + " from your friends list.");
		}
		ServerData.get().save();
		return 1;
	}

	/**
	 * Looks the name up with findPlayerId so offline players can be removed. The boolean from
	 * friendIds.remove decides between the "not in list" reply and saving.
	 */
	private static int friendRemove(CommandContext<class_2168> c) throws CommandSyntaxException {
		class_3222 actor = c.getSource().method_9207();
		String name = StringArgumentType.getString(c, "player");
		String id = findPlayerId(name);
		if (id == null) return reply(c, "Player not found in NewChat history.");
		ServerData.PlayerData prefs = ServerData.get().player(actor.method_5845(), actor.method_7334().name());
		if (!prefs.friendIds.remove(id)) return reply(c, "That player is not in your friends list.");
		ServerData.get().save();
		return reply(c, "Removed " + name + " from your friends list.");
	}

	/**
	 * Takes the first report, in list order, whose id starts with the typed prefix, so "ab12"
	 * picks the first id beginning with those characters. Already-resolved matches are refused
	 * rather than resolved again.
	 */
	private static int resolveReport(CommandContext<class_2168> c) {
		String prefix = StringArgumentType.getString(c, "report");
		ServerData.ReportEntry match = ServerData.get().reports.stream().filter(r -> r.id.startsWith(prefix)).findFirst().orElse(null);
		if (match == null) return reply(c, "Report not found.");
		if (match.resolved) return reply(c, "That report is already resolved.");
		match.resolved = true;
		ServerData.get().save();
		// After marking the report resolved and saving, the action is audited,
		// DiscordBridge.updateReport gets the changed entry, and sendReports refreshes the
		// caller's report view.
		ServerChatService.audit(playerOrNull(c), match.senderId, match.senderName, "resolve-report", match.id);
		DiscordBridge.updateReport(match);
		ServerChatService.sendReports(playerOrNull(c));
		return reply(c, "Resolved report #" + match.id.substring(0, 8) + ".");
	}

	/**
	 * "public" is taken by literal id because findGroup never returns it. Access is then checked
	 * with canAccess before broadcastHistory sends that channel's history to the player.
	 */
	private static int selectChannel(CommandContext<class_2168> c) throws CommandSyntaxException {
		class_3222 player = c.getSource().method_9207();
		String name = StringArgumentType.getString(c, "name");
		ChatChannel channel = name.equalsIgnoreCase("public") ? ServerData.get().channels.get("public") : findGroup(name);
		if (channel == null || !ServerChatService.canAccess(player, channel.id)) return reply(c, "You do not have access to that channel.");
		ServerChatService.broadcastHistory(player, channel.id);
		return reply(c, "Opened NewChat channel " + channel.name + ".");
	}

	/**
	 * Scans every channel the player can access, walking each message list from its end, so newer
	 * entries come first. The counter is shared across channels: once 25 lines are printed, every
	 * later inner loop stops at once.
	 */
	private static int search(CommandContext<class_2168> c, boolean screenshots) throws CommandSyntaxException {
		class_3222 player = c.getSource().method_9207();
		// Text mode lowercases the query for a case-insensitive match. Screenshot mode sets it to
		// "" and never uses it.
		String query = screenshots ? "" : StringArgumentType.getString(c, "query").toLowerCase(Locale.ROOT);
		int found = 0;
		for (ChatChannel channel : ServerData.get().channels.values()) {
			if (!ServerChatService.canAccess(player, channel.id)) continue;
			for (int i = channel.messages.size() - 1; i >= 0 && found < 25; i--) {
				ChatMessage m = channel.messages.get(i);
				String body = (m.text == null ? "" : m.text).toLowerCase(Locale.ROOT);
				// Screenshot mode matches any message with a non-null attachmentId. Text mode
				// matches when the lowercased body or sender name contains the query, so "hello"
				// finds "Say HELLO".
				if ((screenshots ? m.attachmentId != null : body.contains(query) || m.senderName.toLowerCase(Locale.ROOT).contains(query))) {
					// Lines look like "[Team] Steve: hi (1a2b3c4d)", with the first 8 characters
					// of the message id. Attachments print "Screenshot " plus any caption.
					String line = "[" + channel.name + "] " + m.senderName + ": " + (m.attachmentId == null ? m.text : "Screenshot " + (m.text == null ? "" : m.text)) + " (" + m.id.substring(0, 8) + ")";
					c.getSource().method_9226(() -> class_2561.method_43470(line), false);
					found++;
				}
			}
		}
		// The summary comes after the matches and only says whether anything was found.
		return reply(c, found == 0 ? "No matching NewChat messages." : "Showing up to 25 newest matches.");
	}

	/**
	 * Falls back to "public" when the active channel is null or blank, then submits the text as
	 * the player through accept.
	 */
	private static int testMessage(CommandContext<class_2168> c) throws CommandSyntaxException {
		class_3222 player = c.getSource().method_9207();
		String channel = ServerData.get().player(player.method_5845(), player.method_7334().name()).activeChannel;
		if (channel == null || channel.isBlank()) channel = "public";
		ServerChatService.accept(player, channel, StringArgumentType.getString(c, "message"), "");
		return 1;
	}

	/**
	 * Queues four sample lines through DiscordBridge.mock with fixed sender names, into the
	 * caller's active channel or "public".
	 */
	private static int demoMessages(CommandContext<class_2168> c) throws CommandSyntaxException {
		class_3222 player = c.getSource().method_9207();
		String channel = ServerData.get().player(player.method_5845(), player.method_7334().name()).activeChannel;
		if (channel == null || channel.isBlank()) channel = "public";
		DiscordBridge.mock(channel, "Alex", "Hey! This is a sample message.");
		DiscordBridge.mock(channel, "Sam", "Try resizing the chat window and changing its colors.");
		DiscordBridge.mock(channel, "River", "You can reply, react, pin, or report this message.");
		DiscordBridge.mock(channel, "Alex", "Hey! This is a sample message.");
		return reply(c, "Added demo messages to the active NewChat channel.");
	}

	/**
	 * editMessage returns false for any refusal, so the reply can't tell a missing message from
	 * one the player may not edit.
	 */
	private static int editMessage(CommandContext<class_2168> c) throws CommandSyntaxException {
		class_3222 player = c.getSource().method_9207();
		boolean ok = ServerChatService.editMessage(player, StringArgumentType.getString(c, "message"), StringArgumentType.getString(c, "text"));
		return reply(c, ok ? "Message edited." : "Message not found, inaccessible, or not yours.");
	}

	/**
	 * The reply treats true from ServerChatService.react as an updated reaction. What the emoji
	 * string may contain is up to that method.
	 */
	private static int react(CommandContext<class_2168> c) throws CommandSyntaxException {
		class_3222 player = c.getSource().method_9207();
		boolean ok = ServerChatService.react(player, StringArgumentType.getString(c, "message"), StringArgumentType.getString(c, "emoji"));
		return reply(c, ok ? "Reaction updated." : "Message not found or inaccessible.");
	}

	/**
	 * ServerChatService.pin returns false when the message is missing or inaccessible; true is
	 * reported as a changed pin state.
	 */
	private static int pin(CommandContext<class_2168> c) throws CommandSyntaxException {
		class_3222 player = c.getSource().method_9207();
		boolean ok = ServerChatService.pin(player, StringArgumentType.getString(c, "message"));
		return reply(c, ok ? "Message pin state changed." : "Message not found or inaccessible.");
	}

	/**
	 * Resolves the target channel the same way as selectChannel, then hands it to
	 * DiscordBridge.mock under the fixed name "Mock Discord user".
	 */
	private static int mockBridge(CommandContext<class_2168> c) {
		String channelName = StringArgumentType.getString(c, "channel");
		ChatChannel channel = channelName.equalsIgnoreCase("public")
				? ServerData.get().channels.get("public") : findGroup(channelName);
		if (channel == null) return reply(c, "Channel not found.");
		DiscordBridge.mock(channel.id, "Mock Discord user", StringArgumentType.getString(c, "message"));
		return reply(c, "Mock Discord message queued.");
	}

	/**
	 * Builds the same MuteEntry as in-game mutes but stores it under discordMutes, keyed by the
	 * raw Discord id. expiresAt of 0 means permanent.
	 */
	private static int muteDiscord(CommandContext<class_2168> c) {
		String id = StringArgumentType.getString(c, "id");
		String duration = StringArgumentType.getString(c, "duration");
		String reason = StringArgumentType.getString(c, "reason");
		long expires = 0L;
		// Any other word goes through ServerChatService.duration and is parsed as a long. Any
		// failure sends the exception's message back to the caller and stops without storing.
		if (!duration.equalsIgnoreCase("permanent")) {
			try {
				expires = Long.parseLong(ServerChatService.duration(duration));
			} catch (Exception ex) {
				return reply(c, ex.getMessage());
			}
		}
		ServerData.MuteEntry entry = new ServerData.MuteEntry();
		// With no player source the actor is recorded as id "console", name "Console".
		class_3222 actor = playerOrNull(c);
		entry.actorId = actor == null ? "console" : actor.method_5845();
		entry.actorName = actor == null ? "Console" : actor.method_7334().name();
		entry.targetName = "Discord " + id;
		entry.reason = reason;
		entry.expiresAt = expires;
		entry.createdAt = System.currentTimeMillis();
		// put replaces any existing mute for that id, so muting again overwrites reason and
		// expiry.
		ServerData.get().discordMutes.put(id, entry);
		// The audit target id is prefixed "discord:" so it can be told apart from player ids in
		// moderation records.
		ServerChatService.audit(actor, "discord:" + id, "Discord " + id, "mute-discord", reason);
		ServerData.get().save();
		return reply(c, "Muted Discord user " + id + ".");
	}

	/**
	 * remove returning null means there was no entry, so nothing is audited or saved in that case.
	 */
	private static int unmuteDiscord(CommandContext<class_2168> c) {
		String id = StringArgumentType.getString(c, "id");
		if (ServerData.get().discordMutes.remove(id) == null) return reply(c, "That Discord user is not muted.");
		ServerChatService.audit(playerOrNull(c), "discord:" + id, "Discord " + id, "unmute-discord", "");
		ServerData.get().save();
		return reply(c, "Unmuted Discord user " + id + ".");
	}

	/**
	 * Checks run in order: player id, colour, prefix, role name. The prefix "-" means no prefix
	 * and is stored as "". An empty gradientColor marks the role as single-colour.
	 */
	private static int setRole(CommandContext<class_2168> c) {
		String playerName = StringArgumentType.getString(c, "player");
		String id = findPlayerId(playerName);
		String name = StringArgumentType.getString(c, "name"), prefix = StringArgumentType.getString(c, "prefix"),
				color = StringArgumentType.getString(c, "color");
		if (id == null) return reply(c, "Player not found in NewChat history.");
		if (!color.matches("#?[0-9A-Fa-f]{6}")) return reply(c, "Use a six-digit hex color such as #55C2FF.");
		if (!prefix.equals("-") && !prefix.matches("[A-Za-z0-9_]{1,12}")) return reply(c, "Role prefix may use up to 12 letters, numbers, or underscores.");
		if (!name.matches("[A-Za-z0-9_-]{1,24}")) return reply(c, "Role names may use up to 24 letters, numbers, underscores, or hyphens.");
		ServerData.DisplayRole role = new ServerData.DisplayRole();
		role.name = name;
		role.prefix = prefix.equals("-") ? "" : prefix;
		// The colour gets a leading '#' when missing, so "55C2FF" and "#55C2FF" store the same
		// value.
		role.color = color.startsWith("#") ? color : "#" + color;
		role.gradientColor = "";
		role.priority = IntegerArgumentType.getInteger(c, "priority");
		// Roles sit under the player id in a LinkedHashMap keyed by role name. Setting an existing
		// name replaces it, and list order follows first insertion.
		ServerData.get().displayRoles.computeIfAbsent(id, ignored -> new LinkedHashMap<>()).put(name, role);
		ServerData.get().save();
		ServerChatService.audit(playerOrNull(c), id, playerName, "role-set", name + " " + role.prefix + " " + role.color + " " + role.priority);
		return reply(c, "NewChat display role saved for " + playerName + ".");
	}

	/**
	 * Same checks and storage as setRole, but color holds the start colour and gradientColor the
	 * end colour, both given a leading '#'. The audit line includes both colours.
	 */
	private static int setGradientRole(CommandContext<class_2168> c) {
		String playerName = StringArgumentType.getString(c, "player");
		String id = findPlayerId(playerName);
		String name = StringArgumentType.getString(c, "name"), prefix = StringArgumentType.getString(c, "prefix");
		String start = StringArgumentType.getString(c, "start-color"), end = StringArgumentType.getString(c, "end-color");
		if (id == null) return reply(c, "Player not found in NewChat history.");
		if (!start.matches("#?[0-9A-Fa-f]{6}") || !end.matches("#?[0-9A-Fa-f]{6}")) return reply(c, "Use six-digit hex colors such as #55C2FF.");
		if (!prefix.equals("-") && !prefix.matches("[A-Za-z0-9_]{1,12}")) return reply(c, "Role prefix may use up to 12 letters, numbers, or underscores.");
		if (!name.matches("[A-Za-z0-9_-]{1,24}")) return reply(c, "Role names may use up to 24 letters, numbers, underscores, or hyphens.");
		ServerData.DisplayRole role = new ServerData.DisplayRole();
		role.name = name;
		role.prefix = prefix.equals("-") ? "" : prefix;
		role.color = start.startsWith("#") ? start : "#" + start;
		role.gradientColor = end.startsWith("#") ? end : "#" + end;
		role.priority = IntegerArgumentType.getInteger(c, "priority");
		ServerData.get().displayRoles.computeIfAbsent(id, ignored -> new LinkedHashMap<>()).put(name, role);
		ServerData.get().save();
		ServerChatService.audit(playerOrNull(c), id, playerName, "role-set-gradient", name + " " + role.prefix + " " + role.color + " " + role.gradientColor + " " + role.priority);
		return reply(c, "NewChat gradient display role saved for " + playerName + ".");
	}

	/**
	 * Reports "No display role found." for an unresolved id, a player without roles, or a missing
	 * role name.
	 */
	private static int clearRole(CommandContext<class_2168> c) {
		String playerName = StringArgumentType.getString(c, "player");
		String id = findPlayerId(playerName);
		String name = StringArgumentType.getString(c, "name");
		Map<String, ServerData.DisplayRole> roles = id == null ? null : ServerData.get().displayRoles.get(id);
		if (roles == null || roles.remove(name) == null) return reply(c, "No display role found.");
		// The player's map is dropped once its last role is gone, so listRoles' empty check stays
		// accurate.
		if (roles.isEmpty()) ServerData.get().displayRoles.remove(id);
		ServerData.get().save();
		ServerChatService.audit(playerOrNull(c), id, playerName, "role-clear", name);
		return reply(c, "Display role cleared for " + playerName + ".");
	}

	/**
	 * Prints one line per role as "name — role prefix colour (priority n)", using the stored
	 * lastName when known and the raw id when not.
	 */
	private static int listRoles(CommandContext<class_2168> c) {
		ServerData.get().displayRoles.forEach((id, roles) -> {
			ServerData.PlayerData player = ServerData.get().players.get(id);
			String target = player == null ? id : player.lastName;
			roles.values().forEach(role -> c.getSource().method_9226(() -> class_2561.method_43470(target + " — " + role.name + " " + role.prefix + " " + role.color + " (priority " + role.priority + ")"), false));
		});
		return reply(c, ServerData.get().displayRoles.isEmpty() ? "No NewChat display roles configured." : "Display roles listed.");
	}

	/**
	 * The duration is parsed the same way as in muteDiscord. The entry is keyed by the resolved
	 * id, saved, audited, and the target is told if they are online.
	 */
	private static int mute(CommandContext<class_2168> c, String reason) {
		class_3222 actor = playerOrNull(c);
		String name = StringArgumentType.getString(c, "player");
		String id = findPlayerId(name);
		String raw = StringArgumentType.getString(c, "duration");
		if (id == null) return reply(c, "Player not found in NewChat history.");
		// expiry stays 0 for "permanent"; muteInfo and suggestMutedPlayers treat 0 as never
		// expiring.
		long expiry = 0L;
		if (!raw.equalsIgnoreCase("permanent")) {
			try {
				expiry = Long.parseLong(ServerChatService.duration(raw));
			} catch (Exception ex) {
				return reply(c, ex.getMessage());
			}
		}
		ServerData.PlayerData known = ServerData.get().players.get(id);
		// Prefers the stored lastName so the entry and reply use the known spelling, e.g. "steve"
		// typed but "Steve" recorded.
		String targetName = known == null ? name : known.lastName;
		ServerData.MuteEntry entry = new ServerData.MuteEntry();
		entry.actorId = actor == null ? "console" : actor.method_5845();
		entry.actorName = actor == null ? "Console" : actor.method_7334().name();
		entry.targetName = targetName;
		entry.reason = reason;
		entry.expiresAt = expiry;
		entry.createdAt = System.currentTimeMillis();
		// put replaces an existing mute, so a new mute resets both expiry and reason.
		ServerData.get().mutes.put(id, entry);
		ServerChatService.audit(actor, id, targetName, "mute", reason);
		ServerData.get().save();
		// Looks the player up by UUID.fromString(id) and messages them only when they are online.
		// The message shows the duration as typed, e.g. "1h".
		class_3222 target = c.getSource().method_9211().method_3760().method_14602(UUID.fromString(id));
		if (target != null) target.method_64398(class_2561.method_43470("You are muted in NewChat for " + raw + (reason.isBlank() ? "" : ". Reason: " + reason)));
		return reply(c, "Muted " + targetName + " for " + raw + ".");
	}

	/**
	 * Removes the mute under the resolved id and audits it with the best known name.
	 */
	private static int unmute(CommandContext<class_2168> c, String name) {
		String id = findPlayerId(name);
		if (id == null) return reply(c, "Player not found in NewChat history.");
		// When the id has no player record, one is created from the typed name and saved before
		// the mute is looked up.
		if (!ServerData.get().players.containsKey(id)) { ServerData.get().player(id, name); ServerData.get().save(); }
		ServerData.MuteEntry old = ServerData.get().mutes.remove(id);
		if (old == null) return reply(c, "That player is not muted.");
		ServerData.PlayerData targetData = ServerData.get().players.get(id);
		String targetName = targetData == null ? name : targetData.lastName;
		ServerChatService.audit(playerOrNull(c), id, targetName, "unmute", "");
		ServerData.get().save();
		return reply(c, "Unmuted " + targetName + ".");
	}

	/**
	 * Resolves the name and reads the mute entry, reporting "No active mute" when either step
	 * gives nothing.
	 */
	private static int muteInfo(CommandContext<class_2168> c, String name) {
		String id = findPlayerId(name);
		ServerData.MuteEntry m = id == null ? null : ServerData.get().mutes.get(id);
		if (m == null) return reply(c, "No active mute for " + name + ".");
		// Remaining time is rounded up to whole seconds and never goes below zero. With 1,500 ms
		// left, (1500 + 999) / 1000 = 2 seconds; an entry expired by 5,000 ms gives -4, shown as
		// 0.
		String time = m.expiresAt == 0 ? "permanent" : Math.max(0, (m.expiresAt - System.currentTimeMillis() + 999) / 1000) + " seconds remaining";
		return reply(c, "Muted by " + m.actorName + "; " + time + ". Reason: " + m.reason);
	}

	/**
	 * Records the action only through ServerChatService.audit, with no stored entry of its own,
	 * and warns the target if they are online.
	 */
	private static int moderate(CommandContext<class_2168> c, String action) {
		String name = StringArgumentType.getString(c, "player"), reason = StringArgumentType.getString(c, "reason");
		String id = findPlayerId(name);
		if (id == null) return reply(c, "Player not found in NewChat history.");
		ServerData.PlayerData player = ServerData.get().players.get(id);
		String targetName = player == null ? name : player.lastName;
		ServerChatService.audit(playerOrNull(c), id, targetName, action, reason);
		class_3222 online = c.getSource().method_9211().method_3760().method_14602(UUID.fromString(id));
		if (online != null) online.method_64398(class_2561.method_43470("Warning from server staff: " + reason));
		return reply(c, "Warning recorded for " + targetName + ".");
	}

	/**
	 * Prints every ServerData.moderation entry whose targetId equals the resolved id, in stored
	 * order, then a closing line.
	 */
	private static int history(CommandContext<class_2168> c) {
		String name = StringArgumentType.getString(c, "player");
		String id = findPlayerId(name);
		if (id == null) return reply(c, "Player not found.");
		int count = 0;
		for (ServerData.ModerationEntry entry : ServerData.get().moderation) {
			if (id.equals(entry.targetId)) {
				c.getSource().method_9226(() -> class_2561.method_43470(entry.action + " by " + entry.actorName + " — " + entry.reason), false);
				count++;
			}
		}
		return reply(c, count == 0 ? "No moderation history." : "End of NewChat moderation history.");
	}

	/**
	 * Calls sendReports first, then prints each unresolved report with up to 8 id characters;
	 * Math.min keeps shorter ids from failing substring.
	 */
	private static int reports(CommandContext<class_2168> c) {
		ServerChatService.sendReports(playerOrNull(c));
		long count = ServerData.get().reports.stream().filter(r -> !r.resolved).count();
		if (count == 0) return reply(c, "No open reports.");
		for (ServerData.ReportEntry r : ServerData.get().reports)
			if (!r.resolved) c.getSource().method_9226(() -> class_2561.method_43470("#" + r.id.substring(0, Math.min(8, r.id.length())) + " " + r.senderName + " in " + r.channelId + ": " + r.originalText + " - note: " + r.note), false);
		return reply(c, "Total open reports: " + count + ".");
	}

	/**
	 * The message is looked up before deletion so its sender id and name can be audited.
	 * sendReports afterwards refreshes the caller's report view.
	 */
	private static int delete(CommandContext<class_2168> c, String reason) {
		String id = StringArgumentType.getString(c, "message");
		ChatMessage message = ServerChatService.findMessage(id);
		if (message == null) return reply(c, "Message ID not found.");
		ServerChatService.audit(playerOrNull(c), message.senderId, message.senderName, "delete", reason);
		ServerChatService.deleteMessage(id);
		ServerChatService.sendReports(playerOrNull(c));
		return reply(c, "Message removed from NewChat.");
	}

	/**
	 * Audits with the target's id and profile name, then passes the reason, prefixed "Removed from
	 * the server: ", to method_52396 on the target's field_13987.
	 */
	private static int kick(CommandContext<class_2168> c, String reason) throws CommandSyntaxException {
		class_3222 target = class_2186.method_9315(c, "player");
		ServerChatService.audit(playerOrNull(c), target.method_5845(), target.method_7334().name(), "kick", reason);
		target.field_13987.method_52396(class_2561.method_43470("Removed from the server: " + reason));
		return reply(c, "Kicked " + target.method_7334().name() + ".");
	}

	/**
	 * Unlike mute, any duration parse failure gives one fixed usage reply instead of the exception
	 * text.
	 */
	private static int ban(CommandContext<class_2168> c) {
		String name = StringArgumentType.getString(c, "player"), duration = StringArgumentType.getString(c, "duration"), reason = StringArgumentType.getString(c, "reason");
		String id = findPlayerId(name);
		if (id == null) return reply(c, "Player not found in known NewChat players.");
		ServerData.PlayerData known = ServerData.get().players.get(id);
		String targetName = known == null ? name : known.lastName;
		// expires stays null for "permanent"; otherwise the parsed long becomes a Date for the ban
		// entry.
		Date expires = null;
		if (!duration.equalsIgnoreCase("permanent")) {
			try { expires = new Date(Long.parseLong(ServerChatService.duration(duration))); }
			catch (Exception ex) { return reply(c, "Invalid duration. Use 5m, 1h, 1d, or permanent."); }
		}
		Date created = new Date();
		String source = playerOrNull(c) == null ? "Console" : playerOrNull(c).method_7334().name();
		// The entry is built from UUID.fromString(id) plus the best known name, with the created
		// time, source name, expiry and reason. It is handed to method_74006 on method_14563(),
		// and an online target is then sent "Banned: " plus the reason through method_52396.
		class_11560 banTarget = new class_11560(UUID.fromString(id), targetName);
		c.getSource().method_9211().method_3760().method_14563().method_74006(new class_3336(
				banTarget, created, source, expires, reason));
		ServerChatService.audit(playerOrNull(c), id, targetName, "ban", reason + " (" + duration + ")");
		class_3222 online = c.getSource().method_9211().method_3760().method_14602(UUID.fromString(id));
		if (online != null) online.field_13987.method_52396(class_2561.method_43470("Banned: " + reason));
		return reply(c, "Banned " + targetName + " (" + duration + ").");
	}

	/**
	 * Tries an exact id lookup first, then the first channel whose name matches ignoring case.
	 * "public" is excluded on both paths, so only groups come back. A null ServerData gives null.
	 */
	private static ChatChannel findGroup(String idOrName) {
		ServerData data = ServerData.get();
		if (data == null) return null;
		ChatChannel exact = data.channels.get(idOrName);
		if (exact != null && !exact.id.equals("public")) return exact;
		return data.channels.values().stream().filter(ch -> !ch.id.equals("public") && ch.name.equalsIgnoreCase(idOrName)).findFirst().orElse(null);
	}

	/**
	 * False for a null channel. Otherwise true when the source passes hasPermission, or when a
	 * non-null player's id equals ownerId, so a console source can only pass through the
	 * permission check.
	 */
	private static boolean ownerOrAdmin(ChatChannel ch, class_3222 player, CommandContext<class_2168> c) {
		return ch != null && (hasPermission(c.getSource(), 2) || player != null && player.method_5845().equals(ch.ownerId));
	}

	/**
	 * Returns null whenever method_9207 throws. This lets handlers serve console sources and
	 * record "console" or "Owner" as the actor.
	 */
	private static class_3222 playerOrNull(CommandContext<class_2168> c) {
		try { return c.getSource().method_9207(); } catch (Exception e) { return null; }
	}

	/**
	 * Resolution order: a stored player whose lastName matches ignoring case, then the text parsed
	 * as a UUID, then an online player with that name, then the UUID from the bytes of
	 * "OfflinePlayer:" plus the name. Stored names win over online lookups.
	 */
	private static String findPlayerId(String name) {
		ServerData data = ServerData.get();
		for (Map.Entry<String, ServerData.PlayerData> e : data.players.entrySet())
			if (e.getValue().lastName != null && e.getValue().lastName.equalsIgnoreCase(name)) return e.getKey();

		// A UUID typed as text is returned in UUID.toString's lowercase form, so uppercase input
		// still matches stored keys.
		try {
			UUID uuid = UUID.fromString(name);
			return uuid.toString();
		} catch (IllegalArgumentException e) {
			if (ServerChatService.getServer() != null) {
				class_3222 online = ServerChatService.getServer().method_3760().method_14566(name);
				if (online != null) {
					return online.method_5845();
				}
			}
			// Unknown name: fall back to the offline-mode UUID derived from the name
			return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
		}
	}

	/**
	 * Strips one pair of matching outer quotes after trimming: '"a b"' gives a b and "'x'" gives
	 * x, while a lone '"' or mismatched quotes stay as they are.
	 */
	private static String unquote(String text) {
		String value = text.trim();
		if (value.length() >= 2 && (value.startsWith("\"") && value.endsWith("\"") || value.startsWith("'") && value.endsWith("'")))
			return value.substring(1, value.length() - 1);
		return value;
	}

	/**
	 * Sends one line through method_9226 and always returns 1. Refusals therefore still count as a
	 * successful result in Brigadier.
	 */
	private static int reply(CommandContext<class_2168> c, String text) {
		c.getSource().method_9226(() -> class_2561.method_43470(text), false); return 1;
	}

	/**
	 * Online names come first in case-insensitive order, then stored last names that don't match
	 * any online name ignoring case. A player who is online and also stored is offered only once.
	 */
	private static CompletableFuture<Suggestions> suggestKnownPlayers(CommandContext<class_2168> c, SuggestionsBuilder b) {
		List<String> online = c.getSource().method_9211().method_3760().method_14571().stream().map(p -> p.method_7334().name()).sorted(String.CASE_INSENSITIVE_ORDER).toList();
		online.forEach(b::suggest);
		ServerData.get().players.values().stream().map(p -> p.lastName).filter(n -> n != null && !n.isBlank() && online.stream().noneMatch(n::equalsIgnoreCase)).sorted(String.CASE_INSENSITIVE_ORDER).forEach(b::suggest);
		return b.buildFuture();
	}

	/**
	 * Skips mutes that have expired (expiresAt not 0 and at or before now) and ids without player
	 * data. Permanent mutes (0) are always offered.
	 */
	private static CompletableFuture<Suggestions> suggestMutedPlayers(CommandContext<class_2168> c, SuggestionsBuilder b) {
		long now = System.currentTimeMillis();
		ServerData.get().mutes.forEach((id, mute) -> {
			if (mute.expiresAt != 0 && mute.expiresAt <= now) return;
			ServerData.PlayerData player = ServerData.get().players.get(id);
			if (player != null && !player.lastName.isBlank()) b.suggest(player.lastName);
		});
		return b.buildFuture();
	}

	/**
	 * Offers every non-public channel name sorted case-insensitively, whatever the caller's
	 * membership, so a name appearing here does not mean the caller has access.
	 */
	private static CompletableFuture<Suggestions> suggestGroups(CommandContext<class_2168> c, SuggestionsBuilder b) {
		ServerData.get().channels.values().stream().filter(ch -> !ch.id.equals("public")).map(ch -> ch.name).sorted(String.CASE_INSENSITIVE_ORDER).forEach(b::suggest);
		return b.buildFuture();
	}
}
