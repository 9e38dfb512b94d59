package dev.arcana.magic.blockmimic;

/**
 * Block Mimicry state carried by the player. The code packs blockStateId << 1 | mobile, where the
 * low bit is set when the body may move; -1 means inactive.
 */
public interface BlockMimic {
    /**
     * Returns the packed code; any negative value reads as inactive.
     */
    int arcana$mimic();

    void arcana$mimic(int code);
}
