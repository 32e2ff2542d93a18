/*
 * Stand-in for brigadier's CommandDispatcher: registers literal trees, parses a typed line into
 * literals and arguments (trying literals before arguments, as brigadier does), checks each
 * node's requires, runs the last node's executes, and lists suggestions for the last argument.
 */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return root.children.get(node.name);
    }

    private record Parse<S>(CommandNode<S> node, Map<String, Object> arguments, CommandSyntaxException error) {}

    public int execute(String input, S source) throws CommandSyntaxException {
        Parse<S> parse = parse(root, new StringReader(input), source, new LinkedHashMap<>(), true);
        if (parse.error != null) throw parse.error;
        if (parse.node.command == null) throw new CommandSyntaxException("Unknown or incomplete command, see below for error", input, input.length());
        return parse.node.command.run(new CommandContext<>(source, input, parse.arguments));
    }

    /** Walks the tree as far as the input goes; the deepest error wins when no branch fits. */
    private Parse<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments, boolean first) {
        if (!reader.canRead()) return new Parse<>(node, arguments, null);
        int start = reader.getCursor();
        if (!first) {
            if (reader.peek() != ' ') return new Parse<>(node, arguments, reader.error("Expected whitespace to end one argument, but found trailing data", start));
            reader.skip();
        }
        int afterSpace = reader.getCursor();
        CommandSyntaxException best = null;
        List<CommandNode<S>> ordered = new ArrayList<>();
        for (CommandNode<S> child : node.children.values()) if (child.type == null) ordered.add(child);
        for (CommandNode<S> child : node.children.values()) if (child.type != null) ordered.add(child);
        // Unlike brigadier, which follows only the literal matching the next word when there is
        // one, this loop also tries the argument children after a matching literal fails deeper
        // down, and returns the first branch that parses.
        for (CommandNode<S> child : ordered) {
            if (!child.requirement.test(source)) continue;
            reader.setCursor(afterSpace);
            Map<String, Object> args = new LinkedHashMap<>(arguments);
            if (child.type == null) {
                String word = reader.getRemaining().split(" ", -1)[0];
                if (!word.equals(child.name)) continue;
                reader.setCursor(afterSpace + word.length());
            } else {
                try {
                    args.put(child.name, child.type.parse(reader));
                } catch (CommandSyntaxException e) {
                    if (best == null || e.getCursor() >= best.getCursor()) best = e;
                    continue;
                }
            }
            Parse<S> result = parse(child, reader, source, args, false);
            if (result.error == null) return result;
            if (best == null || result.error.getCursor() >= best.getCursor()) best = result.error;
        }
        if (best == null) best = new CommandSyntaxException(first ? "Unknown or incomplete command, see below for error" : "Incorrect argument for command", reader.getString(), afterSpace);
        return new Parse<>(node, arguments, best);
    }

    /** Suggestions for the word being typed at the end of input, from literals and suggests(...) providers. */
    public List<String> getCompletionSuggestions(String input, S source) throws CommandSyntaxException {
        // Takes the raw string and returns a plain list of strings, whereas brigadier's
        // getCompletionSuggestions takes ParseResults and returns a CompletableFuture of
        // Suggestions.
        int split = input.lastIndexOf(' ');
        String head = split < 0 ? "" : input.substring(0, split);
        String remaining = input.substring(split + 1);
        Parse<S> parse = split < 0 ? new Parse<>(root, new LinkedHashMap<>(), null) : parse(root, new StringReader(head), source, new LinkedHashMap<>(), true);
        if (parse.error != null) return List.of();
        List<String> out = new ArrayList<>();
        for (CommandNode<S> child : parse.node.children.values()) {
            if (!child.requirement.test(source)) continue;
            SuggestionsBuilder builder = new SuggestionsBuilder(remaining);
            if (child.type == null) builder.suggest(child.name);
            else if (child.suggestions != null) {
                Suggestions s = child.suggestions.getSuggestions(new CommandContext<>(source, input, parse.arguments), builder).join();
                out.addAll(s.getList());
                continue;
            }
            out.addAll(builder.buildFuture().join().getList());
        }
        return out;
    }
}
