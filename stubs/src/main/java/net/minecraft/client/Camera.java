// Stand-in for Minecraft 1.21.1 client: holds only what this mod calls.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

/** The camera's world position; the host moves it. */
public class Camera {
    private Vec3 position = Vec3.ZERO;

    public Vec3 getPosition() {
        return position;
    }

    public void setPosition(Vec3 position) {
        this.position = position;
    }
}
