package unnamed;

import java.util.Arrays;
import java.util.List;

/**
 * The picture asked of Android Auto, made from the car's screen size by Checks.createProfile:
 * one of Android Auto's video sizes, its touch area, and whether the car takes it unchanged.
 */
public final class VideoConfig {
    /** Android Auto's video sizes; the index plus one is the code sent in service discovery. */
    public static final List<String> SIZES = Arrays.asList("800x480", "1280x720", "1920x1080");

    public final int code;
    public final int width;
    public final int height;
    public final int touchWidth;
    public final int touchHeight;
    public final int density = 160;
    /** True when the car's screen has this size: the car is then told this size. */
    public final boolean exactSize;
    /** True when no scaler is wanted: the frames go to the car unchanged. */
    public volatile boolean passThrough;

    public VideoConfig(int code, int width, int height, boolean unchanged) {
        this.code = code;
        this.width = width;
        this.height = height;
        this.touchWidth = width;
        this.touchHeight = height;
        this.exactSize = unchanged;
        this.passThrough = unchanged;
    }

    public int mapX(int x) {
        return Math.max(0, Math.min(touchWidth - 1, x));
    }

    public int mapY(int y) {
        return Math.max(0, Math.min(touchHeight - 1, y));
    }

    public String describe() {
        return width + "x" + height + (passThrough ? ", passed to the car unchanged" : ", scaled for the car");
    }
}
