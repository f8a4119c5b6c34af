// Stand-in for Minecraft 1.21.1 (net.minecraft.sounds): holds only what this mod calls.
package net.minecraft.sounds;

public enum SoundSource {
    BLOCKS("block");

    private final String name;

    SoundSource(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
