/*
 * Holds pending party invitations in memory, keyed by recipient and then by party, so each party
 * has at most one offer per recipient. offer and accept check the roster in PartyData, and current
 * re-checks every stored offer against it, dropping those that expired or whose party, leader or
 * recipient state has changed. prune runs that check for every recipient.
 */
package dev.arcana.magic.party;

import dev.arcana.text.Refusal;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Short-lived offers; only the durable party roster is saved. */
public final class PartyInvites {
    /**
     * 1200 ticks, one minute at the standard 20 ticks per second, measured against the now tick
     * that callers pass in.
     */
    public static final int LIFETIME_TICKS = 20 * 60;
    public record Offer(UUID party, UUID inviter, UUID recipient, long expires) {}

    private final Map<UUID, LinkedHashMap<UUID, Offer>> incoming = new HashMap<>();

    /** Validates that the inviter leads a party and replaces an earlier offer from the same party. */
    public Offer offer(PartyData parties, UUID inviter, UUID recipient, long now) {
        PartyData.Party party = parties.partyOf(inviter);
        if (party == null || !party.leader().equals(inviter)) {
            throw Refusal.of("arcana.party.invite_leader_only");
        }
        if (inviter.equals(recipient)) throw Refusal.of("arcana.party.invite_self");
        if (parties.partyId(recipient) != null) throw Refusal.of("arcana.party.target_in_party");
        // Stale offers are pruned first, so they do not count toward the limit of 16.
        current(parties, recipient, now);
        LinkedHashMap<UUID, Offer> offers = incoming.computeIfAbsent(recipient, ignored -> new LinkedHashMap<>());
        // A new offer from a party already listed replaces the old one and renews its expiry even
        // at the limit; with now 5000 it expires at 6200.
        if (!offers.containsKey(party.id()) && offers.size() >= 16) {
            throw Refusal.of("arcana.party.invite_limit");
        }
        Offer offer = new Offer(party.id(), inviter, recipient, now + LIFETIME_TICKS);
        offers.put(party.id(), offer);
        return offer;
    }

    /** Joins only the requested live offer, rejecting expired or unknown ones. */
    public Offer accept(PartyData parties, UUID recipient, UUID party,
                        String recipientName, long now) {
        Offer offer = current(parties, recipient, now).stream()
            .filter(candidate -> candidate.party.equals(party))
            .findFirst()
            .orElseThrow(() -> Refusal.of("arcana.party.invite_expired"));
        parties.join(party, recipient, recipientName);
        // Once the recipient is in a party, every remaining offer would fail validation, so all
        // are removed; if join refuses, they stay.
        incoming.remove(recipient);
        return offer;
    }

    public void decline(UUID recipient, UUID party) {
        LinkedHashMap<UUID, Offer> offers = incoming.get(recipient);
        if (offers == null) return;
        offers.remove(party);
        if (offers.isEmpty()) incoming.remove(recipient);
    }

    /** Returns valid offers in insertion order and prunes invalid or expired ones. */
    public List<Offer> current(PartyData parties, UUID recipient, long now) {
        LinkedHashMap<UUID, Offer> offers = incoming.get(recipient);
        if (offers == null) return List.of();
        offers.values().removeIf(offer -> !valid(parties, offer, now));
        if (offers.isEmpty()) {
            incoming.remove(recipient);
            return List.of();
        }
        return List.copyOf(offers.values());
    }

    public void prune(PartyData parties, long now) {
        // The key set is copied because current can remove a recipient from incoming during the
        // loop.
        for (UUID recipient : List.copyOf(incoming.keySet())) current(parties, recipient, now);
    }

    public void clear() { incoming.clear(); }

    private static boolean valid(PartyData parties, Offer offer, long now) {
        PartyData.Party party = parties.party(offer.party);
        // Expiry is strict, so an offer is dead at the tick equal to expires; a change of leader
        // also voids offers made by the former leader.
        return now < offer.expires
            && parties.partyId(offer.recipient) == null
            && party != null
            && party.leader().equals(offer.inviter);
    }
}
