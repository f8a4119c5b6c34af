// Stand-in for Minecraft 1.21.1 client: holds only what this mod calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public final class TextureAtlas {
    public static final ResourceLocation LOCATION_BLOCKS = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/atlas/blocks.png");

    private TextureAtlas() {
    }
}
