package dev.arcana.magic.shield;

import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.deflectingaura.AuraAttack;
import dev.arcana.magic.deflectingaura.DeflectableProjectile;
import dev.arcana.magic.deflectingaura.DeflectingAura;
import dev.arcana.magic.progression.SpellTypes;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.text.Refusal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server rules for a shield core's layers.
 *
 * <p>Every layer is a real shell. Its wall stands, takes damage and falls on
 * its own. Up to four can nest around one core.
 */
@EventBusSubscriber(modid = "arcana")
public final class ShieldLayers {

    public static final String FEATURE = "Protection Shield (layers)";
    public static final int NAME_MAX = 32;

    /** Share of harm of its own affinity that an Affinity Ward still takes. */
    public static final double WARD_SHARE = 0.10D;

    /** Share of a deflected shot's threat that lands on the wall that turned it. */
    public static final double DEFLECT_SHARE = 0.25D;

    /** Health returned in one mending pass. */
    public static final float MEND_HEALTH = 1.0F;

    /** Regeneration multiplier inside a Mending Circle. */
    public static final double MEND_REGEN = 2.0D;

    /** How long a warning is withheld before it rings again. */
    static final long WARN_AGAIN = 30L * 20L;

    /** Which kind of echo a stranger's step makes. */
    static final byte AT = 0;
    static final byte STRIKING = 1;

    /**
     * Layer barriers are keyed in a reserved X band beyond any world
     * coordinate, so they never collide with a dome's own key.
     */
    static final int KEY_X = 33000000;
    /**
     * 0x20000 is 131072, exactly the width of the 17 bits of core X that key() keeps, so each id
     * owns its own strip of X.
     */
    private static final int KEY_SPAN = 0x0002_0000; // per wall id

    /**
     * One standing layer wall: its dome, its barrier, its layer, its index
     * among the dome's layers and its sphere.
     */
    public record Active(ShieldRecords.Dome dome, ShieldIndex.Barrier barrier,
            ShieldLayer layer, int index, double x, double y, double z, double radius) {
        public boolean contains(Vec3 at) {
            return at.distanceToSqr(x, y, z) < radius * radius;
        }

        public boolean contains(double px, double py, double pz) {
            double dx = px - x;
            double dy = py - y;
            double dz = pz - z;
            return dx * dx + dy * dy + dz * dz < radius * radius;
        }

        public double distance(double px, double py, double pz) {
            double dx = px - x;
            double dy = py - y;
            double dz = pz - z;
            return Math.sqrt(dx * dx + dy * dy + dz * dz);
        }

        public String shieldName() {
            return ShieldLayers.label(dome);
        }

        public net.minecraft.network.chat.Component shieldNameText() {
            return ShieldLayers.labelText(dome);
        }
    }

    /**
     * Standing, awake layer walls of lit domes per world, rebuilt from the
     * saved records when missing.
     */
    private static final Map<ResourceKey<Level>, List<Active>> ACTIVE = new HashMap<>();

    /** The same walls by their index key, so striking one is not a scan. */
    private static final Map<ResourceKey<Level>, Map<Long, Active>> BY_KEY = new HashMap<>();

    /** One whisper per stranger per shell at a time, not one whisper per step. */
    private static final java.util.Map<String, Long> WARNED_AT = new java.util.HashMap<>();

    /** Who stood in a Mending Circle this pass — for the doubled regeneration. */
    private static final Set<UUID> MENDED = new HashSet<>();

    private ShieldLayers() {
    }

    /** Least space between a layer and the dome or another layer. */
    public static final double GAP = 1.5D;

    /** The barrier key that cannot be any world coordinate. */
    public static long key(long core, int id) {
        net.minecraft.core.BlockPos pos = net.minecraft.core.BlockPos.of(core);
        // The X is KEY_X plus id times KEY_SPAN plus the core's low 17 bits of X, so walls of one
        // core differ by id and cores by X, Y and Z. Example: id 2 at core X 5 gives 33000000 +
        // 262144 + 5 = 33262149. A negative X folds to its low 17 bits, so two cores 131072 apart
        // on X with the same Y and Z share a key.
        return net.minecraft.core.BlockPos.asLong(KEY_X + (id * KEY_SPAN) + (pos.getX() & 0x1FFFF),
                pos.getY(), pos.getZ());
    }

    /** True when a barrier key lies in the reserved layer band. */
    public static boolean isLayerKey(long key) {
        int x = net.minecraft.core.BlockPos.getX(key);
        // Only ids 0 to 3 fall inside this band; any id of 4 or more gives a key this test does
        // not count as a layer.
        return x >= KEY_X && x < KEY_X + (4 * KEY_SPAN);
    }

    /** True when a barrier carries a layer, by its core rather than by name. */
    public static boolean isLayer(ShieldIndex.Barrier b) {
        return b != null && isLayerKey(b.core());
    }

    // ----- the foundation -----

    /**
     * How many layers this core can wake, up to four.
     *
     * Each full square of Ward Stone k blocks below the core, reaching k
     * blocks out to every side, adds one. Counting stops at the first
     * unloaded or missing block.
     */
    public static int foundation(Level level, net.minecraft.core.BlockPos core) {
        // The tier only rises after a whole square is checked, so a single wrong or unloaded block
        // at depth k leaves the tier at k-1.
        int tier = 0;
        for (int k = 1; k <= 4; k++) {
            int y = core.getY() - k;
            // Below the world floor there can be no Ward Stone, so the count stops here rather
            // than reading out of range.
            if (y < level.getMinBuildHeight()) break;
            for (int dx = -k; dx <= k; dx++) {
                for (int dz = -k; dz <= k; dz++) {
                    net.minecraft.core.BlockPos at = new net.minecraft.core.BlockPos(
                            core.getX() + dx, y, core.getZ() + dz);
                    // An unloaded block ends the count rather than being assumed present, so a
                    // foundation reads low until its chunks load.
                    if (!level.isLoaded(at)) return tier;
                    if (!level.getBlockState(at).is(ShieldContent.WARD_STONE)) return tier;
                }
            }
            tier = k;
        }
        return tier;
    }

    /**
     * Whether one shell's memory is long enough to wake it: the rim must
     * remember at least the shells closer to the core than this one, and its
     * own requirement.
     */
    public static boolean awake(int index, ShieldLayer layer, int foundation) {
        // Index 0 needs a foundation of at least 1, index 3 needs 4; both this and the kind's own
        // tier must hold.
        return foundation >= index + 1 && foundation >= layer.kind().tier;
    }

    /** Total drain of the layers the rim can actually wake. */
    public static double upkeep(List<ShieldLayer> layers, int foundation) {
        double sum = 0;
        for (int i = 0; i < layers.size(); i++) {
            // Only awake layers drain, so the sum can fall when the foundation shrinks even though
            // no layer was removed.
            if (awake(i, layers.get(i), foundation)) sum += layers.get(i).kind().upkeep;
        }
        return sum;
    }

    /** Tells the online owner that the foundation under a core grew or shrank. */
    static void foundationChanged(ServerLevel level, ShieldCoreBlockEntity core,
            int was, int now) {
        ServerPlayer owner = core.owner() == null
                ? null
                : level.getServer().getPlayerList().getPlayer(core.owner());
        if (owner == null) return;

        // No layers yet and the foundation shrank: nothing worth reporting.
        if (core.layers().isEmpty() && now < was) return;

        net.minecraft.network.chat.Component where = labelText(core.name(), core.getBlockPos());
        if (now > was) {
            MagicServer.notice(owner, "INFO",
                    dev.arcana.text.ArcanaText.plural("arcana.shield.layers.foundation_up", now, where));
        } else {
            MagicServer.notice(owner, "ERROR",
                    dev.arcana.text.ArcanaText.tr("arcana.shield.layers.foundation_down", where, now));
        }
    }

    // ----- geometry -----

    /**
     * Each shell's radius, outward. A kind that would stand on another — or on
     * the build it defends — is settled clear of it.
     */
    public static double[] radii(double dome, List<ShieldLayer> layers) {
        double[] out = new double[layers.size()];
        for (int i = 0; i < out.length; i++) {
            double r = layers.get(i).radius(dome);
            // Pushing past the dome or one shell can bring the radius within GAP of another, so
            // the checks repeat until a full pass moves nothing. Each move only grows r, so the
            // loop ends.
            boolean moved = true;
            while (moved) {
                moved = false;
                // Example: dome 10 and a layer asking for 10.5 is set to 11.5, one GAP beyond the
                // dome.
                if (Math.abs(r - dome) < GAP) {
                    r = dome + GAP;
                    moved = true;
                }
                // Only shells already placed, those before i, are checked, so an earlier shell
                // keeps its radius and a later one moves out past it.
                for (int j = 0; j < i; j++) {
                    if (Math.abs(r - out[j]) < GAP) {
                        r = out[j] + GAP;
                        moved = true;
                    }
                }
            }
            out[i] = r;
        }
        return out;
    }

    // ----- display -----

    /**
     * The radius to draw for one wall: eased from where it last stood toward
     * its full radius when lit, or toward nothing when down.
     */
    public static double shownRadius(ShieldWall wall,
            double full, long now) {
        double target = wall.lit ? full : 0.0D;
        return ShieldBalance.shown(wall.from, target, wall.changedAt, now);
    }

    /** Strips what a wire could forge; names are display text, not keys. */
    public static String cleanName(String raw) {
        // A null name becomes empty, which labels show as the core's position.
        if (raw == null) return "";
        StringBuilder out = new StringBuilder();
        // The loop stops once NAME_MAX characters are kept, so a long name is cut rather than
        // refused; trim runs after that, so the result can be shorter than NAME_MAX.
        for (int i = 0; i < raw.length() && out.length() < NAME_MAX; i++) {
            char c = raw.charAt(i);
            // Control characters, DEL and the section sign are dropped; the section sign starts a
            // formatting code in chat text.
            if (c < 0x20 || c == 0x7F || c == '\u00a7') continue;
            out.append(c);
        }
        return out.toString().trim();
    }

    /** The readable label for one shield: its name, or its core position when unnamed. */
    static String label(String name, net.minecraft.core.BlockPos core) {
        return dev.arcana.text.ArcanaText.english(labelText(name, core));
    }

    static String label(ShieldRecords.Dome dome) {
        return label(dome.name, dome.block());
    }

    static net.minecraft.network.chat.Component labelText(String name,
            net.minecraft.core.BlockPos core) {
        return name.isEmpty()
                ? dev.arcana.text.ArcanaText.tr("arcana.shield.unnamed",
                        core.getX(), core.getY(), core.getZ())
                : dev.arcana.text.ArcanaText.user(name);
    }

    static net.minecraft.network.chat.Component labelText(ShieldRecords.Dome dome) {
        return labelText(dome.name, dome.block());
    }

    /** The display title of one layer, with its option or reach where it has one. */
    static net.minecraft.network.chat.Component titleText(ShieldLayer layer) {
        LayerKind kind = layer.kind();
        return switch (kind) {
            case AFFINITY -> dev.arcana.text.ArcanaText.tr("arcana.shield.layer_title.affinity",
                    kind.labelText(), ShieldLayer.affinityText(layer.option()));
            case DEFLECTION -> dev.arcana.text.ArcanaText.tr("arcana.shield.layer_title.deflection",
                    kind.labelText(), dev.arcana.text.ArcanaText.rank(
                            layer.tier() >= 2 ? MagicCatalog.Rank.KING
                                    : layer.tier() == 1 ? MagicCatalog.Rank.SAINT
                            : MagicCatalog.Rank.ADVANCED));
            case SPELL -> layer.option().isEmpty()
                    ? dev.arcana.text.ArcanaText.tr("arcana.shield.layer_title.spell_unset",
                            kind.labelText())
                    : kind.labelText();
            default -> kind.labelText();
        };
    }

    // ----- the books -----

    /** Applies one layer edit sent by the core's owner: name, buy, remove, tune, move, option, raise. */
    static void edit(ServerPlayer player, ShieldPackets.Edit value) {
        ServerLevel level = player.serverLevel();
        var pos = net.minecraft.core.BlockPos.of(value.core());
        // The core must be loaded, present and ready before any edit; the owner check and a
        // 12-block reach follow, all before any state changes.
        if (!level.isLoaded(pos)
                || !(level.getBlockEntity(pos) instanceof ShieldCoreBlockEntity core)
                || !core.ready()) {
            throw Refusal.of("arcana.shield.core_gone");
        }
        if (!player.getUUID().equals(core.owner())) {
            throw Refusal.of("arcana.shield.layers.owner_only");
        }
        // The limit is compared squared: 144 is 12 blocks from the core's centre.
        if (player.distanceToSqr(pos.getCenter()) > 12 * 12) {
            throw Refusal.of("arcana.shield.layers.stand_by");
        }

        List<ShieldLayer> layers = core.layers();
        int slot = value.slot();

        switch (value.action()) {
            case 0 -> { // name
                String name = cleanName(value.text());
                core.rename(level, name);
                MagicServer.notice(player, "INFO",
                        name.isEmpty()
                                ? dev.arcana.text.ArcanaText.tr("arcana.shield.layers.name_cleared")
                                : dev.arcana.text.ArcanaText.tr("arcana.shield.layers.named",
                                        dev.arcana.text.ArcanaText.user(name)));
            }
            case 1 -> buy(player, core, layers, value.value(), value.text()); // buy
            case 2 -> { // remove
                // The layer is read before removal so the notice can still name it.
                ShieldLayer gone = at(layers, slot);
                core.removeLayer(level, slot);
                MagicServer.notice(player, "INFO",
                        dev.arcana.text.ArcanaText.tr("arcana.shield.layers.removed", titleText(gone)));
            }
            case 3 -> { // percent
                core.changeLayer(level, slot, at(layers, slot).withPercent(value.value()));
            }
            case 4 -> { // move
                // Called only to refuse a bad slot before moving.
                at(layers, slot);
                // Only the sign of the value counts, so a move is always one step; a move past
                // either end does nothing and is not refused.
                int to = slot + Integer.signum(value.value());
                if (to >= 0 && to < layers.size()) core.moveLayer(level, slot, to);
            }
            case 5 -> { // option
                ShieldLayer layer = at(layers, slot);
                String option = option(player, layer.kind(), value.text());
                for (int i = 0; i < layers.size(); i++) {
                    // The layer being changed is skipped, so setting a ward to its current
                    // affinity is allowed.
                    if (i == slot) continue;
                    if (layer.kind() == LayerKind.AFFINITY && layers.get(i).kind() == LayerKind.AFFINITY
                            && layers.get(i).option().equals(option)) {
                        throw Refusal.of("arcana.shield.layers.ward_exists", ShieldLayer.affinityText(option));
                    }
                }
                core.changeLayer(level, slot, layer.withOption(option));
            }
            case 6 -> { // upgrade
                ShieldLayer layer = at(layers, slot);
                if (layer.tier() >= layer.kind().maxTier) {
                    throw Refusal.of("arcana.shield.layers.max_tier", titleText(layer));
                }
                // Payment comes before the change; if pay refuses, the tier stays as it was.
                int price = layer.kind().upgradePrice(layer.tier() + 1);
                pay(player, price, dev.arcana.text.ArcanaText.tr("arcana.shield.layers.raise_cost",
                        layer.kind().labelText(), price));
                core.changeLayer(level, slot, layer.withTier(layer.tier() + 1));
                MagicServer.notice(player, "LEARNED",
                        dev.arcana.text.ArcanaText.tr("arcana.shield.layers.raised",
                        titleText(layer.withTier(layer.tier() + 1)), price));
            }
            default -> throw new IllegalArgumentException("Unknown layer edit");
        }
    }

    private static ShieldLayer at(List<ShieldLayer> layers, int slot) {
        if (slot < 0 || slot >= layers.size()) {
            throw Refusal.of("arcana.shield.layers.no_layer");
        }
        return layers.get(slot);
    }

    private static void buy(ServerPlayer player, ShieldCoreBlockEntity core,
            List<ShieldLayer> layers, int kindIndex, String text) {
        LayerKind kind = LayerKind.of(kindIndex);
        if (kind == null) throw new IllegalArgumentException("Unknown layer");

        int foundation = core.foundation();
        // The cap of four comes first, then the foundation slots, then the kind's tier, so the
        // refusal names the first rule broken.
        if (layers.size() >= 4) {
            throw Refusal.of("arcana.shield.layers.at_most", 4);
        }
        if (layers.size() >= foundation) {
            throw Refusal.of(foundation == 0
                    ? "arcana.shield.layers.need_foundation"
                    : "arcana.shield.layers.slots_full");
        }
        if (foundation < kind.tier) {
            throw Refusal.of("arcana.shield.layers.needs_tier", kind.labelText(), kind.tier);
        }
        // Every kind but Affinity may appear once; Affinity wards may repeat as long as each has
        // its own affinity, checked after the option is settled.
        if (kind != LayerKind.AFFINITY && layers.stream().anyMatch(l -> l.kind() == kind)) {
            throw Refusal.of("arcana.shield.layers.has_kind", kind.labelText());
        }

        String option = option(player, kind, text);
        if (kind == LayerKind.AFFINITY && layers.stream()
                .anyMatch(l -> l.kind() == LayerKind.AFFINITY && l.option().equals(option))) {
            throw Refusal.of("arcana.shield.layers.ward_exists", ShieldLayer.affinityText(option));
        }

        pay(player, kind.price, dev.arcana.text.ArcanaText.tr("arcana.shield.layers.buy_cost",
                kind.labelText(), kind.price));
        ShieldLayer layer = ShieldLayer.fresh(kind, option);
        core.addLayer(player.serverLevel(), layer);

        net.minecraft.world.phys.Vec3 at = core.getBlockPos().getCenter();
        player.serverLevel().playSound(null, at.x, at.y, at.z,
                net.minecraft.sounds.SoundEvents.BEACON_POWER_SELECT,
                net.minecraft.sounds.SoundSource.BLOCKS, 1.5F, 1.1F);
        MagicServer.notice(player, "LEARNED",
                dev.arcana.text.ArcanaText.tr("arcana.shield.layers.bought",
                titleText(layer), kind.price));
    }

    private static void pay(ServerPlayer player, int price,
            net.minecraft.network.chat.Component refusal) {
        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        // Creative players neither need nor spend knowledge.
        if (!player.isCreative() && profile.knowledge < price) {
            throw Refusal.of(refusal);
        }
        if (!player.isCreative()) {
            profile.knowledge -= price;
            // The profile is saved and synced only after knowledge drops, so a refusal leaves both
            // untouched.
            profile.save(player);
            MagicServer.INSTANCE.sync(player, false);
        }
    }

    /** The answered option, checked against what the player is allowed to ask for. */
    private static String option(ServerPlayer player, LayerKind kind, String text) {
        if (kind == LayerKind.AFFINITY) {
            for (String affinity : ShieldLayer.AFFINITIES) {
                // Matching ignores case but returns the listed spelling, so stored options are
                // always one of the AFFINITIES strings.
                if (affinity.equalsIgnoreCase(text)) return affinity;
            }
            // Unknown or missing text falls back to the first affinity instead of refusing.
            return ShieldLayer.AFFINITIES.getFirst();
        }
        if (kind == LayerKind.SPELL) {
            // A blank spell option is allowed and means no spell is set yet.
            if (text == null || text.isBlank()) return "";
            if (!ShieldSpellLayer.eligible(player, text)) {
                throw Refusal.of("arcana.shield.layers.spell_ineligible");
            }
            return text;
        }
        return "";
    }

    // ----- the wall -----

    /**
     * Copies the core's live walls onto the dome's saved wall records.
     * Returns whether anything changed and is worth writing.
     */
    static boolean mirror(ShieldRecords.Dome dome, ShieldCoreBlockEntity core) {
        List<ShieldWall> walls = core.walls();
        double max = core.maxIntegrity();
        // A change in length alone is enough to report a change.
        boolean changed = dome.walls.length != walls.size();
        ShieldRecords.Wall[] next = new ShieldRecords.Wall[walls.size()];

        for (int i = 0; i < next.length; i++) {
            ShieldWall wall = walls.get(i);
            ShieldRecords.Wall record = dome.wall(wall.id);
            if (record == null) {
                record = new ShieldRecords.Wall(wall.id);
                changed = true;
            } else if (dome.walls.length <= i || dome.walls[i] != record
                    || record.lit != wall.lit || record.changedAt != wall.changedAt
                    ) {
                changed = true;
            }
            // Integrity and points are copied on every call but alone never mark a change, so
            // damage by itself is not worth a write.
            float share = (float) Math.clamp(wall.integrity / max, 0.0D, 1.0D);
            record.lit = wall.lit;
            record.reason = wall.reason;
            record.integrity = share;
            record.points = wall.integrity;
            record.from = wall.from;
            record.changedAt = wall.changedAt;
            next[i] = record;
        }
        dome.walls = next;
        return changed;
    }

    // ----- the shared barrier index -----

    /** One world's standing layer walls, cached or rebuilt from the saved records. */
    public static List<Active> active(ServerLevel level) {
        List<Active> known = ACTIVE.get(level.dimension());
        // A cached list is returned as is; only changed() or a missing entry rebuilds it.
        if (known != null) return known;

        List<Active> out = new ArrayList<>();
        Map<Long, Active> byKey = new HashMap<>();
        ShieldRecords books = level.getDataStorage().get(ShieldRecords.FACTORY, "arcana_shields");
        if (books != null) {
            for (ShieldRecords.Dome dome : books.domes.values()) {
                // Unlit domes and domes without layers contribute no walls.
                if (!dome.lit || dome.layers.isEmpty()) continue;
                Vec3 centre = dome.block().getCenter();
                double[] radii = radii(dome.radius(), dome.layers);
                // Layers past the saved walls array are skipped, so a layer without a wall record
                // never stands.
                for (int i = 0; i < dome.layers.size() && i < dome.walls.length; i++) {
                    ShieldLayer layer = dome.layers.get(i);
                    ShieldRecords.Wall wall = dome.walls[i];
                    // Walls that are down or whose foundation is too short are left out, so they
                    // cannot be struck or sensed.
                    if (wall == null || !wall.lit || !awake(i, layer, dome.foundation)) continue;
                    double radius = radii[i];
                    long key = key(dome.pos, wall.id);
                    ShieldIndex.Barrier barrier = new ShieldIndex.Barrier(key, dome.owner,
                            centre.x, centre.y, centre.z, radius, false, dome.guests.keySet());
                    Active active = new Active(dome, barrier, layer, i, centre.x, centre.y, centre.z, radius);
                    out.add(active);
                    byKey.put(barrier.core(), active);
                }
            }
        }
        ACTIVE.put(level.dimension(), out);
        BY_KEY.put(level.dimension(), byKey);
        return out;
    }

    /** Drops the cache, rebuilds it and publishes the layer barriers to the shared index. */
    public static void changed(ServerLevel level) {
        // Both maps are dropped together so active() rebuilds them from the same records.
        ACTIVE.remove(level.dimension());
        BY_KEY.remove(level.dimension());
        List<Active> walls = active(level);
        List<ShieldIndex.Barrier> barriers = new ArrayList<>(walls.size());
        for (Active wall : walls) barriers.add(wall.barrier());
        ShieldIndex.layerServer(level.dimension(), new ShieldIndex.Index(barriers));
    }

    // ----- answers -----

    /** The standing layer wall behind a barrier, or null. */
    static Active wall(ServerLevel level, ShieldIndex.Barrier b) {
        // This fills both maps if they are missing, so BY_KEY is read after it.
        active(level);
        Map<Long, Active> byKey = BY_KEY.get(level.dimension());
        return byKey == null ? null : byKey.get(b.core());
    }

    /** Whether this caster gets through — the same test the dome applies. */
    public static boolean allied(ServerLevel level, Active active, UUID actor) {
        return ProtectionShields.allied(level.getServer(), active.barrier(), actor);
    }

    /**
     * Lands harm on the struck layer wall. An Affinity Ward takes only a
     * share of harm of its own affinity.
     */
    static void absorb(ServerLevel level, ShieldIndex.Barrier b, double amount, Vec3 toward,
            DamageSource source, String spell, Entity attacker) {
        // Written this way so NaN is rejected along with zero and negatives.
        if (!(amount > 0)) return;

        Active wall = wall(level, b);
        if (wall == null) return;
        LayerKind kind = wall.layer().kind();
        // With a ward of Fire struck by a fire spell of 40, the wall takes 4.
        if (kind == LayerKind.AFFINITY && affinities(source, spell).contains(wall.layer().option())) {
            amount *= WARD_SHARE;
        }
        hit(level, wall, amount);

        // The ripple size is the harm over 40 kept between 0.25 and 1.5: 20 harm gives 0.5, 100
        // gives 1.5.
        ProtectionShields.ripple(level, b, toward, (float) Math.clamp(amount / 40.0D, 0.25D, 1.5D), (byte) 0);
        ServerPlayer keeper = level.getServer().getPlayerList().getPlayer(b.owner());
        if (keeper != null) SpellMastery.combat(keeper, "arcana:protection_shield");

        // A Warning layer rings when a stranger strikes it.
        java.util.UUID stranger = attacker == null ? null : ProtectionShields.ownerOf(attacker);
        if (kind == LayerKind.WARNING && stranger != null && !allied(level, wall, stranger)) {
            warn(level, wall, stranger, STRIKING, attackerName(level, attacker, stranger));
        }
        if (attacker != null) {
            // Spell layer effects run under Guard so a failure there does not stop the hit from
            // landing.
            dev.arcana.util.Guard.run(FEATURE,
                    () -> ShieldSpellLayer.struck(level, wall.dome(), attacker));
        }
    }

    /** Lands damage on one layer wall, through the core when it is loaded. */
    private static void hit(ServerLevel level, Active wall, double amount) {
        // Anchors scale the harm before it is applied, on both the loaded and unloaded paths.
        amount = ShieldBalance.anchored(amount, wall.dome().anchors);

        BlockPos pos = wall.dome().block();
        // The wall is found by id, not index, because the core's live list may be ordered
        // differently from the saved one.
        int id = wall.dome().walls[wall.index()].id;
        if (level.isLoaded(pos)
                && level.getBlockEntity(pos) instanceof ShieldCoreBlockEntity core) {
            List<ShieldWall> walls = core.walls();
            for (int i = 0; i < walls.size(); i++) {
                if (walls.get(i).id == id) {
                    core.hitWall(level, i, amount);
                    return;
                }
            }
            // The core is loaded but has no wall with this id, so the damage is dropped.
            return;
        }

        // Core not loaded: the damage is kept as pending on the saved record,
        // and the wall goes down once it reaches the wall's points.
        ShieldRecords.Wall record = wall.dome().walls[wall.index()];
        // Pending damage is capped at one million so repeated hits cannot grow it without bound.
        record.pending = Math.min(1.0E6D, record.pending + amount);
        // Only a lit wall falls, once; later hits only add to pending.
        if (record.lit && record.pending >= record.points) {
            record.lit = false;
            record.reason = 2;
            record.integrity = 0.0F;
            record.from = (float) wall.radius();
            record.changedAt = level.getGameTime();
            // The wall must leave the cache at once, or it would keep being struck and sensed
            // until the next rebuild.
            changed(level);
        }
        ProtectionShields.records(level).setDirty();
    }

    // ----- the shell breaks -----

    /** Called from the core once a layer wall has broken. */
    static void shattered(ServerLevel level, ShieldCoreBlockEntity core, int index) {
        ShieldLayer layer = core.layers().get(index);
        net.minecraft.network.chat.MutableComponent message = dev.arcana.text.ArcanaText
                .tr("arcana.shield.layers.shattered",
                        labelText(core.name(), core.getBlockPos()),
                        titleText(layer))
                .withStyle(net.minecraft.ChatFormatting.RED);

        // A Warning layer's break is told to everyone allied with the shield, not just its owner.
        if (layer.kind() == LayerKind.WARNING) {
            // A Warning layer tells every online player allied with the shield.
            ShieldIndex.Barrier b = ShieldIndex.Barrier.of(
                    core.getBlockPos().asLong(), core.owner(), core.radius(), false,
                    core.guests().keySet());
            for (ServerPlayer keeper : level.getServer().getPlayerList().getPlayers()) {
                if (!ProtectionShields.allied(level.getServer(), b, keeper.getUUID())) continue;
                keeper.sendSystemMessage(message);
                keeper.playNotifySound(net.minecraft.sounds.SoundEvents.BELL_BLOCK,
                        net.minecraft.sounds.SoundSource.PLAYERS, 1.0F, 0.8F);
            }
        } else {
            ServerPlayer owner = core.owner() == null ? null
                    : level.getServer().getPlayerList().getPlayer(core.owner());
            if (owner != null) owner.sendSystemMessage(message);
        }
    }

    // ----- deflection -----

    /**
     * Turns a projectile aside at a Deflection layer wall. Returns whether it
     * was deflected.
     */
    static boolean deflects(ServerLevel level, Projectile shot, ShieldIndex.Barrier b,
            Vec3 contact) {
        if (!isLayer(b)) return false;
        Active wall = wall(level, b);
        if (wall == null || wall.layer().kind() != LayerKind.DEFLECTION) return false;

        // Spells above the layer's reach pass through; Emperor rank and above always do.
        String spell = AuraAttack.of(shot).spell();
        MagicCatalog.Spell known = spell == null ? null : MagicCatalog.INSTANCE.spell(spell);
        if (known != null) {
            MagicCatalog.Rank rank = known.rank();
            // Emperor and above always pass, whatever the layer's tier.
            if (rank.ordinal() >= MagicCatalog.Rank.EMPEROR.ordinal()) return false;
            MagicCatalog.Rank reach = wall.layer().tier() >= 2 ? MagicCatalog.Rank.KING
                    : wall.layer().tier() == 1 ? MagicCatalog.Rank.SAINT
                            : MagicCatalog.Rank.ADVANCED;
            if (rank.ordinal() > reach.ordinal()) return false;
        }

        Vec3 velocity = shot.getDeltaMovement();
        // A shot that is stopped or has a non-finite speed has no course to turn, so it is left to
        // hit the wall.
        if (!Double.isFinite(velocity.lengthSqr()) || velocity.lengthSqr() < 1.0E-8D) return false;

        Vec3 normal = new Vec3(
                contact.x - b.x(), contact.y - b.y(), contact.z - b.z()).normalize();
        // A contact at the centre gives no usable normal; a normalized vector is close to length
        // 1, so under 0.5 means it failed.
        if (!Double.isFinite(normal.lengthSqr()) || normal.lengthSqr() < 0.5D) return false;

        // The seed mixes shot, wall and tick, so the same shot turns the same way within one tick,
        // and differently on other ticks and walls.
        long seed = shot.getUUID().getMostSignificantBits()
                ^ b.core() ^ level.getGameTime();
        dev.arcana.magic.deflectingaura.DeflectingAuraBalance.Vec out =
                dev.arcana.magic.deflectingaura.DeflectingAuraBalance.direction(
                        new dev.arcana.magic.deflectingaura.DeflectingAuraBalance.Vec(
                                velocity.x, velocity.y, velocity.z),
                        new dev.arcana.magic.deflectingaura.DeflectingAuraBalance.Vec(
                                normal.x, normal.y, normal.z),
                        seed);
        // Aim back at a living shooter in range when that leads out through the struck face.
        Vec3 outgoing = new Vec3(out.x(), out.y(), out.z());
        // Speed is kept but capped at 64 per tick.
        double speed = Math.min(64.0D, velocity.length());
        Entity shooter = DeflectingAura.combatOwner(shot);
        if (shooter instanceof LivingEntity body
                && body.isAlive() && body.level() == level
                && body.distanceToSqr(contact) <= 64.0D * 64.0D) {
            Vec3 aim = body.getBoundingBox().getCenter();
            // An arrow falls; aim higher to make up for gravity over the flight.
            if (shot instanceof net.minecraft.world.entity.projectile.AbstractArrow
                    && !shot.isNoGravity()) {
                // Flight time is taken as distance over speed, with speed at least 0.5. Example:
                // 20 blocks at speed 2 is 10 ticks, raising the aim by 0.5 * 0.05 * 100 = 2.5
                // blocks.
                double ticks = aim.distanceTo(contact) / Math.max(0.5D, speed);
                aim = aim.add(0.0D, 0.5D * 0.05D * ticks * ticks, 0.0D);
            }
            Vec3 way = aim.subtract(contact);
            // The aim is used only if it leads away from the wall, more than a little along the
            // outward normal; otherwise the scattered direction stays.
            if (way.lengthSqr() > 1.0E-6D && way.normalize().dot(normal) > 0.1D) {
                outgoing = way.normalize();
            }
        }
        Vec3 motion = outgoing.scale(speed);

        // Deflecting resets a fireball's acceleration; keep the old value.
        double acceleration = shot instanceof net.minecraft.world.entity.projectile.AbstractHurtingProjectile fireball
                ? fireball.accelerationPower : 0.0D;

        // The wall's owner takes the shot over when online, alive and in this world.
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(b.owner());
        // An owner in another world or dead does not take the shot.
        if (owner != null && (owner.level() != level || !owner.isAlive())) owner = null;

        shot.deflect((entity, deflector, random) -> entity.setDeltaMovement(motion),
                owner, owner != null ? owner : shot.getOwner(), false);
        if (shot instanceof net.minecraft.world.entity.projectile.AbstractHurtingProjectile deflected) {
            // Written back after deflect, which changed it.
            deflected.accelerationPower = acceleration;
        }
        if (owner != null) {
            net.minecraft.nbt.CompoundTag persistent = shot.getPersistentData();
            // These tags are set only when the wall's owner takes over the shot.
            persistent.putUUID("arcana_deflected_by", owner.getUUID());
            persistent.putLong("arcana_deflection_tick", level.getGameTime());
            persistent.putString("arcana_deflection_dimension", level.dimension().location().toString());
            if (shot instanceof DeflectableProjectile custom) {
                custom.arcanaDeflect(owner, outgoing);
            }
        }
        // A small step off the wall keeps the shot from being caught by it again.
        shot.setPos(contact.add(normal.scale(0.25D)));
        // Set again after the position change so motion matches the new course.
        shot.setDeltaMovement(motion);
        // Make sure clients get the new motion.
        shot.hasImpulse = true;
        shot.hurtMarked = true;
        // Face the shot along its new course.
        shot.setYRot((float) Math.toDegrees(Math.atan2(motion.x, motion.z)));
        // Pitch uses the vertical part against the flat distance, so a level shot has pitch 0.
        shot.setXRot((float) Math.toDegrees(Math.atan2(motion.y, motion.horizontalDistance())));
        level.getChunkSource().broadcast(shot, new ClientboundSetEntityMotionPacket(shot));

        level.playSound(null, contact.x, contact.y, contact.z,
                net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_HIT,
                net.minecraft.sounds.SoundSource.BLOCKS, 1.4F, 1.6F);
        // The wall takes a share of the turned shot's threat.
        double threat = DeflectingAura.threatOf(shot);
        // The wall takes a quarter of the shot's threat after turning it.
        hit(level, wall, threat * DEFLECT_SHARE);
        ProtectionShields.ripple(level, b, contact,
                (float) Math.clamp(threat / 30.0D, 0.4D, 1.5D), (byte) 3);
        if (shooter != null) {
            dev.arcana.util.Guard.run(FEATURE,
                    () -> ShieldSpellLayer.struck(level, wall.dome(), shooter));
        }
        return true;
    }

    /** The affinities a harm answers to: from its spell (for a named cast), else its kind. */
    public static Set<String> affinities(DamageSource source, String spell) {
        // A spell can have several types; any of them can match a ward.
        Set<String> out = new HashSet<>();

        // A given spell is used first; the source is looked at only when no spell was named.
        if (spell == null && source != null) {
            // A projectile names the spell it came from.
            if (source.getDirectEntity() instanceof Projectile projectile) {
                spell = AuraAttack.of(projectile).spell();
            }
            // Otherwise a cast in progress names its spell directly.
            if (spell == null && source.getEntity() instanceof ServerPlayer caster) {
                spell = MagicServer.INSTANCE.castingSpell(caster);
            }
        }
        if (spell != null) {
            MagicCatalog.Spell named = MagicCatalog.INSTANCE.spell(spell);
            if (named != null) out.addAll(SpellTypes.types(named));
        }
        // Damage names are used only when no spell gave any type, so a named spell never adds
        // these.
        if (out.isEmpty() && source != null) {
            switch (source.getMsgId()) {
                case "inFire", "onFire", "lava", "fireball", "hotFloor",
                        "unattributedFireball", "arts_flame" -> out.add("Fire");
                case "freeze", "drown", "arts_frost" -> out.add("Water");
                case "lightningBolt", "arts_storm" -> out.add("Lightning");
                case "arts_holy", "arts_star" -> out.add("Light");
                case "arts_void", "arts_force" -> out.add("Space");
                case "arts_soul", "arts_blood" -> out.add("Shadow");
                case "arts_nature" -> out.add("Nature");
                case "arts_arcane" -> out.add("Arcane");
                case "arts_karma" -> out.add("Time");
                case "arts_blade" -> out.add("Wind");
                case "wither", "magic", "indirectMagic" -> out.add("Radiation");
                default -> { }
            }
        }
        return out;
    }

    // ----- the player-side half: warden and mending circle -----

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        long tick = server.getTickCount();
        // Runs on ticks 3, 13, 23 and so on, twice a second at 20 ticks per second.
        if (tick % 10 != 3) return; // two times a second
        dev.arcana.util.Guard.run(FEATURE, () -> work(server, tick));
    }

    static void work(MinecraftServer server, long tick) {
        // Every ten seconds the cache is rebuilt from the saved records.
        if (tick % 200 == 3) {
            for (ServerLevel level : server.getAllLevels()) changed(level);
        }
        // The set is refilled each run, so leaving a circle ends doubled regeneration within half
        // a second.
        MENDED.clear();
        for (ServerLevel level : server.getAllLevels()) {
            List<Active> walls = active(level);
            if (walls.isEmpty()) continue;
            for (Active wall : walls) {
                switch (wall.layer().kind()) {
                    case WARNING -> watch(level, wall);
                    // Healing is once a second, on every other run; the set of those inside is
                    // kept on every run.
                    case MENDING -> mend(level, wall, tick % 20 == 3);
                    default -> { }
                }
            }
        }
    }

    /** A stranger near a Warning wall's surface rings it — whether they strike or not. */
    private static void watch(ServerLevel level, Active wall) {
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator() || !player.isAlive()) continue;
            // Only players within three blocks of the wall's surface.
            double d = wall.distance(player.getX(), player.getY(0.5D), player.getZ());
            // A band of GAP*2, 3 blocks, on each side of the surface, inside or out.
            if (d > wall.radius() + GAP * 2.0D || d < wall.radius() - GAP * 2.0D) continue;
            if (allied(level, wall, player.getUUID())) continue;
            warn(level, wall, player.getUUID(), AT, player.getName());
        }
    }

    /**
     * Rings the keepers' bell — at most once every 30 seconds per stranger per
     * shell and kind of warning.
     * @param stranger    whoever to whisper about — may not be within earshot
     * @param what        who to NAME in the message
     */
    private static void warn(ServerLevel level, Active wall, java.util.UUID stranger,
            byte kind, net.minecraft.network.chat.Component what) {
        long now = level.getGameTime();
        // The key joins core, stranger and kind, so striking and standing near warn apart.
        String key = wall.dome().pos + ":" + stranger + ":" + kind;
        // The starting value is far in the past, so a first warning always rings; dividing by 4
        // keeps the subtraction from overflowing.
        if (now - WARNED_AT.getOrDefault(key, Long.MIN_VALUE / 4) < WARN_AGAIN) return;
        WARNED_AT.put(key, now);
        // The whole map is cleared past 4096 entries, so some warnings may repeat early.
        if (WARNED_AT.size() > 4096) WARNED_AT.clear();

        // When the stranger is in this world, say how far and which way.
        ServerPlayer who = level.getServer().getPlayerList().getPlayer(stranger);
        net.minecraft.network.chat.Component message;
        if (who != null && who.level() == level) {
            double dx = who.getX() - wall.x();
            double dz = who.getZ() - wall.z();
            message = dev.arcana.text.ArcanaText.tr(
                    kind == STRIKING
                            ? "arcana.shield.warning.striking_where"
                            : "arcana.shield.warning.at_where",
                            wall.shieldNameText(), what,
                            (int) Math.round(Math.sqrt(dx * dx + dz * dz)), bearingText(dx, dz))
                    .withStyle(net.minecraft.ChatFormatting.GOLD);
        } else {
            message = dev.arcana.text.ArcanaText.tr(
                    kind == STRIKING ? "arcana.shield.warning.striking" : "arcana.shield.warning.at",
                    wall.shieldNameText(), what)
                    .withStyle(net.minecraft.ChatFormatting.GOLD);
        }
        for (ServerPlayer keeper : level.getServer().getPlayerList().getPlayers()) {
            if (!allied(level, wall, keeper.getUUID())) continue;
            keeper.sendSystemMessage(message);
            keeper.playNotifySound(net.minecraft.sounds.SoundEvents.BELL_BLOCK,
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.8F, 1.4F);
        }
    }

    /** The striker's name: the owning player when online, else the attacker itself. */
    private static net.minecraft.network.chat.Component attackerName(ServerLevel level,
            Entity attacker, java.util.UUID owner) {
        ServerPlayer behind = level.getServer().getPlayerList().getPlayer(owner);
        return behind != null ? behind.getName() : attacker.getName();
    }

    /** One of eight compass words toward a point, relative to the keep. */
    static String bearing(double dx, double dz) {
        // Zero points north (negative Z) and the angle grows toward east.
        double angle = Math.toDegrees(Math.atan2(dx, -dz));
        String[] faces = {"north", "north-east", "east", "south-east",
                "south", "south-west", "west", "north-west"};
        // Each word covers 45 degrees centred on it; floorMod brings negative angles into 0..7.
        // Example: dx 1, dz -1 is 45 degrees, north-east.
        return faces[Math.floorMod(Math.round(angle / 45.0D), 8)];
    }

    static net.minecraft.network.chat.Component bearingText(double dx, double dz) {
        return dev.arcana.text.ArcanaText.tr("arcana.bearing."
                + bearing(dx, dz).replace('-', '_'));
    }

    private static void mend(ServerLevel level, Active wall, boolean heal) {
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator() || !player.isAlive()) continue;
            if (!wall.contains(player.getX(), player.getY(0.5D), player.getZ())) continue;
            if (!allied(level, wall, player.getUUID())) continue;
            MENDED.add(player.getUUID());
            // Full-health players are still counted for regeneration but not healed.
            if (heal && player.getHealth() < player.getMaxHealth()) player.heal(MEND_HEALTH);
        }
    }

    /** Regeneration inside a Mending Circle is doubled. */
    public static double regenFactor(ServerPlayer player) {
        return MENDED.contains(player.getUUID()) ? MEND_REGEN : 1.0D;
    }

    /** Whether a player stands inside a Veil layer of a shield they are allied with. */
    public static boolean veiled(Entity entity) {
        if (!(entity instanceof ServerPlayer player)
                || !(player.level() instanceof ServerLevel level)) return false;
        try {
            // When Guard refuses entry the player counts as not veiled.
            if (!dev.arcana.util.Guard.enter(FEATURE)) return false;
            for (Active wall : active(level)) {
                if (wall.layer().kind() == LayerKind.VEIL
                        && wall.contains(player.getX(), player.getY(0.5D), player.getZ())
                        && allied(level, wall, player.getUUID())) {
                    return true;
                }
            }
        } catch (RuntimeException e) {
            dev.arcana.util.Guard.recovered(FEATURE, e, player);
            return false;
        }
        return false;
    }

    // ----- sync -----

    /** Sends one player the layers and wall states of the given domes. */
    static void send(ServerPlayer player, List<ShieldRecords.Dome> domes) {
        List<ShieldPackets.LayerEntry> entries = new ArrayList<>();
        for (ShieldRecords.Dome dome : domes) {
            if (dome.layers.isEmpty()) continue;
            List<ShieldPackets.WallView> views = new ArrayList<>(dome.walls.length);
            for (int i = 0; i < dome.layers.size(); i++) {
                // A layer without a saved wall is shown as down, reason 1, at its index in place
                // of an id.
                ShieldRecords.Wall wall = i < dome.walls.length ? dome.walls[i] : null;
                views.add(wall == null
                        ? new ShieldPackets.WallView(i, false, (byte) 1, 1.0F, 0.0F, 0L)
                        : new ShieldPackets.WallView(wall.id, wall.lit && dome.lit,
                                wall.reason, wall.integrity, wall.from, wall.changedAt));
            }
            entries.add(new ShieldPackets.LayerEntry(dome.pos, dome.layers, views, dome.foundation));
        }
        PacketDistributor.sendToPlayer(player,
                new ShieldPackets.Layers(player.serverLevel().dimension().location(), entries));
    }

    // ----- lifecycle -----

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // All static state is cleared so nothing carries into the next server in the same process.
        ACTIVE.clear();
        BY_KEY.clear();
        WARNED_AT.clear();
        MENDED.clear();
    }

    /**
     * One debug wall strike on the nearest shield. The point on the surface
     * lies toward the player's eye, so each press lands on the face you look
     * at it from.
     *
     * <p>An {@code index} below zero strikes the dome itself; 0 and up strike
     * one standing layer by its index.
     */
    public static Map<String, Object> debugHit(ServerPlayer player, int index, double amount) {
        ServerLevel level = player.serverLevel();
        ShieldRecords.Dome nearest = null;
        double best = Double.MAX_VALUE;
        ShieldRecords records = ProtectionShields.records(level);
        for (ShieldRecords.Dome dome : records.domes.values()) {
            double d = dome.block().getCenter().distanceToSqr(player.position());
            if (d < best) {
                best = d;
                nearest = dome;
            }
        }
        if (nearest == null) throw new IllegalStateException("No shield in this world.");

        ShieldIndex.Barrier hit = null;
        if (index < 0) {
            hit = ShieldIndex.of(level).find(nearest.pos);
        } else {
            for (Active wall : active(level)) {
                if (wall.dome() == nearest && wall.index() == index) hit = wall.barrier();
            }
        }
        if (hit == null) throw new IllegalStateException("That wall is not standing.");

        net.minecraft.world.phys.Vec3 centre = new net.minecraft.world.phys.Vec3(
                hit.x(), hit.y(), hit.z());
        net.minecraft.world.phys.Vec3 out = player.getEyePosition().subtract(centre);
        // An eye at the centre gets an upward direction, so normalize has a non-zero vector.
        if (out.lengthSqr() < 1.0E-6D) out = new net.minecraft.world.phys.Vec3(0.0D, 1.0D, 0.0D);
        ProtectionShields.absorb(level, hit, amount,
                centre.add(out.normalize().scale(hit.radius())), null, null, null);

        Map<String, Object> row = new java.util.LinkedHashMap<>();
        row.put("core", nearest.block().toShortString());
        row.put("wall", index);
        row.put("amount", amount);
        // Index and layer number may differ from wall arrays only by bound, so out of range rows
        // show the dome's integrity.
        if (index >= 0 && index < nearest.walls.length) {
            row.put("integrity", nearest.walls[index].integrity);
            row.put("lit", nearest.walls[index].lit);
        } else {
            row.put("integrity", nearest.integrity);
        }
        return row;
    }

    /** One row per standing layer wall in the player's world. */
    public static List<Map<String, Object>> debug(ServerPlayer player) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Active wall : active(player.serverLevel())) {
            Map<String, Object> row = new java.util.LinkedHashMap<>();
            row.put("core", wall.dome().block().toShortString());
            row.put("name", wall.shieldName());
            row.put("kind", wall.layer().kind().id());
            row.put("option", wall.layer().option());
            row.put("radius", Math.round(wall.radius() * 10.0D) / 10.0D);
            row.put("integrity", wall.dome().walls[wall.index()].integrity);
            row.put("inside", wall.contains(player.getX(), player.getY(0.5D), player.getZ()));
            out.add(row);
        }
        return out;
    }
}
