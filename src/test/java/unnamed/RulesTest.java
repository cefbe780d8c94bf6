/*
 * Checks the game rules on one game started for the whole class and left on its main menu. Each
 * test calls a method on the canvas, a fighter or a static class by reflection, then reads fields
 * back. Tests that change shared statics such as the stats table, ranking or settings put them
 * back, so later tests still see the starting values. hit and score write the inputs that takeHit
 * and endRound read, so each call starts from a known state.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static unnamed.HeadlessGame.*;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/* The rules the jobs rest on, called in the running game while it waits on its main menu. */
public class RulesTest
{
	/**
	 * Shared by every test, and JUnit does not fix the order the tests run in.
	 */
	private static HeadlessGame game;
	private static Class<?> canvasType;

	@BeforeClass
	public static void startGame() throws Exception
	{
		game = toMenu(false);
		// Static methods such as adjustStat, saveGame and loadSettings are called on this class.
		canvasType = game.canvas.getClass();
	}

	@AfterClass
	public static void stopGame()
	{
		game.stop();
	}

	private static int number(Object target, String name)
	{
		return ((Number) field(target, name)).intValue();
	}

	/* The damage one hit does to a fighter standing in a state, and the state it leaves him in. */
	private static int[] hit(int state, int type, int power, int level)
	{
		try
		{
			Object fighter = game.get("opponent");
			setField(fighter, "state", (byte) state);
			// Health starts at 1000, so the damage is 1000 minus whatever health remains.
			setField(fighter, "health", 1000);
			call(fighter, "takeHit", type, power, level);
			return new int[] { 1000 - number(fighter, "health"), number(fighter, "state") };
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	@Test
	public void takeHitScalesDamageAndPicksTheReaction() throws Exception
	{
		// Type 0 at power 10 gives the minimum of 30, and type 1 at power 64 gives 100. Level 2
		// adds 30 to type 0 at power 64, giving 130.
		assertArrayEquals("the minimum, and a jab's reaction", new int[] { 30, 11 }, hit(2, 0, 10, 0));
		assertArrayEquals("power x the attacker's punch stat / 32", new int[] { 100, 10 }, hit(2, 1, 64, 0));
		assertArrayEquals("caught throwing a hook", new int[] { 200, 9 }, hit(3, 2, 64, 0));
		assertArrayEquals("the attacker's level adds 15 a level", new int[] { 130, 11 }, hit(2, 0, 64, 2));
		assertArrayEquals("no reaction while stunned", new int[] { 30, 17 }, hit(17, 0, 10, 0));
	}

	@Test
	public void attackReturnsToTheGuardAfterItsLastFrame() throws Exception
	{
		Object fighter = game.get("opponent");
		setField(fighter, "energy", 0);
		call(fighter, "setState", (byte) 6);
		// After three updates, state 6 still holds at frame 3; the fourth update returns the
		// fighter to state 2.
		for (int i = 0; i < 3; i++)
			call(fighter, "updateFrame");
		assertEquals(6, number(fighter, "state"));
		assertEquals(3, number(fighter, "frame"));
		call(fighter, "updateFrame");
		assertEquals(2, number(fighter, "state"));
	}

	@Test
	public void levelIsTheSpeedStatOverTenBetweenTwoAndSeven() throws Exception
	{
		Object fighter = game.get("player");
		int[] stats = game.stats()[0];
		int speed = stats[2];
		// Speed 45 gives 4, while 15 is raised to 2 and 100 is cut to 7.
		int[] expected = { 2, 2, 4, 7 };
		int[] given = { 0, 15, 45, 100 };
		for (int i = 0; i < given.length; i++)
		{
			stats[2] = given[i];
			assertEquals(expected[i], call(fighter, "getLevel"));
		}
		stats[2] = speed;
	}

	@Test
	public void flurryLengthGrowsWithEnergyFromFiveToEightMoves() throws Exception
	{
		Object fighter = game.get("player");
		byte[][] sequences = (byte[][]) game.fighterStatic("frameSequences");
		int[] energies = { 0, 65, 100 };
		// Each move is four entries of sequence 16, so 20, 28 and 32 entries are 5, 7 and 8 moves.
		int[] lengths = { 20, 28, 32 };
		for (int i = 0; i < energies.length; i++)
		{
			setField(fighter, "energy", energies[i]);
			call(fighter, "buildFrameTable");
			assertEquals(lengths[i], sequences[16].length);
		}
	}

	@Test
	public void atan2CoversEveryOctant() throws Exception
	{
		Class<?> trig = game.type("Trig");
		int[][] points = { { 10, 3 }, { 3, 10 }, { -3, 10 }, { -10, 3 }, { -10, -3 }, { -3, -10 }, { 3, -10 }, { 10, -3 }, { 10, 10 } };
		for (int[] p : points)
		{
			double degrees = Math.toDegrees(Math.atan2(p[1], p[0]));
			// The angle is in 1/256 degree over 0 to 360, so (10,10) gives 45 × 256 = 11520; 80
			// units, about a third of a degree, is the tolerance.
			int expected = (int) Math.round((degrees < 0 ? degrees + 360 : degrees) * 256);
			int angle = (Integer) call(trig, "atan2", p[0], p[1]);
			assertEquals(p[0] + "," + p[1], expected, angle, 80);
		}
		// The origin has no direction and gives 0.
		assertEquals(0, call(trig, "atan2", 0, 0));
	}

	@Test
	public void fontsMeasureAndWrapText() throws Exception
	{
		Object small = game.get("smallFont");
		Object large = game.get("largeFont");
		// A small letter is 6 wide and a space 3, so "AB C" is 21.
		assertEquals("a space is half a cell", 6 + 6 + 3 + 6, call(small, "stringWidth", "AB C"));
		assertEquals("the large font spaces its letters", 12 + 12, call(large, "stringWidth", "AB"));
		// The return value is the height of the text: 7 for one line and 8 more for each further
		// line, so three lines in a width of 70 give 23.
		assertEquals("one line", 7, call(small, "drawWrapped", null, 0, 0, "ONE TWO", 70, false));
		assertEquals("three lines", 2 * 8 + 7, call(small, "drawWrapped", null, 0, 0, "ONE TWO THREE FOUR", 70, false));
	}

	@Test
	public void textsTakeTheirNumbers() throws Exception
	{
		assertEquals("PAGE 2 OF 10", ResourceLoader.substitute("PAGE # OF #", 2, 10));
		// The -1 number and its # are dropped, while 5 fills the second mark.
		assertEquals("a missing number drops its mark", "5-", ResourceLoader.substitute("#-#", -1, 5));
		assertEquals("TYSON AND TYSON", ResourceLoader.replaceHashes("# AND #", "TYSON"));
	}

	@Test
	public void everyOpponentsSheetsAreAssembledFromTheSpg() throws Exception
	{
		Class<?> fighter = game.type("Fighter");
		for (int set = 0; set < 9; set++)
		{
			call(fighter, "loadSprites", set);
			// Each sheet is read from entry 1 of its array after every set is loaded.
			Image sprites = (Image) field(((Object[]) field(fighter, "sprites"))[1], "image");
			Image falls = (Image) field(((Object[]) field(fighter, "fallSprites"))[1], "image");
			assertEquals("set " + set, 256, sprites.getWidth());
			assertEquals(288, sprites.getHeight());
			assertEquals(192, falls.getWidth());
			assertEquals(64, falls.getHeight());
		}
	}

	@Test
	public void statsStayBetweenTenAndHundred() throws Exception
	{
		int[] stats = game.stats()[0];
		int stamina = stats[0];
		// Pushed 500 either way, the stat is clamped to 100 and then to 10.
		call(canvasType, "adjustStat", (byte) 0, 500);
		assertEquals(100, stats[0]);
		call(canvasType, "adjustStat", (byte) 0, -500);
		assertEquals(10, stats[0]);
		stats[0] = stamina;
	}

	/* One last round, scored from its knockdowns (0 the player down, 1 the opponent) and the punch balance. */
	private static void score(int balance, int... knockdowns) throws Exception
	{
		game.set("sparring", false);
		game.set("careerMode", false);
		game.set("playerWonRound", false);
		game.set("opponentWonRound", false);
		game.set("roundCount", (byte) 1);
		game.set("roundIndex", 0);
		// Both scores start at 10, so a lost point shows up as 9.
		game.set("roundScores", new int[][] { { 10 }, { 10 } });
		game.set("punchBalance", balance);
		byte[] outcome = (byte[]) game.get("roundOutcome");
		// Positions past the given knockdowns are set to -1, meaning no knockdown.
		for (int i = 0; i < outcome.length; i++)
			outcome[i] = (byte) (i < knockdowns.length ? knockdowns[i] : -1);
		call(game.canvas, "endRound");
	}

	@Test
	public void roundsAreScoredFromKnockdownsAndThePunchBalance() throws Exception
	{
		setField(game.get("opponent"), "side", 5);
		// A balance of 30 wins the round for the player, -30 gives it to side 5, and 20 is scored
		// a draw, result 67.
		score(30);
		assertEquals("the player out-punched him", 0, game.get("winnerIndex"));
		assertEquals(66, game.get("resultMessage"));
		score(-30);
		assertEquals(5, game.get("winnerIndex"));
		score(20);
		assertEquals("a balance of 20 scores nothing", 67, game.get("resultMessage"));
		score(30, 0, 0, 1);
		assertArrayEquals("two knockdowns against one cost a point", new int[] { 9 }, ((int[][]) game.get("roundScores"))[0]);
		assertEquals(67, game.get("resultMessage"));
		// Three knockdowns on the player end the fight as a knockout, won by side 5.
		setField(game.get("player"), "knockdowns", 3);
		score(30);
		assertEquals("three knockdowns end it", 65, game.get("resultMessage"));
		assertEquals(5, game.get("winnerIndex"));
		// Returns to the main menu, where the other tests expect the game to wait.
		game.skipTo(2);
	}

	@Test
	public void savedRecordsReadBackFieldByField() throws Exception
	{
		int[][] stats = game.stats();
		int[] ranking = (int[]) game.fighterStatic("ranking");
		boolean[] locked = (boolean[]) game.fighterStatic("locked");
		int[][] savedStats = { { 100, 10, 55 }, { 7, 99, 100 } };
		int[] savedRanking = { 9, 2, 3, 4, 5, 6, 7, 8, 0, 1 };
		boolean[] savedLocked = { false, true, false, true, false, true, false, true, false, true };
		stats[0] = savedStats[0].clone();
		stats[9] = savedStats[1].clone();
		System.arraycopy(savedRanking, 0, ranking, 0, 10);
		System.arraycopy(savedLocked, 0, locked, 0, 10);
		// Saves, scrambles each array, then loads with false; every array must read back as it was
		// saved.
		call(canvasType, "saveGame");
		stats[0][0] = stats[9][2] = ranking[0] = 1;
		locked[1] = false;
		call(canvasType, "loadGame", false);
		assertArrayEquals(savedStats[0], stats[0]);
		assertArrayEquals(savedStats[1], stats[9]);
		assertArrayEquals(savedRanking, ranking);
		for (int i = 0; i < 10; i++)
			assertEquals(savedLocked[i], locked[i]);

		game.set("musicOn", 0);
		game.set("soundOn", 1);
		game.set("roundCount", (byte) 12);
		game.set("roundSeconds", (byte) 90);
		// The same round trip for the settings: saved, overwritten, then loaded back.
		call(canvasType, "saveSettings");
		game.set("musicOn", 1);
		game.set("soundOn", 0);
		game.set("roundCount", (byte) 3);
		game.set("roundSeconds", (byte) 20);
		call(canvasType, "loadSettings");
		assertEquals(0, game.get("musicOn"));
		assertEquals(1, game.get("soundOn"));
		assertEquals((byte) 12, game.get("roundCount"));
		assertEquals((byte) 90, game.get("roundSeconds"));
		// Brings back the starting roster so later tests do not see the saved ranking.
		call(canvasType, "restoreRoster");
	}
}
