package me.pelnono;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** Each test loads the plug-in through plugin.yml in the stand-in server, as the host does. */
class PelnonoTest {

    /**
     * Prefix of the entities report when the overworld holds no dropped items; the overworld line
     * always comes first, so the nether line after it isn't checked.
     */
    private static final String NO_ITEMS = "world: 0 items";

    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    /**
     * An autoflushing stream over the byte buffer collects everything the server, the console
     * sender and the plug-in logger print, so type can read it back as UTF-8.
     */
    private final StandInServer server = new StandInServer(new PrintStream(output, true, UTF_8));
    private Pelnono plugin;

    @BeforeEach
    void start() throws Exception {
        // JUnit makes a new test instance, and so a new server, for each test; loading it enables
        // the plug-in, whose startup log stays in output until the first type call.
        plugin = (Pelnono) server.load(getClass().getClassLoader());
    }

    /** Types the lines on the console and returns what they printed. */
    private String type(String... lines) {
        // Clears what earlier lines printed, including the startup log, so the result holds only
        // the output of these lines.
        output.reset();
        for (String line : lines) {
            server.type(line);
        }
        return output.toString(UTF_8);
    }

    @Test
    void startsRegistersTheCommandAndStopsOptimizing() {
        // Reads output before any type call, because type would reset away the enable log.
        assertTrue(output.toString(UTF_8).matches("(?s).*Pelnono is starting up\\.\\.\\..*Pelnono enabled successfully\\..*"));
        assertTrue(type("pelnono").contains("Commands:"));
        type("pelnono optimize");
        assertTrue(plugin.getOptimizeManager().isOptimizing());

        // The server calls onDisable before cancelling tasks, and the log must show the optimizer
        // stopping ahead of the disable line.
        String log = type("stop");
        assertTrue(log.matches("(?s).*\\[Optimize] Adaptive optimization stopped\\..*Pelnono disabled\\..*"));
        assertFalse(plugin.getOptimizeManager().isOptimizing());
    }

    @Test
    void helpForNoArgumentAndAnUnknownOne() {
        String help = type("pelnono");
        assertTrue(help.contains("Commands:") && help.contains("/pelnono optimize stop §7- Stop adaptive optimization"));
        assertEquals(5, help.lines().count());
        // An unknown sub-command prints exactly the same help as none.
        assertEquals(help, type("pelnono anything"));
    }

    @Test
    void playerWithoutPermissionIsRefusedAndGetsNoSuggestions() {
        type("join alice 40 0 64 0");
        // A player gets a permission only when its plugin.yml default is true or not op, so alice
        // is refused with the plug-in's prefixed message.
        assertEquals("§8[§aPelnono§8] §r§cYou don't have permission to use this command.\n", type("as alice pelnono tps"));
        // Without permission the completion list is empty, printed by List.toString as [].
        assertEquals("[]\n", type("as alice complete pelnono "));
    }

    @Test
    void tpsReportsPingPlayersAndMeasuredTps() {
        String report = type("join alice 100 0 64 0", "join bob 200 5 64 5", "pelnono tps");
        assertTrue(report.contains("Avg Ping:  §e150ms"));
        assertTrue(report.contains("Players:   §f2"));

        // At 10 ticks a second the server paces 40 ticks over about four seconds, and the report
        // then shows 10.0 in the red band.
        type("tick rate 10");
        server.ticks(40);
        assertTrue(type("pelnono tps").contains("TPS (now): §c10.0"));
    }

    @Test
    void clearRemovesItemsInAllWorldsAndKeepsMobs() {
        type("summon item 1 64 1", "summon item 2 64 2", "summon item 0 64 0 world_nether", "summon zombie 3 64 3");
        // Two overworld items and one nether item make 3; the zombie is a Mob, not an item, and
        // stays.
        assertTrue(type("pelnono clear").endsWith("Removed §f3 §adropped item(s) across all worlds.\n"));
        assertEquals("world: 0 items, 1 mobs, 0 players\nworld_nether: 0 items, 0 mobs, 0 players\n", type("entities"));
    }

    @Test
    void optimizeStartsOnceAndShowsStatus() {
        String started = type("pelnono optimize");
        assertTrue(started.contains("clearing items every 1200s, mob checks every 120s"));
        assertTrue(started.contains("Adaptive optimization §7has been §astarted"));
        assertTrue(started.contains("  §aEnabled §7| Items every §e1200s §7| Mob checks every §e120s\n"));
        assertTrue(started.contains("Conditions: TPS=§a20.0 §7Ping=§a0ms"));

        String again = type("pelnono optimize");
        assertTrue(again.contains("Optimization is already running"));
        assertTrue(again.contains("Items every §e1200s"));
    }

    @Test
    void itemTimerClearsAllWorldsThenFollowsNewConditions() {
        // A huge tick rate lets ticks run almost without waiting; optimize starts at 20 TPS with
        // no players, so the first item clear is 1200 s, or 24000 ticks at 20 per tick-second.
        type("tick rate 1000000", "pelnono optimize", "summon item 1 64 1", "summon item 0 64 0 world_nether");
        // Ping over 150 at full speed: the next item interval is 600s instead of 1200s.
        type("join bob 200 0 64 0");
        server.ticks(23999);
        assertTrue(type("entities").startsWith("world: 1 items"));
        server.ticks(1);
        assertTrue(type("entities").matches("world: 0 items.*\nworld_nether: 0 items.*\n"));

        // The next interval was picked at that clear with bob's 200 ms ping, so it is 600 s, which
        // is 12000 ticks.
        type("summon item 1 64 1");
        server.ticks(11999);
        assertFalse(type("entities").startsWith(NO_ITEMS));
        server.ticks(1);
        assertTrue(type("entities").startsWith(NO_ITEMS));
    }

    @Test
    void mobCheckUnderLoadKeepsOnlyMobsWithin50Blocks() {
        // Thirty ticks at 15 per second bring the measured TPS to about 15.
        type("tick rate 15");
        server.ticks(30);
        // Low TPS alone is not bad conditions.
        assertTrue(type("pelnono optimize").contains("Items every §e600s §7| Mob checks every §e60s"));
        type("pelnono optimize stop", "join bob 300 0 64 0");
        assertTrue(type("pelnono optimize").contains("Items every §e300s §7| Mob checks every §e30s"));

        // Bob stands at x 0; the zombies at x 50 and 51 are 50 and 51 blocks away, and the nether
        // holds no player.
        type("summon zombie 50 64 0", "summon zombie 51 64 0", "summon zombie 0 64 0 world_nether");
        // The 30 s mob check is scheduled as 600 ticks whatever the real tick rate.
        server.ticks(599);
        assertTrue(type("entities").contains("world: 0 items, 2 mobs"));
        server.ticks(1);
        // The zombie at exactly 50 blocks stays; the one at 51 and the one in the nether are
        // removed.
        assertEquals("world: 0 items, 1 mobs, 1 players\nworld_nether: 0 items, 0 mobs, 0 players\n", type("entities"));
    }

    @Test
    void optimizeStopEndsTheTimers() {
        type("tick rate 1000000", "pelnono optimize");
        assertTrue(type("pelnono optimize stop").contains("Adaptive optimization §7has been §cstopped"));
        type("summon item 1 64 1");
        // Enough ticks to reach the first item clear if the timer were still running.
        server.ticks(24000);
        assertFalse(type("entities").startsWith(NO_ITEMS));
        assertTrue(type("pelnono optimize stop").contains("Optimization is not currently running."));
    }

    @Test
    void tabCompletion() {
        // The trailing space gives an empty last argument, which lists every sub-command.
        assertEquals("[tps, clear, optimize]\n", type("complete pelnono "));
        assertEquals("[stop]\n", type("complete pelnono optimize "));
        assertEquals("[]\n", type("complete pelnono tps "));
    }

    @Test
    void intervalBandsAtPing150() {
        // After b joins, the mean of 150 and 152 is 151, which halves both intervals, while
        // exactly 150 keeps the full ones.
        assertTrue(type("join a 150 0 64 0", "pelnono optimize").contains("Items every §e1200s §7| Mob checks every §e120s"));
        type("pelnono optimize stop");
        assertTrue(type("join b 152 0 64 0", "pelnono optimize").contains("Items every §e600s §7| Mob checks every §e60s"));
    }

    @Test
    void colourBandsAtTheirEdges() {
        // Each join moves the mean ping: 80, 81, 150, 151.
        assertTrue(type("join a 80 0 64 0", "pelnono tps").contains("Avg Ping:  §a80ms"));
        // Yellow starts at 81, so green ends at 80; 161 turns red, so yellow ends at 150.
        assertTrue(type("join b 82 0 64 0", "pelnono tps").contains("Avg Ping:  §e81ms"));
        assertTrue(type("join c 288 0 64 0", "pelnono tps").contains("Avg Ping:  §e150ms"));
        assertTrue(type("join d 154 0 64 0", "pelnono tps").contains("Avg Ping:  §c151ms"));

        // The TPS colour bands at their edges: 19.0 and up is green, 15.0 up to below 19 is
        // yellow, and below 15 is red, each printed with one decimal.
        assertEquals("§a19.0", plugin.getTpsTracker().formatTps(19.0));
        assertEquals("§e18.9", plugin.getTpsTracker().formatTps(18.9));
        assertEquals("§e15.0", plugin.getTpsTracker().formatTps(15.0));
        assertEquals("§c14.9", plugin.getTpsTracker().formatTps(14.9));
    }
}
