/*
 * Runs a boxing game on a MIDP canvas as a state machine keyed by the byte screen_. run() ticks
 * about every 66 ms. Each tick calls updateState to advance the current screen and then requests a
 * repaint, which paint() draws for that same screen. setScreen is the one place screens change,
 * and it resets menu state and soft-key labels each time. Fights combine keypad input, an opponent
 * state machine, hit checks and ten-point round scoring, while the bag-training screens run a
 * memory game and a reaction game that adjust the player's row of Fighter.statsTable. Settings and
 * career progress persist as fixed-width digit strings in two record stores, and almost all state
 * is static.
 */
package unnamed;

import MikeTysonBoxing.MikeTysonBoxing2;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The keyState bits tested throughout are 1 up, 2 down, 4 left, 8 right, 16 fire, 256 left soft
 * key and 512 right soft key, as the movement, menu and soft-key checks below read them.
 */
public final class TysonCanvas extends GameScreen
{

	/**
	 * Keeps the midlet in a static field so static helpers such as showLoading can reach its
	 * canvas; no assets load until loadAssets runs.
	 */
	public TysonCanvas(MikeTysonBoxing2 m) 
	{ 
		midlet = m;
	}
	
	/**
	 * Prepares the first screens: the keypad table, the small font, saved settings, intro and
	 * title images and the text table, then starts the intro on screen 0. The heavier fight assets
	 * wait for initGame, which screen 17 triggers.
	 */
	public final void loadAssets()
	{
		// Slot order matters because other methods look keys up by index: slot 0 is the 1 key, 2
		// is 3, 4 is 2, 6 is 4, 7 is 0, 8 is 6, 9 is 7, 10 is 5 and 11 is 9. For example
		// updateBagHits maps keyCodes[7] (the 0 key) to bag 6, and updateFightInput treats
		// keyCodes[10] (the 5 key) as block.
		int[] codes = { Canvas.KEY_NUM1, Canvas.KEY_NUM8, Canvas.KEY_NUM3, Canvas.KEY_STAR,
				Canvas.KEY_NUM2, Canvas.KEY_POUND, Canvas.KEY_NUM4, Canvas.KEY_NUM0, Canvas.KEY_NUM6,
				Canvas.KEY_NUM7, Canvas.KEY_NUM5, Canvas.KEY_NUM9 };
		for (int i = 0; i < codes.length; i++)
			keyCodes[i] = codes[i];

		smallFont = new BitmapFont(7, 7);
		smallFont.font = new Sprite("font7.png");
		smallFont.spacing = 0;
		
		// Settings are read before anything uses musicOn, soundOn, roundCount or roundSeconds; a
		// missing or unreadable record leaves the field defaults in place.
		loadSettings();

		introFrames = new Image[3];
		titleImages = new Image[2];

		// Frames 0 and 1 are the intro sequence; frame 2 survives unloadIntroFrames and serves as
		// the backdrop of the title, portrait-wheel, ladder and loading screens.
		for (int i = 0; i < 3; i++)
			introFrames[i] = ResourceLoader.loadImage("s" + i + ".png");
		for (int i = 0; i < 2; i++)
			titleImages[i] = ResourceLoader.loadImage("t" + i + ".png");

		introFrame = 0;
		fightsSinceChallenge = 0;
		declinedChallenges = 0;
		// Every on-screen label is an index into texts, so the table must be filled before the
		// first paint.
		loadStrings(language);
		// Stamps the shared timer so screen 0's two-second frame delay counts from now.
		resetTimer();
		setScreen((byte)0);
	}

	/**
	 * Runs once, from screen 17, on the update tick. It loads fight and HUD images, builds both
	 * fighters and the ring, starts sound, fills the version into texts[120] and restores the
	 * saved career. Garbage collection before and after the image loads frees heap room.
	 */
	private void initGame()
	{
		System.gc();

		largeFont = new BitmapFont(12, 14);
		// Unlike the small font, the large font takes a companion short array along with its glyph
		// image.
		largeFont.font = new Sprite(ResourceLoader.loadImage("font14.png"), ResourceLoader.loadShortArray("font14.bin"));
		
		poles = ResourceLoader.loadImage("poles.png");
		portraits = ResourceLoader.loadImage("portraits.png");
		statsIcons = ResourceLoader.loadImage("icons_stats.png");
		splat = ResourceLoader.loadImage("splat.png");
		hud1 = ResourceLoader.loadImage("hud1.png");
		hud2 = ResourceLoader.loadImage("hud2.png");
		hudLight = ResourceLoader.loadImage("hud_light.png");
		Fighter.blockImage = ResourceLoader.loadImage("glove_glow.png");
		Fighter.hitEffectImage = ResourceLoader.loadImage("stars.png");
		trainingIcons = ResourceLoader.loadImage("icons_training.png");

		System.gc();

		Trig.init();

		// Side 0 is the player's index in the Fighter tables (names[0], statsTable[0], portrait
		// column 0); opponent.side is set later from a menu or ladder choice.
		player = new Fighter(new Vector2(78, 110), 21);
		player.side = 0;

		opponent = new Fighter(new Vector2(78, 90), 12);

		// Starting pixel corners of the ring; updateCamera replaces all four from cameraPos, angle
		// and ringRadius before they are next drawn.
		ringCorners = new Vector2[4];
		ringCorners[0] = new Vector2(122, 41);
		ringCorners[1] = new Vector2(218, 151);
		ringCorners[2] = new Vector2(53, 214);
		ringCorners[3] = new Vector2(-43, 104);
		// The camera position is kept scaled: 22528 is 88 × 256, 88 being the middle of the
		// 176-pixel-wide screen, and 49152 is 192 × 256.
		cameraPos = new Vector2(22528, 49152);

		// Any failure while creating or loading sound is swallowed, so the game runs silent;
		// playSound and stopMusic check sound for null.
		try
		{
			startSound();
			prepareSound();
		}
		catch (Exception e)
		{
		}

		try
		{
			// If the property lookup throws NullPointerException, appVersion stays as it was and
			// is still passed to replaceHashes.
			appVersion = midlet.getAppProperty("MIDlet-Version");
		}
		catch (NullPointerException npe)
		{
		}

		texts[120] = ResourceLoader.replaceHashes(texts[120], appVersion);
		// Passing false means a saved career, when one exists, overwrites the default locks,
		// ladder and stats.
		loadGame(false);
	}

	/**
	 * Called when a career opponent is chosen. Fighter sprites are unloaded first so the two bag
	 * images fit; startFight, handleLeft and handleSelect reload sprites later through
	 * Fighter.loadSprites.
	 */
	private static void loadPunchbag()
	{
		Fighter.unloadSprites();
		punchbag = ResourceLoader.loadImage("punchbag.png");
		punchbagGloves = ResourceLoader.loadImage("punchbag_gloves.png");
		System.gc();
	}

	/**
	 * Public counterpart of loadPunchbag; drops both bag images and the fighter sprites, then
	 * collects garbage.
	 */
	public static void unloadPunchbag()
	{
		Fighter.unloadSprites();
		punchbag = null;
		punchbagGloves = null;
		System.gc();
	}

	/**
	 * Only frames 0 and 1 are dropped, because frame 2 is still drawn as a backdrop on later
	 * screens.
	 */
	private static void unloadIntroFrames()
	{
		introFrames[0] = null;
		introFrames[1] = null;
		System.gc();
	}

	/**
	 * Sets the flag that makes paint draw the texts[57] box over any screen, then asks the
	 * midlet's canvas to repaint so the box appears at once. hideLoading only clears the flag, so
	 * the box disappears on the next paint.
	 */
	public static void showLoading()
	{
		loading = true;
		midlet.canvas.repaint();
	}

	public static void hideLoading()
	{
		loading = false;
	}

	/**
	 * When the application is hidden, any screen other than the intro (0) and the pause screen
	 * itself moves to pause screen 33. The paused screen's own prevScreen_ must be saved first,
	 * because setScreen(33) overwrites prevScreen_ with the paused screen's number. handleSelect
	 * case 33 returns to that screen and then restores savedPrevScreen.
	 */
	public final void hideNotify()
	{
		if (screen_ != 33 && screen_ > 0)
		{
			savedPrevScreen = prevScreen_;
			setScreen((byte)33);
			stopMusic();
		}
		resetTimer();
	}

	/**
	 * Each pass updates once and requests a repaint only if the previous one has been painted,
	 * since paint clears paintPending at its end. The pass is padded to 66 ms, about 15 updates a
	 * second: an update taking 20 ms sleeps 46 ms, and one taking more than 61 ms only yields.
	 * Exceptions from an update are swallowed so the loop keeps running.
	 */
	public final void run()
	{
		for (;;)
		{
			long l = System.currentTimeMillis();
			try
			{
				updateState();
				if (!paintPending)
				{
					paintPending = true;
					repaint();
				}
			}
			catch (Exception exc)
			{
			}
			int i = 66 - (int)(System.currentTimeMillis() - l);
			if (i < 5)
			{
				Thread.yield();
				continue;
			}
			try
			{
				Thread.sleep(i);
			}
			catch (Exception exc)
			{
			}
		}
	}

	/**
	 * Advances the current screen by one tick: animations, timers and key handling per screen_.
	 * Fights, round boards and training are delegated to their own update methods.
	 */
	private void updateState()
	{
		switch (screen_)
		{
		case 0:
			// Each 2 s or fire press advances a frame. Reaching the last index (2) steps back to
			// frame 1 and moves on to loading screen 17, so only frames 0 and 1 are shown here.
			if (System.currentTimeMillis() - stateStartTime > 2000L || isFirePressed())
			{
				introFrame++;
				if (introFrame >= introFrames.length - 1)
				{
					introFrame--;
					setScreen((byte)17);
				}
				resetTimer();
			}
			break;
		case 1:
			// setScreen(1) starts the offsets at 132 and 66, and easing them by 6 and 3 brings
			// both to 0 after the same 22 ticks. A fire press during the slide snaps it to the
			// end; one after it opens the main menu and frees the intro frames.
			slideOffset = slideOffset > 6 ? slideOffset - 6 : 0;
			slideOffsetY = slideOffsetY > 3 ? slideOffsetY - 3 : 0;
			if (isFirePressed())
			{
				if (slideOffset != 0 || slideOffsetY != 0)
				{
					slideOffset = 0;
					slideOffsetY = 0;
				}
				else
				{
					setScreen((byte)2);
					unloadIntroFrames();
				}
			}
			break;
		case 2:
		case 3:
		case 12:
		case 15:
		case 21:
		case 26:
		case 28:
		case 31:
		case 35:
			// Menu screens drawn over the rotating ring: the angle turns one degree per tick and
			// wraps past 360, and up/down (bits 1 and 2) move through the items.
			angle++;
			if (angle > 360)
				angle = 0;
			updateCamera();
			handleMenuInput(1, 2);
			break;
		case 4:
		{
			// Let the portrait wheel finish scrolling before taking input
			if (scrollOffset != 0)
			{
				if (scrollOffset > 0)
				{
					scrollOffset -= 4;
					if (scrollOffset > 0)
						return;
				}
				else if (scrollOffset < 0)
				{
					scrollOffset += 4;
					if (scrollOffset < 0)
						return;
				}
				// Reached on the step that crosses or touches zero. For example, 40 falls by 4 to
				// exactly 0 after ten ticks, and input resumes on the following tick.
				scrollOffset = 0;
				return;
			}
			// A locked fighter gets right soft-key label 0, which handleMenuInput treats as
			// disabled, so the fighter cannot be picked.
			if (Fighter.locked[selection])
				setSoftKeys(3, 0);
			else
				setSoftKeys(3, 25);
			// Left/right (bits 4 and 8) turn the wheel, and the locked label blinks every 500 ms.
			handleMenuInput(4, 8);
			if (System.currentTimeMillis() - stateStartTime > 500L)
			{
				blink = !blink;
				resetTimer();
			}
			break;
		}
		case 5:
		{
			if (scrollOffset != 0)
			{
				if (scrollOffset > 0)
				{
					scrollOffset -= 4;
					if (scrollOffset > 0)
						return;
				}
				else if (scrollOffset < 0)
				{
					scrollOffset += 4;
					if (scrollOffset < 0)
						return;
				}
				scrollOffset = 0;
				return;
			}
			// k becomes the player's ladder slot. Higher slots are higher ranks (paint shows rank
			// 10 - slot). Select is therefore enabled for every slot below the player and for the
			// one directly above, and disabled on the player's own slot and on slots two or more
			// above.
			int k = 0;
			for (int l = 0; l < Fighter.ranking.length; l++)
				if (Fighter.ranking[l] == 0)
				{
					k = l;
					break;
				}
			if (selection != k && selection <= k + 1)
				setSoftKeys(3, 25);
			else
				setSoftKeys(3, 0);
			if (System.currentTimeMillis() - stateStartTime > 500L)
			{
				blink = !blink;
				resetTimer();
			}
			handleMenuInput(2, 1);
			break;
		}
		case 6:
		case 13:
			// The pre-fight and stat-choice screens blink their highlight every 250 ms and move
			// the selection with left/right.
			if (System.currentTimeMillis() - stateStartTime > 250L)
			{
				blink = !blink;
				resetTimer();
			}
			handleMenuInput(4, 8);
			break;
		case 8:
		case 10:
		case 25:
			updateRoundIntro();
			break;
		case 9:
			updateFight();
			break;
		case 11:
			updateTraining();
			break;
		case 16:
		case 20:
		case 22:
		case 34:
			handleMenuInput(1, 2);
			break;
		case 17:
			// Loading takes two ticks. The first sets loading and requests a repaint so the
			// overlay can show, then runs initGame within the same tick. The next tick clears the
			// flag and opens the title.
			if (!loading)
			{
				repaint();
				loading = true;
				initGame();
			}
			else
			{
				loading = false;
				setScreen((byte)1);
			}
			break;
		case 18:
		case 32:
			angle++;
			if (angle > 360)
				angle = 0;

			// Darkens ring and rope colours by 4 per tick; starting from 0 it stops at -52, the
			// first value not above -50.
			if (tintLevel > -50)
				tintLevel -= 4;
			updateCamera();
			handleMenuInput(4, 8);
			break;
		case 19:
			// Profile carousel, handling only the left soft key and fire rather than
			// handleMenuInput. slidingOut brings the text in by lowering slideOffset 24 a tick
			// from 176 to 0. After 3 s or a fire press, slidingIn pushes the text out to 176, then
			// the next of itemCount profiles, wrapping to 0, slides in.
			if (isLeftPressed() && softKeyLeft != 0)
				setScreen(prevScreen_);
			angle++;
			if (angle > 360)
				angle = 0;
			updateCamera();
			if (slidingOut)
			{
				if (slideOffset > 0)
					slideOffset -= 24;
				else
				{
					slideOffset = 0;
					slidingOut = false;
					resetTimer();
				}
			}
			else
			{
				if (slidingIn)
				{
					if (slideOffset < 176)
						slideOffset += 24;
					else
					{
						slideOffset = 176;
						slidingIn = false;
						slidingOut = true;
						selection++;
						if (selection > itemCount - 1)
						{
							selection = 0;
						}
					}
				}
				if (tintLevel > -50)
					tintLevel -= 4;
				if ((System.currentTimeMillis() - stateStartTime > 3000L || isFirePressed())
						&& !slidingOut && !slidingIn)
				{
					slidingIn = true;
					resetTimer();
				}
			}
			break;
		case 23:
			// Knockdown count, one number per second. countLimit from setScreen(23) is
			// Trig.nextRandom(5) + 3 for a first or second knockdown; a limit under 10 hands over
			// to the getting-up screen 24. A third knockdown sets 14, so the count passes 10, the
			// bell rings at 11, and reaching 14 ends the round through endRound.
			if (System.currentTimeMillis() - eventTime > 1000L)
			{
				countdown++;
				if (countdown == 11)
				{
					playSound(1);
				}
				if (countdown == countLimit)
				{
					if (countLimit < 10)
						setScreen((byte)24);
					else
						endRound();
				}
				eventTime = System.currentTimeMillis();
			}
			player.updateFrame();
			opponent.updateFrame();
			leftHitFlash = -1;
			rightHitFlash = -1;
			// While the player is standing and within 50 px on both axes, he is moved by his level
			// in +y each tick, still subject to moveFighter's ring limits.
			if (isNear(50) && !playerDown)
				moveFighter(0, player.getLevel(), player);
			if (isRightPressed())
				setScreen((byte)20);
			break;
		case 24:
			// Getting up: the downed fighter regains 20 health a tick, up to 700. After 1 s both
			// fighters return to state 2 and the fight screen resumes; setScreen(9) only sets soft
			// keys, so the clock and positions carry on.
			if (playerDown)
			{
				player.health += 20;
				if (player.health > 700)
					player.health = 700;
			}
			else
			{
				opponent.health += 20;
				if (opponent.health > 700)
					opponent.health = 700;
			}
			if (System.currentTimeMillis() - eventTime > 1000L)
			{
				player.setState((byte)2);
				player.frame = 0;
				opponent.setState((byte)2);
				opponent.frame = 0;
				setScreen((byte)9);
				eventTime = System.currentTimeMillis();
			}
			break;
		case 30:
		{
			boolean flag;
			// Stat gain animation. handleSelect(13) sets stepCounter to 15, so the chosen stat
			// rises by 1 on each of 15 ticks, with adjustStat capping it at 100. blink stays true
			// meanwhile so drawStatBars highlights that row.
			if (stepCounter != 0)
			{
				stepCounter--;
				adjustStat(trainedStat, 1);
				flag = true;
			}
			else
			{
				flag = false;
			}
			blink = flag;
			handleMenuInput(4, 8);
			break;
		}
		case 33:
			if (System.currentTimeMillis() - stateStartTime > 250L)
			{
				blink = !blink;
				resetTimer();
			}
			handleMenuInput(1, 2);
			break;
		}
		System.gc();
	}

	/**
	 * Records the outgoing screen in prevScreen_, resets selection, item count, first item and
	 * slide state, then sets per-screen values. Several cases overwrite prevScreen_ so the left
	 * soft key (handleLeft's default) returns to a fixed parent. keyState is cleared last so the
	 * key that caused the change is not acted on again by the new screen.
	 */
	private void setScreen(byte screen)
	{
		prevScreen_ = screen_;
		screen_ = screen;
		selection = 0;
		itemCount = 0;
		firstItem = 0;
		slideDistance = 0;
		wrapMenu = true;
		switch (screen_)
		{
		case 1:
			slideOffset = 132;
			slideOffsetY = 66;
			playSound(0);
			setSoftKeys(0, 6);
			break;
		case 2:
			itemCount = fightMenu.length;
			playSound(0);
			setSoftKeys(16, 5);
			// Back at the main menu the camera returns to its start position.
			cameraPos.x = 22528;
			cameraPos.y = 49152;
			prevScreen_ = 1;
			break;
		case 3:
			itemCount = trainMenu.length;
			setSoftKeys(3, 5);
			prevScreen_ = 2;
			break;
		case 4:
			// Exhibition picker: firstItem 1 keeps slot 0, the player, out of the wheel.
			careerMode = false;
			firstItem = 1;
			itemCount = Fighter.names.length;
			selection = 1;
			setSoftKeys(3, 25);
			break;
		case 5:
			// The player's own entry in the ranking is 0
			for (int l = 0; l < Fighter.ranking.length; l++)
			{
				if (Fighter.ranking[l] != 0)
					continue;
				selection = l;
				break;
			}
			// finishRound sets fighterSwapped after the player beats a higher-ranked fighter. If
			// that took the player to slot 9, the top, the champion screen 15 follows; any other
			// promotion shows screen 31.
			if (fighterSwapped)
			{
				fighterSwapped = false;
				if (selection == 9)
				{
					playSound(0);
					fightsSinceChallenge = 0;
					setScreen((byte)15);
				}
				else
				{
					setScreen((byte)31);
				}
			}
			else
			{
				// Every other visit counts. On the fourth visit since the counter was last
				// cleared, unless the player sits in slot 0, the fighter at a slot drawn from
				// Trig.nextRandom(k) issues a challenge through screen 28; the loop re-rolls while
				// the draw equals the player's slot k.
				fightsSinceChallenge++;
				if (fightsSinceChallenge > 3 && selection != 0)
				{
					int k = 0;
					for (int i1 = 0; i1 < Fighter.ranking.length; i1++)
					{
						if (Fighter.ranking[i1] != 0)
							continue;
						k = i1;
						break;
					}
					if (k != 0)
					{
						int l1;
						for (l1 = Trig.nextRandom(k); l1 == k; l1 = Trig.nextRandom(k))
							;
						selectedFighter = Fighter.ranking[l1];
						fightsSinceChallenge = 0;
						setScreen((byte)28);
					}
				}
				else
				{
					// Normal ladder view: no wrapping, back goes to the main menu, and the career
					// is saved every time the ladder is shown this way.
					careerMode = true;
					firstItem = 0;
					itemCount = Fighter.names.length;
					wrapMenu = false;
					prevScreen_ = 2;
					saveGame();
				}
			}
			break;
		case 6:
			// Two-option pre-fight screen (texts[27] and texts[28]); back returns to the ladder.
			itemCount = optionsMenu.length;
			setSoftKeys(3, 5);
			prevScreen_ = 5;
			break;
		case 8:
		case 10:
		case 25:
			// Each round board moves the camera to the other side of the ring, unless a result
			// message is set.
			toggleCameraSide();
			setSoftKeys(0, 6);
			break;
		case 9:
			setSoftKeys(0, 32);
			break;
		case 11:
			// Returning from training pause screen 22 leaves the left key disabled (label 0); a
			// fresh entry also offers the back key.
			if (prevScreen_ == 22)
			{
				setSoftKeys(0, 32);
			}
			else
			{
				setSoftKeys(3, 6);
			}
			break;
		case 12:
		case 21:
			wrapMenu = false;
			setSoftKeys(34, 27);
			break;
		case 13:
			wrapMenu = false;
			itemCount = 3;
			setSoftKeys(0, 5);
			break;
		case 15:
			angle = 265;
			cameraPos.x = 22528;
			cameraPos.y = 49152;
			updateCamera();
			setSoftKeys(0, 6);
			break;
		case 16:
		case 34:
			setSoftKeys(2, 1);
			break;
		case 17:
			setSoftKeys(0, 0);
			break;
		case 18:
			// Ten help pages, texts[110] to texts[119], paged with left/right without wrapping;
			// the tint restarts from 0.
			itemCount = 10;
			setSoftKeys(3, 0);
			wrapMenu = false;
			tintLevel = 0;
			break;
		case 19:
			// Nine profiles of four texts each. slideOffset 176 together with slidingOut makes the
			// first profile slide in.
			itemCount = 9;
			setSoftKeys(3, 0);
			prevScreen_ = 3;
			slideOffset = 176;
			slidingOut = true;
			slidingIn = false;
			tintLevel = 0;
			resetTimer();
			break;
		case 20:
		case 22:
			itemCount = resultMenu.length;
			// Entering from the fight saves its soft-key labels so that resuming can restore them.
			// A previous screen of 23 or 24 (a knockdown count) or 11 (training) is kept so resume
			// returns there; any other origin is treated as the fight screen 9.
			if (prevScreen_ == 9)
			{
				savedLeftLabel = softKeyLeft;
				savedRightLabel = softKeyRight;
			}
			setSoftKeys(0, 5);
			if (prevScreen_ != 23 && prevScreen_ != 24)
			{
				if (prevScreen_ == 11)
					prevScreen_ = 11;
				else
					prevScreen_ = 9;
			}
			break;
		case 23:
			// Starts a count for whichever fighter playerDown names. A third knockdown caps the
			// tally at 3 and sets a limit of 14, which the count reaches only after passing 10, so
			// the round ends.
			eventTime = System.currentTimeMillis();
			countdown = 1;
			int i2;
			if (playerDown)
			{
				player.knockdowns++;
				if (player.knockdowns >= 3)
				{
					player.knockdowns = 3;
					i2 = 14;
				}
				else
				{
					i2 = Trig.nextRandom(5) + 3;
				}
			}
			else
			{
				opponent.knockdowns++;
				if (opponent.knockdowns >= 3)
				{
					opponent.knockdowns = 3;
					i2 = 14;
				}
				else
				{
					i2 = Trig.nextRandom(5) + 3;
				}
			}
			countLimit = i2;
			// Records who was downed in the first unused slot, 0 for the player and 1 for the
			// opponent; endRound compares these tallies to dock points. startFight clears the
			// slots, and a seventh knockdown within one round finds no free slot and is not
			// recorded.
			for (int i3 = 0; i3 < roundOutcome.length; i3++)
			{
				if (roundOutcome[i3] != -1)
					continue;
				if (playerDown)
					roundOutcome[i3] = 0;
				else
					roundOutcome[i3] = 1;
				break;
			}
			// hitOffset 88 starts the sparks that paint slides inward by 17 px per paint once the
			// count passes 10.
			hitOffset = 88;
			leftHitFlash = -1;
			rightHitFlash = -1;
			blink = false;
			setSoftKeys(0, 32);
			break;
		case 24:
			Fighter down;
			// The downed fighter enters state 14 from frame 0 while updateState(24) restores his
			// health.
			if (playerDown)
			{
				player.setState((byte)14);
				down = player;
			}
			else
			{
				opponent.setState((byte)14);
				down = opponent;
			}
			down.frame = 0;
			setSoftKeys(0, 32);
			break;
		case 26:
		case 31:
			setSoftKeys(0, 6);
			break;
		case 28:
			setSoftKeys(36, 35);
			break;
		case 30:
			wrapMenu = false;
			itemCount = 3;
			// The stat just trained is preselected so the gain animation highlights its row.
			selection = trainedStat;
			setSoftKeys(0, 6);
			break;
		case 32:
			setSoftKeys(3, 0);
			tintLevel = 0;
			prevScreen_ = 2;
			break;
		case 33:
			setSoftKeys(0, 30);
			break;
		case 35:
			itemCount = bagMenu.length;
			setSoftKeys(3, 5);
			prevScreen_ = 3;
			break;
		}
		keyState = 0;
	}

	/**
	 * stateStartTime is one timer shared by intro frames, blinking, training steps and the fight
	 * clock; each screen reads it only while that screen is active.
	 */
	private static void resetTimer()
	{
		stateStartTime = System.currentTimeMillis();
	}

	/**
	 * Fire means keyState exactly 16 or the right soft key (512). A hit clears keyState so one
	 * press acts once; isLeftPressed and isRightPressed compare exactly and clear nothing.
	 */
	private boolean isFirePressed()
	{
		if (!isRightPressed() && keyState != 16)
			return false;
		keyState = 0;
		return true;
	}

	private static boolean isLeftPressed()
	{
		return keyState == 256;
	}

	private static boolean isRightPressed()
	{
		return keyState == 512;
	}

	/**
	 * Runs the slide animation and moves the selection when every bit of upMask or downMask is
	 * held. It then dispatches the soft keys and, on the main menu, follows the cheat sequence.
	 * Vertical menus pass (1, 2) and horizontal ones (4, 8).
	 */
	private void handleMenuInput(int upMask, int downMask)
	{
		// A slide starts with slideDistance 0. The first tick jumps to 78 (79 capped), the next
		// tick switches to slidingOut, and from then it falls 24 a tick: 78, 54, 30, 6, 0.
		if (slidingIn)
		{
			if (slideDistance < 78)
			{
				slideDistance += 79;
				if (slideDistance > 78)
					slideDistance = 78;
			}
			else
			{
				slidingIn = false;
				slidingOut = true;
			}
		}
		if (slidingOut)
		{
			if (slideDistance > 0)
			{
				slideDistance -= 24;
				if (slideDistance < 0)
					slideDistance = 0;
			}
			else
			{
				slidingOut = false;
			}
		}
		// On screen 13, up and down also work. With keyState 1 and upMask 4, upMask becomes 1 & 4
		// = 0, and (keyState & 0) == 0 holds, so up acts like left.
		if (screen_ == 13 && (keyState & 1) == 1)
			upMask = keyState & upMask;
		if (screen_ == 13 && (keyState & 2) == 2)
			downMask = keyState & downMask;
		// Moving below firstItem wraps to the last item or stops there, per wrapMenu. Screen 4
		// starts a 40-unit wheel turn, screen 5 a 37-unit ladder scroll only when the selection
		// really changed, and other screens start a slide. keyState is cleared so the down test
		// below cannot also fire.
		if ((keyState & upMask) == upMask)
		{
			previousSelection = selection;
			selection--;
			if (selection < firstItem)
				selection = wrapMenu ? itemCount - 1 : firstItem;
			if (screen_ == 4)
				scrollOffset = 40;
			if (screen_ == 5)
			{
				if (selection != previousSelection)
					scrollOffset = 37;
			}
			else
			{
				slidingIn = true;
				slidingOut = false;
				slideDistance = 0;
			}
			keyState = 0;
		}
		// Mirrors the up case; moving past the last item wraps to firstItem or stays on the last.
		if ((keyState & downMask) == downMask)
		{
			previousSelection = selection;
			selection++;
			if (selection > itemCount - 1)
				selection = wrapMenu ? firstItem : itemCount - 1;
			if (screen_ == 4)
				scrollOffset = -40;
			if (screen_ == 5)
			{
				if (selection != previousSelection)
					scrollOffset = -37;
			}
			else
			{
				slidingIn = true;
				slidingOut = false;
				slideDistance = 0;
			}
			keyState = 0;
		}
		// A soft key acts only when its label index is non-zero; label 0 marks it disabled.
		if (isLeftPressed() && softKeyLeft != 0)
			handleLeft();
		else if (isFirePressed() && softKeyRight != 0)
			handleSelect();
		// Main menu only. Each lastKeyCode that matches the next cheatCode entry advances
		// cheatIndex and stamps cheatTime; a wrong key starts over, and a pause over 3 s resets
		// progress. Completing the sequence unlocks every fighter and sets cheatUnlocked, which
		// turns the soft-key line red on this menu and makes saveGame do nothing.
		if (!cheatUnlocked)
		{
			if (lastKeyCode != 0 && screen_ == 2)
			{
				if (cheatCode[cheatIndex] == lastKeyCode)
				{
					cheatIndex++;
					cheatTime = System.currentTimeMillis();
					if (cheatIndex > cheatCode.length - 1)
					{
						cheatIndex = 0;
						cheatUnlocked = true;
						for (int k = 0; k < Fighter.locked.length; k++)
							Fighter.locked[k] = false;
					}
				}
				else
				{
					cheatIndex = 0;
				}
				lastKeyCode = 0;
			}
			if (System.currentTimeMillis() - cheatTime > 3000L && screen_ == 2 && cheatIndex != 0)
				cheatIndex = 0;
		}
	}

	/**
	 * Acts on the fire key for the current screen and selection, in most cases by choosing the
	 * next screen.
	 */
	private void handleSelect()
	{
		switch (screen_)
		{
		// Main menu items, in fightMenu order, lead to screens 4, 5, 3, 18 and 32; the first two
		// stop the music.
		case 2:
			switch (selection)
			{
			case 0: 
				stopMusic();
				setScreen((byte)4);
				break;
			case 1: 
				stopMusic();
				setScreen((byte)5);
				break;
			case 2: 
				setScreen((byte)3);
				break;
			case 3: 
				setScreen((byte)18);
				break;
			case 4: 
				setScreen((byte)32);
				break;
			}
			break;
		case 3:
			switch (selection)
			{
			case 0: 
				setScreen((byte)35);
				break;
			case 1: 
				// Round count cycles from 3 to 12: 12 + 1 wraps back to 3.
				roundCount++;
				if (roundCount > 12)
					roundCount = 3;
				break;
			case 2: 
			{
				// Steps roundSeconds to the next roundLengths entry: 60 is index 4 and becomes 70,
				// while 90 wraps to 20. A value missing from the table ends the search at index 8,
				// which also wraps to 20.
				int i;
				for (i = 0; i < roundLengths.length && roundSeconds != roundLengths[i]; i++)
					;
				i++;
				if (i > roundLengths.length - 1)
					i = 0;
				roundSeconds = roundLengths[i];
				break;
			}
			case 3: 
				setScreen((byte)34);
				break;
			case 4: 
				setScreen((byte)19);
				break;
			}
			break;
		case 4:
			// Exhibition: the wheel selection is the opponent's roster index.
			opponent.side = selection;
			setScreen((byte)8);
			break;
		case 5:
			// Career: the bag images load now for the optional training, and the opponent comes
			// from the chosen ladder slot.
			loadPunchbag();
			opponent.side = Fighter.ranking[selection];
			setScreen((byte)6);
			break;
		case 6:
			switch (selection)
			{
			case 0: 
				setScreen((byte)21);
				break;
			case 1: 
				setScreen((byte)8);
				break;
			}
			break;
		case 12:
			// Sparring uses roster entry 2 as the partner; the real opponent is kept in
			// savedOpponent and restored by case 30.
			savedOpponent = opponent.side;
			opponent.side = 2;
			sparring = true;
			startFight();
			break;
		case 13:
			trainedStat = (byte)selection;
			// Fifteen steps of one point each, animated on screen 30.
			stepCounter = 15;
			setScreen((byte)30);
			break;
		case 15:
			// The champion screen resets roster order and stats to their base values before
			// returning to the main menu.
			restoreRoster();
			stopMusic();
			setScreen((byte)2);
			break;
		case 16:
			// Entered from the fight pause menu (20), confirming ends the bout. A spar gets its
			// reward and goes to the stat screen, while a real fight goes to board 25, which
			// finishRound treats as quitting. From anywhere else it saves settings and hands
			// control back to the midlet.
			if (prevScreen_ == 20)
			{
				if (sparring)
				{
					awardStats();
					roundIndex = 0;
					sparring = false;
					setScreen((byte)13);
				}
				else
				{
					setScreen((byte)25);
				}
			}
			else
			{
				saveSettings();
				stopMusic();
				midlet.showMenu();
			}
			break;
		case 20:
			switch (selection)
			{
			case 0: 
				// Resume restores the camera angle if help was opened from this menu and restores
				// the fight's soft-key labels. It sets screen_ directly instead of calling
				// setScreen, so selection, prevScreen_ and fight state stay as they were.
				if (angleSaved)
				{
					angle = savedAngle;
					angleSaved = false;
				}
				updateCamera();
				setSoftKeys(savedLeftLabel, savedRightLabel);
				screen_ = prevScreen_;
				break;
			case 1: 
				// Music and sound flags flip between 0 and 1; drawMenu shows them as texts[9] when
				// on or texts[8] when off.
				musicOn = musicOn == 0 ? 1 : 0;
				break;
			case 2: 
				soundOn = soundOn == 0 ? 1 : 0;
				break;
			case 3: 
				setScreen((byte)16);
				break;
			case 4: 
				// The angle is saved because the help screen keeps rotating the ring.
				savedAngle = angle;
				angleSaved = true;
				setScreen((byte)18);
				break;
			}
			break;
		case 21:
			startTraining();
			break;
		case 22:
			switch (selection)
			{
			case 0: 
				setScreen((byte)11);
				break;
			case 1: 
				musicOn = musicOn == 0 ? 1 : 0;
				break;
			case 2: 
				soundOn = soundOn == 0 ? 1 : 0;
				break;
			case 3: 
				// In the reaction part this goes to the sparring intro. In the memory part it
				// resets the score and moves to the reaction intro (trainState 1), returning to
				// screen 11, which is what prevScreen_ holds here.
				if (useGloves)
				{
					setScreen((byte)12);
				}
				else
				{
					sequenceIndex = 0;
					trainScore = 0;
					trainState = 1;
					setScreen(prevScreen_);
					resetTimer();
					setSoftKeys(0, 6);
				}
				break;
			case 4: 
				setScreen((byte)18);
				break;
			}
			break;
		case 26:
			setScreen((byte)5);
			break;
		case 28:
			// Accepting the challenge makes the challenger the opponent.
			opponent.side = selectedFighter;
			setScreen((byte)6);
			break;
		case 30:
			// After the stat gain the real opponent returns, and his sprites are reloaded because
			// the sparring bout loaded its partner's instead.
			opponent.side = savedOpponent;
			Fighter.loadSprites(opponent.side - 1);
			setScreen((byte)8);
			break;
		case 31:
			setScreen((byte)5);
			break;
		case 33:
			// setScreen re-enters the paused screen and runs its set-up again; prevScreen_ then
			// gets back the value saved by hideNotify. Music restarts only on the title and menu
			// screens listed.
			setScreen(prevScreen_);
			prevScreen_ = savedPrevScreen;
			blink = false;
			if (screen_ == 1 || screen_ == 2 || screen_ == 3 || screen_ == 18 || 
					screen_ == 19 || screen_ == 32 || screen_ == 35)
				playSound(0);
			break;
		case 34:
			// Reset confirmation: restores the base roster and stats, then saves them.
			restoreRoster();
			saveGame();
			setScreen((byte)2);
			break;
		case 35:
			switch (selection)
			{
			case 0:
				// The change takes effect at once: on plays the title track (id 0), off stops all
				// sound.
				musicOn = musicOn == 0 ? 1 : 0;
				if (musicOn == 1)
					playSound(0);
				else
					stopMusic();
				break;
			case 1:
				soundOn = soundOn == 0 ? 1 : 0;
				break;
			}
			break;
		}
	}

	/**
	 * Acts on the left soft key; most screens simply return to prevScreen_.
	 */
	private void handleLeft()
	{
		switch (screen_)
		{
		case 2:
			setScreen((byte)16);
			break;
		case 3:
			// Leaving the settings menu applies the music flag and saves the settings, then falls
			// through to the default return.
			if (musicOn == 0)
				stopMusic();
			if (musicOn == 1)
				playSound(0);
			saveSettings();
			// falls through
		default:
			setScreen(prevScreen_);
			break;
		case 12:
			// Skipping training goes straight to the round board, reloading the opponent's sprites
			// that loadPunchbag dropped.
			Fighter.loadSprites(opponent.side - 1);
			setScreen((byte)8);
			break;
		case 21:
			setScreen((byte)12);
			break;
		case 28:
			// Every second declined challenge costs the player a place. With the player in slot 4,
			// he moves to slot 3 and the fighter from slot 3 moves to slot 4; a player in slot 1
			// or 0 does not drop.
			declinedChallenges++;
			if (declinedChallenges > 1)
			{
				declinedChallenges = 0;
				int j = 0;
				for (int i = 0; i < Fighter.ranking.length; i++)
					if (Fighter.ranking[i] == 0)
						j = i;

				if (j > 1)
				{
					Fighter.ranking[j] = Fighter.ranking[j - 1];
					Fighter.ranking[j - 1] = 0;
				}
			}
			setScreen((byte)5);
			break;
		}
	}

	private static void restoreRoster()
	{
		// Copies base stats and the default ladder order for every baseStats row.
		for (int i = 0; i < Fighter.baseStats.length; i++)
		{
			Fighter.statsTable[i][0] = Fighter.baseStats[i][0];
			Fighter.statsTable[i][1] = Fighter.baseStats[i][1];
			Fighter.statsTable[i][2] = Fighter.baseStats[i][2];
			Fighter.ranking[i] = Fighter.order[i];
		}
	}

	/**
	 * Sets up bag training: both gloves idle, all eight bags dark with a 400 ms light time, and a
	 * random 50-bag sequence. The first playback length is the player's ladder slot, at least 2 (9
	 * if no slot holds 0), so slot 5 shows five bags.
	 */
	private void startTraining()
	{
		leftGlove = new Vector2(0, 0);
		rightGlove = new Vector2(0, 0);
		leftBag = -1;
		rightBag = -1;
		bagHitTime = new long[8];
		bagHitDuration = new long[8];
		bagState = new byte[8];
		for (int i = 0; i < bagLayout.length; i++)
		{
			bagHitTime[i] = 0L;
			bagHitDuration[i] = 400L;
			bagState[i] = 0;
		}
		sequence = new int[sequenceLength];
		for (int j = 0; j < sequenceLength; j++)
			sequence[j] = Trig.nextRandom(bagLayout.length);
		sequenceIndex = 0;
		int k = 9;
		for (int l = 0; l < Fighter.ranking.length; l++)
		{
			if (Fighter.ranking[l] != 0)
				continue;
			k = l;
			break;
		}
		if (k < 2)
			k = 2;
		sequenceTarget = k;
		trainScore = 0;
		resetTimer();
		trainState = 0;
		pendingTrainState = -1;
		setScreen((byte)11);
	}

	/**
	 * trainState values: 0 memory intro, 1 reaction intro, 2 sequence playback, 3 timed reaction
	 * round, 4 player repeats the sequence, 5 whole sequence done, 6 wrong bag, 7 time up. States
	 * 3 and 4 take bag keys through updateBagHits, whose pendingTrainState decides the next state.
	 */
	private void updateTraining()
	{
		switch (trainState)
		{
		case 0:
			if (isLeftPressed() && softKeyLeft != 0)
				setScreen((byte)21);
			if (isFirePressed())
			{
				trainState = 2;
				useGloves = false;
				resetTimer();
				setSoftKeys(0, 32);
			}
			break;
		case 1:
			if (isFirePressed())
			{
				trainState = 3;
				timer = 30;
				useGloves = true;
				resetTimer();
				setSoftKeys(0, 32);
			}
			break;
		case 2:
			// Playback lights the next bag each second; hitBag resets the timer, so lights come 1
			// s apart. After sequenceTarget bags the player's turn begins at the first bag.
			if (System.currentTimeMillis() - stateStartTime > 1000L)
				if (sequenceIndex == sequenceTarget)
				{
					playerIndex = 0;
					trainState = 4;
				}
				else
				{
					hitBag(sequence[sequenceIndex], true);
					sequenceIndex++;
				}
			if (isRightPressed())
				setScreen((byte)22);
			break;
		case 3:
			// Every second a random bag lights for 1000 + Trig.nextRandom(2000) ms; punching it
			// while lit scores.
			if (System.currentTimeMillis() - stateStartTime > 1000L)
			{
				int i = Trig.nextRandom(8);
				hitBag(i, true);
				bagHitDuration[i] = 1000 + Trig.nextRandom(2000);
			}
			updateBagHits();
			break;
		case 4:
			updateBagHits();
			break;
		case 5:
			if (isFirePressed())
				setScreen((byte)12);
			break;
		case 6:
			if (isFirePressed() || System.currentTimeMillis() - stateStartTime > 3000L)
			{
				int gain;
				// The memory reward to stat 1 is sequenceTarget - 2, capped at 15: a target of 7
				// gives 5, and any target above 15 gives 15.
				if (sequenceTarget > 15)
					gain = 15;
				else
					gain = sequenceTarget - 2;
				adjustStat((byte)1, gain);
				sequenceIndex = 0;
				trainScore = 0;
				trainState = 1;
				setSoftKeys(0, 6);
				resetTimer();
			}
			break;
		case 7:
			// The reaction reward to stat 2 is the score divided by 5, capped at 15: a score of 55
			// gives 11.
			if ((isFirePressed() || System.currentTimeMillis() - stateStartTime > 3000L) && useGloves)
			{
				if (trainScore != 0)
					trainScore /= 5;
				if (trainScore > 15)
					trainScore = 15;
				adjustStat((byte)2, trainScore);
				trainScore = 0;
				setScreen((byte)12);
			}
			break;
		}
		// A bag whose light time has passed goes dark, whatever the state.
		for (int k = 0; k < bagState.length; k++)
			if (System.currentTimeMillis() - bagHitTime[k] > bagHitDuration[k])
				bagState[k] = 0;

		// Once a second in the active states the timer counts down; at 0 in the reaction round the
		// state becomes 7. lastComboTime also gates the pending state change in updateBagHits.
		if (System.currentTimeMillis() - lastComboTime > 1000L && trainState != 0 && trainState != 1 && trainState != 7)
			if (timer > 0)
			{
				timer--;
				lastComboTime = System.currentTimeMillis();
			}
			else if (trainState == 3)
			{
				trainState = 7;
				resetTimer();
			}
		// Clearing lastKeyCode makes each key press count only once.
		lastKeyCode = 0;
	}

	/**
	 * Changes one of the player's three stats (row 0) and keeps it within 10..100: 95 + 15 gives
	 * 100, and 12 - 6 gives 10.
	 */
	private static void adjustStat(byte stat, int amount)
	{
		Fighter.statsTable[0][stat] += amount;
		if (Fighter.statsTable[0][stat] > 100)
			Fighter.statsTable[0][stat] = 100;
		if (Fighter.statsTable[0][stat] < 10)
			Fighter.statsTable[0][stat] = 10;
	}

	/**
	 * Turns bag keys into punches. The key's bag picks a glove (bags 0, 3, 5 and 6 the left, the
	 * rest the right), which flies from its rest point to the bag, scores through hitBag on
	 * arrival and flies back. A glove accepts a new bag only when idle, and no punch starts while
	 * a state change is pending.
	 */
	private void updateBagHits()
	{
		int i = -1;
		if (lastKeyCode == keyCodes[0])
			i = 0;
		else if (lastKeyCode == keyCodes[4])
			i = 1;
		else if (lastKeyCode == keyCodes[2])
			i = 2;
		else if (lastKeyCode == keyCodes[6])
			i = 3;
		else if (lastKeyCode == keyCodes[8])
			i = 4;
		else if (lastKeyCode == keyCodes[9])
			i = 5;
		else if (lastKeyCode == keyCodes[7])
			i = 6;
		else if (lastKeyCode == keyCodes[11])
			i = 7;
		if (isRightPressed())
			setScreen((byte)22);
		if (i != -1 && pendingTrainState == -1)
			switch (i)
			{
			case 0: 
			case 3: 
			case 5: 
			case 6: 
				if (leftBag == -1)
				{
					leftBag = i;
					leftPhase = 0;
					// The glove's step starts at 1 and grows each tick up to 5, so moveGlove moves
					// it faster as the punch goes on.
					leftStep = 1;
					int glove = bagLayout[leftBag][4];
					leftGlove.x = gloveLayout[glove][2];
					leftGlove.y = gloveLayout[glove][3];
				}
				break;
			case 1: 
			case 2: 
			case 4: 
			case 7: 
				if (rightBag == -1)
				{
					rightBag = i;
					rightPhase = 0;
					rightStep = 1;
					int glove = bagLayout[rightBag][4];
					rightGlove.x = gloveLayout[glove][2];
					rightGlove.y = gloveLayout[glove][3];
				}
				break;
			}
		if (leftBag != -1)
		{
			if (leftPhase == 0)
			{
				if (moveGlove(new Vector2(bagLayout[leftBag][0], bagLayout[leftBag][1]), leftGlove, leftStep))
				{
					leftPhase = 1;
					hitBag(leftBag, false);
				}
			}
			else if (leftPhase == 1)
			{
				int j = bagLayout[leftBag][4];
				if (moveGlove(new Vector2(gloveLayout[j][2], gloveLayout[j][3]), leftGlove, leftStep))
				{
					leftBag = -1;
					leftGlove.x = gloveLayout[j][2];
					leftGlove.y = gloveLayout[j][3];
				}
			}
			if (leftStep < 5)
				leftStep++;
		}
		if (rightBag != -1)
		{
			if (rightPhase == 0)
			{
				if (moveGlove(new Vector2(bagLayout[rightBag][0], bagLayout[rightBag][1]), rightGlove, rightStep))
				{
					rightPhase = 1;
					hitBag(rightBag, false);
				}
			}
			else if (rightPhase == 1)
			{
				int k = bagLayout[rightBag][4];
				if (moveGlove(new Vector2(gloveLayout[k][2], gloveLayout[k][3]), rightGlove, rightStep))
				{
					rightBag = -1;
					rightGlove.x = gloveLayout[k][2];
					rightGlove.y = gloveLayout[k][3];
				}
			}
			if (rightStep < 5)
				rightStep++;
		}
		// The pending state takes effect only once both gloves are home and more than 1 s has
		// passed since lastComboTime, so the last punch finishes on screen.
		if (pendingTrainState != -1 && rightBag == -1 && leftBag == -1 && System.currentTimeMillis() - lastComboTime > 1000L)
		{
			trainState = pendingTrainState;
			pendingTrainState = -1;
		}
	}

	/**
	 * Applies one bag hit for the current training state; automatic marks a hit the game started.
	 * bagState is 0 dark, 1 lit as a prompt, 2 correct and 3 wrong, and paintTraining draws row
	 * bagState - 1 of the lit sheet.
	 */
	private void hitBag(int bag, boolean automatic)
	{
		// Each correct bag scores 5. Finishing the current length adds 5 × the new length and
		// replays a sequence one bag longer, so completing 4 gives 20 + 25 = 45. Reaching all 50
		// bags leads to state 5. A wrong bag costs 5 × the length, floored at 0, and leads to
		// state 6.
		if (trainState == 4)
		{
			if (sequence[playerIndex] == bag)
			{
				playerIndex++;
				trainScore += 5;
				if (playerIndex == sequenceTarget)
				{
					sequenceTarget++;
					if (sequenceTarget == sequence.length)
					{
						pendingTrainState = 5;
					}
					else
					{
						trainScore += 5 * sequenceTarget;
						sequenceIndex = 0;
						pendingTrainState = 2;
					}
				}
				bagState[bag] = 2;
			}
			else
			{
				trainScore -= 5 * sequenceTarget;
				if (trainScore < 0)
					trainScore = 0;
				pendingTrainState = 6;
				bagState[bag] = 3;
			}
			bagHitTime[bag] = System.currentTimeMillis();
			resetTimer();
		}
		if (trainState == 2)
		{
			bagState[bag] = 1;
			bagHitTime[bag] = System.currentTimeMillis();
			resetTimer();
		}
		// The game lights bags in this state. The player gains 5 on a lit bag and loses 5 (floor
		// 0) on a dark one; a bag already showing 2 or 3 is ignored.
		if (trainState == 3)
			if (automatic)
			{
				bagState[bag] = 1;
				bagHitTime[bag] = System.currentTimeMillis();
				resetTimer();
			}
			else if (bagState[bag] == 1)
			{
				bagState[bag] = 2;
				bagHitTime[bag] = System.currentTimeMillis();
				trainScore += 5;
			}
			else if (bagState[bag] == 0)
			{
				trainScore -= 5;
				if (trainScore < 0)
					trainScore = 0;
				bagState[bag] = 3;
				bagHitTime[bag] = System.currentTimeMillis();
			}
	}

	/**
	 * Moves the glove toward target by a vector of length 3 × speed along the heading between
	 * them. It reports arrival when both axes are within 10 px, and the caller snaps the glove to
	 * its rest point when a return trip arrives.
	 */
	private static boolean moveGlove(Vector2 target, Vector2 glove, int speed)
	{
		int heading = Trig.atan2(glove.x - target.x, glove.y - target.y);
		Vector2 step = Trig.fromAngle(heading, 3 * speed).toPixels();
		glove.x -= step.x;
		glove.y -= step.y;
		int dx = Trig.abs(glove.x - target.x);
		int dy = Trig.abs(glove.y - target.y);
		if (dx <= 10 && dy <= 10)
			return true;
		else
			return false;
	}

	/**
	 * Draws the bag image offset 37 px, a lit overlay on each non-dark bag, the state's text and,
	 * while punching, the gloves.
	 */
	private void paintTraining(Graphics g)
	{
		fillScreen(g, 0);
		g.setClip(0, 0, 176, 220);
		
		if (punchbag != null)
			g.drawImage(punchbag, 37, 0, 20);

		for (int i = 0; i < bagLayout.length; i++)
			if (bagState[i] != 0)
			{
				// The clip is the bag's own rectangle. The sheet is shifted left by the bag's
				// column (bagLayout[3]) and up by 35 px per state row.
				g.setClip(bagLayout[i][0] + 37, bagLayout[i][1], bagLayout[i][2], 35);
				int j = bagState[i] - 1;
				if (punchbagLit != null)
				{
					g.drawImage(punchbagLit, bagLayout[i][0] - bagLayout[i][3] + 37, bagLayout[i][1] - j * 35, 20);
				} 
				else
				{
					try 
					{
						// The lit sheet loads on first need; that paint draws no overlay, and
						// later paints do.
						punchbagLit = Image.createImage("/punchbag_lit.png");
					} 
					catch (IOException ex) 
					{
					}
				}
			}

		switch (trainState)
		{
		case 0:
			largeFont.drawCentered(g, 88, 70, ResourceLoader.replaceHashes(texts[52], "1"));
			smallFont.drawWrapped(g, 88, 70 + largeFont.lineHeight + largeFont.lineHeight / 2, texts[50], 196, true);
			break;
		case 1:
			largeFont.drawCentered(g, 88, 70, ResourceLoader.replaceHashes(texts[52], "2"));
			smallFont.drawWrapped(g, 88, 70 + largeFont.lineHeight + largeFont.lineHeight / 2, texts[51], 196, true);
			break;
		case 3: 
		case 4:
			if (punchbagGloves != null)
			{
				if (leftBag != -1)
				{
					int k = bagLayout[leftBag][4];
					// Left gloves are drawn 60 px left of their position, or 40 px for bag 6. Each
					// glove is clipped to its gloveLayout width so only its own sheet column
					// shows.
					int i1 = -60;
					if (leftBag == 6)
						i1 = -40;
					g.setClip(leftGlove.x + i1 + 37, leftGlove.y, gloveLayout[k][1], 81);
					g.drawImage(punchbagGloves, leftGlove.x + i1 - gloveLayout[k][0] + 37 , leftGlove.y, 20);
				}
				if (rightBag != -1)
				{
					int l = bagLayout[rightBag][4];
					g.setClip(rightGlove.x + 37, rightGlove.y, gloveLayout[l][1], 81);
					g.drawImage(punchbagGloves, rightGlove.x - gloveLayout[l][0] + 37, rightGlove.y, 20);
				}
			}

			if (trainState == 3)
			{
				smallFont.drawString(g, 176 - smallFont.stringWidth(texts[56]), 1, texts[56]);
				largeFont.drawString(g, 176 - largeFont.stringWidth(timer + ""), smallFont.lineHeight + 2, "" + timer);
			}
			break;
			
		case 5:
			largeFont.drawCentered(g, 88, 110 - largeFont.lineHeight, texts[53]);
			break;
		case 6:
			largeFont.drawCentered(g, 88, 110 - largeFont.lineHeight, texts[54]);
			break;
		case 7:
			largeFont.drawCentered(g, 88, 110 - largeFont.lineHeight, texts[55]);
			break;
		}
		drawSoftKeys(g);
	}

	/**
	 * Draws the current screen, then the loading overlay if set, and finally clears paintPending
	 * so run may request the next repaint. Anchor 20 is TOP|LEFT and 3 is HCENTER|VCENTER.
	 */
	public final void paint(Graphics graphics)
	{
		switch (screen_)
		{
		case 0:
			// Each intro frame uses its introColors background; frame 1 also gets a blue upper
			// half.
			fillScreen(graphics, introColors[introFrame]);
			if (introFrame == 1)
			{
				graphics.setColor(0x202c70);
				graphics.fillRect(0, 0, 176, 110);
			}

			graphics.drawImage(introFrames[introFrame], 88, 110, 3);
			break;
		case 1: 
		{
			fillScreen(graphics, 0xffffff);
			// The title rests 10 px above the bottom edge; slideOffset and slideOffsetY hold its
			// two parts apart until updateState eases them to 0.
			int i = 220 - titleImages[1].getHeight() - 10;
			
			graphics.drawImage(introFrames[2], 0, 0, 20);
			
			graphics.drawImage(titleImages[1], 3, i + slideOffsetY, 20);
			graphics.drawImage(titleImages[0], 3 + titleOffset[0], i + titleOffset[1] - slideOffset, 20);
			drawSoftKeys(graphics);
			break;
		}
		case 2: 
			fillScreen(graphics, 0);
			paintRing(graphics);
			paintRopes(graphics, true);
			paintRopes(graphics, false);
			graphics.setClip(0, 0, 176, 220);
			
			drawBackdrop(graphics);
			drawMenu(graphics, fightMenu, 92);
			break;
		case 3: 
			fillScreen(graphics, 0);
			paintRing(graphics);
			paintRopes(graphics, true);
			paintRopes(graphics, false);
			graphics.setClip(0, 0, 176, 220);
			
			drawBackdrop(graphics);
			drawMenu(graphics, trainMenu, 92);
			break;
		case 4:
			fillScreen(graphics, 0);
			
			if (introFrames[2] != null)
				graphics.drawImage(introFrames[2], 0, 0, 20);
			graphics.setColor(0xffffff);
			// Fighters 1 to 9 sit on a wheel 40° apart at radius 70 around (88, 100) in ×256
			// units, with the selected fighter at 90°. For selection 3 and k 3, the angle is 2 ×
			// -40 + 90 - 2 × -40 = 90. scrollOffset turns the wheel during a change, and a locked
			// fighter's portrait comes from the sheet's second row.
			for (int k = 1; k < 10; k++)
			{
				Vector2 vector2 = Trig.fromAngle((k - 1) * -40 + 90 - (selection - 1) * -40 + scrollOffset << 8, 70);
				vector2.x += 22528;
				vector2.y += 25600;
				vector2 = vector2.toPixels();
				int l = vector2.x - 16;
				int k1 = vector2.y - 16;
				graphics.setClip(l, k1, 32, 32);
				if (portraits != null)
				{
					if (Fighter.locked[k])
					{
						graphics.drawImage(portraits, l - k * 32, k1 - 32, 20);
						if (k == selection && blink)
							smallFont.drawString(graphics, l + 16 - smallFont.stringWidth(texts[59]) / 2, k1 + 32 - smallFont.lineHeight, texts[59]);
					}
					else
					{
						graphics.drawImage(portraits, l - k * 32, k1, 20);
					}
				}
			}

			drawStatBars(graphics, 52, 65, selection, true, true, -1);
			largeFont.drawCentered(graphics, 88, 210 - largeFont.lineHeight - 1, Fighter.names[selection]);
			drawSoftKeys(graphics);
			break;
		case 5:
		{
			fillScreen(graphics, 0xffffff);
			
			if (introFrames[2] != null)
				graphics.drawImage(introFrames[2], 0, 0, 20);
			// Slot i is drawn at l2 - 37i, so the selected slot lands at y 140 + scrollOffset,
			// inside the fixed highlight at 138. k3 is 9 minus the player's slot, so the fighter
			// one slot above the player shows unlocked even if locked. For example, with the
			// player in slot 3, k3 is 6, and slot 4 gives 10 - 4 = 6.
			int l2 = 140 + (selection * 37 + scrollOffset);
			graphics.setColor(0xffde02);
			graphics.fillRect(132, l2 - 2 - (selection * 37 + scrollOffset), 36, 36);
			int i2 = 0;
			for (int j3 = 0; j3 < Fighter.ranking.length; j3++)
				if (Fighter.ranking[j3] == 0)
				{
					i2 = 10 - j3;
					break;
				}

			int k3 = i2 - 1;
			if (portraits != null)
				for (int i4 = 0; i4 < 10; i4++)
				{
					int k4 = Fighter.ranking[i4];
					graphics.setClip(134, l2 - i4 * 37, 32, 32);
					if (Fighter.locked[k4] && k3 != 10 - i4)
						graphics.drawImage(portraits, 134 - k4 * 32, l2 - i4 * 37 - 32, 20);
					else
						graphics.drawImage(portraits, 134 - k4 * 32, l2 - i4 * 37, 20);
				}

			if (blink && Fighter.locked[Fighter.ranking[selection]] && k3 != 10 - selection)
				smallFont.drawString(graphics, 150 - smallFont.stringWidth(texts[59]) / 2, l2 - selection * 37 + 32 - smallFont.lineHeight, texts[59]);
			drawStatBars(graphics, 32, 120, Fighter.ranking[selection], true, true, -1);
			largeFont.drawString(graphics, 47, 120 - largeFont.lineHeight, Fighter.names[Fighter.ranking[selection]]);
			largeFont.drawString(graphics, 47, 180, ResourceLoader.replaceHashes(texts[60], "" + (10 - selection)));
			drawSoftKeys(graphics);
			break;
		}
		case 6:
			fillScreen(graphics, 255);
			if (panels != null)
				graphics.drawImage(panels[0], 0, 0, 20);
			if (portraits != null)
			{
				graphics.setClip(20, 10, 32, 32);
				graphics.drawImage(portraits, 20, 10, 20);
				largeFont.drawCentered(graphics, 88, 10, Fighter.names[0]);
				largeFont.drawCentered(graphics, 88, 10 + largeFont.lineHeight, texts[37]);
				largeFont.drawCentered(graphics, 88, 10 + largeFont.lineHeight * 2, Fighter.names[opponent.side]);
				graphics.setClip(124, 10, 32, 32);
				graphics.drawImage(portraits, 124 - opponent.side * 32, 10, 20);
			}
			if (trainingIcons != null)
			{
				// The selected option's icon gets a white frame while blink is on, so the frame
				// flashes on the chosen one.
				if (selection == 0 && blink)
				{
					graphics.setClip(30, 135, 36, 48);
					graphics.drawImage(trainingIcons, 30, 135, 20);
					graphics.setColor(0xffffff);
					graphics.drawRect(30, 135, 35, 47);
				}
				else
				{
					graphics.setClip(30, 135, 36, 48);
					graphics.drawImage(trainingIcons, 30, 135, 20);
				}
				if (selection == 1 && blink)
				{
					graphics.setClip(110, 135, 36, 48);
					graphics.drawImage(trainingIcons, 74, 135, 20);
					graphics.setColor(0xffffff);
					graphics.drawRect(110, 135, 35, 47);
				}
				else
				{
					graphics.setClip(110, 135, 36, 48);
					graphics.drawImage(trainingIcons, 74, 135, 20);
				}
			}
			smallFont.drawString(graphics, 48 - smallFont.stringWidth(texts[27]) / 2, 185, texts[27]);
			smallFont.drawString(graphics, 128 - smallFont.stringWidth(texts[28]) / 2, 185, texts[28]);
			drawStatBars(graphics, 88, 70, 0, false, true, -1);
			drawStatBars(graphics, 88, 70, opponent.side, true, false, -1);
			drawSoftKeys(graphics);
			break;
		case 8:
		case 10:
		case 25:
			fillScreen(graphics, 0);
			paintRoundBoard(graphics);
			drawSoftKeys(graphics);
			break;
		case 9: 
			fillScreen(graphics, 0);
			paintMatch(graphics);
			drawSoftKeys(graphics);
			break;
		case 11: 
			paintTraining(graphics);
			break;
		case 12: 
			fillScreen(graphics, 0);
			paintRing(graphics);
			paintRopes(graphics, true);
			paintRopes(graphics, false);
			graphics.setClip(0, 0, 176, 220);
			
			drawBackdrop(graphics);
			largeFont.drawCentered(graphics, 88, 90, texts[38]);
			smallFont.drawWrapped(graphics, 88, 90 + largeFont.lineHeight + 5, texts[47], 206, true);
			
			drawSoftKeys(graphics);
			break;
		case 13: 
		case 30:
		{
			fillScreen(graphics, 255);
			if (panels != null)
				graphics.drawImage(panels[0], 0, 0, 20);
			// Icons come from columns 2, 3 and 4 of the 36-px-wide training icon sheet and are
			// spaced 56 px apart, with labels texts[43], texts[41] and texts[42].
			int ai[] = { 43, 41, 42 };
			if (trainingIcons != null)
			{
				for (int k4 = 0; k4 < 3; k4++)
				{
					graphics.setClip(14 + k4 * 56, 130, 36, 48);
					if (selection == k4 && blink)
					{
						graphics.drawImage(trainingIcons, 14 + k4 * 56 - (k4 + 2) * 36, 130, 20);
						graphics.setColor(0xffffff);
						graphics.drawRect(14 + k4 * 56, 130, 35, 47);
					}
					else
					{
						graphics.drawImage(trainingIcons, 14 + k4 * 56 - (k4 + 2) * 36, 130, 20);
					}
					smallFont.drawString(graphics, 14 + k4 * 56 + 18 - smallFont.stringWidth(texts[ai[k4]]) / 2, 180, texts[ai[k4]]);
				}

			}
			// During the stat gain, blink highlights the selected row's bar.
			drawStatBars(graphics, 88, 10, 0, true, true, blink ? selection : -1);
			graphics.setClip(20, 14, 32, 32);
			if (portraits != null)
				graphics.drawImage(portraits, 20, 14, 20);
			largeFont.drawString(graphics, 36 - largeFont.stringWidth(Fighter.names[0]) / 2, 48, Fighter.names[0]);
			if (screen_ == 13)
				largeFont.drawWrapped(graphics, 88, 80, texts[49], 196, true);
			drawSoftKeys(graphics);
			break;
		}
		case 15: 
			fillScreen(graphics, 0);
			paintRing(graphics);
			paintRopes(graphics, true);
			paintRopes(graphics, false);
			graphics.setClip(0, 0, 176, 220);
			// The belt image loads on the first paint of this screen and is drawn from the next
			// paint on.
			if (null == winnerBelt)
			{
				try
				{
					winnerBelt = Image.createImage("/winner_belt.png");
				}
				catch (IOException ex)
				{
				}
			}
			else {
				graphics.drawImage(winnerBelt, (176 - winnerBelt.getWidth()) / 2, 25, 20);
			}
			smallFont.drawWrapped(graphics, 88, 25 + winnerBelt.getHeight() + smallFont.lineHeight, texts[69], 196, true);
			drawSoftKeys(graphics);
			break;
		case 16:
		case 34:
			fillScreen(graphics, 0);
			if (panels != null)
				graphics.drawImage(panels[0], 0, 0, 20);
			if (prevScreen_ == 20)
				largeFont.drawCentered(graphics, 88, 100, texts[29]);
			else if (screen_ == 34)
				largeFont.drawCentered(graphics, 88, 100, texts[18]);
			else
				largeFont.drawCentered(graphics, 88, 100, texts[33]);
			
			largeFont.drawCentered(graphics, 88, 100 + largeFont.lineHeight, texts[7]);
			drawSoftKeys(graphics);
			break;
		case 17:
			fillScreen(graphics, 0xffffff);
			
			graphics.drawImage(introFrames[2], 0, 0, 20);
			break;
		case 18: 
		{
			fillScreen(graphics, 0);
			paintRing(graphics);
			paintRopes(graphics, true);
			paintRopes(graphics, false);
			graphics.setClip(0, 0, 176, 220);
			
			drawBackdrop(graphics);
			String s = "";
			
			// Arrows are added only on sides where another page exists, around texts[109] filled
			// with the page number and page count.
			if (selection != 0)
				s += "< ";
			
			s += ResourceLoader.substitute(texts[109], selection + 1, itemCount);
			if (selection != itemCount - 1)
				s += " >";
			largeFont.drawCentered(graphics, 88, 90, texts[23]);
			int textY = 90 + (largeFont.lineHeight + 5);
			smallFont.drawCentered(graphics, 88, textY, s);
			textY += smallFont.lineHeight + 5;
			smallFont.drawWrapped(graphics, 88, textY, texts[110 + selection], 196, true);
			
			drawSoftKeys(graphics);
			break;
		}
		case 19: 
		{
			fillScreen(graphics, 0);
			paintRing(graphics);
			paintRopes(graphics, true);
			paintRopes(graphics, false);
			graphics.setClip(0, 0, 176, 220);
			// Profile p uses texts[72 + 4p] to texts[75 + 4p]. The first two blocks slide from the
			// left and the last two from the right as slideOffset changes; drawWrapped returns the
			// next y, which chains the blocks.
			int profile = selection * 4;
			
			drawBackdrop(graphics);
			largeFont.drawCentered(graphics, 88, 85, texts[24]);
			int textY = 85 + (largeFont.lineHeight + 10);
			textY = largeFont.drawWrapped(graphics, 88 - slideOffset, textY, texts[72 + profile], 176, true);
			textY = smallFont.drawWrapped(graphics, 88 - slideOffset, textY + 5, texts[72 + profile + 1], 176, true);
			textY = smallFont.drawWrapped(graphics, 88 + slideOffset, textY + 5, texts[72 + profile + 2], 176, true);
			smallFont.drawWrapped(graphics, 88 + slideOffset, textY + 5, texts[72 + profile + 3], 176, true);
			
			drawSoftKeys(graphics);
			break;
		}
		case 20:
			fillScreen(graphics, 255);
			if (panels != null)
				graphics.drawImage(panels[0], 0, 0, 20);
			drawMenu(graphics, resultMenu, 95);
			break;
		case 21: 
			fillScreen(graphics, 0);
			paintRing(graphics);
			paintRopes(graphics, true);
			paintRopes(graphics, false);
			graphics.setClip(0, 0, 176, 220);
			
			drawBackdrop(graphics);
			largeFont.drawCentered(graphics, 88, 90, texts[39]);
			smallFont.drawWrapped(graphics, 88, 90 + largeFont.lineHeight + 5, texts[48], 206, true);
			
			drawSoftKeys(graphics);
			break;
		case 22: 
			fillScreen(graphics, 255);
			if (panels != null)
				graphics.drawImage(panels[0], 0, 0, 20);
			drawMenu(graphics, resultMenuAlt, 95);
			drawSoftKeys(graphics);
			break;
		case 23: 
		case 24: 
			fillScreen(graphics, 0);
			paintMatch(graphics);
			// Once the count passes 10, sparks slide in from both sides instead of a number.
			if (countdown > 10)
			{
				if (sparks != null)
				{
					graphics.setClip(56 - hitOffset, 94, 32, 32);
					graphics.drawImage(sparks, 56 - hitOffset, 94, 20);
					graphics.setClip(88 + hitOffset, 94, 32, 32);
					graphics.drawImage(sparks, 56 + hitOffset, 94, 20);
					hitOffset = hitOffset > 0 ? hitOffset - 17 : 0;
				}
			}
			else
			{
				largeFont.drawCentered(graphics, 88, 110, "" + countdown);
			}
			drawSoftKeys(graphics);
			break;
		case 26:
			fillScreen(graphics, 0);
			paintRing(graphics);
			paintRopes(graphics, true);
			paintRopes(graphics, false);
			graphics.setClip(0, 0, 176, 220);
			graphics.setClip(72, 94, 32, 32);
			graphics.drawImage(portraits, 72 - opponent.side * 32, 94, 20);
			largeFont.drawCentered(graphics, 88, 94 - largeFont.lineHeight - 2, texts[53]);
			largeFont.drawCentered(graphics, 88, 128, texts[61]);
			smallFont.drawWrapped(graphics, 88, 128 + largeFont.lineHeight + 2, ResourceLoader.replaceHashes(texts[62], 
					Fighter.names[opponent.side]), 176, true);
			drawSoftKeys(graphics);
			break;
		case 28:
			fillScreen(graphics, 0);
			paintRing(graphics);
			paintRopes(graphics, true);
			paintRopes(graphics, false);
			graphics.setClip(0, 0, 176, 220);
			graphics.setClip(72, 55, 32, 32);
			graphics.drawImage(portraits, 72 - selectedFighter * 32, 55, 20);
			largeFont.drawCentered(graphics, 88, 55 - largeFont.lineHeight - 2, texts[63]);
			largeFont.drawCentered(graphics, 88, 89, Fighter.names[selectedFighter]);
			smallFont.drawWrapped(graphics, 88, 89 + largeFont.lineHeight + 2, ResourceLoader.replaceHashes(texts[64], 
					Fighter.names[selectedFighter]), 196, true);
			drawSoftKeys(graphics);
			break;
		case 31:
			fillScreen(graphics, 0);
			paintRing(graphics);
			paintRopes(graphics, true);
			paintRopes(graphics, false);
			graphics.setClip(0, 0, 176, 220);
			graphics.setClip(72, 94, 32, 32);
			graphics.drawImage(portraits, 72, 94, 20);
			largeFont.drawCentered(graphics, 88, 94 - largeFont.lineHeight - 2, texts[68]);
			largeFont.drawCentered(graphics, 88, 128, texts[53]);
			smallFont.drawWrapped(graphics, 88, 128 + largeFont.lineHeight + 2, texts[70], 176, true);
			drawSoftKeys(graphics);
			break;
		case 32: 
		{
			fillScreen(graphics, 0);
			paintRing(graphics);
			paintRopes(graphics, true);
			paintRopes(graphics, false);
			graphics.setClip(0, 0, 176, 220);
			
			int textY = smallFont.drawWrapped(graphics, 88, 40, texts[108], 216, true);
			smallFont.drawWrapped(graphics, 88, textY + 2, texts[120], 176, true);
			
			drawSoftKeys(graphics);
			break;
		}
		case 33:
			fillScreen(graphics, 255);
			if (panels != null)
				graphics.drawImage(panels[0], 0, 0, 20);
			if (blink)
			{
				graphics.setColor(0xffffff);
				Font font1 = Font.getDefaultFont();
				graphics.drawString(texts[31], 88 - font1.stringWidth(texts[31]) / 2, 110, 20);
			}
			drawSoftKeys(graphics);
			break;
		case 35:
			fillScreen(graphics, 0);
			paintRing(graphics);
			paintRopes(graphics, true);
			paintRopes(graphics, false);
			graphics.setClip(0, 0, 176, 220);
			
			drawBackdrop(graphics);
			drawMenu(graphics, bagMenu, 92);
			break;
		}
		// The loading box sits over whatever screen was drawn, sized to texts[57] plus small
		// margins.
		if (loading)
		{
			graphics.setClip(0, 0, 176, 220);
			graphics.setColor(0);
			int halfWidth = smallFont.stringWidth(texts[57]) / 2;
			graphics.fillRect(88 - halfWidth - 2, 117, halfWidth * 2 + 6, smallFont.lineHeight + 2);
			smallFont.drawString(graphics, 88 - halfWidth, 118, texts[57]);
		}
		paintPending = false;
	}

	private static void drawBackdrop(Graphics graphics)
	{
		if (titleImages[1] != null)
			graphics.drawImage(titleImages[1], 3, 18, 20);
		if (titleImages[0] != null)
			graphics.drawImage(titleImages[0], 3 + titleOffset[0], 18 + titleOffset[1], 20);
	}

	/**
	 * Draws three stat rows 18 px apart for one fighter: label, icon from statsIcons and a 60-px
	 * bar. mirror puts label and bar right of anchorX, otherwise left; iconSizes holds each icon's
	 * width and sheet offset. The fill is stat × 60 / 100, so 50 gives 30 px, drawn 2 px narrower
	 * inside the frame. highlightRow, or -1 for none, draws one row in white and yellow.
	 */
	private void drawStatBars(Graphics g, int anchorX, int topY, int fighter, boolean mirror, boolean showIcons, int highlightRow)
	{
		int[][] iconSizes = { { 15, 0 }, { 16, 15 }, { 14, 31 } };
		int[] labelOrder = { 44, 45, 46 };
		for (int row = 0; row < 3; row++)
		{
			int rowY = topY + row * 18;
			int labelX = mirror ? anchorX + 15 : anchorX - 15 - smallFont.stringWidth(texts[labelOrder[row]]);
			smallFont.drawString(g, labelX, rowY + 4, texts[labelOrder[row]]);
			int iconY = rowY + smallFont.lineHeight;
			if (showIcons && statsIcons != null)
			{
				g.setClip(anchorX - iconSizes[row][0] / 2, iconY, iconSizes[row][0], 16);
				g.drawImage(statsIcons, anchorX - iconSizes[row][0] / 2 - iconSizes[row][1], iconY, 20);
			}
			int borderColor;
			int fillColor;
			if (highlightRow == row)
			{
				borderColor = 0xffffff;
				fillColor = 0xffff00; 
			}
			else
			{
				borderColor = 0xfda605;
				fillColor = 0xd72800;
			}
			g.setClip(0, 0, 176, 220);
			if (mirror)
			{
				g.setColor(borderColor);
				g.drawRect(anchorX + 15, iconY + 4, 60, 8);
				g.setColor(fillColor);
				int barValue = Fighter.statsTable[fighter][row] * 60 / 100;
				g.fillRect(anchorX + 1 + 15, iconY + 1 + 4, barValue - 2, 6);
			} 
			else
			{
				g.setColor(borderColor);
				g.drawRect(anchorX - 15 - 60, iconY + 4, 60, 8);
				g.setColor(fillColor);
				int barValue = Fighter.statsTable[fighter][row] * 60 / 100;
				g.fillRect(anchorX + 1 - 15 - (barValue - 2), iconY + 1 + 4, barValue - 2 - 1, 6);
			}
		}
	}
	
	/**
	 * Draws a menu of text indices from y with 20 px per item, a highlight under the selection,
	 * then the soft keys. Toggle items get texts[9] (on) or texts[8] (off) appended, and round
	 * options get their number, so screen 3 item 1 with 5 rounds shows the label plus " 5".
	 * Without menuBackground the highlight is a black box the width of the full label plus 4 px.
	 */
	private void drawMenu(Graphics g, int[] items, int y)
	{
		int highlightY = y - 1 + selection * 20;
		if (menuBackground != null) 
		{
			g.setClip(10, highlightY, 156, 18);
			g.drawImage(menuBackground, 10, highlightY, 20);
		} 
		else
		{
			g.setClip(0, 0, 176, 220);
			g.setColor(0);
			int width = largeFont.stringWidth(texts[items[selection]]);
			int suffix = 0;
			byte number = 0;
			if (screen_ == 35 && selection == 0)
				suffix = musicOn == 1 ? 9 : 8;
			else if (screen_ == 35 && selection == 1)
				suffix = soundOn == 1 ? 9 : 8;
			else if (screen_ == 3 && selection == 1)
			{
				suffix = -1;
				number = roundCount;
			}
			else if (screen_ == 3 && selection == 2)
			{
				suffix = -1;
				number = roundSeconds;
			}
			else if ((screen_ == 20 || screen_ == 22) && selection == 1)
				suffix = musicOn == 1 ? 9 : 8;
			else if ((screen_ == 20 || screen_ == 22) && selection == 2)
				suffix = soundOn == 1 ? 9 : 8;
			if (suffix == -1)
			{
				if (number != 0)
					width += largeFont.stringWidth(" " + number);
			}
			else if (suffix != 0)
				width += largeFont.stringWidth(" " + texts[suffix]);
			g.fillRect(88 - width / 2 - 2, highlightY, width + 4, 18);
		}
		for (int item = 0; item < items.length; item++)
		{
			int suffix = 0;
			byte number = 0;
			if (screen_ == 35 && item == 0)
				suffix = musicOn == 1 ? 9 : 8;
			else if (screen_ == 35 && item == 1)
				suffix = soundOn == 1 ? 9 : 8;
			else if (screen_ == 3 && item == 1)
			{
				suffix = -1;
				number = roundCount;
			}
			else if (screen_ == 3 && item == 2)
			{
				suffix = -1;
				number = roundSeconds;
			}
			else if ((screen_ == 20 || screen_ == 22) && item == 1)
				suffix = musicOn == 1 ? 9 : 8;
			else if ((screen_ == 20 || screen_ == 22) && item == 2)
				suffix = soundOn == 1 ? 9 : 8;
			if (suffix == -1)
				largeFont.drawCentered(g, 88, y + item * 20, texts[items[item]] + " " + number);
			else if (suffix == 0)
				largeFont.drawCentered(g, 88, y + item * 20, texts[items[item]]);
			else
				largeFont.drawCentered(g, 88, y + item * 20, texts[items[item]] + " " + texts[suffix]);
		}
		drawSoftKeys(g);
	}

	/**
	 * Labels are text indices; 0 marks the key disabled for handleMenuInput.
	 */
	private static void setSoftKeys(int left, int right)
	{
		softKeyLeft = left;
		softKeyRight = right;
	}

	/**
	 * Bottom bar one small-font line high with a dividing line, red on the main menu once the
	 * cheat is used. The left label sits at the left edge and the right label is right-aligned.
	 */
	private void drawSoftKeys(Graphics g)
	{
		g.setClip(0, 0, 176, 220);
		g.setColor(0);
		int i = smallFont.lineHeight;
		int j = 220 - i;
		g.fillRect(0, j - 1, 176, i + 2);
		g.setColor(0xffffff);
		if (screen_ == 2 && cheatUnlocked)
			g.setColor(0xff0000);
		
		g.drawLine(0, j - 1, 176, j - 1);
		smallFont.drawString(g, 1, j, texts[softKeyLeft]);
		smallFont.drawString(g, 176 - smallFont.stringWidth(texts[softKeyRight]) - 1, j, texts[softKeyRight]);
	}

	private static void fillScreen(Graphics g, int color)
	{
		g.setClip(0, 0, 176, 220);
		g.setColor(color);
		g.fillRect(0, 0, 176, 220);
	}

	/**
	 * Alternates the camera between x 60 × 256 and 110 × 256 for each round board, keeping y at
	 * 192 × 256. It is skipped while resultMessage is non-zero so a result board keeps its view.
	 */
	private void toggleCameraSide()
	{
		if (resultMessage != 0)
			return;
		if (cameraSide == 0)
		{
			cameraSide = 1;
			cameraPos.x = 28160;
		}
		else
		{
			cameraSide = 0;
			cameraPos.x = 15360;
		}
		cameraPos.y = 49152;
		updateCamera();
	}

	/**
	 * In a bout's first round this loads the opponent's sprites (side - 1), clears knockdowns,
	 * builds score rows sized to roundCount filled with -1 (shown as "-") and sets both healths to
	 * 1000. Later rounds restore 700 - 50 × roundIndex health each, capped at 1000, so round index
	 * 2 gives 600. Each round opens at 10 points a side before positions, clock and camera reset.
	 */
	private void startFight()
	{
		punchBalance = 0;
		if (roundIndex == 0)
		{
			Fighter.loadSprites(opponent.side - 1);
			player.knockdowns = 0;
			opponent.knockdowns = 0;
			roundScores = new int[2][roundCount];
			for (int i = 0; i < roundCount; i++)
			{
				roundScores[0][i] = -1;
				roundScores[1][i] = -1;
			}
			playerWonRound = false;
			opponentWonRound = false;
			
			player.health = 1000;
			opponent.health = 1000;
		}
		else
		{
			int j = 700 - roundIndex * 50;
			player.health += j;
			opponent.health += j;
			if (player.health > 1000)
				player.health = 1000;
			if (opponent.health > 1000)
				opponent.health = 1000;
		}
		roundScores[0][roundIndex] = 10;
		roundScores[1][roundIndex] = 10;
		for (int k = 0; k < roundOutcome.length; k++)
			roundOutcome[k] = -1;
		
		player.position.x = 78;
		player.position.y = 164;
		opponent.position.x = 60;
		opponent.position.y = 45;
		timer = sparring ? 90 : roundSeconds;
		
		angle = 265;
		cameraPos.x = 22528;
		cameraPos.y = 49152;
		
		player.setState((byte)2);
		opponent.setState((byte)2);
		player.frame = 0;
		opponent.frame = 0;
		updateCamera();
		leftHitFlash = -1;
		rightHitFlash = -1;
		chargeFrames = 0;
		keyState = 0;
		lastKeyCode = 0;
		pendingPunch = -1;
		resetTimer();
		playSound(1);
		setScreen((byte)9);
	}

	/**
	 * Sparring reward: i is elapsed seconds / 19, j is the health lead / 200 and k is punchBalance
	 * / 18. i is added to both j and k, and the third stat gets their average. With timer 33, a
	 * 400 lead and balance 36, i is 3 and j and k are 5, so each stat gets 5; a negative lead
	 * lowers stats.
	 */
	private void awardStats()
	{
		int i = 0;
		if (timer != 90)
			i = (90 - timer) / 19;
		int j = player.health - opponent.health;
		if (j != 0)
			j /= 200;
		int k = 0;
		if (punchBalance != 0)
			k = punchBalance / 18;
		j += i;
		k += i;
		i = j + k >> 1;
		adjustStat((byte)0, j);
		adjustStat((byte)1, k);
		adjustStat((byte)2, i);
	}

	/**
	 * Sparring ends with the reward and the stat screen. Otherwise, without a third knockdown, a
	 * balance below -20 costs the player a point, one above 20 costs the opponent, and each extra
	 * knockdown costs one more; after the last round the totals pick the winner or a draw. A third
	 * knockdown ends the bout at once. Career damage is 10 for any player win, 20 for a points
	 * loss, 15 for a draw and 30 when knocked out.
	 */
	private void endRound()
	{
		if (sparring)
		{
			awardStats();
			sparring = false;
			roundIndex = 0;
			setScreen((byte)13);
		}
		else
		{
			if (player.knockdowns <= 2 && opponent.knockdowns <= 2)
			{
				if (punchBalance < -20)
					roundScores[0][roundIndex]--;
				else if (punchBalance > 20)
					roundScores[1][roundIndex]--;
				int j = 0;
				int k = 0;
				for (int l = 0; l < roundOutcome.length; l++)
				{
					if (roundOutcome[l] == 0)
						j++;
					if (roundOutcome[l] == 1)
						k++;
				}

				// Example: player downed twice and opponent once gives j 2 and k 1, so the
				// player's round score drops by 1.
				if (j > k)
					roundScores[0][roundIndex] -= (j - k);
				if (k > j)
					roundScores[1][roundIndex] -= (k - j);
				roundIndex++;
				resultMessage = 0;
				if (roundIndex >= roundCount)
				{
					int i1 = 0;
					int k1 = 0;
					int l1 = 0;
					for (int j2 = 0; j2 < roundScores[0].length; j2++)
					{
						i1 += roundScores[0][j2];
						k1 += roundScores[1][j2];
					}
					// resultMessage is 66 for a points win, with winnerIndex naming the winner,
					// and 67 for a draw.
					if (i1 > k1)
					{
						playerWonRound = true;
						winnerIndex = 0;
						l1 = 10;
					}
					else if (k1 > i1)
					{
						opponentWonRound = true;
						winnerIndex = opponent.side;
						l1 = 20;
					}
					if (!opponentWonRound && !playerWonRound)
					{
						l1 = 15;
						resultMessage = 67;
					}
					else
					{
						resultMessage = 66;
					}
					if (careerMode)
						distributeDamage(l1);
				}
			}
			else if (player.knockdowns > 2)
			{
				winnerIndex = opponent.side;
				opponentWonRound = true;
				resultMessage = 65;
				if (careerMode)
					distributeDamage(30);
			}
			else if (opponent.knockdowns > 2)
			{
				winnerIndex = 0;
				playerWonRound = true;
				resultMessage = 65;
				if (careerMode)
					distributeDamage(10);
			}
			setScreen((byte)10);
		}
	}

	/**
	 * Lowers each of the player's three stats by its own Trig.nextRandom(i) + 2; adjustStat keeps
	 * each at least 10.
	 */
	private void distributeDamage(int i)
	{
		int j = Trig.nextRandom(i) + 2;
		int k = Trig.nextRandom(i) + 2;
		int l = Trig.nextRandom(i) + 2;
		adjustStat((byte)0, -j);
		adjustStat((byte)1, -k);
		adjustStat((byte)2, -l);
	}

	/**
	 * Fire on board 8 starts the first round. On board 10 it starts the next round while rounds
	 * remain and nobody has three knockdowns, and otherwise ends the bout through finishRound; on
	 * board 25 it always ends the bout.
	 */
	private void updateRoundIntro()
	{
		introTicks++;
		if (introTicks > 7)
			introTicks = 0;
		angle++;
		if (angle > 360)
			angle = 0;
		updateCamera();
		if (isFirePressed())
		{
			switch (screen_)
			{
			case 8:
				stopMusic();
				break;

			case 25:
				finishRound();
				return;

			default:
				if (roundIndex < roundCount && player.knockdowns <= 2 && opponent.knockdowns <= 2)
				{
					stopMusic();
					break;
				}
				finishRound();
				return;
			}
			startFight();
		}
	}

	/**
	 * In career mode, a win over a higher-ranked fighter (player slot i below opponent slot j)
	 * swaps their slots and sets fighterSwapped for setScreen(5). A win over a locked fighter
	 * unlocks him via screen 26, and quitting from board 25 applies distributeDamage(35). Sparring
	 * returns to the stat screen and exhibitions to the main menu; the bout state is cleared last.
	 */
	private void finishRound()
	{
		fighterSwapped = false;
		if (careerMode)
		{
			if (screen_ != 25)
			{
				int i = 0;
				int j = 0;
				for (int k = 0; k < Fighter.ranking.length; k++)
				{
					if (Fighter.ranking[k] == 0)
						i = k;
					if (Fighter.ranking[k] == opponent.side)
						j = k;
				}

				if (playerWonRound && i < j)
				{
					Fighter.ranking[i] = opponent.side;
					Fighter.ranking[j] = 0;
					fighterSwapped = true;
				}
				if (playerWonRound && Fighter.locked[opponent.side])
				{
					setScreen((byte)26);
					Fighter.locked[opponent.side] = false;
				}
				else
				{
					setScreen((byte)5);
				}
			}
			else
			{
				distributeDamage(35);
				setScreen((byte)5);
			}
		}
		else if (sparring)
		{
			sparring = false;
			setScreen((byte)13);
		}
		else
		{
			setScreen((byte)2);
		}
		player.knockdowns = 0;
		opponent.knockdowns = 0;
		playerWonRound = false;
		opponentWonRound = false;
		roundIndex = 0;
	}

	/**
	 * Each hit flash lasts two frames, 0 then 1, before turning off at -1; paintMatch uses the
	 * value as the splat sheet column.
	 */
	private void tickHitFlash()
	{
		if (leftHitFlash != -1)
		{
			leftHitFlash++;
			if (leftHitFlash == 2)
				leftHitFlash = -1;
		}
		if (rightHitFlash != -1)
		{
			rightHitFlash++;
			if (rightHitFlash == 2)
				rightHitFlash = -1;
		}
	}

	/**
	 * Input is taken only while time remains, then camera, animation and the pause key update. The
	 * clock drops each second; the bell rings at 0, and the round ends when the clock falls below
	 * -2, three seconds later: 0, -1, -2, -3.
	 */
	private void updateFight()
	{
		tickHitFlash();
		if (timer > 0)
			updateFightInput();
		updateCamera();
		player.updateFrame();
		opponent.updateFrame();
		if (isRightPressed())
			setScreen((byte)20);
		if (System.currentTimeMillis() - stateStartTime > 1000L)
		{
			timer--;
			resetTimer();
			if (timer == 0)
				playSound(1);
			if (timer < -2)
				endRound();
		}
	}

	/**
	 * Punches come from lastKeyCode: 1 → state 6, 3 → 5, 4 → 4, 6 → 3, 7 → 8, 9 → 7, 5 → block 12,
	 * and 2 → 16 only while the opponent is stunned in state 17. Movement comes from keyState bits
	 * scaled by the player's level. spriteFrameBase records the direction for the sprites and for
	 * chooseAIMove.
	 */
	private void updateFightInput()
	{
		int dx = 0;
		int dy = 0;
		if (lastKeyCode == keyCodes[0])
			pendingPunch = 6;
		else if (lastKeyCode == keyCodes[2])
			pendingPunch = 5;
		else if (lastKeyCode == keyCodes[6])
			pendingPunch = 4;
		else if (lastKeyCode == keyCodes[8])
			pendingPunch = 3;
		else if (lastKeyCode == keyCodes[9])
			pendingPunch = 8;
		else if (lastKeyCode == keyCodes[11])
			pendingPunch = 7;
		else if (lastKeyCode == keyCodes[4])
		{
			if (opponent.state == 17)
				pendingPunch = 16;
		}
		else if (lastKeyCode == keyCodes[10])
			pendingPunch = 12;
		else if (keyState == 1)
		{
			// Up closes in only while the fighters are more than 5 px apart vertically; any
			// closer, it pushes the opponent back 2 instead.
			int k = Trig.abs(opponent.position.y - player.position.y);
			if (k > 5)
			{
				dy = -player.getLevel();
				Fighter.spriteFrameBase = 3;
			}
			else
			{
				moveFighter(0, -2, opponent);
			}
		} 
		else if (keyState == 2)
		{
			dy = player.getLevel();
			Fighter.spriteFrameBase = 4;
		} 
		else if (keyState == 4)
		{
			dx = -player.getLevel();
			Fighter.spriteFrameBase = 1;
		} 
		else if (keyState == 8)
		{
			dx = player.getLevel();
			Fighter.spriteFrameBase = 2;
		}
		// Holding a punch key charges the punch; releasing it throws
		if (keyState != 0 && pendingPunch != -1 && pendingPunch != 12)
		{
			// Charge grows by 4 a tick: past 20 the wind-up starts, and past 82 the punch is
			// cancelled. Released after 10 ticks, the punch lands with energy 40; released at
			// once, with energy 1. Block never charges.
			chargeFrames += 4;
			if (chargeFrames > 82)
			{
				chargeFrames = 0;
				keyState = 0;
				lastKeyCode = 0;
				pendingPunch = -1;
				player.setState((byte)2);
			}
			else if (chargeFrames > 20)
			{
				player.startStrike(pendingPunch);
			}
		}
		else
		{
			if (pendingPunch != -1)
			{
				player.energy = chargeFrames <= 0 ? 1 : chargeFrames;
				if (pendingPunch == 16)
					player.buildFrameTable();
				if (pendingPunch == 16)
					player.markFrameTime();
				player.setState(pendingPunch);
				if (pendingPunch == 12)
					blockStartTime = System.currentTimeMillis();
				pendingPunch = -1;
				keyState = 0;
				lastKeyCode = 0;
			}
			chargeFrames = 0;
			if (keyState == 0)
				Fighter.spriteFrameBase = 0;
		}
		// A block ends by itself 800 ms after it began.
		if (System.currentTimeMillis() - blockStartTime > 800L && player.state == 12)
		{
			player.setState((byte)2);
		}
		if (dx != 0 || dy != 0)
		{
			moveFighter(dx, dy, player);
		}
		// The AI runs only while the opponent is not stunned. While he is stunned, blink flips
		// every 150 ms, which makes paintHud flash his portrait.
		if (opponent.state != 17)
		{
			updateOpponentAI();
			blink = false;
		}
		else if (opponent.state == 17 && System.currentTimeMillis() - lastComboTime > 150L)
		{
			blink = !blink;
			lastComboTime = System.currentTimeMillis();
		}
		checkHits();
	}

	/**
	 * Moves a fighter by (dx, dy) unless the foot point leaves the ring. Near is ringIndex's
	 * corner and far the opposite one, and the point (x + 21 + dx, y + footY + dy) must lie
	 * strictly between the edge angles seen from both. Player side steps move him only within 15
	 * px of the opponent, otherwise rotating the ring instead; the opponent keeps 20 < x < 131.
	 * Vertical moves keep y above 45, and the opponent steps down only while the player is more
	 * than 4 px below him.
	 */
	private void moveFighter(int dx, int dy, Fighter fighter)
	{
		int near = ringIndex;
		int prev = ringIndex - 1;
		if (prev == -1)
			prev = 3;
		int next = ringIndex + 1;
		if (next == 4)
			next = 0;
		int far = next + 1;
		if (far == 4)
			far = 0;
		int footY = 30;
		if (fighter.side != 0)
			footY = 13;
		int nearToPrev = Trig.atan2(ringCorners[near].x - ringCorners[prev].x, ringCorners[near].y - ringCorners[prev].y);
		int nearToNext = Trig.atan2(ringCorners[near].x - ringCorners[next].x, ringCorners[near].y - ringCorners[next].y);
		int nearToFighter = Trig.atan2(ringCorners[near].x - (fighter.position.x + 21 + dx), ringCorners[near].y - (fighter.position.y + footY + dy));
		int farToPrev = Trig.atan2(ringCorners[far].x - ringCorners[prev].x, ringCorners[far].y - ringCorners[prev].y);
		int farToNext = Trig.atan2(ringCorners[far].x - ringCorners[next].x, ringCorners[far].y - ringCorners[next].y);
		int farToFighter = Trig.atan2(ringCorners[far].x - (fighter.position.x + 21 + dx), ringCorners[far].y - (fighter.position.y + footY + dy));
		// Only move while the target point stays inside the ring
		if (farToFighter <= farToPrev || farToFighter >= farToNext || nearToFighter <= nearToNext || nearToFighter >= nearToPrev)
			return;
		if (dx != 0)
		{
			if (fighter.side == 0)
			{
				int gap = opponent.position.x - (player.position.x + dx);
				if (gap >= -15 && gap <= 15)
					fighter.position.x += dx;
				else
					rotateCamera(dx);
				fighter.setFacing(true);
			}
			else
			{
				if (fighter.position.x + dx > 20 && fighter.position.x + dx < 131)
				{
					fighter.position.x += dx;
				}
				else 
					return;
				fighter.setFacing(true);
			}
		}
		else
		{
			if (fighter.side > 0 && dy > 0)
			{
				int gap = player.position.y - opponent.position.y;
				if (gap > 4)
				{
					if (fighter.position.y + dy > 45)
					{
						fighter.position.y += dy;
					}
					fighter.setFacing(false);
				}
				return;
			}
			if (fighter.position.y + dy > 45)
				fighter.position.y += dy;
			fighter.setFacing(false);
		}
	}

	/**
	 * Turns the camera by step degrees, wrapping above 360 to 0 and below 0 to 360, and never
	 * rests on exactly 315: arriving there with a positive step gives 316, otherwise 314.
	 */
	private static void rotateCamera(int step)
	{
		angle += step;
		if (angle > 360)
			angle = 0;
		else if (angle < 0)
			angle = 360;
		if (angle == 315)
			angle = step <= 0 ? 314 : 316;
	}

	/**
	 * Uses the larger of dx and dy as distance. Player punches land unless the opponent is in
	 * states 9 to 12: state 16 on every fourth frame from 2 to 30 at any distance, 5 and 6 on
	 * frame 2 at 1..19 px, 7 and 8 at 1..9 px, and 3 and 4 at 11..19 px on any frame from 2. The
	 * opponent lands only on frame 2, and his hit cancels the player's charging punch. Health at 0
	 * outside sparring starts a knockdown.
	 */
	private void checkHits()
	{
		byte playerState = player.state;
		byte opponentState = opponent.state;
		int playerFrame = player.frame;
		int opponentFrame = opponent.frame;
		int dx = Trig.abs(player.position.x - opponent.position.x);
		int dy = Trig.abs(player.position.y - opponent.position.y);
		int distance = dx > dy ? dx : dy;
		if (playerFrame >= 2 && opponentState != 11 && opponentState != 10 && opponentState != 9 && opponentState != 12)
		{
			if ((playerFrame == 2 || playerFrame == 6 || playerFrame == 10 || playerFrame == 14 || playerFrame == 18 || playerFrame == 22 || playerFrame == 26 || playerFrame == 30) && playerState == 16)
			{
				opponent.takeHit(0, player.energy, 0);
				int i2 = Trig.nextRandom(3);
				playSound(i2 == 0 ? 2 : i2 == 1 ? 4 : 3);
				shiftBalance(2);
				leftHitFlash = 0;
			}
			else if (playerFrame == 2 && distance > 0 && distance < 20 && (playerState == 6 || playerState == 5))
			{
				playSound(2);
				opponent.takeHit(0, player.energy, 0);
				shiftBalance(3);
				moveFighter(0, -3, opponent);
				// A straight that leaves the fighters more than 13 px apart sends the AI to wait
				// state 5 for nextRandom(r) + nextRandom(r) ms, where r = (10 - side) × 100, so
				// lower roster numbers wait longer.
				if (!isNear(13))
				{
					int j2 = (10 - opponent.side) * 100;
					aiWait = Trig.nextRandom(j2) + Trig.nextRandom(j2);
					aiState = 5;
				}
				leftHitFlash = 0;
				if (!sparring && opponent.health <= 0)
				{
					opponent.health = 0;
					opponent.setState((byte)13);
					opponent.frame = 0;
					playerDown = false;
					setScreen((byte)23);
				}
			}
			else if (distance > 0 && distance < 10 && (playerState == 8 || playerState == 7))
			{
				playSound(4);
				opponent.takeHit(playerState == 7 ? 1 : 2, player.energy, 0);
				shiftBalance(3);
				leftHitFlash = 0;
				comboCount++;
				lastHitTime = System.currentTimeMillis();
			}
			else if (distance > 10 && distance < 20 && (playerState == 4 || playerState == 3))
			{
				playSound(3);
				if (playerState == 3)
				{
					opponent.takeHit(1, player.energy, 0);
					int k2 = 0;
					// Push distance is energy / 12, at least 2, so energy 60 pushes 5 px.
					if (player.energy != 0)
						k2 = player.energy / 12;
					if (k2 < 2)
						k2 = 2;
					moveFighter(-k2, -1, opponent);
				}
				else
				{
					int l2 = 0;
					if (player.energy != 0)
						l2 = player.energy / 12;
					if (l2 < 2)
						l2 = 2;
					opponent.takeHit(2, player.energy, 0);
					moveFighter(l2, -1, opponent);
				}
				shiftBalance(3);
				leftHitFlash = 0;
				comboCount++;
				lastHitTime = System.currentTimeMillis();
				if (!sparring && opponent.health <= 0)
				{
					opponent.health = 0;
					opponent.setState((byte)13);
					opponent.frame = 0;
					playerDown = false;
					setScreen((byte)23);
				}
			}
		}
		if (opponentFrame == 2 && playerState != 11 && playerState != 10 && playerState != 9 && playerState != 12)
		{
			if (distance > 0 && distance < 20 && (opponentState == 6 || opponentState == 5))
			{
				playSound(2);
				player.takeHit(0, opponent.energy, opponent.side);
				shiftBalance(-3);
				moveFighter(0, 2, player);
				rightHitFlash = 0;
				if (!sparring && player.health <= 0)
				{
					player.health = 0;
					player.setState((byte)13);
					player.frame = 0;
					playerDown = true;
					setScreen((byte)23);
				}
				pendingPunch = -1;
				keyState = 0;
				lastKeyCode = 0;
				chargeFrames = 0;
			}
			if (distance > 0 && distance < 10 && (opponentState == 8 || opponentState == 7))
			{
				playSound(4);
				player.takeHit(opponentState == 7 ? 1 : 2, opponent.energy, opponent.side);
				shiftBalance(-3);
				rightHitFlash = 0;
				pendingPunch = -1;
				keyState = 0;
				lastKeyCode = 0;
				chargeFrames = 0;
			}
			if (distance > 10 && distance < 20 && (opponentState == 4 || opponentState == 3))
			{
				playSound(3);
				if (opponentState == 3)
				{
					player.takeHit(1, opponent.energy, opponent.side);
					moveFighter(-2, -1, player);
				}
				else
				{
					player.takeHit(2, opponent.energy, opponent.side);
					moveFighter(2, -1, player);
				}
				shiftBalance(-3);
				rightHitFlash = 0;
				if (!sparring && player.health <= 0)
				{
					player.health = 0;
					player.setState((byte)13);
					player.frame = 0;
					playerDown = true;
					setScreen((byte)23);
				}
				pendingPunch = -1;
				keyState = 0;
				lastKeyCode = 0;
				chargeFrames = 0;
			}
		}
		// More than five hits with no gap over 3 s stun the opponent (state 17) unless he is down
		// (13 or 14); a 3 s gap resets the count.
		if (System.currentTimeMillis() - lastHitTime > 3000L)
		{
			comboCount = 0;
		}
		else if (comboCount > 5 && (opponent.state != 13 && opponent.state != 14))
		{
			comboCount = 0;
			opponent.setState((byte)17);
		}
	}

	/**
	 * Positive balance favours the player; the range -74..74 matches the bar half-width
	 * hudPositions[11].
	 */
	private static void shiftBalance(int amount)
	{
		punchBalance += amount;
		if (punchBalance < -74)
			punchBalance = -74;
		if (punchBalance > 74)
			punchBalance = 74;
	}

	/**
	 * True when both axis gaps are within range, which makes a square test rather than a circle.
	 */
	private boolean isNear(int range)
	{
		int dx = Trig.abs(player.position.x - opponent.position.x);
		int dy = Trig.abs(player.position.y - opponent.position.y);
		if (dx <= range && dy <= range)
			return true;
		else
			return false;
	}

	/**
	 * aiState values: 0 approach, 1 back off vertically, 2 pick a move, 3 wind up, 4 throw, 5
	 * wait, 6 wait for the punch to finish. States 0, 1, 5 and 6 fall through to chooseAIAction
	 * when they end. Waits scale with 10 - side: for side 3 a punch waits nextRandom(350) +
	 * nextRandom(350) ms and is thrown with a tenth of that as energy.
	 */
	private void updateOpponentAI()
	{
		switch (aiState)
		{
		case 0:
		{
			int heading = Trig.atan2(player.position.x - opponent.position.x, player.position.y - opponent.position.y);
			int speed = 0;
			if (opponent.getLevel() != 0)
				speed = opponent.getLevel() / 2;
			if (speed < 2)
				speed = 2;
			int dy = Trig.abs(opponent.position.y - player.position.y);
			if (dy > 5)
			{
				Vector2 step = Trig.fromAngle(heading, speed).toPixels();
				moveFighter(step.x, step.y, opponent);
			}
			aiTimer--;
			// Approach stops when its timer runs out or the fighters are within 8 px.
			if (aiTimer > 0 && !isNear(8))
				return;
			break;
		}
		case 1:
		{
			int heading = Trig.atan2(player.position.x - opponent.position.x, player.position.y - opponent.position.y);
			int speed = 0;
			if (opponent.getLevel() != 0)
				speed = opponent.getLevel() / 2;
			if (speed < 2)
				speed = 2;
			moveFighter(0, -Trig.fromAngle(heading, speed).toPixels().y, opponent);
			aiTimer--;
			if (aiTimer > 0)
				return;
			break;
		}
		case 2:
			chooseAIMove();
			if (aiMove >= 3 && aiMove <= 8)
			{
				int range = (10 - opponent.side) * 50;
				aiWait = Trig.nextRandom(range) + Trig.nextRandom(range);
				aiPlannedTime = System.currentTimeMillis();
				aiState = 3;
			}
			return;
		case 3:
			// The wind-up animation starts after 200 ms and repeats until the wait is over, unless
			// the opponent is in state 15.
			if (System.currentTimeMillis() - aiPlannedTime > aiWait)
				aiState = 4;
			else if (System.currentTimeMillis() - aiPlannedTime > 200L && opponent.state != 15)
				opponent.startStrike((byte)aiMove);
			return;
		case 4:
			if (aiWait != 0)
				opponent.energy = aiWait / 10;
			opponent.setState((byte)aiMove);
			aiState = 6;
			return;
		case 5:
			if (System.currentTimeMillis() - aiStateTime > aiWait)
				break;
			return;
		case 6:
			if (opponent.state == 2)
				break;
			return;
		default:
			return;
		}
		chooseAIAction();
	}

	/**
	 * Within 8 px: after approach or back-off the AI picks a move; after a wait, nextRandom(30) ≤
	 * 11 - side backs off, otherwise it picks after a new wait; after a punch it waits. Farther
	 * away and idle (state 2), nextRandom(35) is compared with 14 - side. For side 5 that backs
	 * off on 0..9, approaches on 10..29 and waits on 30 and up. aiStateTime starts the new state's
	 * clock.
	 */
	private void chooseAIAction()
	{
		if (isNear(8))
		{
			switch (aiState)
			{
			case 0:
			case 1:
				aiState = 2;
				break;
			case 5:
			{
				int roll = Trig.nextRandom(30);
				int threshold = 10 - opponent.side + 1;
				if (roll >= 0 && roll <= threshold)
				{
					aiTimer = Trig.nextRandom(20);
					aiState = 1;
				}
				if (roll > threshold && roll <= 30)
				{
					int range = (10 - opponent.side) * 100;
					aiWait = Trig.nextRandom(range) + Trig.nextRandom(range);
					aiState = 2;
				}
				break;
			}
			case 6:
				aiState = 5;
				break;
			}
		} 
		else if (opponent.state == 2)
		{
			int roll = Trig.nextRandom(35);
			int threshold = 10 - opponent.side + 4;
			if (roll >= 0 && roll <= threshold)
			{
				aiTimer = Trig.nextRandom(threshold + 5);
				aiState = 1;
			}
			if (roll > threshold && roll <= 29)
			{
				aiTimer = Trig.nextRandom(threshold * 2 + 10);
				aiState = 0;
			}
			if (roll >= 30 && roll <= 35)
			{
				aiTimer = Trig.nextRandom(15);
				int range = (10 - opponent.side) * 100;
				aiWait = Trig.nextRandom(range) + Trig.nextRandom(range);
				aiState = 5;
			}
		}
		aiStateTime = System.currentTimeMillis();
	}

	/**
	 * Chooses the opponent's reply by weighted chance. The row follows the player's state, or his
	 * movement direction when idle, and a roll of nextRandom(120) picks the first entry whose
	 * running total of Fighter.moveCosts[row] exceeds it. Entries 1 to 4 choose punches, 5 and 6
	 * step in by twice the player's level before a punch, 8 to 11 move, and any other outcome does
	 * nothing.
	 */
	private void chooseAIMove()
	{
		// Row of the weight table that answers the player's current action
		int row = 0;
		switch (player.state)
		{
		case 2:
			switch (Fighter.spriteFrameBase)
			{
			case 0:
				row = 0;
				break;
			case 1:
				row = 8;
				break;
			case 2:
				row = 9;
				break;
			case 3:
				row = 10;
				break;
			case 4:
				row = 11;
				break;
			}
			break;
		case 3:
			row = 6;
			break;
		case 4:
			row = 5;
			break;
		case 5:
			row = 2;
			break;
		case 6:
			row = 1;
			break;
		case 7:
			row = 4;
			break;
		case 8:
			row = 3;
			break;
		case 12:
			row = 7;
			break;
		}
		// If a row began 30, 40, a roll of 50 would pass the first total of 30 and stop at entry
		// 1, choosing punch 6.
		int roll = Trig.nextRandom(120);
		int sum = 0;
		int j;
		for (j = 0; j < Fighter.moveCosts[row].length; j++)
		{
			sum += Fighter.moveCosts[row][j];
			if (roll < sum)
				break;
		}

		int dx;
		int dy;
		switch (j)
		{
			case 1: 
				aiMove = 6;
				return;
	
			case 2: 
				aiMove = 5;
				return;
	
			case 3: 
				aiMove = 8;
				return;
	
			case 4: 
				aiMove = 7;
				return;
	
			case 5: 
				moveFighter(0, -(player.getLevel() * 2), opponent);
				aiMove = 4;
				return;
	
			case 6: 
				moveFighter(0, -(player.getLevel() * 2), opponent);
				aiMove = 3;
				return;
	
			case 8: 
				dx = -player.getLevel();
				dy = 0;
				break;
	
			case 9: 
				dx = player.getLevel();
				dy = 0;
				break;
	
			case 10: 
				dx = 0;
				dy = player.getLevel();
				break;
	
			case 11: 
				dx = 0;
				dy = -player.getLevel();
				break;
				
			default:
				return;
				
		}
		moveFighter(dx, dy, opponent);
	}

	/**
	 * Shows both stat blocks while the bout is undecided, and the round number except on the quit
	 * board 25. On the result board 10, the message is first measured with drawing off, then
	 * centred on y 110, with the scorecard under points results. All positions come from
	 * hudLayout.
	 */
	private void paintRoundBoard(Graphics graphics)
	{
		paintRing(graphics);
		paintRopes(graphics, true);
		paintRopes(graphics, false);
		if (roundIndex < roundCount && !playerWonRound && !opponentWonRound)
		{
			if (screen_ != 25)
				largeFont.drawCentered(graphics, 88, 110 - largeFont.lineHeight / 2, ResourceLoader.replaceHashes(texts[52], "" + (roundIndex + 1)));
			drawStatBars(graphics, hudLayout[0], hudLayout[1], 0, true, true, -1);
			drawStatBars(graphics, hudLayout[0], hudLayout[2], opponent.side, false, true, -1);
		}
		if (screen_ == 25)
			largeFont.drawCentered(graphics, 88, hudLayout[18], texts[71]);
		if (screen_ == 10)
		{
			int height = largeFont.drawWrapped(graphics, 110, 0, ResourceLoader.replaceHashes(texts[resultMessage], Fighter.names[winnerIndex]), 226, false);
			int bottom = largeFont.drawWrapped(graphics, 88, 110 - height / 2 - 13, ResourceLoader.replaceHashes(texts[resultMessage], Fighter.names[winnerIndex]), 226, true);
			if (resultMessage != 0 && resultMessage != 65)
				paintScoreCard(graphics, 5, bottom + 4);
		}
		if (panels != null)
		{
			graphics.setClip(hudLayout[11], hudLayout[12], hudLayout[15], hudLayout[17]);
			graphics.drawImage(panels[1], hudLayout[11], hudLayout[12], 20);
		}
		if (portraits != null)
		{
			graphics.setClip(hudLayout[3], hudLayout[4], 32, 32);
			graphics.drawImage(portraits, hudLayout[3], hudLayout[4], 20);
			graphics.setClip(hudLayout[5], hudLayout[6], 32, 32);
			graphics.drawImage(portraits, hudLayout[5] - opponent.side * 32, hudLayout[6], 20);
		}
		largeFont.drawString(graphics, hudLayout[7], hudLayout[8], Fighter.names[0]);
		if (panels != null)
		{
			graphics.setClip(hudLayout[13], hudLayout[14], hudLayout[16], hudLayout[17]);
			graphics.drawImage(panels[1], hudLayout[13] - hudLayout[15], hudLayout[14], 20);
		}
		largeFont.drawString(graphics, hudLayout[9] - largeFont.stringWidth(Fighter.names[opponent.side]), hudLayout[10], Fighter.names[opponent.side]);
	}

	/**
	 * Twelve columns 11 px wide: round numbers on top, the player's row on red and the opponent's
	 * on blue. Rounds not yet scored (-1) or beyond roundCount show "-"; spacing is tightened to
	 * -1 and restored to 0.
	 */
	private void paintScoreCard(Graphics g, int x, int y)
	{
		smallFont.spacing = -1;
		smallFont.drawString(g, x, y, texts[21]);
		smallFont.drawString(g, x, y + smallFont.lineHeight, Fighter.names[0]);
		smallFont.drawString(g, x, y + smallFont.lineHeight + smallFont.lineHeight, Fighter.names[opponent.side]);
		int columnX = x + 36;
		for (int i = 0; i < 12; i++)
		{
			g.setColor(0, 0, 0);
			g.setClip(columnX + i * 11, y, 11, smallFont.lineHeight);
			g.fillRect(columnX + i * 11, y, 11, smallFont.lineHeight);
			g.setColor(187, 0, 0);
			g.setClip(columnX + i * 11, y + smallFont.lineHeight, 11, smallFont.lineHeight);
			g.fillRect(columnX + i * 11, y + smallFont.lineHeight, 11, smallFont.lineHeight);
			g.setColor(20, 35, 243);
			g.setClip(columnX + i * 11, y + smallFont.lineHeight + smallFont.lineHeight, 11, smallFont.lineHeight);
			g.fillRect(columnX + i * 11, y + smallFont.lineHeight + smallFont.lineHeight, 11, smallFont.lineHeight);
			if (i < roundCount)
			{
				smallFont.drawString(g, columnX + i * 11, y, "" + (i + 1));
				if (roundScores[0][i] != -1)
					smallFont.drawString(g, columnX + i * 11, y + smallFont.lineHeight, "" + roundScores[0][i]);
				else
					smallFont.drawString(g, columnX + i * 11, y + smallFont.lineHeight, "-");
				if (roundScores[1][i] != -1)
					smallFont.drawString(g, columnX + i * 11, y + smallFont.lineHeight + smallFont.lineHeight, "" + roundScores[1][i]);
				else
					smallFont.drawString(g, columnX + i * 11, y + smallFont.lineHeight + smallFont.lineHeight, "-");
			}
			else
			{
				smallFont.drawString(g, columnX + i * 11, y, "-");
				smallFont.drawString(g, columnX + i * 11, y + smallFont.lineHeight, "-");
				smallFont.drawString(g, columnX + i * 11, y + smallFont.lineHeight + smallFont.lineHeight, "-");
			}
		}
		smallFont.spacing = 0;
	}

	/**
	 * Draw order gives depth: back ropes, opponent, player in front, splats, front ropes, then the
	 * HUD.
	 */
	private void paintMatch(Graphics g)
	{
		paintRing(g);
		paintRopes(g, true);
		opponent.paint(g);
		player.paint(g);
		if (splat != null)
		{
			if (leftHitFlash >= 0)
			{
				g.setClip(opponent.position.x + 10, opponent.position.y - 10, 24, 24);
				g.drawImage(splat, opponent.position.x + 10 - leftHitFlash * 24, opponent.position.y - 10, 20);
			}
			if (rightHitFlash >= 0)
			{
				g.setClip(player.position.x + 10, player.position.y, 24, 24);
				g.drawImage(splat, player.position.x - rightHitFlash * 24 + 10, player.position.y - 24, 20);
			}
		}
		paintRopes(g, false);
		paintHud(g);
	}

	/**
	 * Four corners 90° apart at ringRadius around cameraPos, turned by angle; each y then loses a
	 * third of itself (smoothing 3), so 30000 becomes 20000, before conversion to pixels.
	 * ringIndex becomes the topmost new corner when it lies above where corner 0 was, else stays
	 * 0. moveFighter, paintRing and paintRopes treat it as the back corner.
	 */
	private void updateCamera()
	{
		int offset = 0;
		Vector2 top = new Vector2(ringCorners[0]);
		ringIndex = 0;
		for (int i = 0; i < 4; i++)
		{
			Vector2 corner = Trig.fromAngle(offset + angle << 8, ringRadius);
			ringCorners[i] = cameraPos.add(corner);
			if (smoothing != 0)
				ringCorners[i].y -= ringCorners[i].y / smoothing;
			ringCorners[i] = ringCorners[i].toPixels();
			if (ringCorners[i].y < top.y)
			{
				top = ringCorners[i];
				ringIndex = i;
			}
			offset += 90;
		}
	}

	/**
	 * Fills the floor, an inner canvas 30 units smaller, and two 30-px side walls under the edges
	 * from the opposite corner to its neighbours. Inner corners come from a second updateCamera
	 * with the radius reduced. Radius and corners are then recomputed, because moveFighter and
	 * paintRopes read ringCorners.
	 */
	private void paintRing(Graphics g)
	{
		Vector2[] corners = new Vector2[4];
		for (int i = 0; i < ringCorners.length; i++)
			corners[i] = new Vector2(ringCorners[i]);
		int[] floorX = { corners[0].x, corners[1].x, corners[2].x, corners[3].x };
		int[] floorY = { corners[0].y, corners[1].y, corners[2].y, corners[3].y };
		int prev = ringIndex - 1;
		if (prev == -1)
			prev = 3;
		int next = ringIndex + 1;
		if (next == 4)
			next = 0;
		int far = next + 1;
		if (far == 4)
			far = 0;
		int[] rightX = { corners[far].x, corners[far].x, corners[next].x, corners[next].x };
		int[] rightY = { corners[far].y, corners[far].y + 30, corners[next].y + 30, corners[next].y };
		int[] leftX = { corners[far].x, corners[far].x, corners[prev].x, corners[prev].x };
		int[] leftY = { corners[far].y, corners[far].y + 30, corners[prev].y + 30, corners[prev].y };
		int oldRadius = ringRadius;
		int oldAngle = angle;
		ringRadius -= 30;
		updateCamera();
		int[] innerX = { ringCorners[0].x, ringCorners[1].x, ringCorners[2].x, ringCorners[3].x };
		int[] innerY = { ringCorners[0].y, ringCorners[1].y, ringCorners[2].y, ringCorners[3].y };
		ringRadius = oldRadius;
		angle = oldAngle;
		updateCamera();
		int floorColor = 0xacacac;
		int canvasColor = 0xb9b9b9;
		int[] sideColors = { 0x6d9a9a, 0x3e7373, 0x1f5a5a, 0x3e7373 };
		// The help, profile and about screens darken the ring by tintLevel.
		if (screen_ == 32 || screen_ == 18 || screen_ == 19)
		{
			floorColor = tintColor(floorColor, tintLevel);
			canvasColor = tintColor(canvasColor, tintLevel);
			for (int i = 0; i < sideColors.length; i++)
				sideColors[i] = tintColor(sideColors[i], tintLevel);
		}
		fillPolygon(g, floorX, floorY, 0xff000000 | floorColor);
		fillPolygon(g, innerX, innerY, 0xff000000 | canvasColor);
		fillPolygon(g, rightX, rightY, 0xff000000 | sideColors[next]);
		fillPolygon(g, leftX, leftY, 0xff000000 | sideColors[far]);
	}

	private static int rgb(int r, int g, int b)
	{
		return (r << 16) + (g << 8) + b;
	}

	/**
	 * Adds amount to each channel and clamps to 0..255, so 0xacacac with -52 gives 0x787878.
	 */
	private static int tintColor(int color, int amount)
	{
		int r = (color >> 16 & 0xff) + amount;
		int g = (color >> 8 & 0xff) + amount;
		int b = (color & 0xff) + amount;
		if (r > 255)
			r = 255;
		if (g > 255)
			g = 255;
		if (b > 255)
			b = 255;
		if (r < 0)
			r = 0;
		if (g < 0)
			g = 0;
		if (b < 0)
			b = 0;
		return rgb(r, g, b);
	}

	/**
	 * Draws four ropes at 25, 19, 13 and 7 px above the corners, each as a shade line with a
	 * highlight 1 px above it; outer ropes use colours 0 and 2, inner ropes 1 and 3. The back pass
	 * starts from the topmost corner and adds three poles; the front pass starts from the opposite
	 * corner and adds its pole.
	 */
	private void paintRopes(Graphics g, boolean back)
	{
		int near = ringIndex;
		int prev = ringIndex - 1;
		if (prev == -1)
			prev = 3;
		int next = ringIndex + 1;
		if (next == 4)
			next = 0;
		int[] colors = { 0x92998b, 0xa74238, 0xffffff, 0xf79100 };
		if (screen_ == 32 || screen_ == 18 || screen_ == 19)
		{
			for (int i = 0; i < colors.length; i++)
				colors[i] = tintColor(colors[i], tintLevel);
		}
		g.setClip(0, 0, 176, 220);
		int from;
		if (back)
		{
			from = near;
		}
		else
		{
			from = next + 1;
			if (from == 4)
				from = 0;
		}
		for (int rope = 0; rope < 4; rope++)
		{
			int height = 25 - rope * 6;
			g.setColor(colors[rope != 0 && rope != 3 ? 1 : 0]);
			g.drawLine(ringCorners[from].x, ringCorners[from].y - height, ringCorners[prev].x, ringCorners[prev].y - height);
			g.drawLine(ringCorners[from].x, ringCorners[from].y - height, ringCorners[next].x, ringCorners[next].y - height);
			g.setColor(colors[rope != 0 && rope != 3 ? 3 : 2]);
			g.drawLine(ringCorners[from].x, ringCorners[from].y - height - 1, ringCorners[prev].x, ringCorners[prev].y - height - 1);
			g.drawLine(ringCorners[from].x, ringCorners[from].y - height - 1, ringCorners[next].x, ringCorners[next].y - height - 1);
		}
		if (back)
		{
			paintPole(g, near);
			paintPole(g, prev);
			paintPole(g, next);
		}
		else
		{
			paintPole(g, from);
		}
	}

	/**
	 * Corner 0 uses pole column 0, corner 2 column 1, and corners 1 and 3 column 2; each column is
	 * 6 px wide and 25 px tall above the corner.
	 */
	private void paintPole(Graphics g, int index)
	{
		int frame = 0;
		if (index != 1 && index != 3)
		{
			if (index == 2)
				frame = 1;
		}
		else
		{
			frame = 2;
		}
		int x = ringCorners[index].x;
		int y = ringCorners[index].y;
		if (poles != null)
		{
			g.setClip(x - 3, y - 25, 6, 25);
			g.drawImage(poles, x - frame * 6 - 3, y - 25, 20);
		}
	}

	/**
	 * Health bars are scaled to hudPositions[17] px at 1000 health, so 500 gives 17 of 34 px, with
	 * the player's bar right-aligned. The balance bar splits at 74 + punchBalance: red 74 + b,
	 * blue 73 - b. Past a charge of 10 the meter fills chargeFrames px from its bottom. Knockdown
	 * lights show hudLight's other 5-px row, and the timer reads 00 after the bell.
	 */
	private void paintHud(Graphics g)
	{
		g.setClip(0, 0, 176, 220);
		if (hud1 != null)
			g.drawImage(hud1, 0, 0, 20);
		if (hud2 != null)
			g.drawImage(hud2, 0, hudPositions[13], 20);
		g.setColor(0x00ff00);
		int playerBar = player.health * hudPositions[17] / 1000;
		g.fillRect(hudPositions[14] + (hudPositions[17] - playerBar), hudPositions[16], playerBar, hudPositions[18]);
		int opponentBar = opponent.health * hudPositions[17] / 1000;
		g.fillRect(hudPositions[15], hudPositions[16], opponentBar, hudPositions[18]);
		int balanceX = hudPositions[9];
		int balanceY = hudPositions[10];
		int balanceWidth = hudPositions[11];
		int balanceHeight = hudPositions[12];
		g.setColor(0xff0000);
		g.fillRect(balanceX, balanceY, balanceWidth + punchBalance, balanceHeight);
		g.setColor(0x0000ff);
		g.fillRect(balanceX + balanceWidth + punchBalance, balanceY, balanceWidth - 1 - punchBalance, balanceHeight);
		g.setColor(0x00ff00);
		int chargeX = hudPositions[5];
		int chargeY = hudPositions[6];
		int chargeWidth = hudPositions[7];
		int chargeHeight = hudPositions[8];
		if (chargeFrames > 10)
			g.fillRect(chargeX, chargeY + (chargeHeight - chargeFrames), chargeWidth, chargeHeight - (chargeHeight - chargeFrames));
		if (!sparring && hudLight != null)
		{
			int[] lightX = { 41, 48, 55, 130, 123, 116 };
			for (int i = 0; i < 3; i++)
			{
				g.setClip(lightX[i], 21, 5, 5);
				if (i < player.knockdowns)
					g.drawImage(hudLight, lightX[i], 16, 20);
				else
					g.drawImage(hudLight, lightX[i], 21, 20);
			}
			for (int i = 0; i < 3; i++)
			{
				int x = lightX[i + 3];
				g.setClip(x, 21, 5, 5);
				if (i < opponent.knockdowns)
					g.drawImage(hudLight, x, 16, 20);
				else
					g.drawImage(hudLight, x, 21, 20);
			}
		}
		int timerX = hudPositions[3];
		String text;
		if (timer > 9)
			text = "" + timer;
		else if (timer >= 0)
			text = "0" + timer;
		else
			text = "00";
		largeFont.drawString(g, timerX, hudPositions[4], text);
		if (portraits != null)
		{
			g.setClip(hudPositions[0], hudPositions[2], 32, 32);
			g.drawImage(portraits, hudPositions[0], hudPositions[2], 20);
			if (!sparring && !blink)
			{
				int x = hudPositions[1];
				g.setClip(x, hudPositions[2], 32, 32);
				g.drawImage(portraits, x - opponent.side * 32, hudPositions[2], 20);
			}
		}
	}

	/**
	 * Loads 121 strings for a language index 0..6 from a file of entries, each a 2-byte length
	 * followed by that many bytes, decoded with the platform's default charset. A read error
	 * leaves the remaining entries null.
	 */
	private static void loadStrings(int language)
	{
		String[] languages = { "en", "fr", "it", "de", "es", "nl", "pt" };
		byte[] data = ResourceLoader.loadBytes("cUItext_" + languages[language] + ".bin");
		texts = new String[121];
		int offset = 0;
		try
		{
			for (int i = 0; i < 121; i++)
			{
				short length = ResourceLoader.readShort(data, offset);
				offset += 2;
				texts[i] = new String(data, offset, length);
				offset += length;
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Reads the first settings record as fixed-width digits: music (1), sound (1), round count
	 * (2), round seconds (2), so "100360" means music on, sound off, 3 rounds of 60 s. A missing
	 * store or record keeps the defaults, and a bad field stops parsing there while keeping the
	 * fields already read.
	 */
	private static void loadSettings()
	{
		byte[] data = null;
		try
		{
			RecordStore store = RecordStore.openRecordStore("tysonset", true);
			RecordEnumeration records = store.enumerateRecords(null, null, false);
			if (records.numRecords() > 0)
				data = store.getRecord(records.nextRecordId());
			store.closeRecordStore();
		}
		catch (Exception e)
		{
		}
		try
		{
			if (data == null)
				return;
			musicOn = Integer.parseInt(new String(data, 0, 1));
			soundOn = Integer.parseInt(new String(data, 1, 1));
			roundCount = (byte)Integer.parseInt(new String(data, 2, 2));
			roundSeconds = (byte)Integer.parseInt(new String(data, 4, 2));
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Deletes and recreates the store so it holds a single record in loadSettings' layout; errors
	 * are ignored.
	 */
	private static void saveSettings()
	{
		try
		{
			RecordStore.deleteRecordStore("tysonset");
		}
		catch (RecordStoreNotFoundException e)
		{
		}
		catch (RecordStoreException e)
		{
		}
		try
		{
			RecordStore store = RecordStore.openRecordStore("tysonset", true);
			String record = "" + padNumber(musicOn, 1);
			record = record + padNumber(soundOn, 1);
			record = record + padNumber(roundCount, 2);
			record = record + padNumber(roundSeconds, 2);
			byte[] bytes = record.getBytes();
			store.addRecord(bytes, 0, bytes.length);
			store.closeRecordStore();
			System.gc();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Restores the career from the first game record: one digit per locked flag, two per ladder
	 * slot, then three per stat, three stats per fighter. With skipIfSaved true it returns as soon
	 * as a save exists, changing nothing. A short or malformed record stops partway, leaving the
	 * fields already read in place.
	 */
	private static void loadGame(boolean skipIfSaved)
	{
		byte[] data = null;
		try
		{
			RecordStore store = RecordStore.openRecordStore("tysongame", true);
			RecordEnumeration records = store.enumerateRecords(null, null, false);
			if (records.numRecords() > 0)
				data = store.getRecord(records.nextRecordId());
			store.closeRecordStore();
			if (skipIfSaved && data != null)
				return;
		}
		catch (Exception e)
		{
		}
		try
		{
			if (data == null)
				return;
			int offset = 0;
			for (int i = 0; i < Fighter.locked.length; i++)
			{
				Fighter.locked[i] = Integer.parseInt(new String(data, offset, 1)) == 1;
				offset++;
			}
			for (int i = 0; i < Fighter.ranking.length; i++)
			{
				Fighter.ranking[i] = Integer.parseInt(new String(data, offset, 2));
				offset += 2;
			}
			for (int i = 0; i < Fighter.ranking.length; i++)
			{
				Fighter.statsTable[i][0] = Integer.parseInt(new String(data, offset, 3));
				offset += 3;
				Fighter.statsTable[i][1] = Integer.parseInt(new String(data, offset, 3));
				offset += 3;
				Fighter.statsTable[i][2] = Integer.parseInt(new String(data, offset, 3));
				offset += 3;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Writes the career in loadGame's layout as one record after deleting the store; with n
	 * fighters the record has n + 2n + 9n characters. Nothing is saved once the cheat has been
	 * used.
	 */
	private static void saveGame()
	{
		if (cheatUnlocked)
			return;
		try
		{
			RecordStore.deleteRecordStore("tysongame");
		}
		catch (RecordStoreNotFoundException e)
		{
		}
		catch (RecordStoreException e)
		{
		}
		try
		{
			RecordStore store = RecordStore.openRecordStore("tysongame", true);
			String flags = "";
			String order = "";
			String stats = "";
			for (int i = 0; i < Fighter.locked.length; i++)
			{
				flags = flags + (Fighter.locked[i] ? "1" : "0");
				order = order + padNumber(Fighter.ranking[i], 2);
				stats = stats + padNumber(Fighter.statsTable[i][0], 3);
				stats = stats + padNumber(Fighter.statsTable[i][1], 3);
				stats = stats + padNumber(Fighter.statsTable[i][2], 3);
			}
			byte[] bytes = (flags + order + stats).getBytes();
			store.addRecord(bytes, 0, bytes.length);
			store.closeRecordStore();
			System.gc();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Left-pads with zeros to digits characters, leaving longer text as is: padNumber(7, 3) gives
	 * "007".
	 */
	private static String padNumber(int value, int digits)
	{
		String text = String.valueOf(value);
		while (text.length() < digits)
			text = "0" + text;
		return text;
	}

	/**
	 * Creates the sound player and starts it; the sounds themselves load separately in
	 * prepareSound.
	 */
	private static void startSound()
	{
		sound = new SoundPlayer();
		if (sound != null)
			sound.start();
	}

	private static void prepareSound()
	{
		if (sound != null)
			sound.loadSounds();
	}

	/**
	 * Id 0 is music and obeys musicOn; every other id is an effect and obeys soundOn.
	 */
	private static void playSound(int id)
	{
		if (sound != null)
		{
			if (musicOn == 1 && id == 0)
				sound.play(id);
			if (soundOn == 1 && id > 0)
				sound.play(id);
		}
	}

	private static void stopMusic()
	{
		if (sound != null)
			sound.stopAll();
	}

	public static MikeTysonBoxing2 midlet;
	public byte language = 0;
	/**
	 * Current screen number that drives updateState, paint and the input handlers; prevScreen_ is
	 * where back and resume return.
	 */
	public static byte screen_ = 0;
	public static byte prevScreen_ = 0;
	public Fighter player;
	public Fighter opponent;
	public Vector2[] ringCorners;
	public Vector2 cameraPos;
	/**
	 * Ring rotation in degrees, kept within 0..360 and shifted left by 8 before Trig.fromAngle.
	 */
	public static int angle = 210;
	/**
	 * Divisor for the share of each projected y that updateCamera removes: 3 removes a third, and
	 * 0 turns the squash off.
	 */
	public static int smoothing = 3;
	public static int roundIndex;
	public static int countdown;
	public static int countLimit;
	public static int fightsSinceChallenge;
	public static int declinedChallenges;
	public static int selectedFighter;
	public static Image[] introFrames;
	public static Image[] titleImages;
	public static byte introFrame;
	public static long stateStartTime;
	public static long lastComboTime;
	public static long eventTime;
	public static int slideOffset;
	public static int slideOffsetY;
	/**
	 * Background colour for each intro frame, by index.
	 */
	public static int[] introColors = { 0xffffff, 0x3051b8, 0xffffff };
	public static String[] texts;
	/**
	 * Menus are arrays of text indices, drawn by drawMenu and counted by setScreen.
	 */
	public static int[] fightMenu = { 11, 12, 13, 23, 15 };
	public static int[] trainMenu = { 14, 21, 22, 18, 24 };
	public static int[] bagMenu = { 17, 19 };
	public static int[] optionsMenu = { 27, 28 };
	public static int[] resultMenu = { 30, 17, 19, 29, 23 };
	public static int[] resultMenuAlt = { 30, 17, 19, 40, 23 };
	public static byte[] roundLengths = { 20, 30, 40, 50, 60, 70, 80, 90 };
	public static byte roundCount = 3;
	public static byte roundSeconds = 60;
	public static boolean slidingIn = false;
	public static boolean slidingOut = false;
	public static boolean wrapMenu;
	public static boolean blink;
	public static boolean loading = false;
	public static int selection;
	public static int previousSelection;
	public static int itemCount;
	public static int firstItem;
	/**
	 * Text indices of the two soft-key labels; 0 disables that key.
	 */
	public static int softKeyLeft;
	public static int softKeyRight;
	public static int slideDistance;
	public static int tintLevel;
	public static int winnerIndex;
	public static int resultMessage;
	public static int hitOffset;
	/**
	 * 1 for on, 0 for off; both flags are persisted by saveSettings.
	 */
	public static int musicOn = 1;
	public static int soundOn = 1;
	public static Image poles = null;
	public static Image menuBackground = null;
	public static Image splat = null;
	public static Image punchbag = null;
	public static Image punchbagLit = null;
	public static Image punchbagGloves = null;
	public static Image trainingIcons = null;
	public static Image statsIcons = null;
	public static Image hud1 = null;
	public static Image hud2 = null;
	public static Image hudLight = null;
	public static Image winnerBelt = null;
	public static Image sparks = null;
	public static Image[] panels;
	public static byte cameraSide = 0;
	public int introTicks = 0;
	public int leftHitFlash;
	public int rightHitFlash;
	private BitmapFont largeFont;
	private BitmapFont smallFont;
	public static int timer;
	/**
	 * Punch balance within -74..74, positive when the player has landed more.
	 */
	public static int punchBalance;
	public static boolean careerMode;
	public static boolean sparring;
	public static Image portraits = null;
	/**
	 * Key codes that must arrive in this order on the main menu to unlock all fighters.
	 */
	public static int[] cheatCode = { 55, 56, 54, 49 };
	public static int cheatIndex;
	public static long cheatTime;
	public static boolean cheatUnlocked = false;
	public static String appVersion;
	public static byte trainedStat;
	public static int stepCounter;
	public static int savedAngle;
	public static boolean angleSaved = false;
	public static byte savedPrevScreen;
	public static int savedLeftLabel;
	public static int savedRightLabel;
	public static final int[] titleOffset = { 41, -10 };
	public static int ringRadius = 135;
	public static boolean paintPending = false;
	public int scrollOffset = 0;
	private int savedOpponent = -1;
	public static byte trainState;
	public static byte pendingTrainState;
	/**
	 * Per bag: x and y on the bag image, clip width, x of its column in the lit sheet, and the
	 * gloveLayout row used to punch it.
	 */
	public static final int[][] bagLayout = { { 0, 45, 36, 0, 4 }, { 28, 17, 43, 37, 5 },
				{ 63, 44, 36, 81, 5 }, { 0, 86, 36, 118, 2 }, { 61, 85, 37, 155, 3 },
				{ 0, 126, 36, 193, 0 }, { 27, 154, 43, 230, 1 }, { 61, 125, 37, 274, 1 } };
	/**
	 * Per glove: x of its column in the glove sheet, its width, and its rest x and y.
	 */
	public static final int[][] gloveLayout = { { 0, 99, -85, 208 }, { 100, 99, 176, 211 },
				{ 0, 99, -95, 105 }, { 100, 99, 176, 108 }, { 0, 99, -95, 47 }, { 100, 99, 175, 65 } };
	public Vector2 leftGlove;
	public Vector2 rightGlove;
	public int leftBag;
	public int leftPhase;
	public int leftStep;
	public int rightBag;
	public int rightPhase;
	public int rightStep;
	public static int sequenceLength = 50;
	public static int[] sequence;
	public static int sequenceIndex;
	public static int playerIndex;
	public static int sequenceTarget;
	public static int trainScore;
	public static long[] bagHitTime;
	public static long[] bagHitDuration;
	public static byte[] bagState;
	public boolean useGloves = false;
	public static int[][] roundScores;
	public static boolean playerWonRound;
	public static boolean opponentWonRound;
	/**
	 * Who was downed in each knockdown of the current round: 0 player, 1 opponent, -1 unused.
	 */
	public static byte[] roundOutcome = { -1, -1, -1, -1, -1, -1 };
	public static boolean fighterSwapped = false;
	/**
	 * Punch state waiting for its key to be released, or -1 when none.
	 */
	public static byte pendingPunch = -1;
	public static int chargeFrames;
	public static long blockStartTime;
	public static boolean playerDown = false;
	public static int comboCount = 0;
	public static long lastHitTime;
	public int aiState = 0;
	public int aiMove;
	public int aiWait;
	public int aiTimer;
	public long aiStateTime = 0L;
	public long aiPlannedTime = 0L;
	/**
	 * Round-board positions read by paintRoundBoard: stat anchor x and rows, portraits, names,
	 * panel rectangles and the quit text y.
	 */
	public static final int[] hudLayout = { 86, 7, 136, 10, 15, 134, 144, 15, 49, 163, 178, 5, 10, 96, 139, 67, 75, 56, 120, 88 };
	public int ringIndex = 0;
	/**
	 * Fight HUD positions: portraits, timer, charge meter, balance bar, lower HUD image, and
	 * health bar x, y, full width and height.
	 */
	public static final int[] hudPositions = { 3, 141, 14, 80, 16, 4, 50, 5, 80, 15, 4, 74, 4, 50, 39, 
		103, 17, 34, 2 };
	private static SoundTask sound = null;
	public static final String[] musicTrackNames = { "music_title", "sfx_bell", 
			"sfx_jab", "sfx_hook", "sfx_body", "sfx_hit" };

}
