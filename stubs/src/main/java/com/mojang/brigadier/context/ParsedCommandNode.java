// Stand-in for brigadier's ParsedCommandNode: a node the parser walked through, with the input range it matched.
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

public class ParsedCommandNode<S> {
    private final CommandNode<S> node;
    private final StringRange range;

    public ParsedCommandNode(CommandNode<S> node, StringRange range) {
        this.node = node;
        this.range = range;
    }

    public CommandNode<S> getNode() {
        return node;
    }

    @Override
    public String toString() {
        return node + "@" + range;
    }
}
