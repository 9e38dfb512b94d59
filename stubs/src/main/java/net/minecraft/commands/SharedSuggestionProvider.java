// Stand-in for Minecraft's SharedSuggestionProvider: what a command source can suggest, and helpers that filter candidates by the typed text.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;

public interface SharedSuggestionProvider {
    Collection<String> getOnlinePlayerNames();

    // A candidate matches when it, or a part of it after '_', ':', '/' or '.', starts with the typed text.
    static boolean matchesSubStr(String input, String candidate) {
        for (int i = 0; !candidate.startsWith(input, i); i++) {
            int next = -1;
            for (char c : new char[] {'_', ':', '/', '.'}) {
                int at = candidate.indexOf(c, i);
                if (at >= 0 && (next < 0 || at < next)) next = at;
            }
            if (next < 0) return false;
            i = next;
        }
        return true;
    }

    static CompletableFuture<Suggestions> suggest(Iterable<String> candidates, SuggestionsBuilder builder) {
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String candidate : candidates) {
            if (matchesSubStr(typed, candidate.toLowerCase(Locale.ROOT))) builder.suggest(candidate);
        }
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> suggest(Stream<String> candidates, SuggestionsBuilder builder) {
        return suggest((Iterable<String>) candidates::iterator, builder);
    }

    // Ids in the default namespace also match without it.
    static CompletableFuture<Suggestions> suggestResource(Iterable<ResourceLocation> ids, SuggestionsBuilder builder) {
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        boolean namespaced = typed.indexOf(':') > -1;
        for (ResourceLocation id : ids) {
            String full = id.toString();
            if (namespaced) {
                if (matchesSubStr(typed, full)) builder.suggest(full);
            } else if (matchesSubStr(typed, full.substring(full.indexOf(':') + 1)) || matchesSubStr(typed, full)) {
                builder.suggest(full);
            }
        }
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> suggestResource(Stream<ResourceLocation> ids, SuggestionsBuilder builder) {
        return suggestResource((Iterable<ResourceLocation>) ids::iterator, builder);
    }
}
