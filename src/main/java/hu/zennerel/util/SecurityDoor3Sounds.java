/*
 * Plays the security door's movement sounds in time with its open or close animation. The cues for
 * each direction are read once from the animation JSON on the classpath when the class loads,
 * validated, sorted by time and converted to game ticks. start gives every moving part a fresh
 * epoch object, then plays or schedules each cue; a firing cue sounds from the first part that
 * still holds that epoch and is in the matching animation phase, so a newer run leaves an older
 * run's remaining cues silent.
 */
package hu.zennerel.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import hu.zennerel.block.SecurityDoor3Block;
import hu.zennerel.registry.ModSounds;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class SecurityDoor3Sounds {
    /**
     * tick is seconds at 20 ticks per second, rounded, so 0.5 s gives tick 10.
     */
    public record Cue(double seconds, int tick, String effect) {}

    /**
     * Each name here has a case in sound, so any cue that passes load maps to a sound event.
     */
    private static final Set<String> EFFECTS = Set.of("mtdstart", "mtd", "mtdpart", "mtdend");
    /**
     * Any missing or invalid cue throws IllegalStateException here, so the class fails to
     * initialise rather than keeping a partial set.
     */
    private static final Map<Boolean, List<Cue>> CUES = load();
    // Latest run per door block entity; cues of an older run no longer match and stay silent
    private static final Map<BlockEntity, Object> EPOCHS = new WeakHashMap<>();

    private SecurityDoor3Sounds() {}

    private static Map<Boolean, List<Cue>> load() {
        try (InputStream in = SecurityDoor3Sounds.class.getResourceAsStream(
                "/assets/g3project_doors_reborn/animations/securitydoor3.animation.json")) {
            if (in == null) throw new IOException("Missing MTD animation");
            JsonObject animations = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("animations");
            Map<Boolean, List<Cue>> result = new HashMap<>();
            for (boolean open : new boolean[]{true, false}) {
                JsonObject animation = animations.getAsJsonObject(open ? "open" : "close");
                // Keyed by the parsed time, so cues come out in time order; keys that parse to the
                // same number, such as "1" and "1.0", keep only the last one read.
                TreeMap<Double, Cue> cues = new TreeMap<>();
                for (Map.Entry<String, JsonElement> marker : animation.getAsJsonObject("sound_effects").entrySet()) {
                    double seconds = Double.parseDouble(marker.getKey());
                    String effect = marker.getValue().getAsJsonObject().get("effect").getAsString();
                    // A cue must lie in [0, animation_length); NaN, infinite, negative or late
                    // times and unknown effects reject the whole file.
                    if (!Double.isFinite(seconds) || seconds < 0
                            || seconds >= animation.get("animation_length").getAsDouble() || !EFFECTS.contains(effect))
                        throw new IOException("Invalid MTD sound cue");
                    cues.put(seconds, new Cue(seconds, (int) Math.round(seconds * 20), effect));
                }
                result.put(open, List.copyOf(cues.values()));
            }
            return Map.copyOf(result);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot load MTD sound cues", e);
        }
    }

    public static List<Cue> cues(boolean open) {
        return CUES.get(open);
    }

    private static SoundEvent sound(String effect) {
        return switch (effect) {
            case "mtdstart" -> ModSounds.MTD_START.get();
            case "mtd" -> ModSounds.MTD_MOVE.get();
            case "mtdpart" -> ModSounds.MTD_PART.get();
            case "mtdend" -> ModSounds.MTD_END.get();
            default -> throw new IllegalArgumentException("Unknown MTD sound " + effect);
        };
    }

    /**
     * Compares by identity, so only the epoch object made by the run that scheduled the cue
     * matches; the door must also be in phase 1 when opening or 3 when closing.
     */
    public static boolean current(Object expected, Object current, int phase, boolean open) {
        return expected == current && phase == (open ? 1 : 3);
    }

    public static void start(ServerLevel level, BlockPos clicked, List<SecurityDoor3Rows.Member> moving, boolean open) {
        Object epoch = new Object();
        // Insertion order is the fallback order at playback: the clicked part first, then the rest
        // as given, one entry per origin.
        Map<BlockPos, BlockEntity> sources = new LinkedHashMap<>();
        for (SecurityDoor3Rows.Member member : moving)
            if (member.origin().equals(clicked)) sources.put(member.origin(), level.getBlockEntity(member.origin()));
        for (SecurityDoor3Rows.Member member : moving)
            sources.putIfAbsent(member.origin(), level.getBlockEntity(member.origin()));
        sources.values().forEach(entity -> EPOCHS.put(entity, epoch));
        for (Cue cue : cues(open)) {
            Runnable play = () -> {
                for (Map.Entry<BlockPos, BlockEntity> source : sources.entrySet()) {
                    BlockPos pos = source.getKey();
                    // Skips parts whose chunk is unloaded or whose block entity was replaced after
                    // start.
                    if (!level.hasChunkAt(pos) || level.getBlockEntity(pos) != source.getValue()) continue;
                    BlockState state = level.getBlockState(pos);
                    if (state.getBlock() instanceof SecurityDoor3Block && current(epoch, EPOCHS.get(source.getValue()),
                            state.getValue(SecurityDoor3Block.ANIMATION), open)) {
                        level.playSound(null, pos, sound(cue.effect()), SoundSource.BLOCKS, 1.0F, 1.0F);
                        // One part plays each cue, so the parts do not stack the same sound.
                        break;
                    }
                }
            };
            // Tick-0 cues play inside start; later cues are scheduled with their tick as the
            // delay.
            if (cue.tick() == 0) play.run();
            else ScheduledTaskManager.schedule(level, cue.tick(), play);
        }
    }
}
