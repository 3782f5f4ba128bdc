/*
 * Stand-in for a Minecraft server, not a game: it loads a plugin jar as a Bukkit server does (plugin.yml, main
 * class, data folder plugins/<name>/, onEnable), runs its commands, event handlers and scheduled tasks, and is
 * driven by typed lines (see README), printing what a person on the server would notice.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.AreaEffectCloudApplyEvent;
import org.bukkit.event.entity.EntityCombustByEntityEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.entity.LingeringPotionSplashEvent;
import org.bukkit.event.entity.PotionSplashEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

import standin.StandInEntity.PlayerEntity;
import standin.StandInEntity.WolfEntity;

public class Server implements PluginManager, BukkitScheduler {
	/** The running server, which org.bukkit.Bukkit calls. */
	public static Server current;
	/** Name and data folder of the plugin being created, read by JavaPlugin's constructor. */
	public static String loadingName;
	public static File loadingFolder;

	private record Registered(JavaPlugin plugin, Command command, String usage) {
	}

	private record Handler(Plugin plugin, Listener listener, Method method, EventHandler info) {
	}

	private final File folder;
	private final Map<String, StandInEntity> entities = new HashMap<>();
	private final Map<String, World> worlds = new HashMap<>();
	private final Map<String, Registered> commands = new HashMap<>();
	private final Map<String, Object> permissionDefaults = new HashMap<>();
	private final Map<JavaPlugin, Boolean> enabled = new LinkedHashMap<>();
	private final List<Handler> handlers = new ArrayList<>();
	private final Map<Long, List<Runnable>> tasks = new HashMap<>();
	private long tick;
	private StandInEntity.Cloud cloud;
	public final CommandSender console = new CommandSender() {
		public void sendMessage(String message) {
			print("[CONSOLE] " + message);
		}

		public boolean hasPermission(String permission) {
			return true;
		}

		public boolean isOp() {
			return true;
		}

		public String getName() {
			return "CONSOLE";
		}
	};

	public Server(File folder) {
		this.folder = folder;
		current = this;
	}

	/** Arguments: the plugin jar, then the server's folder (the current one if left out). */
	public static void main(String[] args) throws Exception {
		Server server = new Server(new File(args.length > 1 ? args[1] : "."));
		server.load(new URLClassLoader(new URL[] { new File(args[0]).toURI().toURL() }, Server.class.getClassLoader()));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) server.line(line);
		server.stop();
	}

	static void print(String line) {
		System.out.println(line);
	}

	@SuppressWarnings("unchecked")
	public void load(ClassLoader loader) throws Exception {
		Map<String, Object> yml = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
		loadingName = (String) yml.get("name");
		loadingFolder = new File(folder, "plugins/" + loadingName);
		JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).getDeclaredConstructor().newInstance();
		((Map<String, Map<String, Object>>) yml.getOrDefault("commands", Map.of())).forEach((name, command) -> {
			Registered registered = new Registered(plugin, new Command(name), (String) command.get("usage"));
			commands.put(name.toLowerCase(), registered);
			for (Object alias : (List<?>) command.getOrDefault("aliases", List.of())) commands.put(alias.toString().toLowerCase(), registered);
		});
		((Map<String, Map<String, Object>>) yml.getOrDefault("permissions", Map.of()))
				.forEach((name, permission) -> permissionDefaults.put(name, permission.get("default")));
		print("[" + loadingName + "] Loading " + loadingName + " v" + yml.get("version"));
		enabled.put(plugin, true);
		// onLoad is never called here, whereas Bukkit calls it before onEnable.
		plugin.onEnable();
	}

	/** Disables every enabled plugin, as a server does when it stops. */
	public void stop() {
		for (JavaPlugin plugin : new ArrayList<>(enabled.keySet())) disablePlugin(plugin);
	}

	public void disablePlugin(Plugin plugin) {
		if (!Boolean.TRUE.equals(enabled.put((JavaPlugin) plugin, false))) return;
		print("[" + plugin.getName() + "] Disabling " + plugin.getName());
		((JavaPlugin) plugin).onDisable();
		unregisterAll(plugin);
	}

	public void registerEvents(Listener listener, Plugin plugin) {
		// Only methods declared on the listener's own class are found, whereas Bukkit also
		// registers inherited public handler methods.
		for (Method method : listener.getClass().getDeclaredMethods()) {
			EventHandler info = method.getAnnotation(EventHandler.class);
			if (info == null || method.getParameterCount() != 1) continue;
			method.setAccessible(true);
			handlers.add(new Handler(plugin, listener, method, info));
		}
	}

	public void unregisterAll(Plugin plugin) {
		handlers.removeIf(handler -> handler.plugin() == plugin);
	}

	/** Calls each handler that takes this event, by priority, skipping ignoreCancelled ones once it is cancelled. */
	private <E> E call(E event) {
		List<Handler> list = new ArrayList<>(handlers);
		list.sort(Comparator.comparing(handler -> handler.info().priority()));
		for (Handler handler : list) {
			if (!handler.method().getParameterTypes()[0].isInstance(event)) continue;
			if (handler.info().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
			try {
				handler.method().invoke(handler.listener(), event);
			} catch (ReflectiveOperationException e) {
				e.printStackTrace();
			}
		}
		return event;
	}

	/**
	 * The plugin argument is ignored, so a disabled plugin's tasks still run, whereas Bukkit
	 * cancels a plugin's tasks when it is disabled.
	 */
	public void runTaskLater(Plugin plugin, Runnable task, long delay) {
		// Tasks run only when a typed tick line advances the counter, not on a real-time clock as
		// on a Bukkit server.
		tasks.computeIfAbsent(tick + Math.max(1, delay), t -> new ArrayList<>()).add(task);
	}

	public Stream<Player> online() {
		return entities.values().stream().filter(e -> e instanceof PlayerEntity p && p.online).map(e -> (Player) e);
	}

	/** Permission defaults come from plugin.yml (true or op); an undeclared one is for operators. */
	boolean permits(boolean op, String permission) {
		// An operator gets every permission here, even one declared with default false or not op,
		// which Bukkit withholds from operators.
		return op || "true".equals(String.valueOf(permissionDefaults.get(permission)));
	}

	/** Runs a command line (without its slash) for the sender, as typed in chat or at the console. */
	public void command(CommandSender sender, String line) {
		print(sender.getName() + " issued server command: /" + line);
		String[] words = line.trim().split("\\s+");
		Registered registered = commands.get(words[0].toLowerCase());
		if (registered == null) {
			sender.sendMessage("Unknown command. Type \"/help\" for help.");
		} else if (!enabled.get(registered.plugin())) {
			sender.sendMessage("Cannot execute command '" + words[0] + "': plugin " + registered.plugin().getName() + " is disabled.");
		} else if (!registered.plugin().onCommand(sender, registered.command(), words[0], Arrays.copyOfRange(words, 1, words.length))) {
			// A command declared without usage whose handler returns false makes this throw, and
			// line reports it as Cannot do, whereas Bukkit then sends nothing.
			for (String usage : registered.usage().replace("<command>", words[0]).split("\n")) sender.sendMessage(usage);
		}
	}

	/** Does what one typed line says; the lines are listed in the README. */
	public void line(String line) {
		String[] w = line.trim().split("\\s+");
		try {
			if (line.isBlank()) return;
			if (w[0].startsWith("/")) command(console, line.trim().substring(1));
			else if (w.length > 1 && w[1].startsWith("/")) command(entity(w[0]), line.trim().substring(w[0].length()).trim().substring(1));
			else act(w);
		} catch (Exception e) {
			print("Cannot do '" + line.trim() + "': " + e);
		}
	}

	private void act(String[] w) throws InterruptedException {
		switch (w[0]) {
		case "join" -> {
			PlayerEntity p = (PlayerEntity) entities.computeIfAbsent(w[1].toLowerCase(), k -> new PlayerEntity(w[1], at("world", 0, 64, 0)));
			if (w.length > 2) p.location = at(w[2], 0, 64, 0);
			p.online = true;
			// The join message is printed before the event fires, so handlers cannot change or
			// suppress it as they can on Bukkit.
			print(p.getName() + " joined the game");
			call(new PlayerJoinEvent(p));
		}
		case "quit" -> {
			PlayerEntity p = (PlayerEntity) entity(w[1]);
			call(new PlayerQuitEvent(p));
			p.online = false;
			print(p.getName() + " left the game");
		}
		case "op", "deop" -> ((PlayerEntity) entity(w[1])).op = w[0].equals("op");
		case "tp" -> {
			PlayerEntity e = (PlayerEntity) entity(w[1]);
			Location to = w.length > 5 ? at(w[2], Double.parseDouble(w[3]), Double.parseDouble(w[4]), Double.parseDouble(w[5])) : at(w[2], 0, 64, 0);
			if (!report(e.getName() + " teleports", call(new PlayerTeleportEvent(e, to)))) e.teleport(to);
		}
		case "hit" -> {
			StandInEntity a = entity(w[1]), b = entity(w[2]);
			if (a instanceof WolfEntity wolf && wolf.getTarget() == null) wolf.setTarget((LivingEntity) b);
			report(a.getName() + " hits " + b.getName(), call(new EntityDamageByEntityEvent(a, b, DamageCause.ENTITY_ATTACK)));
		}
		case "shoot" -> {
			StandInEntity a = entity(w[1]), b = entity(w[2]);
			StandInEntity.Arrow arrow = new StandInEntity.Arrow("Arrow", EntityType.ARROW, a);
			if (w.length > 3 && w[3].equals("fire")) report(b.getName() + " catches fire", call(new EntityCombustByEntityEvent(arrow, b)));
			report(a.getName() + "'s arrow hits " + b.getName(), call(new EntityDamageByEntityEvent(arrow, b, DamageCause.PROJECTILE)));
		}
		case "splash" -> {
			PotionEffectType type = PotionEffectType.valueOf(w[2].toUpperCase());
			List<LivingEntity> affected = living(w, 3);
			StandInEntity.Potion potion = new StandInEntity.Potion(entity(w[1]), List.of(new PotionEffect(type)));
			if (!report("splash potion of " + type, call(new PotionSplashEvent(potion, affected)))) gain(affected, type);
		}
		case "linger" -> {
			StandInEntity thrower = entity(w[1]);
			cloud = new StandInEntity.Cloud(thrower.getLocation(), PotionType.valueOf(w[2].toUpperCase()));
			report("lingering potion of " + cloud.getBasePotionData().getType() + " leaves a cloud",
					call(new LingeringPotionSplashEvent(new StandInEntity.Potion(thrower, List.of()), cloud)));
		}
		case "cloud" -> {
			List<LivingEntity> affected = living(w, 1);
			if (!report("cloud applies", call(new AreaEffectCloudApplyEvent(cloud, affected))) && cloud.isValid())
				gain(affected, cloud.getBasePotionData().getType().getEffectType());
		}
		case "damage" -> {
			StandInEntity e = entity(w[1]);
			report(w[2] + " damage to " + e.getName(), call(new EntityDamageEvent(e, DamageCause.valueOf(w[2].toUpperCase()))));
		}
		case "tame" -> {
			WolfEntity wolf = new WolfEntity(w[2], (Player) entity(w[1]));
			entities.put(w[2].toLowerCase(), wolf);
			print(w[1] + " tamed the wolf " + wolf.getName());
		}
		case "target" -> {
			WolfEntity wolf = (WolfEntity) entity(w[1]);
			StandInEntity b = entity(w[2]);
			if (!report(wolf.getName() + " targets " + b.getName(), call(new EntityTargetEvent(wolf, b)))) wolf.setTarget((LivingEntity) b);
		}
		case "tick" -> {
			for (int i = Integer.parseInt(w[1]); i > 0; i--) {
				Thread.sleep(50);
				List<Runnable> due = tasks.remove(++tick);
				if (due != null) due.forEach(Runnable::run);
			}
			print("tick " + tick);
		}
		default -> print("Unknown line: " + String.join(" ", w));
		}
	}

	/** Prints whether the event went through and tells whether it was cancelled. */
	private boolean report(String what, Cancellable event) {
		print(what + (event.isCancelled() ? ": cancelled" : ": done"));
		return event.isCancelled();
	}

	private StandInEntity entity(String name) {
		StandInEntity e = entities.get(name.toLowerCase());
		if (e == null) throw new IllegalArgumentException("no one here is called " + name);
		return e;
	}

	private List<LivingEntity> living(String[] w, int from) {
		return Arrays.stream(w, from, w.length).map(name -> (LivingEntity) entity(name)).collect(Collectors.toList());
	}

	private void gain(List<LivingEntity> affected, PotionEffectType type) {
		for (LivingEntity e : affected) ((StandInEntity) e).addEffect(type);
	}

	private Location at(String world, double x, double y, double z) {
		return new Location(worlds.computeIfAbsent(world, World::new), x, y, z);
	}
}
