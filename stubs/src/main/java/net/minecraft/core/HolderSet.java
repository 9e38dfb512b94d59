// Stand-in for Minecraft's HolderSet: a list of holders, such as the members of a tag.
package net.minecraft.core;

import java.util.List;
import java.util.stream.Stream;
import net.minecraft.tags.TagKey;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    @SafeVarargs
    static <T> HolderSet<T> direct(Holder<T>... holders) { return direct(List.of(holders)); }

    static <T> HolderSet<T> direct(List<? extends Holder<T>> holders) { return new Direct<>(List.copyOf(holders)); }

    Stream<Holder<T>> stream();

    /** A fixed list of holders. */
    record Direct<T>(List<Holder<T>> contents) implements HolderSet<T> {
        public Stream<Holder<T>> stream() { return contents.stream(); }

        public java.util.Iterator<Holder<T>> iterator() { return contents.iterator(); }
    }

    class Named<T> implements HolderSet<T> {
        private final TagKey<T> key;
        private final List<Holder<T>> contents;

        public Named(TagKey<T> key, List<Holder<T>> contents) {
            this.key = key;
            this.contents = contents;
        }

        public TagKey<T> key() { return key; }

        public Stream<Holder<T>> stream() { return contents.stream(); }

        public java.util.Iterator<Holder<T>> iterator() { return contents.iterator(); }
    }
}
