// Stand-in for the Minecraft server that hosts Bukkit plug-ins (no registry serves one): it loads
// plug-ins through their plugin.yml, holds two worlds, runs ticks on its main thread and runs
// typed console lines between them. It plays no game.
package standin;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BiFunction;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class StandInServer {

    private final List<World> worlds = List.of(new World("world"), new World("world_nether"));
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, Object> permissionDefaults = new HashMap<>();
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private final PrintStream out;
    private final CommandSender console;
    private int tickRate = 20;
    private boolean running = true;

    public StandInServer(PrintStream out) {
        this.out = out;
        console = new CommandSender() {
            @Override
            public boolean hasPermission(String permission) {
                return true;
            }

            @Override
            public void sendMessage(String message) {
                out.println(message);
            }
        };
        Bukkit.setServer(this);
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public List<World> getWorlds() {
        return worlds;
    }

    /** Loads the plug-in whose plugin.yml the loader holds, registers its commands and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin load(ClassLoader loader) throws Exception {
        Map<String, Object> descriptor;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            descriptor = new Yaml().load(in);
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) descriptor.get("main"))
                .getConstructor().newInstance();
        Map<String, Object> declared = (Map<String, Object>) descriptor.getOrDefault("commands", Map.of());
        plugin.init((String) descriptor.get("name"), declared.keySet(), out);
        declared.keySet().forEach(name -> commands.put(name, plugin.getCommand(name)));
        ((Map<String, Map<String, Object>>) descriptor.getOrDefault("permissions", Map.of()))
                .forEach((permission, settings) -> permissionDefaults.put(permission, settings.get("default")));
        plugins.add(plugin);
        plugin.onEnable();
        return plugin;
    }

    /** Runs one console line, as the console. */
    public void type(String line) {
        run(console, line);
    }

    private void run(CommandSender sender, String line) {
        String[] words = line.split(" ");
        switch (words[0]) {
            // The as line runs the rest of the line as the named online player and throws when
            // none has that name; a Minecraft console has no such command.
            case "as" -> run(Bukkit.getOnlinePlayers().stream().filter(p -> p.getName().equals(words[1]))
                    .findFirst().orElseThrow(), line.substring(words[0].length() + words[1].length() + 2));
            case "complete" -> {
                // A trailing space starts a new, empty argument.
                String[] typed = line.substring("complete ".length()).split(" ", -1);
                // complete prints the completions as a list; a real server offers them to the
                // client while the player types.
                out.println(commands.get(typed[0]).tabComplete(sender, typed[0], Arrays.copyOfRange(typed, 1, typed.length)));
            }
            case "summon" -> spawn(words, 2, words[1].equals("item") ? Item::new : Mob::new);
            // join puts a player into a world from a console line, taking the ping from that line,
            // where a real server gets players and their ping from network connections.
            case "join" -> spawn(words, 3, (world, location) -> new Player(words[1], Integer.parseInt(words[2]), world, location) {
                @Override
                public boolean hasPermission(String permission) {
                    // Players aren't operators.
                    return String.valueOf(permissionDefaults.get(permission)).matches("true|not op");
                }

                @Override
                public void sendMessage(String message) {
                    out.println(message);
                }
            });
            case "entities" -> worlds.forEach(world -> out.println(world.getName() + ": "
                    + count(world, Item.class) + " items, " + count(world, Mob.class) + " mobs, "
                    + count(world, Player.class) + " players"));
            // tick reads the rate from the third word and ignores the second, unlike the game's
            // tick command, whose sub-commands do different things.
            case "tick" -> tickRate = Integer.parseInt(words[2]);
            case "stop" -> stop();
            default -> {
                PluginCommand command = commands.get(words[0]);
                if (command == null) {
                    out.println("Unknown command.");
                } else {
                    command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
                }
            }
        }
    }

    /** words[first..first+2] are x, y and z; the word after them names the world. */
    private void spawn(String[] words, int first, BiFunction<World, Location, Entity> create) {
        String name = words.length > first + 3 ? words[first + 3] : "world";
        create.apply(worlds.stream().filter(world -> world.getName().equals(name)).findFirst().orElseThrow(),
                new Location(Double.parseDouble(words[first]), Double.parseDouble(words[first + 1]),
                        Double.parseDouble(words[first + 2])));
    }

    private static long count(World world, Class<? extends Entity> type) {
        return world.getEntities().stream().filter(type::isInstance).count();
    }

    /** Disables each plug-in, then cancels its tasks. */
    public void stop() {
        running = false;
        for (JavaPlugin plugin : plugins) {
            plugin.onDisable();
            scheduler.cancelTasks(plugin);
        }
    }

    /** Runs up to count ticks at the tick rate, each after the console lines typed by then. */
    public void ticks(long count) {
        long next = System.nanoTime();
        for (long i = 0; i < count && running; i++) {
            for (String line; (line = lines.poll()) != null && running; ) {
                try {
                    type(line);
                } catch (RuntimeException e) {
                    out.println(e);
                }
            }
            if (running) {
                scheduler.tick();
                next += 1_000_000_000L / tickRate;
                LockSupport.parkNanos(next - System.nanoTime());
            }
        }
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(
                new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        for (String jar : args) {
            server.load(new URLClassLoader(new URL[] {Path.of(jar).toUri().toURL()}, StandInServer.class.getClassLoader()));
        }
        Thread reader = new Thread(() -> {
            new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)).lines().forEach(server.lines::add);
            server.lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        server.ticks(Long.MAX_VALUE);
    }
}
