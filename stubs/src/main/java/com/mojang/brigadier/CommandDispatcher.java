// Stand-in for brigadier's CommandDispatcher: holds the command tree, parses input against it, runs the command and suggests completions.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    public static final char ARGUMENT_SEPARATOR_CHAR = ' ';

    private final RootCommandNode<S> root;

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> build = command.build();
        root.addChild(build);
        return build;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    // Runs the command the input ended on; input left unparsed is reported as the error met there.
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.getReader().canRead()) {
            if (parse.getExceptions().size() == 1) throw parse.getExceptions().values().iterator().next();
            if (parse.getContext().getRange().isEmpty()) {
                throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().createWithContext(parse.getReader());
            }
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownArgument().createWithContext(parse.getReader());
        }
        String command = parse.getReader().getString();
        // Redirects, forks and result consumers are not handled: only the command of the last
        // parsed node runs, once, and its value is returned.
        CommandContext<S> context = parse.getContext().build(command);
        if (context.getCommand() == null) {
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().createWithContext(parse.getReader());
        }
        return context.getCommand().run(context);
    }

    public ParseResults<S> parse(String command, S source) {
        return parse(new StringReader(command), source);
    }

    public ParseResults<S> parse(StringReader command, S source) {
        CommandContextBuilder<S> context = new CommandContextBuilder<>(this, source, root, command.getCursor());
        return parseNodes(root, command, context);
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader originalReader, CommandContextBuilder<S> contextSoFar) {
        S source = contextSoFar.getSource();
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<ParseResults<S>> potentials = new ArrayList<>();
        int cursor = originalReader.getCursor();
        for (CommandNode<S> child : node.getRelevantNodes(originalReader)) {
            if (!child.canUse(source)) continue;
            CommandContextBuilder<S> context = contextSoFar.copy();
            StringReader reader = new StringReader(originalReader);
            try {
                // A RuntimeException from the node escapes here; brigadier catches it and throws a
                // dispatcher parse syntax error at the reader instead.
                child.parse(reader, context);
                if (reader.canRead() && reader.peek() != ARGUMENT_SEPARATOR_CHAR) {
                    throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherExpectedArgumentSeparator().createWithContext(reader);
                }
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                reader.setCursor(cursor);
                continue;
            }
            context.withCommand(child.getCommand());
            // Two characters must remain, the separator and one more, to descend; brigadier asks
            // for only one after a redirecting node, which this stub never follows.
            if (reader.canRead(2)) {
                reader.skip();
                potentials.add(parseNodes(child, reader, context));
            } else {
                potentials.add(new ParseResults<>(context, reader, Map.of()));
            }
        }
        if (potentials.isEmpty()) return new ParseResults<>(contextSoFar, originalReader, errors);
        // Best: the one that read the whole input, then the one with fewest errors.
        potentials.sort((a, b) -> {
            if (!a.getReader().canRead() && b.getReader().canRead()) return -1;
            if (a.getReader().canRead() && !b.getReader().canRead()) return 1;
            if (a.getExceptions().isEmpty() && !b.getExceptions().isEmpty()) return -1;
            if (!a.getExceptions().isEmpty() && b.getExceptions().isEmpty()) return 1;
            return 0;
        });
        return potentials.getFirst();
    }

    // One usage line per child of the node that the source may use, e.g. "give <n> [<count>]" or "mode (on|off)".
    public Map<CommandNode<S>, String> getSmartUsage(CommandNode<S> node, S source) {
        Map<CommandNode<S>, String> result = new LinkedHashMap<>();
        boolean optional = node.getCommand() != null;
        for (CommandNode<S> child : node.getChildren()) {
            String usage = smartUsage(child, source, optional, false);
            if (usage != null) result.put(child, usage);
        }
        return result;
    }

    /**
     * Redirecting nodes get no "-> target" or "..." suffix here, as they do in brigadier.
     */
    private String smartUsage(CommandNode<S> node, S source, boolean optional, boolean deep) {
        if (!node.canUse(source)) return null;
        String self = optional ? "[" + node.getUsageText() + "]" : node.getUsageText();
        if (deep) return self;
        boolean childOptional = node.getCommand() != null;
        String open = childOptional ? "[" : "(";
        String close = childOptional ? "]" : ")";
        List<CommandNode<S>> children = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (child.canUse(source)) children.add(child);
        }
        if (children.size() == 1) {
            String usage = smartUsage(children.getFirst(), source, childOptional, childOptional);
            if (usage != null) return self + " " + usage;
        } else if (children.size() > 1) {
            List<String> names = new ArrayList<>();
            for (CommandNode<S> child : children) {
                String usage = smartUsage(child, source, false, true);
                if (usage != null && !names.contains(usage)) names.add(usage);
            }
            if (names.size() == 1) return self + " " + open + names.getFirst() + close;
            if (!names.isEmpty()) return self + " " + open + String.join("|", names) + close;
        }
        return self;
    }
}
