/*
 * Binds each art's numeric style id to the look that draws it, either by calling ArtsClient.look
 * directly or through group registrars that register their own ids. ArtsClient runs register
 * during client setup, inside enqueueWork. Registrations land in a plain map, so a later call for
 * an id replaces an earlier one. A style left without a look is skipped when frames are built, so
 * it is neither ticked nor drawn, and a lapsed effect of that style ends over the default 12
 * ticks.
 */
package dev.arcana.magic.arts.client;

import dev.arcana.magic.arts.client.advanced.AdvancedLooks;
import dev.arcana.magic.arts.client.anchor.SpatialAnchorLook;
import dev.arcana.magic.arts.client.bulwark.BulwarkLook;
import dev.arcana.magic.arts.client.counter.CounterLook;
import dev.arcana.magic.arts.client.dispel.DispelLook;
import dev.arcana.magic.arts.client.dragon.DragonLook;
import dev.arcana.magic.arts.client.emperor.EmperorLooks;
import dev.arcana.magic.arts.client.galepulse.GalePulseLook;
import dev.arcana.magic.arts.client.gate.WorldGateLook;
import dev.arcana.magic.arts.client.godtier.GodTierLooks;
import dev.arcana.magic.arts.client.healingcircle.HealingCircleLook;
import dev.arcana.magic.arts.client.intermediate.IntermediateLooks;
import dev.arcana.magic.arts.client.lodestar.LodestarLook;
import dev.arcana.magic.arts.client.maelstrom.MaelstromLook;
import dev.arcana.magic.arts.client.newspells.NewSpellLook;
import dev.arcana.magic.arts.client.purity.PurityLook;
import dev.arcana.magic.arts.client.quick.QuickLooks;
import dev.arcana.magic.arts.client.radiation.RadiationSpellLook;
import dev.arcana.magic.arts.client.rapture.HomingRaptureLook;
import dev.arcana.magic.arts.client.saint.SaintLooks;
import dev.arcana.magic.arts.client.shadowclone.ShadowCloneLook;
import dev.arcana.magic.arts.client.shadowtraining.ShadowTrainingLook;
import dev.arcana.magic.arts.client.sympathy.SympathyStrikeLook;
import dev.arcana.magic.arts.client.transposition.TranspositionLook;
import dev.arcana.magic.arts.client.unique.UniqueLooks;
import dev.arcana.magic.arts.client.whistle.WhistlingArrowLook;
import dev.arcana.magic.arts.client.wrath.WrathLook;
import dev.arcana.magic.arts.client.xprecall.ExperienceRecallLook;
import dev.arcana.magic.clash.client.ClashLook;
import dev.arcana.magic.cultivation.client.CultivationLook;
import dev.arcana.magic.eyes.client.DemonEyeLook;
import dev.arcana.magic.koth.client.KingOfTheHillLook;
import dev.arcana.magic.lucifer.client.LuciferStarLook;
import dev.arcana.magic.progression.client.ExperienceDistillationLook;
import dev.arcana.magic.progression.client.EyeSacrificeLook;
import dev.arcana.magic.progression.client.OreCommunionLook;
import dev.arcana.magic.progression.client.SpringConsumptionLook;
import dev.arcana.magic.shield.client.ShieldTurretLook;
import dev.arcana.magic.spirit.client.WraithCeroLook;
import dev.arcana.race.client.VampireLook;

/** Registers every art's look by style id. Kept together rather than scattered across registrations, so a missing look is visible. */
public final class ArtsLooks {

    /**
     * Call order matters only where ids collide: the call that runs later wins. Moving a group
     * registrar past a direct call can therefore change which look an art uses.
     */
    public static void register() {
        ArtsClient.look(593, new DemonEyeLook());
        // These group registrars choose their own ids. A collision with a direct call here is
        // silent, because ArtsClient.look is a bare map put that neither checks nor warns.
        SaintLooks.register();
        EmperorLooks.register();
        IntermediateLooks.register();
        AdvancedLooks.register();
        GodTierLooks.register();
        UniqueLooks.register();
        QuickLooks.register();
        NewSpellLook.register();
        RadiationSpellLook.register();
        // Each direct call binds one id to one new look instance, and every live effect of that
        // style shares it. State kept in a look's fields is therefore common to all of them, while
        // per-effect data arrives through the ArtsFrame passed to each call.
        ArtsClient.look(216, new WorldGateLook());
        ArtsClient.look(217, new HomingRaptureLook());
        ArtsClient.look(218, new SympathyStrikeLook());
        ArtsClient.look(219, new ShadowCloneLook());
        ArtsClient.look(441, new WrathLook());
        ArtsClient.look(113, new SpatialAnchorLook());
        ArtsClient.look(712, new PurityLook());
        ArtsClient.look(612, new LodestarLook());
        ArtsClient.look(116, new CounterLook());
        ArtsClient.look(123, new DispelLook());
        ArtsClient.look(960, new ClashLook());
        ArtsClient.look(117, new DragonLook());
        ArtsClient.look(114, new TranspositionLook());
        ArtsClient.look(121, new WhistlingArrowLook());
        ArtsClient.look(713, new HealingCircleLook());
        ArtsClient.look(715, new ShieldTurretLook());
        ArtsClient.look(951, new VampireLook());
        ArtsClient.look(115, new MaelstromLook());
        ArtsClient.look(716, new ExperienceRecallLook());
        ArtsClient.look(1701, new ExperienceDistillationLook());
        ArtsClient.look(1702, new OreCommunionLook());
        ArtsClient.look(1703, new EyeSacrificeLook());
        ArtsClient.look(1704, new SpringConsumptionLook());
        ArtsClient.look(1705, new KingOfTheHillLook());
        ArtsClient.look(118, new BulwarkLook());
        ArtsClient.look(714, new GalePulseLook());
        ArtsClient.look(666, new LuciferStarLook());
        ArtsClient.look(668, new WraithCeroLook());
        ArtsClient.look(122, new ShadowTrainingLook());
        ArtsClient.look(990, new CultivationLook());
    }

    /**
     * Private constructor, since the class only carries the static register method.
     */
    private ArtsLooks() {}
}
