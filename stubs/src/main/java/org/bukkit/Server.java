/* Stand-in for Paper's Server. Minecraft itself is not rebuilt: this is one world, the online players,
 * plugins loaded from plugin.yml on the classpath, a tick that the host calls (or runs every 50 ms),
 * and host calls for what a client's actions make the server do. Floodgate and PacketEvents start with
 * it, Geyser-Spigot only when asked. Host calls and the tick hold the server's lock, as the main thread
 * would. */
package org.bukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.PacketEventsAPI;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientInteractEntity;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityVelocity;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerPositionAndLook;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;
import org.geysermc.floodgate.api.FloodgateApi;
import org.geysermc.floodgate.api.player.FloodgatePlayer;
import org.geysermc.geyser.api.GeyserApi;
import org.geysermc.geyser.api.connection.GeyserConnection;
import org.yaml.snakeyaml.Yaml;

public class Server {

    private static final class Task implements ScheduledTask {
        final Entity owner;
        final Consumer<ScheduledTask> action;
        final Runnable retired;
        final long period;
        long due;
        volatile boolean cancelled;

        Task(Entity owner, Consumer<ScheduledTask> action, Runnable retired, long due, long period) {
            this.owner = owner;
            this.action = action;
            this.retired = retired;
            this.due = due;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    private final File pluginsFolder;
    private final boolean geyser;
    private final World world = new World();
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<String, PluginCommand> commands = new java.util.concurrent.ConcurrentHashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final GlobalRegionScheduler globalScheduler = new GlobalRegionScheduler();
    private final List<Task> tasks = new ArrayList<>();
    private final AtomicInteger entityIds = new AtomicInteger();
    private final AtomicInteger teleportIds = new AtomicInteger();
    private final Logger logger = Logger.getLogger("Server");
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            logger.info(message.replaceAll("§.", ""));
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };
    private Map<String, Object> loading;
    private long currentTick;
    private ScheduledExecutorService ticker;

    /** Starts the server in root (plugins go to root/plugins) and prints every log line to standard output. */
    public Server(File root, boolean withGeyser) {
        this.pluginsFolder = new File(root, "plugins");
        this.geyser = withGeyser;
        Logger top = Logger.getLogger("");
        Arrays.stream(top.getHandlers()).forEach(top::removeHandler);
        top.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                System.out.println("[" + record.getLoggerName() + "] " + record.getLevel() + ": " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        Bukkit.setServer(this);
        FloodgateApi.start();
        PacketEvents.setAPI(new PacketEventsAPI());
        pluginManager.addPlugin(() -> "floodgate");
        pluginManager.addPlugin(() -> "packetevents");
        if (withGeyser) {
            GeyserApi.start();
            pluginManager.addPlugin(() -> "Geyser-Spigot");
        }
    }

    // ─── what the plugin calls ───

    public List<Player> getOnlinePlayers() {
        return List.copyOf(players);
    }

    public Player getPlayer(UUID uuid) {
        return players.stream().filter(p -> p.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    public Player getPlayerExact(String name) {
        return players.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return globalScheduler;
    }

    /** One region: the thread that runs the tick owns every entity. */
    public boolean isOwnedByCurrentRegion(Entity entity) {
        return Thread.holdsLock(this);
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public String getMinecraftVersion() {
        return "1.21.4";
    }

    public File getPluginsFolder() {
        return pluginsFolder;
    }

    public Map<String, Object> pluginBeingLoaded() {
        return loading;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    public JavaPlugin getPlugin(Class<?> type) {
        return plugins.stream().filter(type::isInstance).findFirst().orElse(null);
    }

    public int nextEntityId() {
        return entityIds.incrementAndGet();
    }

    /** Runs the action on a later tick, every period ticks when period is above 0; an owner that has
     *  left gets its retired callback instead. */
    public synchronized ScheduledTask schedule(Entity owner, Consumer<ScheduledTask> action, Runnable retired,
                                               long delayTicks, long periodTicks) {
        Task task = new Task(owner, action, retired, currentTick + Math.max(1, delayTicks), periodTicks);
        tasks.add(task);
        return task;
    }

    // ─── host calls ───

    public World getWorld() {
        return world;
    }

    /** Loads the plugin whose plugin.yml is on the classpath, as Paper does, and enables it. */
    public synchronized JavaPlugin loadPlugin() throws ReflectiveOperationException {
        Map<String, Object> yml = new Yaml().load(Server.class.getClassLoader().getResourceAsStream("plugin.yml"));
        for (Object name : (List<?>) yml.getOrDefault("depend", List.of())) {
            if (pluginManager.getPlugin(String.valueOf(name)) == null) {
                throw new IllegalStateException("Unknown dependency " + name);
            }
        }
        ((Map<?, ?>) yml.getOrDefault("commands", Map.of())).forEach((name, options) -> commands.put(String.valueOf(name),
                new PluginCommand(String.valueOf(name), option(options, "usage"), option(options, "permission"))));
        loading = yml;
        JavaPlugin plugin = (JavaPlugin) Class.forName(String.valueOf(yml.get("main"))).getConstructor().newInstance();
        loading = null;
        plugins.add(plugin);
        pluginManager.addPlugin(plugin);
        logger.info("Enabling " + plugin.getName() + " v" + yml.get("version"));
        plugin.onEnable();
        return plugin;
    }

    private static String option(Object options, String key) {
        return options instanceof Map<?, ?> map ? (String) map.get(key) : null;
    }

    /** One server tick: runs the scheduled tasks that are due. */
    public synchronized void tick() {
        currentTick++;
        for (Task task : List.copyOf(tasks)) {
            if (task.due > currentTick) {
                continue;
            }
            if (task.period > 0 && !task.cancelled) {
                task.due += task.period;
            } else {
                tasks.remove(task);
            }
            if (task.cancelled) {
                continue;
            }
            if (task.owner != null && !task.owner.isValid()) {
                tasks.remove(task);
                if (task.retired != null) {
                    task.retired.run();
                }
            } else {
                task.action.accept(task);
            }
        }
    }

    /** Ticks every 50 ms in real time until shutdown. */
    public void startTicking() {
        ticker = Executors.newSingleThreadScheduledExecutor(run -> {
            Thread thread = new Thread(run, "Server tick");
            thread.setDaemon(true);
            return thread;
        });
        ticker.scheduleAtFixedRate(() -> {
            try {
                tick();
            } catch (RuntimeException e) {
                logger.severe("Tick failed: " + e);
            }
        }, 50, 50, TimeUnit.MILLISECONDS);
    }

    /** Stops ticking and disables the plugins. */
    public void shutdown() throws InterruptedException {
        if (ticker != null) {
            ticker.shutdown();
            ticker.awaitTermination(1, TimeUnit.SECONDS);
        }
        synchronized (this) {
            for (JavaPlugin plugin : plugins) {
                logger.info("Disabling " + plugin.getName());
                plugin.onDisable();
            }
        }
    }

    public synchronized Player join(String name, Location at) {
        return join(new Player(name, at));
    }

    /** A Bedrock player joins through Geyser and Floodgate. */
    public synchronized Player joinBedrock(String name, Location at, String deviceOs, String inputMode) {
        Player player = new Player(name, at);
        FloodgateApi.getInstance().setPlayer(player.getUniqueId(), new FloodgatePlayer(deviceOs, inputMode));
        if (geyser) {
            GeyserApi.api().setConnection(player.getUniqueId(), new GeyserConnection(0, inputMode));
        }
        return join(player);
    }

    /** A player that the host made and set up (op, say) joins. */
    public synchronized Player join(Player player) {
        players.add(player);
        new PlayerJoinEvent(player).callEvent();
        return player;
    }

    /** The quit event sees the player still online; then it is gone. */
    public synchronized void quit(Player player) {
        new PlayerQuitEvent(player).callEvent();
        players.remove(player);
        player.remove();
        FloodgateApi.getInstance().setPlayer(player.getUniqueId(), null);
        if (geyser) {
            GeyserApi.api().setConnection(player.getUniqueId(), null);
        }
    }

    /** The player comes back to life where it stands; the stand-in keeps no spawn point. */
    public synchronized void respawn(Player player) {
        player.setHealth(20.0);
        new PlayerRespawnEvent(player).callEvent();
    }

    /** The stand-in has one world, so this is the event alone that a change of world fires. */
    public synchronized void changeWorld(Player player) {
        new PlayerChangedWorldEvent(player).callEvent();
    }

    /** A packet from the player's client reaches the packet listeners; a flying packet that goes
     *  through moves the player. False when a listener cancelled it. */
    public synchronized boolean receive(Player player, PacketWrapper packet) {
        PacketReceiveEvent event = new PacketReceiveEvent(PacketEvents.getAPI().getPlayerManager().getUser(player), packet);
        PacketEvents.getAPI().getEventManager().callReceive(event);
        if (event.isCancelled()) {
            return false;
        }
        if (packet instanceof WrapperPlayClientPlayerFlying flying) {
            Location at = player.getLocation();
            Vector3d to = flying.getLocation().getPosition();
            boolean moved = flying.hasPositionChanged();
            boolean turned = flying.hasRotationChanged();
            player.moveTo(new Location(world, moved ? to.getX() : at.getX(), moved ? to.getY() : at.getY(),
                    moved ? to.getZ() : at.getZ(), turned ? flying.getLocation().getYaw() : at.getYaw(),
                    turned ? flying.getLocation().getPitch() : at.getPitch()));
        }
        return true;
    }

    /** Moves the player unless the teleport event is cancelled, and tells the client with a new teleport id. */
    public synchronized boolean teleport(Player player, Location to, PlayerTeleportEvent.TeleportCause cause) {
        if (!new PlayerTeleportEvent(player, cause).callEvent()) {
            return false;
        }
        player.moveTo(to);
        PacketEvents.getAPI().getPlayerManager().sendPacket(player, new WrapperPlayServerPlayerPositionAndLook(
                new com.github.retrooper.packetevents.protocol.world.Location(
                        to.getX(), to.getY(), to.getZ(), to.getYaw(), to.getPitch()), teleportIds.incrementAndGet()));
        return true;
    }

    public synchronized boolean breakBlock(Player player, Block block) {
        if (!new BlockBreakEvent(block, player).callEvent()) {
            return false;
        }
        block.setType(Material.AIR);
        return true;
    }

    /** The block stands while the event runs and goes back if it is cancelled. */
    public synchronized boolean placeBlock(Player player, Block block, Block against, Material type) {
        Material before = block.getType();
        block.setType(type);
        if (new BlockPlaceEvent(block, against, player).callEvent()) {
            return true;
        }
        block.setType(before);
        return false;
    }

    /** A melee hit: the client's attack packet, then, unless it was cancelled, the damage event. */
    public synchronized boolean hit(Player attacker, Entity target) {
        return receive(attacker, new WrapperPlayClientInteractEntity(target.getEntityId(),
                WrapperPlayClientInteractEntity.InteractAction.ATTACK))
                && new EntityDamageByEntityEvent(attacker, target, EntityDamageEvent.DamageCause.ENTITY_ATTACK).callEvent();
    }

    /** Knockback: the velocity event, then, unless it was cancelled, the velocity packet to the player. */
    public synchronized void knockback(Player player, Vector velocity) {
        if (!new PlayerVelocityEvent(player, velocity).callEvent()) {
            return;
        }
        player.setVelocity(velocity);
        PacketEvents.getAPI().getPlayerManager().sendPacket(player, new WrapperPlayServerEntityVelocity(
                player.getEntityId(), new Vector3d(velocity.getX(), velocity.getY(), velocity.getZ())));
    }

    /** Runs a plugin command; any other line is logged as run, the stand-in having no commands of its own. */
    public synchronized boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            logger.info(sender.getName() + " ran: " + commandLine);
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** What the client shows for tab completion of a partly typed line. */
    public synchronized List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        return command == null ? List.of() : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }
}
