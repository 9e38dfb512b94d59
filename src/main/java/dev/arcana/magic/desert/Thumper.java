package dev.arcana.magic.desert;

import dev.arcana.util.Guard;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

/** A placed thumper: it drums on the sand every {@link #BEAT} ticks until {@link #LIFE} runs out,
 * then pops back into an item. It pops early when the ground below is no longer sand or a player
 * hits it. */
public final class Thumper extends Entity {
    public static final String FEATURE = "Thumper";
    public static final int LIFE = 800; // 40 s at 20 TPS
    public static final int BEAT = 16;  // thump cadence

    /**
     * Stored only so it is kept across saves. Nothing in this class reads it.
     */
    @Nullable UUID owner; // the placing player, if known
    private int age;

    public Thumper(EntityType<? extends Thumper> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }

    /** Whether the thumper is still beating. */
    public boolean thumping() {
        return isAlive() && age < LIFE;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder data) {
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel level)) return;
        // Age counts up before the checks, so the first beat lands on tick BEAT. 800 is a multiple
        // of 16, so the last beat happens on the same tick the thumper pops.
        Guard.run(FEATURE, () -> {
            age++;
            // the ground below is no longer sand
            if (!level.getBlockState(BlockPos.containing(getX(), getY() - 0.3, getZ())).is(BlockTags.SAND)) {
                pop(level);
                return;
            }
            if (age % BEAT == 0) thump(level);
            if (age >= LIFE) pop(level);
        });
    }

    private void thump(ServerLevel level) {
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(),
                SoundSource.BLOCKS, 2.2F, 0.5F);
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.PISTON_EXTEND, SoundSource.BLOCKS,
                0.6F, 0.55F);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.SAND.defaultBlockState()),
                getX(), getY() + 0.05, getZ(), 8, 0.35, 0.02, 0.35, 0.08);
    }

    /** Drops back as an item: its timer ran out, a player hit it, or the sand below is gone. */
    void pop(ServerLevel level) {
        // Guards against a double drop when pop runs more than once in the same tick, for example
        // from a hit and from age in the same tick.
        if (!isAlive()) return;
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.SAND_BREAK, SoundSource.BLOCKS,
                1.0F, 0.8F);
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.ITEM_PICKUP, SoundSource.BLOCKS,
                0.6F, 0.7F);
        ItemEntity item = new ItemEntity(level, getX(), getY() + 0.4, getZ(),
                new ItemStack(DesertContent.THUMPER_ITEM));
        item.setDeltaMovement(0, 0.25, 0);
        level.addFreshEntity(item);
        discard();
    }

    /** Eaten by a worm: splinters instead of an item, nothing to pick back up. */
    void eaten() {
        if (!(level() instanceof ServerLevel level) || !isAlive()) return;
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.ZOMBIE_BREAK_WOODEN_DOOR,
                SoundSource.BLOCKS, 1.6F, 0.6F);
        level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM,
                        new ItemStack(DesertContent.THUMPER_ITEM)),
                getX(), getY() + 0.6, getZ(), 14, 0.30, 0.40, 0.30, 0.12);
        discard();
    }

    @Override
    public boolean isPickable() {
        return true;
    }

    @Override
    public boolean isAttackable() {
        return true;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return false;
        // Only hits from players pop it. Any other non-rejected source still returns true, but the
        // thumper stays in place.
        if (level() instanceof ServerLevel level && source.getEntity() instanceof Player) {
            pop(level);
        }
        return true;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Age is saved, so a reloaded thumper finishes only what remained of its life instead of
        // starting a fresh one.
        age = tag.getInt("Age");
        if (tag.hasUUID("Owner")) owner = tag.getUUID("Owner");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("Age", age);
        if (owner != null) tag.putUUID("Owner", owner);
    }
}
