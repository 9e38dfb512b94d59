/*
 * Separates marker bones from an animation's rig. A marker is a custom bone whose parent chain
 * reaches a native limb without passing through a carrier, which is a bone that has a native limb
 * somewhere below it. The constructor validates the parent graph, finds the carriers, collects
 * markers with their offsets from their parent's pivot, and builds a controller animation. That
 * controller animation leaves the markers out of its pivot and parent maps but keeps every bone
 * animation and keyframe. When no markers are found, controllerAnimation() is the source animation
 * itself.
 */
package dev.arcana.animation.pal;

import com.zigythebird.playeranimcore.animation.Animation;
import com.zigythebird.playeranimcore.math.Vec3f;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Splits marker bones hanging from native limbs out of a controller copy of the animation. */
public final class PalMarkerRig {
	/**
	 * offsetPixels is the bone pivot minus the parent pivot, with x and y negated and z kept;
	 * parent is either a native limb or a marker found earlier.
	 */
	public record Marker(String name, String parent, Vec3f offsetPixels) {}

	/**
	 * Fixed pivots of the native limbs. They serve as the parent pivot for markers hung directly
	 * on a limb, and as the stop point when walking up from a limb to find carriers.
	 */
	public static final Map<String, Vec3f> NATIVE_PIVOTS = Map.of(
			"right_arm", new Vec3f(5, 22, 0),
			"left_arm", new Vec3f(-5, 22, 0),
			"right_leg", new Vec3f(2, 12, 0),
			"left_leg", new Vec3f(-2, 12, 0),
			"torso", new Vec3f(0, 24, 0),
			"head", new Vec3f(0, 24, 0));

	private final List<Marker> markers;
	private final Animation controllerAnimation;

	public PalMarkerRig(Animation source) {
		if (source.bones().size() > 128)
			throw new IllegalArgumentException("At most 128 custom bones are supported");
		// Every bone with a parent entry must reach a root through known bones or native limbs
		// without revisiting a bone; each starting bone gets a fresh visited set.
		for (String bone : source.parents().keySet()) validatePath(source, bone, new HashSet<>());
		var carriers = new HashSet<String>();
		for (String limb : NATIVE_PIVOTS.keySet()) {
			String parent = source.parents().get(limb);
			// Walks up from each native limb and marks each custom ancestor as a carrier. It stops
			// at another native limb, at a root, or at a bone already marked, so shared ancestors
			// are visited once.
			while (parent != null && !NATIVE_PIVOTS.containsKey(parent) && carriers.add(parent))
				parent = source.parents().get(parent);
		}
		var found = new LinkedHashMap<String, Marker>();
		// found keeps insertion order and addMarker records a parent before its child, so markers
		// lists parents ahead of the markers hung from them.
		for (String bone : source.bones().keySet()) addMarker(source, bone, carriers, found);
		this.markers = List.copyOf(found.values());
		if (markers.isEmpty()) {
			this.controllerAnimation = source;
		} else {
			var parents = new HashMap<String, String>(source.parents());
			var pivots = new HashMap<String, Vec3f>(source.bones());
			for (Marker marker : markers) {
				parents.remove(marker.name());
				pivots.remove(marker.name());
			}
			this.controllerAnimation = new Animation(source.data(), source.length(), source.loopType(),
					source.boneAnimations(), source.keyFrames(), Map.copyOf(pivots), Map.copyOf(parents));
		}
	}

	private static void validatePath(Animation source, String bone, Set<String> visited) {
		if (!visited.add(bone))
			throw new IllegalArgumentException("Cyclic PAL bone parent graph at " + bone);
		String parent = source.parents().get(bone);
		if (parent == null) return;
		if (!source.bones().containsKey(parent) && !NATIVE_PIVOTS.containsKey(parent))
			throw new IllegalArgumentException("Unknown PAL parent bone: " + parent);
		validatePath(source, parent, visited);
	}

	/**
	 * Returns whether name can serve as a marker's parent. Native limbs and found markers can,
	 * carriers cannot, and a custom bone can only if it has a pivot and its own parent can. A bone
	 * with no parent, or whose chain ends at a root bone, returns false and stays in the
	 * controller animation. Example: a bone at (7, 16, 0) under right_arm (5, 22, 0) gets offset
	 * (-2, 6, 0).
	 */
	private static boolean addMarker(Animation source, String name, Set<String> carriers, Map<String, Marker> found) {
		if (NATIVE_PIVOTS.containsKey(name)) return true;
		if (carriers.contains(name)) return false;
		if (found.containsKey(name)) return true;
		String parent = source.parents().get(name);
		// A bone directly under a carrier is rejected outright instead of being left in the
		// controller animation.
		if (parent != null && carriers.contains(parent))
			throw new IllegalArgumentException("Marker " + name + " hangs from " + parent
					+ ", which carries native limbs. Parent it to a limb such as right_arm instead.");
		Vec3f pivot = source.bones().get(name);
		if (parent == null || pivot == null || !addMarker(source, parent, carriers, found))
			return false;
		// Native limbs take their pivot from NATIVE_PIVOTS even if the source defines a bone with
		// the same name.
		Vec3f parentPivot = NATIVE_PIVOTS.getOrDefault(parent, source.bones().get(parent));
		if (parentPivot == null || !finite(pivot) || !finite(parentPivot))
			throw new IllegalArgumentException("Invalid PAL marker pivot: " + name);
		found.put(name, new Marker(name, parent,
				new Vec3f(-(pivot.x() - parentPivot.x()), -(pivot.y() - parentPivot.y()), pivot.z() - parentPivot.z())));
		return true;
	}

	private static boolean finite(Vec3f value) {
		return Float.isFinite(value.x()) && Float.isFinite(value.y()) && Float.isFinite(value.z());
	}
	public List<Marker> markers() { return markers; }
	public Animation controllerAnimation() { return controllerAnimation; }
}
