// Stand-in for net.minecraft.util.FormattedCharSequence, which can't be had here.
package net.minecraft.util;

public class FormattedCharSequence {
}
