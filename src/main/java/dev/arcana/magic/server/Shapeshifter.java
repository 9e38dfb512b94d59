package dev.arcana.magic.server;

import net.minecraft.nbt.CompoundTag;

/** Shapeshift state carried on a player: the current form, its charge and the disguise data. */
public interface Shapeshifter
{
	/**
	 * Getter and setter pairs share a name and differ only by parameter, so each pair reads and
	 * writes one value.
	 */
	int arcana$form();

	void arcana$form(int form);

	int arcana$charge();

	void arcana$charge(int charge);

	CompoundTag arcana$disguise();

	void arcana$disguise(CompoundTag disguise);
}
