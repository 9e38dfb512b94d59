// Stand-in for net.minecraft.locale.Language, which can't be had here.
package net.minecraft.locale;

public class Language {
}
