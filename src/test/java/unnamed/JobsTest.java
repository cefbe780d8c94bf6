/*
 * Plays each feature end to end in a fresh headless game per test. Tests move between screens by
 * pressing keys and waiting for screen numbers, and they force slow outcomes by writing fields
 * such as health, timer or knockdowns. Private helpers chain into longer paths: fight reaches the
 * first round from the menu and knockOut ends it. The career and options tests start a second game
 * with keepRecords, so they can check what the first game saved. The After hook stops the game
 * thread whether or not the test passed.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static unnamed.HeadlessGame.*;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/* One test for each job, through the running game. */
public class JobsTest
{
	/**
	 * Indexed by bag number, so sequence values and bagState positions from 0 to 7 pick the key to
	 * press.
	 */
	private static final int[] BAG_KEYS = { 49, 50, 51, 52, 54, 55, 48, 57 };

	private HeadlessGame game;

	@After
	public void stopGame()
	{
		// game is still null when start itself threw, because JUnit makes a new instance for each
		// test.
		if (game != null)
			game.stop();
	}

	/**
	 * Reads a field of any numeric type, such as a byte, as an int.
	 */
	private int number(Object target, String name)
	{
		return ((Number) field(target, name)).intValue();
	}

	private int number(String name)
	{
		return ((Number) game.get(name)).intValue();
	}

	private Object opponent()
	{
		return game.get("opponent");
	}

	private int rankOfPlayer() throws Exception
	{
		// ranking holds fighter indices by rank position, and fighter 0 is treated as the player,
		// so the index holding 0 is the player's rank, or -1 if 0 is absent.
		int[] ranking = (int[]) game.fighterStatic("ranking");
		for (int i = 0; i < ranking.length; i++)
			if (ranking[i] == 0)
				return i;
		return -1;
	}

	private boolean locked(int fighter) throws Exception
	{
		return ((boolean[]) game.fighterStatic("locked"))[fighter];
	}

	private void waitForScroll() throws Exception
	{
		// The menu scroll is over once scrollOffset is back to 0; the extra 150 ms gives the game
		// time before the next key.
		game.waitFor("the scroll", () -> number(game.canvas, "scrollOffset") == 0);
		Thread.sleep(150);
	}

	/* Exhibition against a fighter, from the main menu to the first round. */
	private void fight(int side) throws Exception
	{
		game.chooseTo(0, 4);
		waitForScroll();
		// Set only after the scroll ends, so the scroll does not overwrite the chosen side.
		game.set("selection", side);
		game.pressTo(FIRE, 8);
		game.skipTo(9);
	}

	/* Stands the opponent in front of the player and jabs until a jab lands. */
	private void landJab() throws Exception
	{
		Object player = game.get("player");
		for (int i = 0; i < 20; i++)
		{
			// The opponent is moved on every try, to the player's x and 15 below the player's y,
			// so he stays in jab range whatever he has done since.
			Object at = field(player, "position");
			Object to = field(opponent(), "position");
			setField(to, "x", number(at, "x"));
			setField(to, "y", number(at, "y") - 15);
			int health = number(opponent(), "health");
			game.press(49);
			// Waits up to ten 50 ms ticks for health to drop, and the outer loop allows 20 jabs in
			// all.
			for (int t = 0; t < 10 && number(opponent(), "health") == health; t++)
				Thread.sleep(50);
			if (number(opponent(), "health") < health)
				return;
		}
		throw new AssertionError("no jab landed");
	}

	/* Knocks the opponent down for the third time and counts him out. */
	private void knockOut() throws Exception
	{
		// With two knockdowns already and 1 health left, the next jab that lands makes the third
		// knockdown.
		setField(opponent(), "knockdowns", 2);
		setField(opponent(), "health", 1);
		landJab();
		game.waitForScreen(23);
		// countdown is pushed to 13 so the test does not wait out the whole count before screen
		// 10.
		game.set("countdown", 13);
		game.waitForScreen(10);
		assertEquals(65, number("resultMessage"));
		assertEquals(0, number("winnerIndex"));
	}

	/* From the career ladder, picks the fighter ranked just above, to the pre-fight choice. */
	private void pickAbove() throws Exception
	{
		game.chooseTo(1, 5);
		waitForScroll();
		// On the ladder, UP moves the selection one rank higher.
		game.press(UP);
		waitForScroll();
		game.pressTo(FIRE, 6);
	}

	private void challengeAbove() throws Exception
	{
		pickAbove();
		// On screen 6, RIGHT then FIRE goes to the fight on screen 8, while FIRE alone goes to
		// training on screen 21.
		game.press(RIGHT);
		game.pressTo(FIRE, 8);
		game.skipTo(9);
	}

	private int records(String store) throws Exception
	{
		// With create set to true, a store the game never saved opens empty and counts 0.
		RecordStore records = RecordStore.openRecordStore(store, true);
		int count = records.getNumRecords();
		records.closeRecordStore();
		return count;
	}

	@Test
	public void startShowsIntroLoadingTitleAndMenu() throws Exception
	{
		game = start(false);
		assertEquals(0, game.screen());
		// Loading can finish before the first poll, so screen 1 is accepted as well as 17.
		game.waitFor("loading", () -> game.screen() == 17 || game.screen() == 1);
		game.waitForScreen(1);
		game.waitFor("CONTINUE", () -> "CONTINUE".equals(game.text(number("softKeyRight"))));
		game.skipTo(2);
		assertEquals("EXHIBITION", game.text(((int[]) game.get("fightMenu"))[0]));
	}

	@Test
	public void exhibitionIsFoughtOverItsRoundsAndWonOnPoints() throws Exception
	{
		game = toMenu(false);
		game.pressTo(FIRE, 4);
		waitForScroll();
		// LEFT from the first entry wraps to selection 9, a locked fighter, so the fire press
		// after it must leave the game on screen 4.
		game.press(LEFT);
		waitForScroll();
		assertEquals(9, number("selection"));
		game.press(FIRE);
		Thread.sleep(300);
		assertEquals("a locked fighter cannot be chosen", 4, game.screen());
		game.press(RIGHT);
		waitForScroll();
		game.pressTo(FIRE, 8);
		assertEquals(1, number(opponent(), "side"));
		game.skipTo(9);
		landJab();
		for (int round = 1; round <= 3; round++)
		{
			game.waitForScreen(9);
			// A balance of 74 and timer -2 end each round at once with the player well ahead;
			// after three rounds the result is 66, a win on points.
			game.set("punchBalance", 74);
			game.set("timer", -2);
			game.waitForScreen(10);
			assertEquals(round, number("roundIndex"));
			if (round < 3)
				game.press(FIRE);
		}
		assertEquals(66, number("resultMessage"));
		// replaceHashes puts the name in place of each # in text 66.
		assertEquals("TYSON WINS ON POINTS", ResourceLoader.replaceHashes(game.text(66), "TYSON"));
		assertEquals(0, number("winnerIndex"));
		game.skipTo(2);
	}

	@Test
	public void knockdownsAreCountedAndTheThirdIsAKnockout() throws Exception
	{
		game = toMenu(false);
		fight(1);
		setField(opponent(), "health", 1);
		landJab();
		game.waitForScreen(23);
		assertEquals(13, number(opponent(), "state"));
		assertEquals(1, number(opponent(), "knockdowns"));
		game.waitForScreen(24);
		game.waitForScreen(9);
		// He gets up with health left, so play resumes on screen 9 before knockOut finishes him.
		assertTrue(number(opponent(), "health") > 0);
		knockOut();
	}

	@Test
	public void pauseMenuResumesTogglesAndForfeits() throws Exception
	{
		game = toMenu(false);
		fight(1);
		// On pause screen 20, item 0 resumes to screen 9, items 1 and 2 turn music and sound off
		// and stay on the menu, and item 3 forfeits to screen 16.
		game.pressTo(SOFT_RIGHT, 20);
		game.chooseTo(0, 9);
		game.pressTo(SOFT_RIGHT, 20);
		game.choose(1);
		assertEquals(0, number("musicOn"));
		game.choose(2);
		assertEquals(0, number("soundOn"));
		game.chooseTo(3, 16);
		game.pressTo(SOFT_RIGHT, 25);
		game.pressTo(FIRE, 2);
	}

	@Test
	public void careerWinPromotesUnlocksAndIsSaved() throws Exception
	{
		game = toMenu(false);
		// A fresh game ranks the player 3rd with fighter 4 locked, so challengeAbove meets fighter
		// 4.
		assertEquals(3, rankOfPlayer());
		assertTrue(locked(4));
		challengeAbove();
		assertEquals(4, number(opponent(), "side"));
		knockOut();
		game.pressTo(FIRE, 26);
		assertFalse(locked(4));
		assertEquals(4, rankOfPlayer());
		game.pressTo(FIRE, 31);
		game.pressTo(FIRE, 5);
		// Stopped before the second start, which reuses the record stores to check that the win
		// was saved.
		game.stop();

		game = toMenu(true);
		assertEquals(4, rankOfPlayer());
		assertFalse(locked(4));
		int[] ranking = (int[]) game.fighterStatic("ranking");
		// Puts the player at position 8, one below the top at 9, so the next win makes him top and
		// leads to screen 15 instead of 31.
		ranking[4] = 8;
		ranking[8] = 0;
		challengeAbove();
		knockOut();
		game.pressTo(FIRE, 26);
		game.pressTo(FIRE, 15);
		assertEquals(9, rankOfPlayer());
	}

	@Test
	public void careerChallengesAndResetRestoreTheRoster() throws Exception
	{
		game = toMenu(false);
		// With fightsSinceChallenge at 3, the career item opens challenge screen 28 instead of the
		// ladder.
		game.set("fightsSinceChallenge", 3);
		game.chooseTo(1, 28);
		int challenger = number("selectedFighter");
		game.pressTo(SOFT_RIGHT, 6);
		assertEquals(challenger, number(opponent(), "side"));
		for (int decline = 1; decline <= 2; decline++)
		{
			// SOFT_LEFT declines the challenge, and the game may land on the menu or the ladder;
			// both paths re-enter the challenge for the next decline.
			game.press(SOFT_LEFT);
			game.waitFor("the menu", () -> game.screen() == 2 || game.screen() == 5);
			if (game.screen() == 5)
				game.pressTo(SOFT_LEFT, 2);
			game.set("fightsSinceChallenge", 3);
			game.chooseTo(1, 28);
			game.pressTo(SOFT_LEFT, 5);
		}
		assertEquals("two declines drop a rank", 2, rankOfPlayer());
		game.pressTo(SOFT_LEFT, 2);
		int[] ranking = (int[]) game.fighterStatic("ranking");
		// Swaps the player into position 0, the lowest, where the ladder lists all ten entries.
		ranking[2] = ranking[0];
		ranking[0] = 0;
		game.set("fightsSinceChallenge", 3);
		game.chooseTo(1, 5);
		assertEquals("the lowest ranked gets the ladder", 10, number("itemCount"));
		game.pressTo(SOFT_LEFT, 2);
		game.chooseTo(2, 3);
		// Options item 3 opens reset screen 34; SOFT_RIGHT confirms, after which ranking must
		// match order again.
		game.chooseTo(3, 34);
		game.pressTo(SOFT_RIGHT, 2);
		assertArrayEquals((int[]) game.fighterStatic("order"), (int[]) game.fighterStatic("ranking"));
	}

	@Test
	public void trainingRaisesStatsThenStartsTheCareerFight() throws Exception
	{
		game = toMenu(false);
		int[][] stats = game.stats();
		pickAbove();
		game.pressTo(FIRE, 21);
		game.pressTo(SOFT_RIGHT, 11);
		game.press(FIRE);
		game.waitFor("the player's turn", () -> number("trainState") == 4);
		int[] sequence = (int[]) game.get("sequence");
		for (int i = 0; i < 3; i++)
		{
			game.press(BAG_KEYS[sequence[i]]);
			// Both gloves are back at -1 before the next bag is pressed, so each press is taken as
			// a separate hit.
			game.waitFor("the gloves", () -> number(game.canvas, "leftBag") == -1 && number(game.canvas, "rightBag") == -1);
		}
		assertEquals("the sequence grows", 4, number("sequenceTarget"));
		game.waitFor("the replay", () -> number("trainState") == 2);
		// Moving sequenceIndex to 4 cuts the replay short.
		game.set("sequenceIndex", 4);
		game.waitFor("the player's turn", () -> number("trainState") == 4);
		int power = stats[0][1];
		// (s + 1) % 8 never equals s, so this key is always the wrong bag.
		game.press(BAG_KEYS[(sequence[0] + 1) % 8]);
		game.waitFor("wrong bag", () -> number("trainState") == 6);
		game.press(FIRE);
		game.waitFor("stage 2", () -> number("trainState") == 1);
		// Reaching stage 2 has raised power by exactly 2.
		assertEquals(power + 2, stats[0][1]);
		game.press(FIRE);
		byte[] bags = (byte[]) game.get("bagState");
		while (number("trainScore") == 0)
		{
			// new String turns each byte into a char, so indexOf(1) finds the first bag whose
			// state is 1; the loop hits lit bags until trainScore counts one.
			game.waitFor("a lit bag", () -> new String(bags).indexOf(1) >= 0);
			game.press(BAG_KEYS[new String(bags).indexOf(1)]);
			game.waitFor("the gloves", () -> number(game.canvas, "leftBag") == -1 && number(game.canvas, "rightBag") == -1);
		}
		int speed = stats[0][2];
		// timer 0 ends the stage, and the speed stat rises on the way to screen 12.
		game.set("timer", 0);
		game.waitFor("time up", () -> number("trainState") == 7);
		game.pressTo(FIRE, 12);
		assertTrue(stats[0][2] > speed);
		game.pressTo(SOFT_RIGHT, 9);
		int total = stats[0][0] + stats[0][1] + stats[0][2];
		// timer -2 ends the sparring at once; screen 13 must show a higher sum of the three stats.
		game.set("timer", -2);
		game.waitForScreen(13);
		assertTrue("sparring awards stats", stats[0][0] + stats[0][1] + stats[0][2] > total);
		power = stats[0][1];
		game.press(RIGHT);
		game.pressTo(FIRE, 30);
		game.waitFor("the skill", () -> number("stepCounter") == 0);
		// The skill on screen 30 adds 15 power, capped at 100, so for example 90 becomes 100.
		assertEquals(Math.min(100, power + 15), stats[0][1]);
		game.pressTo(FIRE, 8);
		assertEquals(4, number(opponent(), "side"));
		game.skipTo(9);
	}

	@Test
	public void optionsCycleAndAreReadBackAtTheNextStart() throws Exception
	{
		game = toMenu(false);
		game.chooseTo(2, 3);
		// From 12, the next choice cycles roundCount to 3 and a second choice to 4, which is the
		// value the next start must read back; from 90, roundSeconds cycles to 20.
		game.set("roundCount", (byte) 12);
		game.choose(1);
		assertEquals(3, number("roundCount"));
		game.choose(1);
		game.set("roundSeconds", (byte) 90);
		game.choose(2);
		assertEquals(20, number("roundSeconds"));
		// Item 0 opens sound screen 35, where items 0 and 1 turn music and sound off.
		game.chooseTo(0, 35);
		game.choose(0);
		game.choose(1);
		game.pressTo(SOFT_LEFT, 3);
		game.pressTo(SOFT_LEFT, 2);
		game.stop();

		// The settings are read at start, so there is no need to go on to the menu.
		game = start(true);
		assertEquals(4, number("roundCount"));
		assertEquals(20, number("roundSeconds"));
		assertEquals(0, number("musicOn"));
		assertEquals(0, number("soundOn"));
	}

	@Test
	public void helpProfilesAndAboutOpenAndPage() throws Exception
	{
		game = toMenu(false);
		game.chooseTo(3, 18);
		game.press(RIGHT);
		assertEquals(1, number("selection"));
		// Two LEFT presses from 1 stop at 0, because the help pages do not wrap.
		game.pressAll(LEFT, LEFT);
		assertEquals("help does not wrap", 0, number("selection"));
		game.pressTo(SOFT_LEFT, 2);
		game.chooseTo(2, 3);
		game.chooseTo(4, 19);
		game.press(FIRE);
		game.waitFor("the next profile", () -> number("selection") == 1);
		game.pressTo(SOFT_LEFT, 3);
		game.pressTo(SOFT_LEFT, 2);
		game.chooseTo(4, 32);
		// Text 120 carries the version that start wrote into the JAD.
		assertEquals("VERSION " + VERSION, game.text(120));
	}

	@Test
	public void exitAsksThenSavesAndEndsTheMidlet() throws Exception
	{
		game = toMenu(false);
		// SOFT_LEFT on the menu asks on screen 16, and SOFT_LEFT there cancels; SOFT_RIGHT
		// confirms, saves and ends the MIDlet.
		game.pressTo(SOFT_LEFT, 16);
		game.pressTo(SOFT_LEFT, 2);
		game.pressTo(SOFT_LEFT, 16);
		game.press(SOFT_RIGHT);
		game.waitFor("the MIDlet to end", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != game.midlet);
		assertEquals(1, records("tysonset"));
	}

	@Test
	public void interruptionPausesAndResumesWhereItLeft() throws Exception
	{
		game = toMenu(false);
		game.chooseTo(2, 3);
		// hideNotify, as when the phone interrupts the game, switches to screen 33; SOFT_RIGHT
		// then returns to screen 3 where play was left.
		call(game.canvas, "hideNotify");
		assertEquals(33, game.screen());
		game.pressTo(SOFT_RIGHT, 3);
		game.pressTo(SOFT_LEFT, 2);
	}

	@Test
	public void unlockCodeUnlocksEveryoneAndStopsCareerSaving() throws Exception
	{
		game = toMenu(false);
		// Keyed in on the main menu, this code sets cheatUnlocked, and entering the career
		// afterwards must write no record to tysongame.
		game.pressAll(55, 56, 54, 49);
		assertEquals(Boolean.TRUE, game.get("cheatUnlocked"));
		for (boolean locked : (boolean[]) game.fighterStatic("locked"))
			assertFalse(locked);
		game.chooseTo(1, 5);
		assertEquals(0, records("tysongame"));
	}

	@Test
	public void flurryAtAStunnedOpponentLandsRepeatedly() throws Exception
	{
		game = toMenu(false);
		fight(1);
		landJab();
		// Forces state 17, then counts health drops over about two seconds of 20 ms samples while
		// one fire press runs the flurry.
		call(opponent(), "setState", (byte) 17);
		int health = number(opponent(), "health");
		int hits = 0;
		game.press(FIRE);
		for (int t = 0; t < 100; t++)
		{
			int now = number(opponent(), "health");
			if (now < health)
				hits++;
			health = now;
			Thread.sleep(20);
		}
		assertTrue("flurry hits: " + hits, hits > 1);
	}
}
