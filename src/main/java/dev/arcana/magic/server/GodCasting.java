package dev.arcana.magic.server;

import dev.arcana.ability.server.AbilityManager;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * God-spell casting.
 *
 * <p>While a player is channelling or holding a god-rank spell, players nearby are warned
 * once per spell with the caster's name.
 *
 * <p><b>Hitting the caster is how you stop it.</b> Any damage traced back to another
 * player cancels both the channel and the ability.
 */
@EventBusSubscriber(modid = "arcana")
public final class GodCasting {
    /** The fault label. */
    public static final String FEATURE = "God spell casting";
    /** Radius, in blocks, inside which a new god cast gives everyone a heads-up. */
    public static final double WARN_RANGE = 96.0;

    /** Last chant each caster was announced with, so the warning fires once per spell. */
    private static final Map<UUID, String> ANNOUNCED = new HashMap<>();

    private GodCasting() {
    }

    /** The god spell this player is unmistakably casting right now, or {@code null}. */
    @Nullable
    public static MagicCatalog.Spell calling(ServerPlayer player) {
        // A non-passive god spell being channelled wins over whatever ability the player holds.
        MagicCatalog.Spell chant = god(MagicServer.INSTANCE.channelOf(player));
        if (chant != null) {
            return chant;
        }
        // A released ability is not being called any more.
        if (AbilityManager.INSTANCE.hasReleased(player.getUUID())) {
            return null;
        }
        // Otherwise the spell tied to the player's current ability, if it is god-rank.
        MagicCatalog.Spell spell = MagicCatalog.INSTANCE.forAbility(
            AbilityManager.INSTANCE.abilityOf(player.getUUID()));
        // Passive god spells are only filtered out for channels; the ability path accepts any
        // god-rank spell.
        return spell != null && spell.rank() == MagicCatalog.Rank.GOD ? spell : null;
    }

    @Nullable
    private static MagicCatalog.Spell god(String id) {
        // No channel comes back as null or an empty id; both mean nothing is being chanted.
        if (id == null || id.isEmpty()) {
            return null;
        }
        MagicCatalog.Spell spell = MagicCatalog.INSTANCE.spell(id);
        return spell != null
            && spell.rank() == MagicCatalog.Rank.GOD
            && spell.kind() != MagicCatalog.Kind.PASSIVE ? spell : null;
    }

    // ---------------------------------------------------------------- interrupt

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void struck(LivingIncomingDamageEvent event) {
        // Only server-side players can be casters; damage to mobs or client copies is ignored.
        if (!(event.getEntity() instanceof ServerPlayer caster) || caster.level().isClientSide()) {
            return;
        }
        DamageSource source = event.getSource();
        // Void, /kill: nobody struck anybody, so nothing broke the cast.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return;
        }
        Guard.run(FEATURE, caster, () -> {
            MagicCatalog.Spell spell = calling(caster);
            if (spell == null) {
                return;
            }
            // The attacker is resolved from the source's entity, so a player's projectile or other
            // indirect hit still counts.
            ServerPlayer attacker = SpellDamage.player(source.getEntity());
            if (attacker == null || attacker == caster) {
                // A fall, a mob, or self-inflicted damage does not break the cast.
                return;
            }
            // The same reason text goes to both cancellations so the caster sees one consistent
            // message.
            Component why = ArcanaText.tr("arcana.god_casting.broken", attacker.getName(), ArcanaText.spell(spell));
            MagicServer.INSTANCE.cancelChannel(caster, why);
            AbilityManager.INSTANCE.cancel(caster, why);
            // Forgetting the announcement means a fresh cast of the same spell warns nearby
            // players again.
            ANNOUNCED.remove(caster.getUUID());

            attacker.displayClientMessage(ArcanaText.tr("arcana.god_casting.you_broke",
                caster.getName(), ArcanaText.spell(spell)), true);
            caster.level().playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 1.2F, 0.5F);
        });
    }

    // ----------------------------------------------------------------- heads-up

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        Guard.run(FEATURE, () -> {
            for (ServerPlayer caster : server.getPlayerList().getPlayers()) {
                MagicCatalog.Spell spell = calling(caster);
                if (spell == null) {
                    // Clearing on a stop lets the next cast of the same spell be announced anew.
                    ANNOUNCED.remove(caster.getUUID());
                    continue;
                }
                // Once per chant, not once per tick.
                if (spell.id().equals(ANNOUNCED.put(caster.getUUID(), spell.id()))) {
                    continue;
                }
                MutableComponent line = ArcanaText.tr("arcana.god_casting.calling", caster.getName(),
                    ArcanaText.spell(spell))
                    .withStyle(style -> style.withColor(0xFFD34F));
                // Only players in the caster's own level are warned, whatever their coordinates
                // elsewhere.
                for (ServerPlayer other : caster.serverLevel().players()) {
                    // Squared distances avoid a square root: 96 blocks compares against 9216.
                    if (other == caster || other.distanceToSqr(caster) > WARN_RANGE * WARN_RANGE) {
                        continue;
                    }
                    other.displayClientMessage(line, true);
                    other.playNotifySound(SoundEvents.BELL_RESONATE, SoundSource.PLAYERS, 1.0F, 0.6F);
                }
            }
        });
    }
}
