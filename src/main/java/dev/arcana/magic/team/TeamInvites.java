/*
 * Holds pending team invitations in memory only, per recipient and keyed by team, up to 16 per
 * recipient. offer and accept both run current() first, which removes offers that have expired or
 * whose team, leader or recipient state no longer matches the team data. A successful accept joins
 * through TeamData and then drops all of that recipient's offers.
 */
package dev.arcana.magic.team;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Short-lived, in-memory team invitations. Accepting revalidates against the team data. */
public final class TeamInvites {
    /**
     * An offer made at now expires at now + 1200, in the same units as now, and is usable while
     * now is below that.
     */
    public static final int LIFETIME_TICKS = 1_200;
    /**
     * Counts distinct inviting teams per recipient; a repeat invite from the same team replaces
     * the old one and does not add to the count.
     */
    public static final int LIMIT = 16;

    public record Offer(UUID team, UUID inviter, UUID recipient, long expires) {}

    private final Map<UUID, LinkedHashMap<UUID, Offer>> incoming = new HashMap<>();

    public Offer offer(TeamData data, UUID inviter, UUID recipient, long now) {
        if (!data.isLeader(inviter)) throw dev.arcana.text.Refusal.of("arcana.team.refusal.invite_leader_only");
        if (inviter.equals(recipient)) throw dev.arcana.text.Refusal.of("arcana.team.refusal.invite_self");
        if (data.teamId(recipient) != null) throw dev.arcana.text.Refusal.of("arcana.team.refusal.invitee_in_team");
        // Purges stale offers first so they do not count against the limit.
        current(data, recipient, now);
        LinkedHashMap<UUID, Offer> entries = incoming.computeIfAbsent(recipient, ignored -> new LinkedHashMap<>());
        UUID team = data.teamId(inviter);
        // E.g. with 16 live offers from other teams a new team is refused, while one of those 16
        // teams can renew its offer with a fresh expiry.
        if (!entries.containsKey(team) && entries.size() >= LIMIT) {
            throw dev.arcana.text.Refusal.of("arcana.team.refusal.invitee_full");
        }
        Offer offer = new Offer(team, inviter, recipient, now + LIFETIME_TICKS);
        entries.put(team, offer);
        return offer;
    }

    public Offer accept(TeamData data, UUID recipient, UUID team, String name, long now) {
        Offer offer = current(data, recipient, now).stream().filter(value -> value.team.equals(team))
                .findFirst().orElseThrow(() -> dev.arcana.text.Refusal.of("arcana.team.refusal.invite_expired"));
        // If join throws, the recipient's offers are kept; only a successful join clears them.
        data.join(team, recipient, name);
        incoming.remove(recipient);
        return offer;
    }

    public void decline(UUID recipient, UUID team) {
        LinkedHashMap<UUID, Offer> entries = incoming.get(recipient);
        if (entries != null) {
            entries.remove(team);
            if (entries.isEmpty()) incoming.remove(recipient);
        }
    }

    public List<Offer> current(TeamData data, UUID recipient, long now) {
        LinkedHashMap<UUID, Offer> entries = incoming.get(recipient);
        if (entries == null) return List.of();
        entries.values().removeIf(offer -> {
            TeamData.Team team = data.team(offer.team);
            // An offer is dropped once expired, once the recipient has a team, when its team is
            // gone, or when its inviter no longer leads that team.
            return now >= offer.expires || data.teamId(recipient) != null
                    || team == null || !team.leader().equals(offer.inviter);
        });
        if (entries.isEmpty()) { incoming.remove(recipient); return List.of(); }
        return List.copyOf(entries.values());
    }

    public void prune(TeamData data, long now) {
        // Iterates over a copy because current may remove recipients from the map.
        for (UUID player : List.copyOf(incoming.keySet())) current(data, player, now);
    }

    public void clear() { incoming.clear(); }
}
