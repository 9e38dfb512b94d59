// Stand-in for Minecraft's AdvancementProgress: which criteria of one advancement a player has done.
package net.minecraft.advancements;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AdvancementProgress {
    private final Map<String, Instant> done = new LinkedHashMap<>();
    private List<String> criteria = List.of();
    private List<List<String>> requirements = List.of();

    public void update(Advancement advancement) {
        criteria = advancement.criteria();
        requirements = advancement.requirements();
        done.keySet().retainAll(criteria);
    }

    public boolean isDone() {
        if (requirements.isEmpty()) return false;
        for (List<String> any : requirements) {
            if (any.stream().noneMatch(done::containsKey)) return false;
        }
        return true;
    }

    public boolean grantProgress(String criterion) {
        if (!criteria.contains(criterion) || done.containsKey(criterion)) return false;
        done.put(criterion, Instant.now());
        return true;
    }

    public boolean revokeProgress(String criterion) { return done.remove(criterion) != null; }

    public Iterable<String> getRemainingCriteria() {
        List<String> out = new ArrayList<>();
        for (String c : criteria) if (!done.containsKey(c)) out.add(c);
        return out;
    }
}
