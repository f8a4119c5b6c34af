/*
 * Blends per-block light values into packed block and sky light at arbitrary points. Values come
 * from a LightLookup callback, and each block's value is memoized in a hash map keyed by packed
 * block position. Neighbouring samples that share blocks therefore call the lookup only once per
 * block. The map is never cleared, so the cache lasts as long as the sampler.
 */
package hu.zennerel.renderer;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import net.minecraft.core.BlockPos;

import org.joml.Vector3f;

class DoorLightSampler {
    @FunctionalInterface
    interface LightLookup {
        int at(int x, int y, int z);
    }

    private final LightLookup lookup;
    private final Long2IntOpenHashMap cache = new Long2IntOpenHashMap();

    DoorLightSampler(LightLookup lookup) {
        this.lookup = lookup;
        // -1 is the "not cached" sentinel that sample checks for, since the map's default return
        // replaces a separate containsKey call.
        cache.defaultReturnValue(-1);
    }

    int sampleSurface(float x, float y, float z, Vector3f normal) {
        // Moves the point along the normal before sampling, so the caller's normal length sets how
        // far in front of the surface the light is read.
        return sample(x + normal.x, y + normal.y, z + normal.z);
    }

    // Trilinear blend of the eight surrounding block centres; block light in the low 16 bits, sky light in the high 16
    int sample(float x, float y, float z) {
        // Shifting by half a block puts block centres on integer coordinates; e.g. x = 3.5 becomes
        // 3.0, so ix = 3, fx = 0 and only block 3 contributes along x.
        x -= 0.5F;
        y -= 0.5F;
        z -= 0.5F;
        int ix = (int)Math.floor(x);
        int iy = (int)Math.floor(y);
        int iz = (int)Math.floor(z);
        float fx = x - ix;
        float fy = y - iy;
        float fz = z - iz;
        float block = 0.0F;
        float sky = 0.0F;
        for(int dx = 0; dx < 2; dx++)
            for(int dy = 0; dy < 2; dy++)
                for(int dz = 0; dz < 2; dz++) {
                    float weight = (dx == 0 ? 1.0F - fx : fx)
                            * (dy == 0 ? 1.0F - fy : fy)
                            * (dz == 0 ? 1.0F - fz : fz);
                    // Skips corners with zero weight, so a point exactly on a block centre costs
                    // one lookup instead of eight.
                    if(weight == 0.0F) continue;

                    int ax = ix + dx;
                    int ay = iy + dy;
                    int az = iz + dz;

                    long key = BlockPos.asLong(ax, ay, az);
                    int packed = cache.get(key);
                    if(packed == -1) {
                        packed = lookup.at(ax, ay, az);
                        cache.put(key, packed);
                    }

                    // The two channels are accumulated separately because blending the packed int
                    // directly would carry bits from one half into the other.
                    block += (packed & 0xFFFF) * weight;
                    sky += ((packed >>> 16) & 0xFFFF) * weight;
                }
        // The eight weights sum to one, so each rounded channel stays within the range of its
        // inputs before being repacked.
        return Math.round(block) | (Math.round(sky) << 16);
    }
}
