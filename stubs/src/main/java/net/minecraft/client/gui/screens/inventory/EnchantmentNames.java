// Stand-in for Minecraft's EnchantmentNames: the random-looking rune names on the enchanting screen, drawn from a seeded random.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.RandomSource;

public class EnchantmentNames {
    private static final EnchantmentNames INSTANCE = new EnchantmentNames();
    private static final String CONSONANTS = "bcdfghklmnprstvz";
    private static final String VOWELS = "aeiouy";
    private final RandomSource random = RandomSource.create();

    public static EnchantmentNames getInstance() {
        return INSTANCE;
    }

    public void initSeed(long seed) {
        random.setSeed(seed);
    }

    /** Three to five made-up words, cut to fit the width. */
    public FormattedText getRandomName(Font font, int maxWidth) {
        // Minecraft instead picks three or four listed words, in the rune font.
        StringBuilder name = new StringBuilder();
        int words = random.nextInt(3) + 3;
        for (int i = 0; i < words; i++) {
            if (i > 0) name.append(' ');
            int syllables = random.nextInt(3) + 1;
            for (int s = 0; s < syllables; s++) {
                name.append(CONSONANTS.charAt(random.nextInt(CONSONANTS.length())));
                name.append(VOWELS.charAt(random.nextInt(VOWELS.length())));
            }
        }
        String text = name.toString();
        return font.substrByWidth(FormattedText.of(text), maxWidth);
    }
}
