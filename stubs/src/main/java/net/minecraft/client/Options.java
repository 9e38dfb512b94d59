// Stand-in for Minecraft's Options: the client settings and key bindings, saved to and read from options.txt.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.sounds.SoundSource;

public class Options {
    public final KeyMapping keyUp = new KeyMapping("key.forward", 87, "key.categories.movement");
    public final KeyMapping keyLeft = new KeyMapping("key.left", 65, "key.categories.movement");
    public final KeyMapping keyDown = new KeyMapping("key.back", 83, "key.categories.movement");
    public final KeyMapping keyRight = new KeyMapping("key.right", 68, "key.categories.movement");
    public final KeyMapping keyJump = new KeyMapping("key.jump", 32, "key.categories.movement");
    /**
     * Sneak and sprint get a toggle check that always answers false, so they always follow the
     * key; Minecraft ties them to its toggle-crouch and toggle-sprint options.
     */
    public final KeyMapping keyShift = new ToggleKeyMapping("key.sneak", 340, "key.categories.movement", () -> false);
    public final KeyMapping keySprint = new ToggleKeyMapping("key.sprint", 341, "key.categories.movement", () -> false);
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", 69, "key.categories.inventory");
    public final KeyMapping keyPlayerList = new KeyMapping("key.playerlist", 258, "key.categories.multiplayer");
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, 0, "key.categories.gameplay");
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, 1, "key.categories.gameplay");
    /**
     * Only these eleven bindings exist here, far fewer than Minecraft's full list, so load and
     * save see only these.
     */
    public KeyMapping[] keyMappings = {keyAttack, keyUse, keyUp, keyLeft, keyDown, keyRight, keyJump, keyShift, keySprint, keyInventory, keyPlayerList};

    public boolean hideGui;
    public boolean smoothCamera;
    public boolean pauseOnLostFocus = true;
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final OptionInstance<Double> screenEffectScale = new OptionInstance<>("options.screenEffectScale", 1.0);
    private final OptionInstance<Double> fovEffectScale = new OptionInstance<>("options.fovEffectScale", 1.0);
    private final OptionInstance<Boolean> autoJump = new OptionInstance<>("options.autoJump", false);
    private final OptionInstance<Boolean> hideLightningFlash = new OptionInstance<>("options.hideLightningFlashes", false);
    private final OptionInstance<Boolean> reducedDebugInfo = new OptionInstance<>("options.reducedDebugInfo", false);
    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>("options.particles", ParticleStatus.ALL);
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>("options.renderDistance", 12);
    private final OptionInstance<GraphicsStatus> graphicsMode = new OptionInstance<>("options.graphics", GraphicsStatus.FANCY);
    private final Map<SoundSource, Float> soundVolumes = new EnumMap<>(SoundSource.class);
    private final Path optionsFile;

    public Options(Minecraft minecraft, Path gameDirectory) {
        this.optionsFile = gameDirectory.resolve("options.txt");
        load();
    }

    public CameraType getCameraType() {
        return cameraType;
    }

    public OptionInstance<Double> screenEffectScale() {
        return screenEffectScale;
    }

    public OptionInstance<Double> fovEffectScale() {
        return fovEffectScale;
    }

    public OptionInstance<Boolean> autoJump() {
        return autoJump;
    }

    public OptionInstance<Boolean> hideLightningFlash() {
        return hideLightningFlash;
    }

    public OptionInstance<Boolean> reducedDebugInfo() {
        return reducedDebugInfo;
    }

    public OptionInstance<ParticleStatus> particles() {
        return particles;
    }

    public OptionInstance<Integer> renderDistance() {
        return renderDistance;
    }

    public OptionInstance<GraphicsStatus> graphicsMode() {
        return graphicsMode;
    }

    public int getEffectiveRenderDistance() {
        return renderDistance.get();
    }

    public float getSoundSourceVolume(SoundSource source) {
        // Nothing ever fills soundVolumes, so every source reads 1.0, where Minecraft returns that
        // source's saved slider value.
        return soundVolumes.getOrDefault(source, 1.0F);
    }

    /** Reads the key bindings saved by save(), if the file exists. */
    public void load() {
        if (!Files.isRegularFile(optionsFile)) return;
        try {
            for (String line : Files.readAllLines(optionsFile)) {
                int colon = line.indexOf(':');
                // Only key_ lines are read, and save writes only bindings; Minecraft's options.txt
                // also holds every other setting, which this stub neither reads nor writes.
                if (colon < 0 || !line.startsWith("key_")) continue;
                String name = line.substring(4, colon);
                String value = line.substring(colon + 1);
                for (KeyMapping mapping : keyMappings) {
                    if (mapping.getName().equals(name)) mapping.setKey(InputConstants.getKey(value));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        KeyMapping.resetMapping();
    }

    /** Writes every key binding to options.txt. */
    public void save() {
        List<String> lines = new ArrayList<>();
        for (KeyMapping mapping : keyMappings) lines.add("key_" + mapping.getName() + ":" + mapping.saveString());
        try {
            Files.createDirectories(optionsFile.getParent());
            Files.write(optionsFile, lines);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
