/*
 * Derives, for a baked model and block state, the sprite UV bounds and tint index of each of the
 * six faces. Results are kept in an access-ordered map capped at 256 entries, with the least
 * recently used entry dropped first. Both methods synchronize on the class, so lookups and clear
 * never interleave. After clear, later calls rebuild from the models they are given.
 */
package hu.zennerel.renderer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public final class FrameMaterialCache {
    /**
     * UV bounds are the whole sprite's atlas rectangle, not the quad's own UVs. tintIndex is -1
     * for untinted faces or when no quad was found.
     */
    record Face(float u0, float u1, float v0, float v1, int tintIndex) {}

    private record Key(BakedModel model, BlockState state) {}

    /**
     * Keeps CACHE at or below 256 entries.
     */
    private static final int FIXED_MEMBER_LIMIT = 256;
    // Access-ordered so the least recently used entry is evicted first
    private static final Map<Key, Face[]> CACHE = new LinkedHashMap<>(32, 0.75F, true);

    private FrameMaterialCache() {
    }

    public static synchronized void clear() {
        CACHE.clear();
    }

    static synchronized Face[] get(BakedModel model, BlockState state) {
        Key key = new Key(model, state);
        Face[] cached = CACHE.get(key);
        if(cached != null) return cached;

        Face[] result = new Face[6];
        // Seed 42 is reset before every getQuads call, so each direction sees the same random
        // state and a rebuilt entry matches the previous one.
        RandomSource random = RandomSource.create(42L);
        List<BakedQuad> unculled = null;

        for(Direction direction : Direction.values()) {
            random.setSeed(42L);
            List<BakedQuad> quads = model.getQuads(state, direction, random);
            // Only the first culled quad of each direction is used.
            BakedQuad quad = quads.isEmpty() ? null : quads.get(0);
            if(quad == null) {
                // The unculled list is fetched at most once, and only if some direction has no
                // culled quad. The first quad whose direction matches is taken.
                if(unculled == null) {
                    random.setSeed(42L);
                    unculled = model.getQuads(state, null, random);
                }
                for(BakedQuad candidate : unculled)
                    if(candidate.getDirection() == direction) {
                        quad = candidate;
                        break;
                    }
            }

            // With no quad at all, the particle sprite stands in and the tint is -1.
            TextureAtlasSprite sprite = quad == null ? model.getParticleIcon() : quad.getSprite();
            // Stored by Direction ordinal, so callers index the array with direction.ordinal().
            result[direction.ordinal()] = new Face(
                    sprite.getU0(),
                    sprite.getU1(),
                    sprite.getV0(),
                    sprite.getV1(),
                    quad != null && quad.isTinted() ? quad.getTintIndex() : -1
            );
        }

        // In an access-ordered map the first key is the least recently used, because the get above
        // also counts as an access. Evicting before put keeps the size at most 256.
        if(CACHE.size() >= FIXED_MEMBER_LIMIT)
            CACHE.remove(CACHE.keySet().iterator().next());
        CACHE.put(key, result);
        return result;
    }
}
