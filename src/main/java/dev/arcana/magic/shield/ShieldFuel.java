package dev.arcana.magic.shield;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * What each fuel input is worth.
 *
 * <p><b>Why</b> {@code IdentityHashMap}: items have a registry singleton, so identity is right and
 * skips the item's {@code hashCode}.
 */
public final class ShieldFuel {

    /**
     * What one accepted item is worth.
     *
     * @param fuel   reserve points gained; 0 if this item is not a fuel
     * @param mend   share this item mends; 0 if this item does not mend
     */
    public record Worth(double fuel, double mend) {
    }

    private ShieldFuel() {
    }

    private static Map<Item, Worth> worth;

    /**
     * Built lazily on first lookup and cached; a second caller racing the first only builds an
     * equal table again.
     */
    private static Map<Item, Worth> table() {
        if (worth != null) {
            return worth;
        }
        // Each item has one entry: registering the same item under fuel and mend would keep only
        // the later worth.
        var table = new IdentityHashMap<Item, Worth>();
        fuel(table, Items.LAPIS_LAZULI, 10);
        fuel(table, Items.LAPIS_BLOCK, 90);
        fuel(table, Items.GLOWSTONE_DUST, 8);
        fuel(table, Items.GLOWSTONE, 32);
        fuel(table, Items.AMETHYST_SHARD, 25);
        fuel(table, Items.AMETHYST_BLOCK, 100);
        fuel(table, Items.BLAZE_POWDER, 30);
        fuel(table, Items.BLAZE_ROD, 60);
        fuel(table, Items.ENDER_PEARL, 40);
        fuel(table, Items.EXPERIENCE_BOTTLE, 30);
        fuel(table, Items.ECHO_SHARD, 300);
        fuel(table, Items.NETHER_STAR, 5000);

        // ── Materials that mend ──
        // A mend-only item carries fuel 0, so it adds nothing to the reserve.
        mend(table, Items.OBSIDIAN, 0.02);
        mend(table, Items.CRYING_OBSIDIAN, 0.04);
        mend(table, Items.DIAMOND, 0.06);
        mend(table, Items.NETHERITE_SCRAP, 0.12);
        mend(table, Items.NETHERITE_INGOT, 0.50);
        worth = table;
        return table;
    }

    private static void fuel(Map<Item, Worth> table, Item item, double amount) {
        table.put(item, new Worth(amount, 0));
    }

    private static void mend(Map<Item, Worth> table, Item item, double share) {
        table.put(item, new Worth(0, share));
    }

    /**
     * @return what {@code stack} is worth, or {@code null} when it is empty or no use to the shield.
     */
    public static Worth worth(ItemStack stack) {
        // An empty stack is never worth anything, even when its item is listed.
        return stack.isEmpty() ? null : table().get(stack.getItem());
    }

    /** @return whether {@code stack} is a fuel or a mending material. */
    public static boolean accepted(ItemStack stack) {
        return worth(stack) != null;
    }
}
