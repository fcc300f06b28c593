package unnamed;

/**
 * What a level name stands for: its cave and checkpoint files and the colours of its episode.
 * "0" is the tutorial, "1".."12" are the levels, four to an episode; the tutorial takes the
 * colours of the first episode.
 */
public final class LevelData {
    /** Fog colour {r, g, b} per episode. */
    private static final int[][] fogColours = {{40, 28, 20}, {18, 40, 24}, {56, 14, 8}};
    /** Darkest and brightest ground colour per episode. */
    private static final int[][] groundColours = {{90, 70, 50, 170, 140, 100}, {50, 80, 50, 120, 170, 110}, {100, 40, 30, 200, 110, 60}};

    public String levelName;
    public String caveName;
    public String checkpointsPath;
    /** Fog colour per fog level; the last row is the colour of the far fog. */
    public int[][] palettes;
    /** Number of fog levels. */
    public int paletteSize = 32;
    /** Fog blend weight per fog level, 16.16 in the green byte: none near, 0.94 far. */
    public int[][] fogWeights = {{0, 0, 0, 0}, {0, 0x78, 0, 16}, {0, 0xF0, 0, 32}};
    /** Ground texture colours. */
    public int[][] groundRows;
    public int groundSize = 16;
    /** Noise amplitude and its factor per level of the ground texture, 16.16. */
    public int noiseAmplitude = 32768;
    public int noiseFactor = 32768;

    public LevelData(String name) {
        levelName = name;
        caveName = "/cave/" + name + ".map";
        checkpointsPath = "/cave/" + name + ".cp";
        int level = Integer.parseInt(name);
        int episode = level > 0 ? (level - 1) / 4 : 0;
        int[] fog = fogColours[episode];
        palettes = new int[][]{{fog[0], fog[1], fog[2], 0}, {fog[0], fog[1], fog[2], 16}, {fog[0], fog[1], fog[2], 32}};
        int[] ground = groundColours[episode];
        groundRows = new int[][]{{ground[0], ground[1], ground[2], 0}, {ground[3], ground[4], ground[5], groundSize}};
    }
}
