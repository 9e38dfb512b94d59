/*
 * Pushes the current animation's bend values onto the player model on each call. For the torso,
 * both arms and both legs, it asks the player's animation manager for the bone's bend and applies
 * it to the model part and its matching clothing layer. With no active manager, every bend is set
 * to 0. When the arcana.dev system property is true, it also records measured and expected bends
 * per entity, which debug() returns.
 */
package dev.arcana.animation.pal;

import com.zigythebird.bendable_cuboids.api.BendableModelPart;
import com.zigythebird.bendable_cuboids.impl.compatibility.PlayerBendHelper;
import com.zigythebird.playeranim.accessors.IAnimatedPlayer;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonMode;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;
import net.neoforged.fml.ModList;

/** Applies the active animation's bend to the player model parts and their clothing layers. */
public final class PlayerBendIsolation {
	/**
	 * Keeps insertion order, so the oldest entity can be evicted once more than 32 are stored.
	 */
	private static final Map<UUID, Map<String, Object>> DIAGNOSTICS = new LinkedHashMap<>();

	private PlayerBendIsolation() {}

	public static Collection<Map<String, Object>> debug() {
		return List.copyOf(DIAGNOSTICS.values());
	}

	public static void apply(Entity entity, PlayerModel<?> model) {
		// Returns without touching the model unless the bendable_cuboids mod is loaded.
		if (!ModList.get().isLoaded("bendable_cuboids")) return;
		var manager = entity instanceof IAnimatedPlayer player
				? player.playerAnimLib$getAnimManager() : null;
		// The three arrays are matched by index: each body part, its clothing layer and its
		// animation bone name.
		var parts = new ModelPart[] {model.body, model.rightArm, model.leftArm, model.rightLeg, model.leftLeg};
		var clothes = new ModelPart[] {model.jacket, model.rightSleeve, model.leftSleeve, model.rightPants, model.leftPants};
		String[] names = {"torso", "right_arm", "left_arm", "right_leg", "left_leg"};
		var before = new ArrayList<Float>();
		var after = new ArrayList<Float>();
		var expected = new ArrayList<Float>();
		boolean diagnostics = Boolean.getBoolean("arcana.dev");
		for (int i = 0; i < parts.length; i++) {
			// A fresh bone named after the limb is passed through the manager, so the bend comes
			// from the animation alone and not from the model's current state.
			float bend = manager != null && manager.isActive()
					? manager.get3DTransform(new PlayerAnimBone(names[i])).getBend() : 0;
			if (diagnostics) before.add(current(parts[i]));
			PlayerBendHelper.bend(parts[i], bend);
			PlayerBendHelper.bend(clothes[i], bend);
			if (diagnostics) {
				after.add(current(parts[i]));
				expected.add(bend);
			}
		}
		if (diagnostics) {
			// Replacing an entity's entry keeps its original position in the map, and the loop
			// below trims to 32 entries starting from the oldest inserted.
			DIAGNOSTICS.put(entity.getUUID(), Map.of(
					"id", entity.getUUID().toString(),
					"name", entity.getName().getString(),
					"tick", entity.tickCount,
					"before", before,
					"after", after,
					"expected", expected,
					"firstPerson", FirstPersonMode.isFirstPersonPass()));
			while (DIAGNOSTICS.size() > 32) DIAGNOSTICS.remove(DIAGNOSTICS.keySet().iterator().next());
		}
	}

	/**
	 * Reads the bend of the part's first cuboid, or 0 when it has none; the cast requires the part
	 * to implement BendableModelPart.
	 */
	private static float current(ModelPart part) {
		var cube = ((BendableModelPart) part).bc$getCuboid(0);
		return cube == null ? 0 : cube.getBend();
	}
}
