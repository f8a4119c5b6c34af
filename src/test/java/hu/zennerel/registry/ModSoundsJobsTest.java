/*
 * Collects every sound event registered in the mod's namespace. It checks the total count, that
 * each event's location equals its registry key, that a few chosen ids exist, and that the mtd id
 * maps to ModSounds.MTD_MOVE.
 */
package hu.zennerel.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

import org.junit.jupiter.api.Test;

import standin.Game;

/** Every sound event is registered under its own id. */
class ModSoundsJobsTest {
    @Test
    void soundEventsAreRegisteredUnderTheirIds() {
        Game.boot();
        // Collectors.toMap throws on a duplicate key, but registry keys are already unique.
        Map<ResourceLocation, SoundEvent> sounds = BuiltInRegistries.SOUND_EVENT.entrySet().stream()
                .filter(entry -> entry.getKey().getNamespace().equals("g3project_doors_reborn"))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        // The count is exact, so adding or removing a sound means changing 62.
        assertEquals(62, sounds.size());
        sounds.forEach((id, sound) -> assertEquals(id, sound.getLocation()));
        for (String path : new String[] {"ark_open", "mtdstart", "mtd", "mtdpart", "mtdend", "sliding_security_door_slam"}) {
            assertTrue(sounds.containsKey(ResourceLocation.fromNamespaceAndPath("g3project_doors_reborn", path)), path);
        }
        // The field is named MTD_MOVE but its path is mtd, so this check ties the two together.
        assertEquals(ModSounds.MTD_MOVE.get(), sounds.get(ResourceLocation.fromNamespaceAndPath("g3project_doors_reborn", "mtd")));
    }
}
