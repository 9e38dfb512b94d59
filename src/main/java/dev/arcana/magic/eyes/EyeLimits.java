package dev.arcana.magic.eyes;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.ToIntFunction;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Eye limits: how many eyes a player may hold, the rules around the king eye, and the
 * {@code /eyes keep} command for naming which eyes to keep when over the cap.
 */
@EventBusSubscriber(modid = "arcana")
public final class EyeLimits {
    /** Per-player cap on held eyes, set from outside; unlimited by default. */
    public static volatile ToIntFunction<ServerPlayer> limit = p -> Integer.MAX_VALUE;

    private EyeLimits() {
    }

    /** Every eye the player holds, without duplicates: registry eyes first, heaven eyes after. */
    public static List<String> held(ServerPlayer p) {
        // The set keeps order while dropping an eye listed in both stores.
        var out = new LinkedHashSet<>(EyeRegistry.get(p.server).ownedBy(p.getUUID()));
        out.addAll(HeavenEyeData.get(p.server).ownedBy(p.getUUID()));
        return List.copyOf(out);
    }

    public static int cap(ServerPlayer p) {
        // A failing limit falls back to no limit
        try {
            // A negative cap is raised to zero.
            return Math.max(0, limit.applyAsInt(p));
        } catch (RuntimeException failure) {
            return Integer.MAX_VALUE;
        }
    }

    /** Why {@code eye} cannot be taken (when giving up {@code forTaking}), in English, or null. */
    public static @Nullable String refusal(ServerPlayer p, String eye, @Nullable String forTaking) {
        Component why = refusalText(p, eye, forTaking);
        return why == null ? null : ArcanaText.english(why);
    }

    /** The refusal as translatable text, or null when the eye may be taken. */
    public static @Nullable Component refusalText(ServerPlayer p, String eye, @Nullable String forTaking) {
        // Works on the holdings as they would be after the swap; removing the eye itself means
        // retaking one already held does not count twice.
        var after = new ArrayList<>(held(p));
        if (forTaking != null) {
            after.remove(forTaking);
        }
        after.remove(eye);
        // The king eye is held alone
        if ("king".equals(eye) && !after.isEmpty()) {
            return ArcanaText.tr("arcana.eye.limit.king_alone");
        }
        if (!"king".equals(eye) && after.contains("king")) {
            return ArcanaText.tr("arcana.eye.limit.king_jealous");
        }
        int cap = cap(p);
        // Adding one for the new eye: with a cap of 3 and 3 others kept, it is refused.
        if (after.size() + 1 > cap) {
            return ArcanaText.plural("arcana.eye.limit.rank_cap", cap);
        }
        return null;
    }

    /** Whether the player holds more eyes than a finite cap allows. */
    public static boolean over(ServerPlayer p) {
        int cap = cap(p);
        // Unlimited caps are never over, whatever is held.
        return cap != Integer.MAX_VALUE && held(p).size() > cap;
    }

    /** Tells the player their cap and the eyes they hold. */
    static void remind(ServerPlayer p) {
        var held = held(p);
        p.sendSystemMessage(ArcanaText.plural("arcana.eye.limit.remind", cap(p),
                        ArcanaText.num(held.size()), ids(held))
                .withStyle(ChatFormatting.GOLD));
    }

    private static Component ids(Collection<String> ids) {
        return Component.literal(String.join(", ", ids));
    }

    /**
     * Keep the named eyes and release the rest. The named eyes must all be held, and there
     * must be at least one and no more than the cap.
     */
    static Component keep(ServerPlayer p, List<String> kept) {
        var held = held(p);
        int cap = cap(p);
        // Checked first, so the command does nothing for a player within the cap.
        if (!over(p)) {
            return ArcanaText.tr("arcana.eye.limit.keep.not_over");
        }
        // Duplicates collapse, so naming the same eye twice counts as one.
        var keep = new LinkedHashSet<>(kept);
        if (keep.isEmpty() || keep.size() > cap) {
            return ArcanaText.tr("arcana.eye.limit.keep.name_up_to",
                    ArcanaText.num(cap), ids(held));
        }
        for (String id : keep) {
            if (!held.contains(id)) {
                return ArcanaText.tr("arcana.eye.limit.keep.not_held", ArcanaText.user(id),
                        ids(held));
            }
        }
        var released = new ArrayList<Component>();
        // Held was read before any release, so releases don't disturb the loop.
        for (String id : held) {
            if (!keep.contains(id)) {
                var kind = Eyes.get(id);
                // When the eye can't be taken off the player, free its record directly
                if (!EyeService.take(p, id)) {
                    if (kind != null && kind.heavenly()) {
                        HeavenEyeData.get(p.server).release(id);
                    } else {
                        EyeRegistry.get(p.server).free(id);
                    }
                }
                released.add(kind == null ? Component.literal(id)
                        : kind.nameText());
            }
        }
        return ArcanaText.tr("arcana.eye.limit.keep.done",
                ArcanaText.list(keep.stream().map(Component::literal).toList()),
                ArcanaText.list(released));
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // Tab offers the player's own eyes
        var keepSecond = Commands.argument("second", StringArgumentType.word())
                .suggests(EyeLimits::mine)
                .executes(c -> keep(c, List.of(StringArgumentType.getString(c, "first"),
                        StringArgumentType.getString(c, "second"))));
        var keep = Commands.argument("first", StringArgumentType.word()).suggests(EyeLimits::mine)
                .executes(c -> keep(c, List.of(StringArgumentType.getString(c, "first"))))
                .then(keepSecond);
        event.getDispatcher().register(Commands.literal("eyes").then(Commands.literal("keep").then(keep)));
    }

    private static CompletableFuture<Suggestions> mine(
            CommandContext<CommandSourceStack> c,
            SuggestionsBuilder builder) {
        ServerPlayer p = c.getSource().getPlayer();
        // Console and other non-player sources get no suggestions.
        return SharedSuggestionProvider.suggest(p == null ? List.of() : held(p), builder);
    }

    private static int keep(CommandContext<CommandSourceStack> c, List<String> eyes)
            throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        // Run through Guard rather than letting a failure reach the dispatcher
        final Component[] said = {Component.empty()};
        // If the work fails, said keeps its empty message, and the command still reports success.
        Guard.run("Demon Eyes", p, () -> said[0] = keep(p, eyes));
        c.getSource().sendSuccess(() -> said[0], false);
        return 1;
    }

    @SubscribeEvent
    public static void joined(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            // A failing reminder must never break the join
            Guard.run("Demon Eyes", p, () -> {
                if (over(p)) {
                    remind(p);
                }
            });
        }
    }
}
