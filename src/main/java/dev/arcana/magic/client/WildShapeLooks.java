package dev.arcana.magic.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.arcana.magic.server.WildShape;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Registry for the looks a wild shape can wear, keyed by form id. Unregistered forms get the plain default look.
 */
public final class WildShapeLooks {

    /** Everything a look needs to animate one frame of a body. */
    public record Puppet(Player player, LivingEntity body, WildShape.Form form, boolean sitting,
            boolean flying, boolean swimming, boolean grounded, boolean swung, boolean sniffed) {
    }

    /**
     * Hooks one wild-shape look supplies; every method has a default, so an empty implementation
     * already yields the plain look.
     */
    public interface Look {
        /**
         * The puppet to render: the form's own entity, or null when the form has no living entity to stand in.
         */
        default LivingEntity create(ClientLevel level, Player player, WildShape.Form form) {
            // A form with no entity id, or an id that names no registered type, gives a null type
            // and so no puppet.
            EntityType<?> type = form.entity == null ? null
                    : EntityType.byString(form.entity).orElse(null);
            // Types whose instance is not a LivingEntity, such as item frames or projectiles, also
            // give null.
            return type != null && type.create(level) instanceof LivingEntity mob ? mob : null;
        }

        /** The stride the puppet walks at. */
        default float stride(Puppet frame, float speed) {
            return speed;
        }

        /** Animation state for the puppet, stepped once per client tick. */
        default void tick(Puppet frame) {
        }

        /** Adjusts the pose before the puppet is drawn. */
        default void pose(Puppet frame, PoseStack pose, float time) {
        }

        /** The size it wears beyond the proportional fit. */
        default float scale(WildShape.Form form) {
            // 1 keeps the proportional fit unchanged; 2 would draw the body twice as large.
            return 1;
        }

        /** Draws extra parts the body entity does not have. */
        default void drawParts(Puppet frame, PoseStack pose, MultiBufferSource buffers, int light, float time) {
        }
    }

    /**
     * Concurrent map, so registrations from mod setup threads and lookups from the render thread
     * can overlap.
     */
    private static final Map<String, Look> LOOKS = new ConcurrentHashMap<>();
    private static final Look PLAIN = new Look() {
    };

    private WildShapeLooks() {
    }

    /** Registers a custom look for a form id. */
    public static void register(String form, Look look) {
        // A null look is rejected here, so of() never hands back null; registering the same id
        // again replaces the earlier look.
        LOOKS.put(form, Objects.requireNonNull(look));
    }

    static Look of(WildShape.Form form) {
        // Forms without a registered look share the single PLAIN instance.
        return LOOKS.getOrDefault(form.id, PLAIN);
    }
}
