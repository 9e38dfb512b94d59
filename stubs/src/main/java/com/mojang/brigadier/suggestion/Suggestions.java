// Stand-in for com.mojang.brigadier.suggestion.Suggestions, which can't be had here.
package com.mojang.brigadier.suggestion;

public class Suggestions {
}
