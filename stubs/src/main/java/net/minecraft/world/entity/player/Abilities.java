// Stand-in for Minecraft 1.21.1: holds only what this mod calls.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean flying;
    /** Creative mode: Player.isCreative() reads this. */
    public boolean instabuild;
    public boolean mayBuild = true;
}
