// Stand-in for the host library (Brigadier, as Minecraft 1.20.1 ships it): only what the project's code uses.
package com.mojang.brigadier.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.LiteralCommandNode;

/**
 * Unlike Brigadier, children and built nodes are only literal nodes; Brigadier's builders also
 * take argument nodes.
 */
public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    final List<LiteralCommandNode<S>> arguments = new ArrayList<>();
    Command<S> command;
    Predicate<S> requirement = source -> true;

    public T then(ArgumentBuilder<S, ?> argument) {
        arguments.add(argument.build());
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return getThis();
    }

    protected abstract T getThis();

    public abstract LiteralCommandNode<S> build();
}
