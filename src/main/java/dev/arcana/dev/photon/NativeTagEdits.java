/*
 * Applies the change between two serialized versions of an effect (`before` → `after`) onto a
 * third tag, `original`, while keeping data in `original` that the other two do not model. `merge`
 * recurses through compounds by key and through same-length lists by index. It merges Photon's
 * object list by transform UUID using `objects`, `byId` and `id`. Any other changed value is
 * replaced with a copy of `after`. `verify` injects unknown fields and an unknown object, edits a
 * colour, and confirms that both the unknown data and the edit survive.
 */
package dev.arcana.dev.photon;

import com.lowdragmc.lowdraglib2.Platform;
import com.lowdragmc.photon.client.fx.FX;
import com.lowdragmc.photon.client.gameobject.IFXObject;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleEmitter;

import dev.arcana.mcp.ToolFailure;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

final class NativeTagEdits {
	private NativeTagEdits() {
	}

	static CompoundTag apply(CompoundTag original, CompoundTag before, CompoundTag after) {
		return (CompoundTag) merge(original, before, after, "");
	}

	private static Tag merge(Tag original, Tag before, Tag after, String path) {
		// An unchanged subtree keeps the original's copy, unknown fields included. A null original
		// stays null, so the caller skips the `put`.
		if (Objects.equals(before, after)) {
			return original == null ? null : original.copy();
		}
		if (before instanceof CompoundTag beforeCompound && after instanceof CompoundTag afterCompound) {
			CompoundTag result = original instanceof CompoundTag originalCompound
					? originalCompound.copy() : new CompoundTag();
			// Uses the union of keys so that keys the edit added and keys it removed are both
			// visited.
			var keys = new HashSet<String>(beforeCompound.getAllKeys());
			keys.addAll(afterCompound.getAllKeys());
			for (String key : keys) {
				if (!afterCompound.contains(key)) {
					if (beforeCompound.contains(key)) {
						result.remove(key);
					}
					continue;
				}
				// `result.get(key)` is the original's value at this key, because `result` started
				// as its copy. The recursion therefore merges into existing data.
				Tag value = merge(result.get(key), beforeCompound.get(key), afterCompound.get(key), path + "/" + key);
				if (value != null) {
					result.put(key, value);
				}
			}
			return result;
		}
		// A list is merged only when `original` is also a list. Otherwise control falls through to
		// plain replacement.
		if (before instanceof ListTag beforeList && after instanceof ListTag afterList && original instanceof ListTag originalList) {
			// Photon's object list is merged by transform ID rather than by position.
			if (path.equals("/fxData/fxObjects")) {
				return objects(originalList, beforeList, afterList);
			}
			// Positional merging needs all three lengths to match. For example, a `before` of
			// `[a,b]` and an `after` of `[a,c]` against an `original` of `[a,b,x]` skips this
			// branch.
			if (beforeList.size() == afterList.size() && originalList.size() == beforeList.size()) {
				ListTag result = new ListTag();
				for (int i = 0; i < beforeList.size(); i++) {
					result.add(merge(originalList.get(i), beforeList.get(i), afterList.get(i), path + "/" + i));
				}
				return result;
			}
			// Inserting/removing arbitrary opaque NBT would make the old diff meaningless,
			// so this specific unsupported situation is rejected instead of lossily guessed.
			if (!originalList.equals(beforeList)) {
				throw new ToolFailure("UNSUPPORTED_LIST_EDIT",
						"Changing this list would discard unknown native properties: " + path);
			}
		}
		// Also covers scalars and type changes, such as a compound becoming a list.
		return after == null ? null : after.copy();
	}

	/**
	 * Keeps the original's order, drops objects deleted by the edit, and appends new ones in
	 * `after`'s order.
	 */
	private static ListTag objects(ListTag original, ListTag before, ListTag after) {
		var old = byId(before);
		var next = byId(after);
		ListTag result = new ListTag();
		var written = new HashSet<UUID>();
		for (Tag tag : original) {
			UUID id = id(tag);
			// An ID that appears in `before` means the edit knew this object, so its presence in
			// `after` decides whether to keep it or delete it.
			if (id != null && old.containsKey(id)) {
				if (next.containsKey(id)) {
					result.add(merge(tag, old.get(id), next.get(id), "/object"));
					written.add(id);
				}
				continue; // Object deleted by the edit.
			}
			result.add(tag.copy()); // Keeps objects the edit did not know about, including undecodable ones.
		}
		// Every entry in `after` must decode, because the editor produced it.
		for (Tag tag : after) {
			UUID id = id(tag);
			if (id == null) {
				throw new ToolFailure("INVALID_NATIVE_OBJECT", "Photon could not decode its own object");
			}
			if (!written.contains(id)) {
				result.add(tag.copy()); // Newly created object.
			}
		}
		return result;
	}

	private static Map<UUID, Tag> byId(ListTag tags) {
		var result = new LinkedHashMap<UUID, Tag>();
		for (Tag tag : tags) {
			UUID id = id(tag);
			// `put` returning an earlier value means two objects share one transform ID, and
			// matching by ID would then be ambiguous.
			if (id != null && result.put(id, tag) != null) {
				throw new ToolFailure("DUPLICATE_TRANSFORM", "Effect contains duplicate native transform IDs");
			}
		}
		return result;
	}

	private static UUID id(Tag tag) {
		// Returns null when Photon cannot decode the tag, and such tags are treated as unknown
		// objects.
		var object = IFXObject.deserializeWrapper(tag);
		return object == null ? null : object.transform().id();
	}

	/** Checks that unknown native data survives an edit while the known change is applied. */
	static Map<String, Object> verify() {
		FX fx = new FX();
		ParticleEmitter emitter = new ParticleEmitter();
		emitter.setName("preservation_probe");
		fx.getFxData().objects().add(emitter);
		RegistryAccess registry = Platform.getFrozenRegistry();
		// `before` is what the editor saw. `original` adds data the editor never loaded, imitating
		// a file written by other code.
		CompoundTag before = fx.serializeNBT(registry);
		CompoundTag original = before.copy();
		original.putString("arcana_unknown_root", "keep");
		// 10 is the NBT compound tag type ID.
		var objects = original.getCompound("fxData").getList("fxObjects", 10);
		objects.getCompound(0).getCompound("data").putString("arcana_unknown_setting", "keep");
		CompoundTag unknown = objects.getCompound(0).copy();
		unknown.putString("type", "arcana_future_emitter");
		objects.add(unknown);
		// The colour is changed only on the live emitter, so the change reaches only the `after`
		// serialization.
		emitter.config.setStartColor(NumberFunction.color(0xFF112233));
		CompoundTag result = apply(original, before, fx.serializeNBT(registry));
		var restoredObjects = result.getCompound("fxData").getList("fxObjects", 10);
		boolean ok = "keep".equals(result.getString("arcana_unknown_root"))
				&& "keep".equals(restoredObjects.getCompound(0).getCompound("data").getString("arcana_unknown_setting"))
				&& restoredObjects.getCompound(1).equals(unknown);
		if (!ok) {
			throw new IllegalStateException("Unknown Photon data was lost");
		}
		FX restored = new FX();
		restored.deserializeNBT(registry, result);
		var restoredEmitter = (ParticleEmitter) restored.getFxData().objects().getFirst();
		// The deserialized emitter must report the start colour set earlier, which proves the
		// known edit reached the merged tag.
		if (restoredEmitter.config.getStartColor().get(0, () -> 0f).intValue() != 0xFF112233) {
			throw new IllegalStateException("Known Photon edit was not applied");
		}
		return Map.of("passed", true, "unknownRootPreserved", true,
				"unknownEmitterFieldPreserved", true, "unknownObjectPreserved", true, "nativeColorChanged", true);
	}
}
