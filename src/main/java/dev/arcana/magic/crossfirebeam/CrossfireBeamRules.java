package dev.arcana.magic.crossfirebeam;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Pure rules for beam contacts and crossing effects. */
public final class CrossfireBeamRules {
    private CrossfireBeamRules() {}

    /** How a warded entity answers a beam. */
    public enum Ward { ABSORBED, DEFLECTED, FAILED }

    public record Contact(UUID id, double distance, boolean warded) {}

    public interface Resolver {
        /** Called at most once per warded entity, when the first beam reaches it. */
        Ward resolve(UUID entity, int beam, int reachingBeams);
    }

    public record Stop(double distance, UUID by, Ward ward) {}

    public record Outcome(
            List<Stop> stops,
            /** Hit count per entity, in first-hit order. */
            LinkedHashMap<UUID, Integer> hits,
            Map<UUID, Integer> firstBeam,
            /** Resolved wards by entity. */
            Map<UUID, Ward> wards,
            /** Beams each absorbing or deflecting ward stopped. */
            Map<UUID, Integer> wardBeams) {}

    /** Nearest contact first; id breaks ties deterministically. */
    static final Comparator<Contact> ORDER =
            Comparator.comparingDouble(Contact::distance).thenComparing(Contact::id);

    /**
     * Resolves each beam's contacts in beam-index order, nearest first. A warded contact is resolved once; an
     * absorbing or deflecting ward stops the beam there. Other contacts count as hits within the per-beam and
     * per-cast limits.
     */
    public static Outcome resolve(List<List<Contact>> beams, double[] lengths,
                                  int perBeam, int perCast, Resolver resolver) {
        // Contacts beyond each beam's length are dropped before sorting; lengths must have at
        // least as many entries as beams.
        ArrayList<List<Contact>> sorted = new ArrayList<>();
        for (int i = 0; i < beams.size(); i++) {
            int b = i;
            sorted.add(beams.get(i).stream()
                    .filter(c -> c.distance() <= lengths[b])
                    .sorted(ORDER)
                    .toList());
        }
        LinkedHashMap<UUID, Integer> hits = new LinkedHashMap<>();
        HashMap<UUID, Integer> firstBeam = new HashMap<>();
        HashMap<UUID, Ward> wards = new HashMap<>();
        HashMap<UUID, Integer> wardBeams = new HashMap<>();
        ArrayList<Stop> stops = new ArrayList<>();
        for (int i = 0; i < sorted.size(); i++) {
            // Default stop is the beam's full length with no stopper, used when no ward ends it.
            Stop stop = new Stop(lengths[i], null, null);
            int counted = 0;
            for (Contact c : sorted.get(i)) {
                Ward w = wards.get(c.id());
                // A warded entity is resolved only on its first contact; later beams reuse the
                // stored answer, including FAILED.
                if (c.warded() && w == null) {
                    // The reaching count uses wards resolved so far, so a ward resolved by an
                    // earlier beam can already shorten later beams.
                    w = resolver.resolve(c.id(), i, reaching(sorted, wards, c.id()));
                    wards.put(c.id(), w);
                }
                // A stopping ward ends this beam at the contact; contacts behind it on the same
                // beam are never counted.
                if (w == Ward.ABSORBED || w == Ward.DEFLECTED) {
                    stop = new Stop(c.distance(), c.id(), w);
                    wardBeams.merge(c.id(), 1, Integer::sum);
                    break;
                }
                // Per-beam cap is checked before the per-cast cap, and skipped contacts still let
                // a later ward stop the beam.
                if (counted >= perBeam) continue;
                // Once perCast distinct entities are hit, new entities are ignored but already-hit
                // ones may keep adding hits.
                if (!hits.containsKey(c.id()) && hits.size() >= perCast) continue;
                hits.merge(c.id(), 1, Integer::sum);
                firstBeam.putIfAbsent(c.id(), i);
                counted++;
            }
            stops.add(stop);
        }
        // The hits map is returned as the live LinkedHashMap so its first-hit order survives; the
        // others are copied.
        return new Outcome(List.copyOf(stops), hits, Map.copyOf(firstBeam), Map.copyOf(wards), Map.copyOf(wardBeams));
    }

    /** Counts the beams that reach the entity before an absorbing or deflecting ward stops them. */
    public static int reaching(List<List<Contact>> sorted, Map<UUID, Ward> wards, UUID id) {
        int n = 0;
        for (List<Contact> beam : sorted) {
            for (Contact c : beam) {
                // Counts at most once per beam even if the entity appears in several contacts on
                // it.
                if (c.id().equals(id)) { n++; break; }
                Ward w = wards.get(c.id());
                // A ward that stops the beam before the entity blocks it; unresolved wards do not
                // block.
                if (w == Ward.ABSORBED || w == Ward.DEFLECTED) break;
            }
        }
        return n;
    }

    /** The beam converges when it is not stopped by a ward and ends within slack of the focus. */
    public static boolean reached(int endKind, double segmentLength, double focusDistance) {
        // A ward stop disqualifies the beam even when its length would otherwise reach the focus.
        return endKind != CrossfireBeamBalance.END_ABSORBED
                && endKind != CrossfireBeamBalance.END_DEFLECTED
                && segmentLength >= focusDistance - CrossfireBeamBalance.CROSSED_SLACK;
    }

    /** Whether the focal blast may go off. */
    public static boolean blastAllowed(int tier, boolean crossed, int focusKind,
                                       double casterClearance, boolean squareLoaded) {
        return tier == 2 && crossed
                && (focusKind == CrossfireBeamBalance.FOCUS_ENTITY || focusKind == CrossfireBeamBalance.FOCUS_BLOCK)
                && casterClearance >= CrossfireBeamBalance.BLAST_CLEARANCE + 3.0
                && squareLoaded;
    }

    /** A crossing at an entity or block focus bursts unless something detonated. */
    public static boolean burst(boolean crossed, int focusKind, boolean detonated) {
        return crossed && !detonated
                && (focusKind == CrossfireBeamBalance.FOCUS_ENTITY || focusKind == CrossfireBeamBalance.FOCUS_BLOCK);
    }

    /** Fires need the caster clear of them; after a detonation they must also keep clear of the focus. */
    public static boolean igniteAllowed(boolean detonated, double fireToFocus, double casterClearance) {
        // Without a detonation distance to the focus does not matter; with one, fires closer than
        // 3.5 to the focus are refused.
        boolean hazardOk = !detonated || !(fireToFocus < CrossfireBeamBalance.IGNITE_CLEAR);
        return hazardOk && casterClearance >= CrossfireBeamBalance.IGNITE_SELF;
    }
}
