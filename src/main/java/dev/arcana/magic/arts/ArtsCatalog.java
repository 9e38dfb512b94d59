/*
 * Builds the full set of Arts the mod offers as one new list, joining the bulk lists that several
 * groups return from their own all() methods with the single Art constants that individual
 * features expose. The list keeps the order of the add calls below, and nothing is sorted,
 * filtered or de-duplicated, so an Art supplied twice would appear twice. Nothing is cached: each
 * call makes a fresh ArrayList that the caller may change freely.
 */
package dev.arcana.magic.arts;

import dev.arcana.magic.antimagic.AntiMagicForms;
import dev.arcana.magic.antimagic.BlackSun;
import dev.arcana.magic.antimagic.Devour;
import dev.arcana.magic.antimagic.NullOrbs;
import dev.arcana.magic.antimagic.Silence;
import dev.arcana.magic.arts.advanced.AdvancedArts;
import dev.arcana.magic.arts.anchor.SpatialAnchor;
import dev.arcana.magic.arts.bulwark.Bulwark;
import dev.arcana.magic.arts.cosmicflight.CosmicFlight;
import dev.arcana.magic.arts.counter.Counterspell;
import dev.arcana.magic.arts.disguise.Disguise;
import dev.arcana.magic.arts.dispel.Dispel;
import dev.arcana.magic.arts.divinebolt.DivineBolt;
import dev.arcana.magic.arts.dragon.DragonRebirth;
import dev.arcana.magic.arts.emperor.EmperorArts;
import dev.arcana.magic.arts.galepulse.GalePulse;
import dev.arcana.magic.arts.gate.WorldGate;
import dev.arcana.magic.arts.god.GodArts;
import dev.arcana.magic.arts.godtier.GodTierArts;
import dev.arcana.magic.arts.healingcircle.HealingCircle;
import dev.arcana.magic.arts.intermediate.IntermediateArts;
import dev.arcana.magic.arts.judgement.JudgementCircle;
import dev.arcana.magic.arts.lodestar.LodestarSeal;
import dev.arcana.magic.arts.maelstrom.Maelstrom;
import dev.arcana.magic.arts.newspells.NewSpells;
import dev.arcana.magic.arts.nightsight.Nightsight;
import dev.arcana.magic.arts.oresight.OreSight;
import dev.arcana.magic.arts.planetary.PlanetaryDevastation;
import dev.arcana.magic.arts.purity.Purity;
import dev.arcana.magic.arts.quick.QuickArts;
import dev.arcana.magic.arts.radiation.RadiationArts;
import dev.arcana.magic.arts.rapture.HomingRapture;
import dev.arcana.magic.arts.saint.SaintArts;
import dev.arcana.magic.arts.shadowclone.ShadowClones;
import dev.arcana.magic.arts.shadowtraining.ShadowTraining;
import dev.arcana.magic.arts.soulchain.SoulChain;
import dev.arcana.magic.arts.sympathy.SympathyStrike;
import dev.arcana.magic.arts.tradewind.TradeWind;
import dev.arcana.magic.arts.transposition.Transposition;
import dev.arcana.magic.arts.unique.UniqueArts;
import dev.arcana.magic.arts.whistle.WhistlingArrow;
import dev.arcana.magic.arts.wrath.Wrath;
import dev.arcana.magic.arts.xprecall.ExperienceRecall;
import dev.arcana.magic.cosmos.gravity.GravityAnchor;
import dev.arcana.magic.cultivation.CultivationChamber;
import dev.arcana.magic.nimbus.NimbusCall;
import dev.arcana.magic.realms.Planetfall;
import dev.arcana.magic.shield.ShieldTurrets;

import java.util.ArrayList;
import java.util.List;

public final class ArtsCatalog {

    /**
     * The result is rebuilt on every call, so a caller that needs it often should keep its own
     * copy. The group lists are copied in element by element through addAll, so changing the
     * returned list never alters those group lists.
     */
    public static List<Art> all() {
        ArrayList<Art> out = new ArrayList<>();
        out.addAll(SaintArts.all());
        out.addAll(EmperorArts.all());
        out.addAll(GodArts.all());
        out.addAll(IntermediateArts.all());
        out.addAll(AdvancedArts.all());
        out.addAll(GodTierArts.all());
        out.addAll(UniqueArts.all());
        out.add(WorldGate.ART);
        out.add(HomingRapture.ART);
        // HomingRapture supplies two separate Arts, the plain one and the dark one, each added as
        // its own entry.
        out.add(HomingRapture.DARK_ART);
        out.add(SympathyStrike.ART);
        out.add(ShadowClones.ART);
        out.add(Wrath.ART);
        out.add(CosmicFlight.ART);
        out.add(OreSight.ART);
        out.add(Nightsight.ART);
        out.add(Purity.ART);
        out.add(LodestarSeal.ART);
        out.add(Counterspell.ART);
        out.add(Dispel.ART);
        // Disguise likewise gives two distinct Arts, both added here one after the other.
        out.add(Disguise.NAMELESS_ART);
        out.add(Disguise.COAT_ART);
        out.add(DragonRebirth.ART);
        out.add(SpatialAnchor.ART);
        out.add(GravityAnchor.ART);
        out.add(Planetfall.ART);
        out.add(TradeWind.ART);
        out.add(Transposition.ART);
        out.add(WhistlingArrow.ART);
        out.add(HealingCircle.ART);
        out.add(ShieldTurrets.ART);
        out.add(PlanetaryDevastation.ART);
        out.add(Maelstrom.ART);
        out.add(ExperienceRecall.ART);
        out.add(Bulwark.ART);
        out.add(GalePulse.ART);
        out.add(ShadowTraining.ART);
        out.add(CultivationChamber.ART);
        // Bulk groups are mixed in among the single entries, so where their Arts land in the list
        // depends on the position of this call.
        out.addAll(QuickArts.all());
        out.addAll(NewSpells.all());
        out.add(Devour.ART);
        // The four AntiMagicForms variants are kept next to each other, but each is still a
        // separate Art in the list.
        out.add(AntiMagicForms.ARM_ART);
        out.add(AntiMagicForms.FORM_ART);
        out.add(AntiMagicForms.UNION_ART);
        out.add(AntiMagicForms.WINGS_ART);
        out.add(BlackSun.ART);
        out.add(NullOrbs.ART);
        out.add(Silence.ART);
        out.add(DivineBolt.ART);
        out.add(SoulChain.ART);
        out.add(JudgementCircle.ART);
        out.addAll(RadiationArts.all());
        out.add(NimbusCall.ART);
        // The list is returned exactly as built, with no check for null entries or repeated ids.
        return out;
    }

    /**
     * Private and empty, so the class serves only through its static all() method and is never
     * instantiated.
     */
    private ArtsCatalog() {
    }
}
