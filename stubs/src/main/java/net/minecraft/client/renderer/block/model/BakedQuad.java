// Stand-in for Minecraft 1.21.1 client: holds only what this mod calls.
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

public class BakedQuad {
    private final int tintIndex;
    private final Direction direction;
    private final TextureAtlasSprite sprite;

    public BakedQuad(int tintIndex, Direction direction, TextureAtlasSprite sprite) {
        this.tintIndex = tintIndex;
        this.direction = direction;
        this.sprite = sprite;
    }

    public boolean isTinted() {
        return tintIndex != -1;
    }

    public int getTintIndex() {
        return tintIndex;
    }

    public Direction getDirection() {
        return direction;
    }

    public TextureAtlasSprite getSprite() {
        return sprite;
    }
}
