// Stand-in for com.mojang.brigadier.suggestion.SuggestionsBuilder, which can't be had here.
package com.mojang.brigadier.suggestion;

public class SuggestionsBuilder {
}
