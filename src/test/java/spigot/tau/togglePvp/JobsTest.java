/* One test for each job of the plugin, through the stand-in server driven by typed lines, then the rules they rest on. */
package spigot.tau.togglePvp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static spigot.tau.togglePvp.ServerSession.inOrder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.metadata.FixedMetadataValue;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test starts a fresh server in its own temporary folder and closes it through
 * try-with-resources, which stops the server and gives System.out back. Checks use inOrder, which
 * needs the texts in order but allows any other output between them.
 */
class JobsTest {
	/**
	 * JUnit makes a new empty directory for each test, so a config.yml written by one test never
	 * reaches another.
	 */
	@TempDir
	Path folder;

	/**
	 * Each setting is a "Key: value" line that replaces the line with that key in the default
	 * config.yml before the plugin loads. With no settings, nothing is written first, so the
	 * plugin has to create its own config.yml.
	 */
	ServerSession start(String... settings) throws Exception {
		return new ServerSession(folder, settings);
	}

	@Test
	void startWritesTheDefaultConfigAndAnswersCommands() throws Exception {
		try (ServerSession s = start()) {
			// Only the plugin can have written this file, since start() with no settings writes
			// nothing.
			assertTrue(Files.exists(folder.resolve("plugins/TogglePvp/config.yml")));
			// The startup message shows up here because the first type call returns everything
			// printed since the server started. The two spaces and the § colour code after
			// "[Alice]" are part of the message as it is sent.
			inOrder(s.type("join Alice", "Alice /pvp"), "[TogglePvp] Enabled TogglePvp", "[Alice]  \u00a7cPVP enabled.");
		}
	}

	@Test
	void outdatedConfigDisablesThePlugin() throws Exception {
		try (ServerSession s = start("Config Version: 5")) {
			// A config with version 5 is rejected on load, so the commands and the hit below run
			// with the plugin already disabled.
			String out = s.type("join Alice", "join Bob", "Alice /pvp", "hit Alice Bob");
			// The hit is expected to go through, since no listener of the plugin is left to cancel
			// it.
			inOrder(out, "Your config isn't Compatible", "(Make sure to copy", "Disabling TogglePvp", "plugin TogglePvp is disabled", "Alice hits Bob: done");
			// Neither the enable message nor a tab-list rename may appear, so the disabling has to
			// happen before any normal start or join work.
			assertFalse(out.contains("Enabled TogglePvp") || out.contains("list name"), out);
		}
	}

	@Test
	void togglePvpCommand() throws Exception {
		// Toggling needs staff.pvp, so Alice is refused until she is op, and arena is a world
		// where PVP is forced.
		try (ServerSession s = start("Toggle Permission: staff.pvp", "Force PVP Enabled Worlds: [arena]")) {
			// Trace: on enables, enable is already enabled, stop disables, disable is already
			// disabled. After that, toggle, a bare /pvp, start and PVP flip the state four times.
			// The unknown word maybe gets the usage text, and the console is refused. In the arena
			// the last /pvp is expected to say PVP is always on there.
			inOrder(s.type("join Alice", "Alice /pvp", "op Alice", "Alice /togglepvp on", "Alice /pvp enable", "Alice /pvp stop", "Alice /pvp disable",
					"Alice /pvp toggle", "Alice /pvp", "Alice /pvp start", "Alice /pvp PVP", "Alice /pvp maybe", "/pvp", "tp Alice arena", "Alice /pvp"),
					"No Permission", "PVP enabled.", "already enabled.", "PVP disabled.", "already disabled.", "PVP enabled.", "PVP disabled.",
					"PVP enabled.", "PVP disabled.", "Usage: /pvp On", "Toggle Usage: /pvp", "Console couldn't PVP", "Alice is now at arena",
					"always on in this world", "PVP enabled.");
		}
	}

	@Test
	void combatCooldownBlocksTogglingUntilDelayHasPassed() throws Exception {
		// A Delay of 1 makes the combat cooldown one second, and the hit below starts it for both
		// players.
		try (ServerSession s = start("Delay: 1")) {
			String out = s.type("join Alice", "join Bob", "Alice /pvp", "Bob /pvp", "hit Alice Bob", "Alice /pvp off", "Bob /pvp");
			// (?s) lets .* run across lines. Alice sees her time left to two decimals, which stays
			// below the one-second delay, hence [01]. Bob, who was hit, is told he is in combat.
			assertTrue(out.matches("(?s).*Alice hits Bob: done.*\\[Alice].*again in [01]\\.\\d\\d seconds.*\\[Bob].*in combat!.*"), out);
			// Ticking 21 has to carry the session past the one-second delay before Alice may turn
			// PVP off.
			inOrder(s.type("tick 21", "Alice /pvp off"), "PVP disabled.");
		}
	}

	@Test
	void commandsRunWhenPvpIsSwitchedOn() throws Exception {
		// %player% is replaced by the player's name, and the command runs as the console.
		try (ServerSession s = start("Pvp Enabled Commands: ['say %player% is ready to fight']")) {
			// The second say line comes from the final bare /pvp, which turns PVP back on.
			inOrder(s.type("join Alice", "Alice /pvp on", "Alice /pvp off", "Alice /pvp"),
					"CONSOLE issued server command: /say Alice is ready to fight", "PVP disabled.", "CONSOLE issued server command: /say Alice");
		}
	}

	@Test
	void tabNameColours() throws Exception {
		try (ServerSession s = start()) {
			// §a (green) marks PVP off and §c (red) marks it on. Trace: join gives green, two bare
			// toggles give red then green, on gives red, off gives green.
			inOrder(s.type("join Alice", "Alice /pvp", "Alice /pvp", "Alice /pvp on", "Alice /pvp off"), "list name is now \u00a7aAlice",
					"now \u00a7cAlice", "now \u00a7aAlice", "now \u00a7cAlice", "now \u00a7aAlice");
		}
	}

	@Test
	void reloadAppliesTheEditedConfigOnce() throws Exception {
		try (ServerSession s = start()) {
			// Alice lacks the reload permission, while unnamed lines run as the console, which may
			// reload.
			inOrder(s.type("join Alice", "join Bob", "Alice /togglepvpreload"), "No Permission");
			// The file is rewritten while the server runs, and nothing may change until the reload
			// below.
			s.configure("MSG Attack Blocked BASE: ' Blocked by the new config'", "Protect From Explosions: false");
			// After the reload, the new blocked message is used and explosions hurt Alice because
			// explosion protection is now off. Carol, joining after the reload, still gets her
			// list name.
			String out = s.type("/togglepvpreload", "hit Alice Bob", "damage Alice ENTITY_EXPLOSION", "join Carol");
			inOrder(out, "TogglePvp reloading", "TogglePvp reloaded", "/togglepvpreload reloads config.yml", "Blocked by the new config",
					"Alice hits Bob: cancelled", "ENTITY_EXPLOSION damage to Alice: done", "Carol's list name");
			// When indexOf equals lastIndexOf, the text occurs exactly once, so handlers doubled
			// by the reload would print it twice.
			for (String once : List.of("Blocked by the new config", "Carol's list name"))
				assertEquals(out.indexOf(once), out.lastIndexOf(once), out);
		}
	}

	@Test
	void getWorld() throws Exception {
		try (ServerSession s = start()) {
			// Alice joins in the nether. She is refused until op, and the console has no world to
			// report.
			inOrder(s.type("join Alice nether", "Alice /togglepvpgetworld", "/togglepvpgetworld", "op Alice", "Alice /togglepvpgetworld"),
					"No Permission", "Console does not have a Player", "[Alice] nether");
		}
		// Setting the reload permission to tau.togglepvp.use lets Alice read her world without op,
		// so this command follows that setting.
		try (ServerSession s = start("Reload Permission: tau.togglepvp.use")) {
			inOrder(s.type("join Alice nether", "Alice /togglepvpgetworld"), "[Alice] nether");
		}
	}

	@Test
	void defaultPvpStateForJoinersAndPlayersOnlineAtEnable() throws Exception {
		try (ServerSession s = start("Default Pvp State: true")) {
			// Right after joining, and again right after a reload, /pvp is refused as in combat.
			// Both paths are expected to start the toggle cooldown, and the red tab name shows PVP
			// on at join.
			inOrder(s.type("join Alice", "Alice /pvp", "/togglepvpreload", "Alice /pvp"), "now \u00a7cAlice", "in combat!", "reloaded", "in combat!");
		}
	}

	@Test
	void persistentPvpStateOutlivesRejoining() throws Exception {
		try (ServerSession s = start()) {
			// Alice hits Bob, quits and rejoins, and her off is still refused as in combat. Carol
			// turns PVP on then off, and after rejoining her off reports already disabled.
			inOrder(s.type("join Alice", "join Bob", "join Carol", "Alice /pvp on", "Bob /pvp on", "hit Alice Bob", "quit Alice", "join Alice", "Alice /pvp off",
					"Carol /pvp on", "Carol /pvp off", "quit Carol", "join Carol", "Carol /pvp off"),
					"Alice hits Bob: done", "Alice left the game", "in combat!", "[Carol]  \u00a7aPVP disabled.", "Carol left the game", "already disabled.");
		}
	}

	@Test
	void meleeNeedsBothPlayersPvpOn() throws Exception {
		try (ServerSession s = start()) {
			// Trace: with both off, Alice's hit names both players and is cancelled. With only
			// Alice on, each attacker is told who has PVP off, in grey (§7). Once Bob is on too,
			// the hit goes through.
			inOrder(s.type("join Alice", "join Bob", "hit Alice Bob", "Alice /pvp", "hit Alice Bob", "hit Bob Alice", "Bob /pvp", "hit Alice Bob"),
					"Alice velocity set to", "You cannot attack Bob:", "you and Bob both have PVP disabled.", "Alice hits Bob: cancelled",
					"[Alice]  \u00a77Bob has PVP disabled.", "[Bob]  \u00a77you have PVP disabled.", "Bob hits Alice: cancelled", "Alice hits Bob: done");
		}
	}

	@Test
	void sameNpcOrForcedWorldHitsAreNotJudged() throws Exception {
		try (ServerSession s = start("Force PVP Enabled Worlds: [arena]")) {
			// A self-hit and a hit from the forced arena both go through, even though both players
			// have PVP off.
			String out = s.type("join Alice", "join Bob", "hit Alice Alice", "tp Alice arena", "hit Alice Bob", "tp Alice world");
			// Bob gets NPC metadata between type calls, and the next hit on him must also pass
			// unjudged.
			Bukkit.getPlayerExact("Bob").setMetadata("NPC", new FixedMetadataValue(Main.getMain(), true));
			// The output is joined so that one inOrder covers all three hits.
			out += s.type("hit Alice Bob");
			inOrder(out, "Alice hits Alice: done", "Alice hits Bob: done", "Alice hits Bob: done");
			assertFalse(out.contains("cannot attack"), out);
		}
	}

	@Test
	void arrowsAreTheShootersHits() throws Exception {
		// With non-melee messages turned off, a blocked arrow hit must print no "cannot attack"
		// text.
		try (ServerSession s = start("Send PVP Disabled Messages On Non-Melee: false")) {
			String out = s.type("join Alice", "join Bob", "shoot Alice Bob", "Alice /pvp", "Bob /pvp", "shoot Alice Bob");
			// While Bob has PVP off, the arrow is removed and its hit cancelled; with both players
			// on, the hit goes through.
			inOrder(out, "Arrow removed", "Alice's arrow hits Bob: cancelled", "Alice's arrow hits Bob: done");
			assertFalse(out.contains("cannot attack"), out);
		}
	}

	@Test
	void bannedSplashEffectsAreStrippedFromProtectedPlayers() throws Exception {
		try (ServerSession s = start()) {
			// Alice and Carol have PVP on and Bob has it off. Alice's splash reaches Bob and
			// Carol.
			String out = s.type("join Alice", "join Bob", "join Carol", "Alice /pvp", "Carol /pvp", "splash Alice POISON Bob Carol",
					"splash Alice SPEED Bob", "tick 3", "damage Bob POISON", "damage Carol POISON");
			// By tick 3, POISON is taken from Bob, who has PVP off, and his poison damage is
			// cancelled. Carol, who has PVP on, keeps it and takes the damage.
			inOrder(out, "Bob gains POISON", "Carol gains POISON", "Bob gains SPEED", "Bob loses POISON", "tick 3",
					"POISON damage to Bob: cancelled", "POISON damage to Carol: done");
			// SPEED is never removed, so only some effect types are stripped, and Carol is never
			// stripped.
			assertFalse(out.contains("Carol loses") || out.contains("loses SPEED"), out);
		}
	}

	@Test
	void lingeringClouds() throws Exception {
		try (ServerSession s = start()) {
			// The cloud reaches Bob and Carol, and only Bob, who has PVP off, loses POISON.
			String out = s.type("join Alice", "join Bob", "join Carol", "Alice /pvp", "Carol /pvp", "linger Alice POISON", "cloud Bob Carol", "tick 3");
			inOrder(out, "Bob gains POISON", "Carol gains POISON", "Bob loses POISON", "tick 3");
			assertFalse(out.contains("Carol loses"), out);
			// After Alice quits, her new cloud is removed, and Carol loses POISON even though her
			// PVP is on.
			inOrder(s.type("linger Alice POISON", "quit Alice", "cloud Carol", "tick 3"), "Cloud removed", "Carol loses POISON");
		}
	}

	@Test
	void explosionsSparePvpOffPlayers() throws Exception {
		try (ServerSession s = start()) {
			// Bob has PVP on and Alice has it off, so both explosion causes are cancelled for
			// Alice and go through for Bob.
			inOrder(s.type("join Alice", "join Bob", "Bob /pvp", "damage Alice ENTITY_EXPLOSION", "damage Alice BLOCK_EXPLOSION", "damage Bob BLOCK_EXPLOSION"),
					"ENTITY_EXPLOSION damage to Alice: cancelled", "BLOCK_EXPLOSION damage to Alice: cancelled", "BLOCK_EXPLOSION damage to Bob: done");
		}
	}

	@Test
	void tamedPets() throws Exception {
		try (ServerSession s = start()) {
			// Rex is Alice's wolf and Fido is Bob's. A pet is judged by its owner's state, so Bob
			// is refused with Alice's name. Rex's hit and target on Bob are cancelled, and the
			// wolves that tried are moved. Once Alice is offline, hitting Rex is refused as the
			// owner being offline, and Rex is made to sit.
			inOrder(s.type("join Alice", "join Bob", "Bob /pvp", "tame Alice Rex", "tame Bob Fido", "hit Bob Rex", "hit Rex Bob", "target Rex Bob",
					"hit Fido Rex", "quit Alice", "hit Bob Rex", "target Rex Bob"),
					"You cannot attack Alice:", "Bob hits Rex: cancelled", "Rex is now at world", "Rex hits Bob: cancelled", "Rex targets Bob: cancelled",
					"Fido is now at", "Fido hits Rex: cancelled", "owner of this animal is offline", "Bob hits Rex: cancelled", "Rex sits down",
					"Rex targets Bob: cancelled");
		}
	}

	@Test
	void burningArrowsNeedBothPlayersPvpOn() throws Exception {
		try (ServerSession s = start()) {
			// Bob has PVP off, so Alice's fire arrows cannot burn Bob or his wolf Rex. Once Bob
			// turns PVP on, Bob burns.
			inOrder(s.type("join Alice", "join Bob", "tame Bob Rex", "Alice /pvp", "shoot Alice Bob fire", "shoot Alice Rex fire", "Bob /pvp",
					"shoot Alice Bob fire"), "Bob catches fire: cancelled", "You cannot attack Bob:", "Rex catches fire: cancelled",
					"Bob catches fire: done");
		}
	}

	@Test
	void arrivingInAForcedPvpWorldTellsThePlayer() throws Exception {
		try (ServerSession s = start("Force PVP Enabled Worlds: [arena]")) {
			// The world message is expected before the "now at" line, so it is sent during the
			// teleport.
			inOrder(s.type("join Alice", "tp Alice arena"), "[Alice]  \u00a7cPVP is always on in this world", "Alice is now at arena");
		}
	}

	@Test
	void quitForgetsThePlayer() throws Exception {
		try (ServerSession s = start("Enable Persistent Pvp State: false")) {
			// With persistence off, Alice's rejoin resets her to off, so on reports PVP enabled
			// again. After a second rejoin, the poison that Bob splashed on her is expected to
			// hurt her.
			inOrder(s.type("join Alice", "join Bob", "Bob /pvp", "Alice /pvp", "quit Alice", "join Alice", "Alice /pvp on", "Alice /pvp off",
					"splash Bob POISON Alice", "quit Alice", "join Alice", "damage Alice POISON"),
					"Alice left the game", "[Alice]  \u00a7cPVP enabled.", "PVP disabled.", "Alice gains POISON", "POISON damage to Alice: done");
		}
	}

	@Test
	void apiSharesStateWithTheCommandAndListeners() throws Exception {
		try (ServerSession s = start()) {
			s.type("join Alice", "join Bob");
			Player alice = Bukkit.getPlayerExact("Alice"), bob = Bukkit.getPlayerExact("Bob");
			TogglePvpAPI api = TogglePvpAPI.getInstance();
			// The API sets the same state the command reads, so Alice's on reports already
			// enabled.
			api.setPvp(true, alice);
			inOrder(s.type("Alice /pvp on", "Bob /pvp on"), "already enabled.", "PVP enabled.");
			// The sort by name makes the check independent of the order of the returned
			// collection.
			assertEquals(List.of(alice, bob), api.getEnabledPlayers().stream().sorted((a, b) -> a.getName().compareTo(b.getName())).toList());
			// Turning Bob off through the API is seen by both the command and the hit listener.
			api.setPvp(false, bob);
			inOrder(s.type("Bob /pvp off", "hit Alice Bob"), "already disabled.", "Bob has PVP disabled.");
			// The asserted bounds (over 14000 ms, shown as 14.00 or 15.00) match 5000 plus the
			// 10000 ms default delay, read a moment later.
			api.setToggleTimeMilis(5000, alice);
			// The map holds an end time in epoch milliseconds, still in the future, so toggling is
			// refused.
			assertTrue(api.getToggleTimeMap().get(alice) > System.currentTimeMillis() && !api.timeCanToggle(alice));
			assertTrue(api.getRemainingToggleTimeMilis(alice) > 14000 && api.getFormattedRemainingTime(alice).matches("1[45]\\.00"));
			// The default config's delay comes back as 10000 ms.
			assertEquals(10000, api.getDelayMilis());
			// The cooldown set through the API also blocks the command, which shows about 14 or 15
			// seconds left.
			inOrder(s.type("Alice /pvp off"), "in combat!", "again in 1");
		}
	}
}
