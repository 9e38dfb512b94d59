/*
 * Holds the state of one ability cast by one player. The constructor takes a snapshot of the
 * caster's dimension, position, body yaw and game time, along with any active combo invocation.
 * The public mutable fields are then advanced by package code as the cast moves through its
 * states.
 */
package dev.arcana.ability.server;

import dev.arcana.ability.api.AbilityState;
import dev.arcana.ability.data.AbilityCatalog;
import dev.arcana.magic.combo.ComboContext;
import dev.arcana.magic.server.SpellMastery;

import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** State of one active ability cast. */
public final class AbilityInstance {
    public final UUID id = UUID.randomUUID();
    /**
     * Captured once, when the instance is created, from whatever combo invocation is current at
     * that moment; it is null outside a combo.
     */
    public final ComboContext.Invocation invocation = ComboContext.current();
    public final ServerPlayer caster;
    public final AbilityCatalog.Loaded ability;
    public final ResourceKey<Level> dimension;
    public final Vec3 startPosition;
    public final float rootYaw;

    public AbilityState state = AbilityState.STARTUP;
    public float animationTick;
    public float speed;
    public int nextCue;
    public long lastTick;
    /**
     * Long.MAX_VALUE means no recovery deadline has been set yet.
     */
    public long recoveryUntil = Long.MAX_VALUE;
    public boolean released;
    public boolean masteryAwarded;
    public boolean opening;

    AbilityInstance(ServerPlayer caster, AbilityCatalog.Loaded ability) {
        this.caster = caster;
        this.ability = ability;
        this.dimension = caster.level().dimension();
        this.startPosition = caster.position();
        this.rootYaw = caster.yBodyRot;
        // The base speed is the data speed times the mastery multiplier. Inside a combo it is
        // replaced outright, for example a release tick of 30 over 15 cast ticks gives a speed of
        // 2. Math.max keeps a cast time of zero from dividing by zero.
        this.speed = ability.definition().animationSpeed()
                * SpellMastery.speed(caster, ability.definition().id());
        // Inside a combo, stretch the animation so the release cue lands at the end of the step's cast time.
        if (invocation != null) speed = ability.releaseTick()
                / Math.max(1, invocation.step().castTicks());
        // Game time at creation, stored as the starting value for later tick bookkeeping.
        this.lastTick = caster.level().getGameTime();
    }
}
