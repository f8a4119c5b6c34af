// Stand-in for Minecraft 1.21.1 (net.minecraft.util): holds only what this mod calls.
package net.minecraft.util;

import java.util.Random;

/** Seeded random numbers (backed by java.util.Random). */
public class RandomSource {
    private final Random random;

    /**
     * In the game RandomSource is an interface, and create gives one of its implementations; this
     * stub makes it a class wrapping java.util.Random.
     */
    protected RandomSource(long seed) {
        this.random = new Random(seed);
    }

    public static RandomSource create(long seed) {
        return new RandomSource(seed);
    }

    public void setSeed(long seed) {
        random.setSeed(seed);
    }

    public int nextInt() {
        return random.nextInt();
    }

    public int nextInt(int bound) {
        return random.nextInt(bound);
    }

    public long nextLong() {
        return random.nextLong();
    }

    public boolean nextBoolean() {
        return random.nextBoolean();
    }

    public float nextFloat() {
        return random.nextFloat();
    }

    public double nextDouble() {
        return random.nextDouble();
    }
}
