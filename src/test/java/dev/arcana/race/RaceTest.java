package dev.arcana.race;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Game;
import java.util.concurrent.ThreadLocalRandom;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class RaceTest {
    /**
     * One game is shared by every test, so each test works on its own player from fresh() rather
     * than on shared state.
     */
    private static final Game GAME = Game.get();

    private static ServerPlayer fresh() {
        // The random hex suffix gives each call its own player name, so race data from one test
        // does not carry into another.
        return GAME.join("race" + Integer.toHexString(ThreadLocalRandom.current().nextInt())).player();
    }

    private static RaceData.Character soul(ServerPlayer p) {
        return RaceData.get(p.server).character(p.getUUID());
    }

    // The menu's requests are throttled: one accepted request per 4 ticks.
    private static void menu(ServerPlayer p, RacePackets.Action action, String target) {
        // Ticking first keeps back-to-back menu calls outside the throttle window; without it, the
        // second of two calls would be refused.
        GAME.tick(4);
        RaceService.request(p, new RacePackets.Request(action, target, false));
    }

    // Job: an admin sets a race (with an elemental form) for a player, the status shows it, reset takes it back.
    @Test
    void adminSetsAndResetsARace() {
        ServerPlayer p = fresh();
        String name = p.getScoreboardName();
        GAME.player().line("/arcana race " + name + " set catkin");
        assertEquals(RaceCatalog.CATKIN.id(), soul(p).race());
        GAME.player().line("/arcana race " + name + " set elemental water");
        assertEquals(RaceCatalog.ELEMENTAL.id(), soul(p).race());
        assertEquals("water", soul(p).variant());
        GAME.player().line("/arcana race " + name + " reset");
        assertNull(soul(p).race());
    }

    // Job: a player picks a race in the race menu; the choice is permanent, only base races and valid forms are taken.
    @Test
    void menuChoiceIsPermanentAndChecked() {
        ServerPlayer p = fresh();
        // Vampire is not a base race, and elemental without a form is refused, so the race stays
        // unset after both.
        menu(p, RacePackets.Action.CHOOSE, "arcana:vampire");
        assertNull(soul(p).race());
        menu(p, RacePackets.Action.CHOOSE, "arcana:elemental");
        assertNull(soul(p).race());
        menu(p, RacePackets.Action.CHOOSE, "arcana:elemental#fire");
        assertEquals(RaceCatalog.ELEMENTAL.id(), soul(p).race());
        assertEquals("fire", soul(p).variant());
        // A second choice is refused once a race is set.
        menu(p, RacePackets.Action.CHOOSE, "arcana:mouse");
        assertEquals(RaceCatalog.ELEMENTAL.id(), soul(p).race());
    }

    // A second request within 4 ticks of the last is refused and changes nothing.
    @Test
    void menuRequestsAreThrottled() {
        ServerPlayer p = fresh();
        menu(p, RacePackets.Action.CHOOSE, "arcana:golem");
        // Sent with no ticks after the choice, so it is throttled and the passives keep their
        // starting value.
        RaceService.request(p, new RacePackets.Request(RacePackets.Action.PASSIVES, "", false));
        assertTrue(soul(p).passives());
        // After menu() waits out the window, the same toggle is accepted.
        menu(p, RacePackets.Action.PASSIVES, "");
        assertEquals(false, soul(p).passives());
    }

    // Job: evolving through the menu needs the EP and every requirement; it then changes the race and clears the feats.
    @Test
    void evolutionNeedsEpAndFeats() {
        ServerPlayer p = fresh();
        menu(p, RacePackets.Action.CHOOSE, "arcana:mouse");
        RaceData data = RaceData.get(p.server);
        data.progress(p.getUUID(), RaceFood.CHEESE, 500);
        // The EP alone is refused, because the other requirements are not met yet.
        menu(p, RacePackets.Action.EVOLVE, "arcana:mouse_king");
        assertEquals(RaceCatalog.MOUSE.id(), soul(p).race());
        GAME.player().line("/arcana build " + p.getScoreboardName() + " rebirth ready");
        // With the requirements met, this amount must still fall short; the 500 below is enough.
        data.progress(p.getUUID(), RaceFood.CHEESE, 499);
        menu(p, RacePackets.Action.EVOLVE, "arcana:mouse_king");
        assertEquals(RaceCatalog.MOUSE.id(), soul(p).race());
        // Werewolf is not an evolution of mouse, so it is refused despite the EP and requirements.
        menu(p, RacePackets.Action.EVOLVE, "arcana:werewolf");
        assertEquals(RaceCatalog.MOUSE.id(), soul(p).race());
        data.progress(p.getUUID(), RaceFood.CHEESE, 500);
        menu(p, RacePackets.Action.EVOLVE, "arcana:mouse_king");
        assertEquals(RaceCatalog.MOUSE_KING.id(), soul(p).race());
        assertEquals(0, data.progress(p.getUUID(), RaceFood.CHEESE));
    }

    // Job: a human drinks Amy's Blood toward vampirism, one vial counted a drink and an empty bottle back; no other
    // race can drink it.
    @Test
    void onlyHumansDrinkAmysBlood() {
        ServerPlayer human = fresh(), wolf = fresh();
        menu(human, RacePackets.Action.CHOOSE, "arcana:human");
        menu(wolf, RacePackets.Action.CHOOSE, "arcana:wolf");
        for (ServerPlayer p : new ServerPlayer[] {human, wolf}) {
            // A stack of two shows exactly one vial used by the human and none by the wolf.
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(RaceContent.blood(), 2));
            p.getMainHandItem().use(p.level(), p, InteractionHand.MAIN_HAND);
        }
        // Drinking only completes some ticks after use(); 40 ticks leave room for it.
        GAME.tick(40);
        assertEquals(1, soul(human).blood());
        assertEquals(1, human.getInventory().countItem(Items.GLASS_BOTTLE));
        assertEquals(0, soul(wolf).blood());
        assertEquals(2, wolf.getMainHandItem().getCount());
    }

    // Job: the vampire's road: a human with all of Amy's Blood in them who starves a full minute has the feat, and
    // with the EP evolves into a vampire (whose passives can no longer be switched off).
    @Test
    void humanStarvedOnAmysBloodBecomesAVampire() {
        ServerPlayer p = fresh();
        menu(p, RacePackets.Action.CHOOSE, "arcana:human");
        RaceData data = RaceData.get(p.server);
        for (int i = 0; i < RaceCatalog.VAMPIRISM.blood(); i++) data.drink(p.getUUID());
        GAME.player().line("/arcana build " + p.getScoreboardName() + " rebirth ready");
        // Refused, because the starvation feat is still missing.
        menu(p, RacePackets.Action.EVOLVE, "arcana:vampire");
        assertEquals(RaceCatalog.HUMAN.id(), soul(p).race());
        p.getFoodData().setFoodLevel(0);
        // The 40 extra ticks give a margin beyond the required starvation time.
        GAME.tick(RaceEvolutions.STARVE_TICKS + 40);
        assertTrue(data.progress(p.getUUID(), "vampire.starved") >= 1);
        menu(p, RacePackets.Action.EVOLVE, "arcana:vampire");
        assertEquals(RaceCatalog.VAMPIRE.id(), soul(p).race());
        // The toggle is refused for a vampire, so the passives stay on.
        menu(p, RacePackets.Action.PASSIVES, "");
        assertTrue(soul(p).passives());
    }
}
