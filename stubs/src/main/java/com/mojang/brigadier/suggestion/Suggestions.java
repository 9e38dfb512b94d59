// Stand-in for brigadier's Suggestions: the completions offered for one input, over a common range.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps its range and list without getters, while brigadier's Suggestions exposes them through
 * getRange and getList and also has merge and empty.
 */
public class Suggestions {
    private static final Suggestions EMPTY = new Suggestions(StringRange.at(0), List.of());

    private final StringRange range;
    private final List<Suggestion> suggestions;

    public Suggestions(StringRange range, List<Suggestion> suggestions) {
        this.range = range;
        this.suggestions = suggestions;
    }

    // Widens every suggestion to the range they cover together, so they can all replace the same text.
    public static Suggestions create(String command, Collection<Suggestion> suggestions) {
        if (suggestions.isEmpty()) return EMPTY;
        int start = Integer.MAX_VALUE;
        int end = Integer.MIN_VALUE;
        for (Suggestion s : suggestions) {
            start = Math.min(s.getRange().getStart(), start);
            end = Math.max(s.getRange().getEnd(), end);
        }
        StringRange range = new StringRange(start, end);
        Set<Suggestion> widened = new LinkedHashSet<>();
        for (Suggestion s : suggestions) {
            String text = command.substring(start, s.getRange().getStart()) + s.getText() + command.substring(s.getRange().getEnd(), end);
            widened.add(new Suggestion(range, text, s.getTooltip()));
        }
        List<Suggestion> sorted = new ArrayList<>(widened);
        sorted.sort(null);
        return new Suggestions(range, sorted);
    }

    @Override
    public String toString() {
        return "Suggestions{range=" + range + ", suggestions=" + suggestions + "}";
    }
}
