// Stand-in for Minecraft's WeightedRandomList: entries picked at random in proportion to their weights.
package net.minecraft.util.random;

import java.util.List;
import java.util.Optional;
import net.minecraft.util.RandomSource;

public class WeightedRandomList<E extends WeightedEntry> {
    private final int totalWeight;
    private final List<E> items;

    WeightedRandomList(List<? extends E> items) {
        this.items = List.copyOf(items);
        int total = 0;
        // The int sum wraps on overflow, whereas Minecraft throws when the total weight exceeds
        // Integer.MAX_VALUE.
        for (E e : this.items) total += e.getWeight().asInt();
        this.totalWeight = total;
    }

    public static <E extends WeightedEntry> WeightedRandomList<E> create() { return new WeightedRandomList<>(List.of()); }

    @SafeVarargs
    public static <E extends WeightedEntry> WeightedRandomList<E> create(E... items) { return new WeightedRandomList<>(List.of(items)); }

    public static <E extends WeightedEntry> WeightedRandomList<E> create(List<E> items) { return new WeightedRandomList<>(items); }

    public Optional<E> getRandom(RandomSource random) {
        if (totalWeight == 0) return Optional.empty();
        int roll = random.nextInt(totalWeight);
        for (E e : items) {
            roll -= e.getWeight().asInt();
            if (roll < 0) return Optional.of(e);
        }
        return Optional.empty();
    }
}
