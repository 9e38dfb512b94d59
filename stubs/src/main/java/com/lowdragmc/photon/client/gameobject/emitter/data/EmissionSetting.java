// Stand-in for Photon's EmissionSetting: particles emitted per tick and bursts at set ticks of the emitter's cycle.
package com.lowdragmc.photon.client.gameobject.emitter.data;

import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public class EmissionSetting {
    private NumberFunction emissionRate = NumberFunction.constant(0.5f);
    private final List<Burst> bursts = new ArrayList<>();

    public NumberFunction getEmissionRate() {
        return emissionRate;
    }

    public void setEmissionRate(NumberFunction emissionRate) {
        this.emissionRate = emissionRate;
    }

    public List<Burst> getBursts() {
        return bursts;
    }

    /** A number of particles emitted at once, at a tick of the cycle. */
    public static class Burst {
        private int time;
        private NumberFunction count = NumberFunction.constant(1);

        public int getTime() {
            return time;
        }

        public NumberFunction getCount() {
            return count;
        }

        public void setCount(NumberFunction count) {
            this.count = count;
        }
    }

    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        tag.put("emissionRate", emissionRate.serializeNBT());
        ListTag list = new ListTag();
        for (Burst burst : bursts) {
            CompoundTag entry = new CompoundTag();
            entry.putInt("time", burst.time);
            entry.put("count", burst.count.serializeNBT());
            list.add(entry);
        }
        tag.put("bursts", list);
        return tag;
    }

    public void deserializeNBT(CompoundTag tag) {
        emissionRate = NumberFunction.deserializeNBT(tag.getCompound("emissionRate"));
        bursts.clear();
        ListTag list = tag.getList("bursts", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            Burst burst = new Burst();
            burst.time = list.getCompound(i).getInt("time");
            burst.count = NumberFunction.deserializeNBT(list.getCompound(i).getCompound("count"));
            bursts.add(burst);
        }
    }
}
