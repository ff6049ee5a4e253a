package examplemod;

/** Another mod's code for HotspotProfilerTest: work a server tick runs, outside the mod and the game. */
public final class BusyWork {
    private BusyWork() {}

    public static long spin(int rounds) {
        long x = 1L;
        for (int i = 0; i < rounds; i++) {
            x = x * 6364136223846793005L + 1442695040888963407L;
        }
        return x;
    }
}
