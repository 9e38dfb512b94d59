// Stand-in for net.minecraft.client.resources.language.I18n, which can't be had here.
package net.minecraft.client.resources.language;

public class I18n {
}
