/*
 * Holds the fourteen ints of one capture config and compares configs by value: equals and hashCode
 * both work on the array that values() builds, so they always agree.
 */
package unnamed;

import java.util.Arrays;

/**
 * The car's capture config, field for field in wire order. Two configs with the same values are
 * equal, so a repeated config is recognised.
 */
public final class ScreenConfig {
    public final int width, height, fps, encoder, gop, profile, level, bitrate, refFrames, slices, orientation, density, padding, extra;

    public ScreenConfig(int width, int height, int fps, int encoder, int gop, int profile, int level, int bitrate, int refFrames, int slices, int orientation, int density, int padding, int extra) {
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.encoder = encoder;
        this.gop = gop;
        this.profile = profile;
        this.level = level;
        this.bitrate = bitrate;
        this.refFrames = refFrames;
        this.slices = slices;
        this.orientation = orientation;
        this.density = density;
        this.padding = padding;
        this.extra = extra;
    }

    /**
     * Same order as the constructor's parameters; equals and hashCode compare position by
     * position, so a field left out here would be ignored by both.
     */
    private int[] values() {
        return new int[]{width, height, fps, encoder, gop, profile, level, bitrate, refFrames, slices, orientation, density, padding, extra};
    }

    @Override
    public boolean equals(Object other) {
        // For example, two configs that differ only in bitrate give arrays unequal at index 7, so
        // they are not equal.
        return other instanceof ScreenConfig && Arrays.equals(values(), ((ScreenConfig) other).values());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values());
    }
}
