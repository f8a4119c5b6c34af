// Stand-in for Minecraft 1.21.1: holds only what this mod calls.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

/** A door/trapdoor material: whether a hand opens it and the sounds it makes. */
public record BlockSetType(String name, boolean canOpenByHand, SoundEvent doorClose, SoundEvent doorOpen,
        SoundEvent trapdoorClose, SoundEvent trapdoorOpen) {
    public static final BlockSetType IRON = of("iron", false, "iron_door", "iron_trapdoor");
    public static final BlockSetType OAK = of("oak", true, "wooden_door", "wooden_trapdoor");

    private static BlockSetType of(String name, boolean hand, String door, String trapdoor) {
        return new BlockSetType(name, hand, sound("block." + door + ".close"), sound("block." + door + ".open"),
                sound("block." + trapdoor + ".close"), sound("block." + trapdoor + ".open"));
    }

    private static SoundEvent sound(String path) {
        return SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace(path));
    }
}
