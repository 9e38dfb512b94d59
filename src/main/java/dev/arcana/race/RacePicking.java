/*
 * Provides the race picking token item, the confirm packet that spends a token to release the
 * player's race on the server, and a one-time token gift for players who had already chosen a
 * race. Using the token on the client runs whatever Runnable was set through asker; the Confirm
 * packet handler runs confirmed on the server thread. Gifts is world saved data: count fills owed
 * once from RaceData.chosen, and give, called at login and about once a second, moves a player
 * from owed to given once a token fits in the inventory. The pacing map lives only in memory and
 * is cleared on logout and server stop.
 */
package dev.arcana.race;

import dev.arcana.magic.server.MagicContent;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Race Picking: a token that, once confirmed, releases the player's current race
 * so a new one can be chosen. Every player who had already chosen a race is owed
 * one token, handed over once. */
@EventBusSubscriber(modid = "arcana")
public final class RacePicking {

    private RacePicking() {}

    public static final String ID = "race_picking_token";

    /** Feature name used when guarding this feature's work. */
    public static final String FEATURE = "Race Picking";

    /** The registered token item. */
    private static Item token;

    /** The selection menu the token opens - set from outside so this class never
     * names client code. */
    private static Runnable ask = () -> {};

    /** Per-player confirm pacing: at most one confirm every 20 ticks. */
    private static final Map<UUID, Integer> pacing = new HashMap<>();

    /**
     * Returns null until the item registry event has run.
     */
    public static Item token() {
        return token;
    }

    /**
     * Until this is called, using the token runs the empty default, which opens nothing but still
     * reports success.
     */
    public static void asker(Runnable open) {
        ask = open;
    }

    /* ---------- the item ---------- */

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        // The item is created inside the registry callback, so token stays null before
        // registration.
        event.register(Registries.ITEM, helper -> {
            token = new Token();
            helper.register(MagicContent.id("race_picking_token"), token);
        });
    }

    @SubscribeEvent
    public static void creative(BuildCreativeModeTabContentsEvent event) {
        // The token is added only to the arcana tab, and only once it exists.
        if (event.getTabKey().location().equals(MagicContent.id("arcana")) && token != null) {
            event.accept(token);
        }
    }

    /** The token: a single, always-glinting epic item that opens the selection menu on use. */
    static final class Token extends Item {
        Token() {
            super(new Properties().stacksTo(1).rarity(Rarity.EPIC));
        }

        @Override
        public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
            // Only the client side opens the menu; neither side consumes the stack here, because
            // the token is spent in confirmed.
            if (level.isClientSide) Guard.run(FEATURE, ask);
            return InteractionResultHolder.success(player.getItemInHand(hand));
        }

        @Override
        public boolean isFoil(ItemStack stack) {
            return true;
        }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
            tooltip.add(Component.translatable("item.arcana.race_picking_token.tip.use").withStyle(ChatFormatting.LIGHT_PURPLE));
            tooltip.add(Component.translatable("item.arcana.race_picking_token.tip.ends").withStyle(ChatFormatting.GRAY));
            tooltip.add(Component.translatable("item.arcana.race_picking_token.tip.blood").withStyle(ChatFormatting.GRAY));
            tooltip.add(Component.translatable("item.arcana.race_picking_token.tip.used_up").withStyle(ChatFormatting.DARK_GRAY));
        }
    }

    /* ---------- the clean cut ---------- */

    public record Confirm() implements CustomPacketPayload {
        /**
         * Confirm has no fields, so the unit codec writes nothing and the type id alone identifies
         * the packet.
         */
        public static final Type<Confirm> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("arcana", "race_picking_confirm"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Confirm> CODEC = StreamCodec.unit(new Confirm());

        @Override
        public Type<Confirm> type() {
            return TYPE;
        }
    }

    @SubscribeEvent
    public static void packets(RegisterPayloadHandlersEvent event) {
        // enqueueWork moves handling onto the server thread, where saved data and inventories are
        // touched; packets from anything other than a server player are ignored.
        event.registrar("1").playToServer(Confirm.TYPE, Confirm.CODEC, (confirm, context) -> context.enqueueWork(() -> {
            Player from = context.player();
            if (from instanceof ServerPlayer server) Guard.always(FEATURE, () -> confirmed(server));
        }));
    }

    /** Releases the player's race on the server, paced per player. The token is
     * only used up once the release has gone through; refusals keep it. */
    static void confirmed(ServerPlayer player) {
        // Pacing defaults to now - 20, so a first confirm gives a difference of exactly 20 and
        // passes. After a confirm at tick 100, one at tick 115 gives 15 and is dropped silently,
        // and one at tick 120 passes.
        int now = player.server.getTickCount();
        if (now - pacing.getOrDefault(player.getUUID(), now - 20) < 20) return;
        // The time is stored before the refusal checks, so a refused attempt also starts a new
        // 20-tick wait.
        pacing.put(player.getUUID(), now);
        try {
            // Refusals thrown in this block land in the catch below, which reports them to the
            // owner with the error flag set and leaves the token in place.
            if (!player.isAlive() || player.isSpectator()) throw Refusal.of("arcana.race_menu.not_alive");
            ItemStack held = held(player);
            if (held == null) throw Refusal.of("arcana.race_picking.refusal.no_token");
            RaceData data = RaceData.get(player.server);
            // The old race is read before the release so the success message can name it.
            ResourceLocation old = data.character(player.getUUID()).race();
            data.release(player.getUUID());
            // Players in instant-build mode keep their token.
            if (!player.getAbilities().instabuild) held.shrink(1);
            // Passives are reapplied and state synced after the release, so modifiers and the
            // client view follow the released character.
            RacePassives.apply(player);
            RacePackets.sync(player);
            RaceService.syncOwner(player,
                old == null ? ArcanaText.tr("arcana.race_picking.released")
                    : ArcanaText.tr("arcana.race_picking.released_race", RaceCatalog.find(old).nameText()), false);
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.0F, 0.8F);
        } catch (IllegalStateException refusal) {
            RaceService.syncOwner(player, ArcanaText.of(refusal), true);
        }
    }

    /**
     * Checks both hands first, then the main inventory list, and returns the first stack that is
     * the token, or null when none is found.
     */
    private static ItemStack held(ServerPlayer player) {
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            if (stack.is(token)) return stack;
        }
        for (ItemStack stack : player.getInventory().items) {
            if (stack.is(token)) return stack;
        }
        return null;
    }

    /* ---------- the gifts ---------- */

    /** One census per world: every player who has already chosen a race is owed a token. */
    static void count(MinecraftServer server) {
        // Because counted is saved, the census runs once per world even across restarts, and
        // players who choose a race later are never added to owed.
        Gifts gifts = Gifts.get(server);
        if (gifts.counted) return;
        gifts.owed.addAll(RaceData.get(server).chosen());
        gifts.counted = true;
        gifts.setDirty();
    }

    /** Hands an owed token over once there is inventory room; a player is given one at most once. */
    static void give(ServerPlayer player) {
        Gifts gifts = Gifts.get(player.server);
        // An owed check comes first, so players outside owed, including every player already given
        // a token, return at once.
        if (!gifts.owed.contains(player.getUUID())) return;
        if (!player.isAlive() || player.isSpectator() || token == null) return;
        // With a full inventory, add fails and the player stays owed, so the tick check retries
        // later.
        if (!player.getInventory().add(new ItemStack(token))) return;
        gifts.owed.remove(player.getUUID());
        // Recording the player in given means load strips them from owed, so saved data can never
        // hand them a second token.
        gifts.given.add(player.getUUID());
        gifts.setDirty();
        player.displayClientMessage(ArcanaText.tr("arcana.race_picking.gift").withStyle(ChatFormatting.LIGHT_PURPLE), false);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
            SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.4F, 1.2F);
    }

    /**
     * Reports whether a player still has an undelivered gift token.
     */
    public static boolean owed(MinecraftServer server, UUID player) {
        return Gifts.get(server).owed.contains(player);
    }

    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        // Runs the census at server start; login also calls count, which returns early once
        // counted is set.
        Guard.always(FEATURE, () -> count(event.getServer()));
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) Guard.always(FEATURE, () -> {
            count(player.server);
            give(player);
        });
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        // tickCount % 20 == 11 retries delivery about once a second for each player, offset from
        // tick 0.
        if (event.getEntity() instanceof ServerPlayer player && player.tickCount % 20 == 11) {
            Guard.always(FEATURE, () -> give(player));
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Dropping the entry on logout keeps the pacing map limited to online players.
        pacing.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        pacing.clear();
    }

    /* ---------- state: who is owed & who has been given (NOBODY twice) ---------- */

    static final class Gifts extends SavedData {
        /**
         * True once the census has run for this world.
         */
        boolean counted;

        final Set<UUID> owed = new HashSet<>();
        final Set<UUID> given = new HashSet<>();

        /**
         * New data starts empty with counted false; saved data is read back through load.
         */
        static final Factory<Gifts> FACTORY = new Factory<>(Gifts::new, Gifts::load);

        static Gifts get(MinecraftServer server) {
            // Stored in the overworld's data storage under one fixed name, so there is one Gifts
            // per world whichever dimension the player is in.
            return server.overworld().getDataStorage().computeIfAbsent(FACTORY, "arcana_race_picking");
        }

        static Gifts load(CompoundTag tag, HolderLookup.Provider provider) {
            Gifts gifts = new Gifts();
            gifts.counted = tag.getBoolean("counted");
            // UUIDs are stored as int-array tags, and a missing list reads as empty.
            for (Tag entry : tag.getList("owed", Tag.TAG_INT_ARRAY)) gifts.owed.add(NbtUtils.loadUUID(entry));
            for (Tag entry : tag.getList("given", Tag.TAG_INT_ARRAY)) gifts.given.add(NbtUtils.loadUUID(entry));

            /* A player who has already been given a token is never owed another. */
            gifts.owed.removeAll(gifts.given);
            return gifts;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
            // Writes counted and both sets in the same layout that load reads back.
            tag.putBoolean("counted", counted);
            ListTag owe = new ListTag();
            owed.forEach(id -> owe.add(NbtUtils.createUUID(id)));
            tag.put("owed", owe);
            ListTag had = new ListTag();
            given.forEach(id -> had.add(NbtUtils.createUUID(id)));
            tag.put("given", had);
            return tag;
        }
    }
}
