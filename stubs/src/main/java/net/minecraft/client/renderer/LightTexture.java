// Stand-in for Minecraft 1.21.1 client: holds only what this mod calls.
package net.minecraft.client.renderer;

/** Packed light: block light in bits 4-7, sky light in bits 20-23. */
public final class LightTexture {
    public static final int FULL_BRIGHT = 0xF000F0;

    private LightTexture() {
    }

    public static int pack(int blockLight, int skyLight) {
        return blockLight << 4 | skyLight << 20;
    }
}
