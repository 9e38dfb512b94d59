/*
 * A static-only entry point whose single method binds ten look objects, one per art id from 601
 * through 610, and keeps no state of its own.
 */
package dev.arcana.magic.arts.client.intermediate;

import dev.arcana.magic.arts.client.ArtsClient;

/**
 * Registers the intermediate tier's looks with {@link ArtsClient}, keyed by
 * art id.
 */
public final class IntermediateLooks {

    private IntermediateLooks() {
    }

    /**
     * Each call builds a fresh instance of every look, so the ids only gain their looks once this
     * has run.
     */
    public static void register() {
        ArtsClient.look(601, new OmenLinesLook());
        ArtsClient.look(602, new PistonPalmLook());
        ArtsClient.look(603, new WayfarersHearthLook());
        ArtsClient.look(604, new BorrowedFuseLook());
        ArtsClient.look(605, new GaleReboundLook());
        ArtsClient.look(606, new UndertowWardLook());
        ArtsClient.look(607, new AlchemicBreathLook());
        ArtsClient.look(608, new PackbondLook());
        ArtsClient.look(609, new ChallengersBrandLook());
        ArtsClient.look(610, new StampedeLook());
    }
}
