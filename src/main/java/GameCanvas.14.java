import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

// Entity nodes are Object[] arrays: [0] int[] flags, [1] boolean[] states, [2] byte[] type and animation,
// [3] short[] positions, [4] next node, [5] previous node, [9] renderer, [10] short[] data ([4] is the sort key).
public final class GameCanvas extends FullCanvas implements Runnable
{
	/**
	 * Fields below are shared by the static update and draw methods; the canvas keeps no
	 * per-instance state.
	 */
	public static int cursorX;
	public static int cursorY;
	public static int fontSize;
	public static boolean lockKeys;
	public static int difficulty = 1;
	public static Random rand = new Random();
	public static boolean gameOver;
	public static int frameCount;
	public static int menuTimer;
	public static int tickCounter;
	public static int detectKey;
	public static Object[] itemList;
	public static int shake;
	public static int cameraX;
	public static int bounce;
	public static int wobble;
	public static int actionTimer;
	public static int ambientTimer;
	public static int flashPower;
	public static int ambientVolume;
	/**
	 * columnCounts, columnOffsets and hitboxY are indexed by activeColumn, so activeColumn must
	 * stay in 0..3.
	 */
	public static final int[] columnCounts = { 4, 2, 1, 1 };
	public static String message;
	public static int hudCounter;
	public static int newScoreTraceTime;
	public static Renderer textRenderer;
	public static int enemiesTotal;
	public static int delayTime;
	public static int hitMarkerTime;
	public static int bonusCount;
	public static int ouchTime;
	public static int bossHealth;
	public static int maxLives;
	public static int[] directions = new int[5];
	public static int spawnWait;
	public static int spawnTimer;
	public static int bossIdleTimer;
	public static boolean inGame;
	public static boolean holdWave;
	public static int mapColumns;
	public static int activeColumn;
	public static int[] columnCharges = new int[4];
	public static int[] columnAmmo = new int[4];
	public static final int[] columnOffsets = { 80, 36, 12, 20 };
	public static int score;
	public static boolean bonusActive;
	public static int combo;
	public static int pendingLevel = -1;
	public static int hoverSlot = -1;
	public static int cheatLevel;
	public static int blinkTime;
	public static int comboCount;
	public static int dialogId;
	public static int pauseCounter = -1;
	public static int ammo;
	public static Object[] dialogEntity;
	public static Object[] playerEntity;
	public static int bonusCount2;
	public static int bonusTimer;
	public static int hitCount;
	public static byte[][] mapData = new byte[12][13];
	public static int ammoCount;
	public static boolean inTransition = false;
	public static final int[] hitboxY = { 2, 9, 1, 3 };
	public static byte dialogType;
	public static Renderer imageLoader1;
	public static String bannerText;
	public static int menuIndex;
	public static boolean allowRetry;
	public static int worldWidth;
	public static int cursorPos;
	public static int currentAction = -1;
	public static Graphics g;
	public static Graphics bg;
	public static Image mb;
	public static boolean showInstructions;
	public static int dirtyFlags;
	public static int clearPending;
	public static int difficulty2;
	public static int monstersKilled;
	public static int monsterTarget;
	public static int monstersRemaining;
	public static int monstersTotal;
	public static int activeMonsters;
	public static int waveLimit;
	public static int waveCount;
	public static int lastKilled;
	public static int ambientIndex;
	public static int bestPoints;
	public static int introPart;
	public static int buttonState;
	public static int buttonMask;
	public static int inputSpecial;
	public static int pendingPress;
	public static int pendingRelease;
	public static Object[] entityList;
	public static Object[] activeEntity;
	public static Object[] effectObjects;
	/**
	 * Filled by collectNearbyNodes; only the first activeNodeCount slots belong to the latest
	 * collection.
	 */
	public static Object[][] entities = new Object[20][];
	public static int activeNodeCount;
	public static String cacheName;
	public static int cacheSize;
	public static int[] cachedWidths;
	public static byte[][] cacheEntries;
	public static Player currentSong;
	public static ByteArrayInputStream[] closeDialogState;
	public static final String[] mimeTypes;
	public static short[][] dataTables;

	/**
	 * showInstructions is both an enable flag and a re-entry guard: paint does nothing until it is
	 * set, and it stays false while a frame is being drawn.
	 */
	public final void paint(Graphics graphics)
	{
		if (!showInstructions)
			return;
		showInstructions = false;

		// A gameOver raised before this frame resets the frame counter (except while loading) and
		// is cleared; one raised during drawing blanks the screen below.
		if (gameOver)
		{
			if (cheatLevel != 6)
				frameCount = 0;
			gameOver = false;
		}
		tickCounter++;

		updateKeyState();

		g = graphics;

		Renderer.setGraphics(graphics);

		switch (cheatLevel)
		{
		case 1:
			drawIntro();
			break;
		case 2:
		case 10:
			drawCurrentView();
			break;
		case 3:
			drawStage();
			break;
		case 5:
			drawTitleScreen();
			break;
		case 6:
			drawLoading();
			break;
		case 7:
			renderFrame();
			break;
		// blinkTime 9 is set by changeState when state 8 is entered from state 9, so the dialog
		// stays on screen instead of the game frame.
		case 8:
			if (blinkTime == 9)
				renderDialog();
			else
				renderFrame();
			break;
		case 9:
			renderDialog();
			break;
		case 11:
			drawScoreScreen();
			break;
		case 12:
			renderScreen();
			break;
		case 13:
			renderTitle();
			break;
		case 14:
			drawAboutScreen();
			break;
		case 15:
			MenuScreen.paint(graphics);
			break;
		}

		if (gameOver)
		{
			graphics.setColor(0);
			graphics.fillRect(0, 0, 128, 160);
		}

		showInstructions = true;
	}

	private static void drawAboutScreen()
	{
		drawSoftKeys(g, 44, 44);

		g.setColor(0);
		g.fillRect(0, 0, 128, 160);

		String s = getText(285);

		textRenderer.setTextStyle(4);
		textRenderer.drawTextBytes(s.getBytes(), 124, -1);

		textRenderer.drawTextBytesFont(s.getBytes(), Renderer.font, 64, 80, 0, -1, 3);

		// Hides the prompt one frame in five to make it blink.
		if ((frameCount % 5) != 0)
		{
			textRenderer.setTextStyle(4);
			textRenderer.drawTextAt(getText(174), 64, 140, 3);
		}
	}

	private static void updateLevel()
	{
		// Level flow: 70 sets up, 71 waits for frame 27 and saves, 73 plays, 72 waits for the
		// clear message and opens the score screen, 74 waits for the intro message and goes to 70.
		if (comboCount == 70)
		{
			activeColumn = 1;
			bonusActive = false;
			columnCharges[activeColumn] = columnCounts[activeColumn];
			columnAmmo[activeColumn] = 99;
			maxLives = 2;
			spawnWait = 0;
			spawnTimer = 0;
			// difficulty2 1..10 gives 15 monsters, 11..20 gives 25, 21..30 gives 35, and anything
			// higher gives 50. For example, 12 gives 15 + 11/10*10 = 25.
			monstersRemaining = monstersTotal = difficulty2 <= 30 ? 15 + (difficulty2 - 1) / 10 * 10 : 50;
			monstersKilled = 0;
			activeMonsters = 0;
			waveLimit = 0;
			waveCount = 0;
			monsterTarget = difficulty2 + 4;
			if (message == null)
				showMessage(146, 57, 46);
			comboCount = 71;
			dirtyFlags = -1;
			return;
		}

		if (comboCount == 71)
		{
			if (frameCount == 27)
			{
				// Score at level start, so the score screen can show score - ambientIndex as this
				// level's gain.
				ambientIndex = score;
				saveGame();
				comboCount = 73;
				return;
			}
		}
		else if (comboCount == 74)
		{
			if (message == null)
			{
				comboCount = 70;
				return;
			}
		}
		else if (comboCount == 72)
		{
			if (message == null)
			{
				changeState(11);
				return;
			}
		}
		else if (comboCount == 73)
		{
			if (message != null)
				return;

			// Bonus for killing at least two monsters since the last update
			if (monstersKilled - lastKilled >= 2)
			{
				int bonusIndex = 0;
				score += 10;
			}
			lastKilled = monstersKilled;

			if (monstersKilled >= monsterTarget)
			{
				showMessage(155, 57, 46);
				removeNodesByType(4);
				comboCount = 72;
				frameCount = 0;
				if (score > bestPoints)
					bestPoints = score;
				difficulty2++;
				saveGame();
				return;
			}

			// The target can no longer be reached
			if (monstersRemaining == 0 && activeMonsters == 0 ||
				monsterTarget - monstersKilled > monstersRemaining + activeMonsters)
				endLevel(false, 156, 9);

			if (activeMonsters == 0 && !holdWave)
			{
				waveLimit = difficulty2 < 11 ? 1 : 2;
				waveCount = 0;
				spawnWait = 0;
			}

			// spawnWait is decremented only while the wave still has room, because &&
			// short-circuits; spawns are 6 ticks apart.
			if (waveCount < waveLimit && spawnWait-- <= 0 && monstersRemaining > 0)
			{
				spawnEntity(new short[] { -1, -1, 0, 0, 3, -1, -1, 0, 0, 0, 4, 3 });
				monstersRemaining--;
				dirtyFlags |= 2;
				spawnWait = 6;
				activeMonsters++;
				waveCount++;
			}

			if (spawnTimer-- <= 0)
			{
				boolean fromLeft = randomBelow(100) < 50;
				// Spawns just off screen on a random side (40 pixels left, or 168 = 128 + 40 to
				// the right), wrapped to the world width and shifted into 1/16 fixed point.
				createEntity(5, ((fromLeft ? -40 : 168) + cameraX) % worldWidth << 4, 0, 0);
				((int[]) activeEntity[0])[0] |= 0x400;
				if (!fromLeft)
					flipEntity(activeEntity);
				spawnTimer = 180;
			}
		}
	}

	private static void handleLevelIntroInput()
	{
		// 0x14020 is key 5, select or left soft key; 0x8000 is the right soft key.
		if ((buttonMask & 0x14020) != 0)
		{
			enemiesTotal = 0;
			delayTime = 0;

			if ((difficulty2 - 1) % 10 == 0 && difficulty2 - 1 <= 30)
			{
				showMessage(151 + (difficulty2 - 2) / 10, 57, 46);
				changeState(7);
				comboCount = 74;
			}
			else
			{
				changeState(7);
				comboCount = 70;
			}

			dirtyFlags = -1;
			inTransition = true;
			return;
		}

		if ((buttonMask & 0x8000) != 0)
		{
			changeScreen(18);
			changeState(10);
			cursorPos = 2;
		}
	}

	private static void drawScoreScreen()
	{
		// changeState sets both flags, so the first frame of each state redraws the background and
		// everything else.
		if (clearPending != 0)
		{
			drawBackground(bg);
			dirtyFlags = -1;
			clearPending = 0;
		}

		if (dirtyFlags == 0)
			return;
		dirtyFlags = 0;

		g.setColor(0);
		g.fillRect(0, 0, 128, 160);

		g.setClip(0, 14, 128, 132);
		g.drawImage(mb, 0, 14, 0);
		g.setClip(0, 0, 128, 160);

		textRenderer.setTextStyle(0);

		textRenderer.drawTextAt(getText(176) + " " + (difficulty2 - 1), 64, 30, 17);

		textRenderer.setTextStyle(4);

		drawLabelRowKey(45, 180, "" + enemiesTotal);
		drawLabelRowKey(58, 181, "" + getPercentage() + "%");

		drawLabelRowKey(71, 175, getText(45) + formatNumber(score - ambientIndex) + getText(46));
		drawLabelRowKey(84, 185, getText(45) + formatNumber(score) + getText(46));

		drawSoftKeys(g, 12, 43);
	}

	private static int getPercentage()
	{
		// Percentage of enemiesTotal not counted in delayTime, and 0 when there are none, which
		// avoids dividing by zero. For example, 8 total with 2 gives 75.
		if (enemiesTotal != 0)
			return (enemiesTotal - delayTime) * 100 / enemiesTotal;
		return 0;
	}

	private static void drawLabelRow(int y, String key, String value)
	{
		final int x1 = 5;
		final int x2 = 123;

		// Anchors 20 (TOP|LEFT) and 24 (TOP|RIGHT) put the label at the left edge and the value at
		// the right edge.
		textRenderer.drawTextAt(key, x1, y, 20);
		textRenderer.drawTextAt(value, x2, y, 24);
	}

	private static void drawLabelRowKey(int y, int key, String value)
	{
		drawLabelRow(y, getText(key), value);
	}

	/**
	 * cheatLevel is assigned last so the branches below can still test the state being left.
	 */
	private static void changeState(int newState)
	{
		frameCount = 0;
		resetKeyState();
		dirtyFlags = -1;
		clearPending = -1;

		if (newState == 5)
		{
			bannerText = "  " + getText(266);

			// Trailing spaces leave a gap before the scrolling banner repeats; newlines become
			// spaces and other control characters are dropped.
			for (int i = 0; i < 10; i++)
				bannerText += " ";

			String s = "";
			for (int i = 0; i < bannerText.length(); i++)
			{
				if (bannerText.charAt(i) == '\n')
					s += " ";
				else if (bannerText.charAt(i) >= 32)
					s += bannerText.charAt(i);
			}

			bannerText = s;
		}
		else if (newState == 3)
		{
			if (cheatLevel == 1)
			{
				menuIndex = 0;
			}
			else
			{
				menuTimer = 14;
				menuIndex = 2;
			}
		}
		else if (newState == 6)
		{
			releaseResources();
			System.gc();
			menuIndex = 0;
		}
		else if (newState == 8)
		{
			if (cheatLevel != 10)
				blinkTime = cheatLevel == 9 ? 9 : 7;

			// Ignores new key presses for 3 ticks after the state change.
			setPauseTimer(3);

			((int[]) itemList[0])[0] |= 0x4;

			if (playerEntity != null)
				((int[]) playerEntity[0])[0] |= 0x4;

			message = null;

			if (!allowRetry && dialogId != 0)
				updateEntities();
		}
		else if (newState == 7)
		{
			((int[]) itemList[0])[0] &= ~0x4;

			if (playerEntity != null)
				((int[]) playerEntity[0])[0] &= ~0x4;
		}
		else if (newState == 9)
		{
			if (cheatLevel != 8 &&
				cheatLevel != 10)
				resetLevel();

			g.setColor(0);
			g.setClip(0, 0, 128, 160);
			g.fillRect(0, 0, 128, 160);
		}
		else if (newState == 15)
		{
			MenuScreen.reset();
		}

		cheatLevel = newState;
	}

	private static void handleStateInput()
	{
		switch (cheatLevel)
		{
		case 1:
			updateGame2Input();
			return;
		case 2:
		case 10:
			updateState2();
			return;
		case 3:
			updateLoading();
			return;
		case 5:
			scrollTitle();
			return;
		case 6:
			updateIntro();
			return;
		case 7:
			updateGame3();
			return;
		case 8:
			updateGame4();
			return;
		case 9:
			updateGame();
			return;
		case 11:
			handleLevelIntroInput();
			return;
		case 12:
			checkBonus();
			return;
		case 13:
			renderTitleInput();
			return;
		case 14:
			updateGameOverScreen();
			return;
		case 15:
		{
			// Menu input: 1 up, 2 down, 3 left, 4 right, 5 select, 6 right soft key
			int key = 0;

			// Each mask joins a digit key with its platform key: 2 or up, 8 or down, 4 or left, 6
			// or right. The right soft key is tested before select.
			if ((buttonMask & 0x404) != 0)
				key = 1;
			else if ((buttonMask & 0x900) != 0)
				key = 2;
			else if ((buttonMask & 0x1010) != 0)
				key = 3;
			else if ((buttonMask & 0x2040) != 0)
				key = 4;
			else if ((buttonMask & 0x8000) != 0)
				key = 6;
			else if ((buttonMask & 0x14020) != 0)
				key = 5;

			// A true result falls through to changeState(2); a false result keeps the menu.
			if (MenuScreen.handleKey(key))
				break;
			return;
		}
		case 16:
			if ((buttonMask & 0x4020) != 0)
			{
				if (MenuScreen.enabled)
				{
					changeState(15);
					return;
				}
				break;
			}
			return;
		default:
			return;
		}

		changeState(2);
	}

	private static void updateGameOverScreen()
	{
		frameCount++;
		if (buttonMask != 0)
		{
			// Set directly rather than through changeState, so frameCount and the key state are
			// not reset.
			cheatLevel = 2;
			currentAction = -1;
			showTextPage(286);
		}
	}

	private static void resetKeyState()
	{
		buttonState = 0;
		buttonMask = 0;
		inputSpecial = 0;
		pendingPress = 0;
		pendingRelease = 0;
	}

	private static void setPauseTimer(int time)
	{
		introPart = time;
		resetKeyState();
	}

	public final void keyPressed(int key)
	{
		if (introPart > 0)
			return;
		// Presses are dropped while the pause timer runs; releases are still recorded.
		pendingPress |= mapKeyToMask(key);
	}

	public final void keyReleased(int key)
	{
		pendingRelease |= mapKeyToMask(key);
	}

	/**
	 * Each key maps to a distinct bit: digits '0'..'9' to bits 0..9, the Nokia arrow, select and
	 * soft keys to higher bits, and any other key to 0.
	 */
	private static int mapKeyToMask(int key)
	{
		switch (key)
		{
			case -11:
				return 2097152;

			case -10:
				return 1048576;

			case -7:
				return 32768;

			case -6:
				return 65536;

			case -5:
				return 16384;

			case -4:
				return 8192;

			case -3:
				return 4096;

			case -2:
				return 2048;

			case -1:
				return 1024;

			case 23:
				return 131072;

			case 35:
				return 524288;

			case 42:
				return 262144;

			case 48:
				return 1;

			case 49:
				return 2;

			case 50:
				return 4;

			case 51:
				return 8;

			case 52:
				return 16;

			case 53:
				return 32;

			case 54:
				return 64;

			case 55:
				return 128;

			case 56:
				return 256;

			case 57:
				return 512;
		}

		return 0;
	}

	private static void updateKeyState()
	{
		if (introPart > 0)
			--introPart;
		int tmp = buttonState;

		buttonState &= ~pendingRelease;
		buttonState |= pendingPress;
		// Keeps the release of a key pressed and released within one tick, so the press is seen
		// for a full tick and cleared on the next one.
		pendingRelease &= pendingPress;
		pendingPress = 0;

		// buttonMask holds keys newly down this tick and inputSpecial holds keys newly up.
		buttonMask = (buttonState & ~tmp);
		inputSpecial = (tmp & ~buttonState);
	}

	private static int randomRaw(int range)
	{
		// The remainder keeps the sign of nextInt, so this lies in -(range-1)..range-1; range must
		// not be 0.
		return rand.nextInt() % range;
	}

	private static int absoluteValue(int val)
	{
		return val < 0 ? -val : val;
	}

	private static int randomBelow(int max)
	{
		return absoluteValue(randomRaw(max));
	}

	private static int randomRange(int min, int max)
	{
		// Inclusive on both ends: randomRange(2, 4) returns 2, 3 or 4.
		return min + randomBelow(max - min + 1);
	}

	private static int distanceSquared(int x0, int y0, int x1, int y1)
	{
		return ((x1 - x0) * (x1 - x0)) + ((y1 - y0) * (y1 - y0));
	}

	/**
	 * Each delta is divided by 16 before squaring and the sum is multiplied by 16, giving about
	 * the squared distance / 16. For example, dx 160, dy 0 gives 1600.
	 */
	private static long scaledDistance(int x0, int y0, int x1, int y1)
	{
		return (((((x1 - x0) >> 4) * ((x1 - x0) >> 4)) +
				(((y1 - y0) >> 4) * ((y1 - y0) >> 4))) << 4);
	}

	// Inserts the node into the list sorted by its sort key
	private static void insertNode(Object[] node)
	{
		if (entityList == null)
		{
			entityList = node;
			effectObjects = node;
			node[4] = null;
			node[5] = null;
		}
		else
		{
			Object[] checkNode = entityList;

			while (checkNode != null)
			{
				if (((short[]) checkNode[10])[4] >= ((short[]) node[10])[4])
					break;

				checkNode = (Object[]) checkNode[4];
			}

			if (checkNode == null)
			{
				if (effectObjects != null)
					effectObjects[4] = node;

				node[5] = effectObjects;
				node[4] = null;

				effectObjects = node;
			}
			else
			{
				if ((Object[]) checkNode[5] != null)
					((Object[]) checkNode[5])[4] = node;

				node[5] = (Object[]) checkNode[5];

				checkNode[5] = node;

				node[4] = checkNode;
			}

			if (checkNode == entityList)
			{
				entityList = node;
			}
		}

		activeEntity = node;
	}

	/**
	 * Leaves the removed node's own links intact and moves activeEntity to a neighbour, preferring
	 * the next node.
	 */
	private static void removeNode(Object[] node)
	{
		if ((Object[]) node[5] != null)
		{
			activeEntity = (Object[]) node[5];

			((Object[]) node[5])[4] = (Object[]) node[4];
		}

		if ((Object[]) node[4] != null)
		{
			activeEntity = (Object[]) node[4];

			((Object[]) node[4])[5] = (Object[]) node[5];
		}

		if (node == entityList)
		{
			entityList = (Object[]) node[4];
		}

		if (node == effectObjects)
		{
			effectObjects = (Object[]) node[5];
		}
	}

	private static void removeNodesByType(int entityType)
	{
		Object[] checkNode = entityList;

		while (checkNode != null)
		{
			if (((byte[]) checkNode[2])[0] == entityType)
			{
				if ((Object[]) checkNode[5] != null)
					((Object[]) checkNode[5])[4] = (Object[]) checkNode[4];
				else
					entityList = (Object[]) checkNode[4];

				if ((Object[]) checkNode[4] != null)
					((Object[]) checkNode[4])[5] = (Object[]) checkNode[5];
				else
					effectObjects = (Object[]) checkNode[5];
			}

			// The removed node still points at its successor, so iteration continues safely.
			checkNode = (Object[]) checkNode[4];
		}
		activeEntity = null;
	}

	private static void clearNodes()
	{
		if (entityList == null)
			return;

		Object[] next = (Object[]) entityList[4];

		while (next != null)
		{
			next[5] = null;
			next = (Object[]) next[4];
		}

		effectObjects = null;
		entityList = null;
		activeEntity = null;
	}

	private static void moveNode(Object[] node)
	{
		// Both removal and insertion change activeEntity, so it is restored after re-sorting.
		Object[] curActive = activeEntity;

		removeNode(node);
		insertNode(node);

		activeEntity = curActive;
	}

	private static Object[] findNodeByType(int entityType)
	{
		// Searches only the nodes gathered by the last collectNearbyNodes call.
		for (int i = 0; i < activeNodeCount; i++)
		{
			if (entities[i] != null &&
				((byte[]) entities[i][2])[0] == entityType)

				return entities[i];
		}

		return null;
	}

	private static void collectNearbyNodes(int x, int y, int mode)
	{
		activeNodeCount = 0;
		// Walks from the tail, so the highest sort keys are tested first. Flag 0x4 excludes nodes,
		// as changeState(8) does for the item and the player.
		Object[] checkNode = effectObjects;

		while (checkNode != null)
		{
			if ((((int[]) checkNode[0])[0] & 0x80) != 0 &&
				(((int[]) checkNode[0])[0] & 4) == 0 &&
				((boolean[]) checkNode[1])[0] &&
				((boolean[]) checkNode[1])[1])
			{
				Renderer gfx = (Renderer) checkNode[9];

				int frameID = ((byte[]) checkNode[2])[4];

				// A non-negative animation index makes [4] an offset into that animation's frame
				// table; otherwise [4] is the frame itself.
				if (((byte[]) checkNode[2])[3] >= 0)
					frameID = gfx.animFrameEntries[gfx.animStartIndex[
							((byte[]) checkNode[2])[3]] +
							((byte[]) checkNode[2])[4]] & 0xff;

				int boxID;

				if (isActiveEntity(checkNode) && canAct(checkNode))
					boxID = getBoxID(checkNode, frameID, x, y, mode);
				else
					boxID = getBoxID(checkNode, frameID, x, y, 0);

				if (boxID != -1)
				{
					entities[activeNodeCount] = checkNode;
					activeNodeCount++;
				}
			}

			checkNode = (Object[]) checkNode[5];
		}
	}

	private static int targetPriority(Object[] node)
	{
		if (isActiveEntity(node) && canAct(node) &&
			isInRange(node, ((short[]) itemList[3])[0], ((short[]) itemList[3])[1], hitboxY[activeColumn]))
			return 2;
		return 1;
	}

	private static Object[] findNearestTarget(boolean visibleOnly)
	{
		int bestDistance = -1;
		int bestPriority = -1;
		Object[] best = null;
		Object[] checkNode = entityList;

		while (checkNode != null)
		{
			if (isTargetable(checkNode) && (!visibleOnly || ((boolean[]) checkNode[1])[1]))
			{
				if (dialogId == 8 && ((short[]) checkNode[10])[13] < 0)
				{
					checkNode = (Object[]) checkNode[4];
					continue;
				}

				int distance = distanceSquared(((short[]) checkNode[3])[2], ((short[]) checkNode[3])[3],
						((short[]) itemList[3])[0], ((short[]) itemList[3])[1]);
				int priority = targetPriority(checkNode);

				// A candidate replaces the best only if it is strictly closer and its priority is
				// not lower.
				if ((bestDistance == -1 || distance < bestDistance) && (bestPriority == -1 || bestPriority <= priority))
				{
					best = checkNode;
					bestDistance = distance;
					bestPriority = priority;
				}
			}

			checkNode = (Object[]) checkNode[4];
		}

		return best;
	}

	private static Object[] findNearestOnLayer(Object[] node)
	{
		int bestDistance = -1;
		Object[] best = null;

		for (Object[] checkNode = entityList; checkNode != null; checkNode = (Object[]) checkNode[4])
		{
			if (((byte[]) checkNode[2])[0] == 2 && ((byte[]) checkNode[2])[7] == 8 &&
				((short[]) checkNode[10])[4] == ((short[]) node[10])[4])
			{
				int distance = Math.abs(((short[]) checkNode[3])[0] - ((short[]) node[3])[0]);

				if (bestDistance == -1 || distance < bestDistance)
				{
					best = checkNode;
					bestDistance = distance;
				}
			}
		}

		return best;
	}

	// Loads the entries of a resource pack whose bits are set in the mask
	public static boolean loadPack(String path, int mask)
	{
		// Reference comparison, so only the same String instance counts as already loaded.
		if (path == cacheName && cacheEntries != null)
			return false;

		unloadPack();

		if (mask == 0)
			return false;

		cacheName = path;

		try
		{
			InputStream in = "a".getClass().getResourceAsStream(path);

			// Layout: a 16-bit little-endian count, then that many 32-bit little-endian offsets.
			// Entry i spans offset i to i+1, so there are count - 1 entries; for example, offsets
			// 10, 14, 20 give entries of 4 and 6 bytes.
			cacheSize = in.read() & 0xff;
			cacheSize += (in.read() & 0xff) << 8;

			cachedWidths = new int[cacheSize];

			for (int i = 0; i < cacheSize; i++)
			{
				cachedWidths[i] = in.read() & 0xff;
				cachedWidths[i] += (in.read() & 0xff) << 8;
				cachedWidths[i] += (in.read() & 0xff) << 16;
				cachedWidths[i] += (in.read() & 0xff) << 24;
			}

			cacheEntries = new byte[cacheSize][];

			for (int i = 0; i < cacheSize - 1; i++)
			{
				int length = cachedWidths[i + 1] - cachedWidths[i];

				if (length > 0)
				{
					// Entries are read in order, so skipped ones must still be consumed. The shift
					// distance wraps at 32, and empty entries stay null.
					if ((mask & 1 << i) != 0)
					{
						cacheEntries[i] = new byte[length];
						in.read(cacheEntries[i]);
					}
					else
					{
						in.skip(length);
					}
				}
			}

			in.close();
			System.gc();
			return true;
		}
		catch (Exception e)
		{
			// Any failure, including a missing resource, returns false with cacheName already set.
			return false;
		}
	}

	public static void unloadPack()
	{
		cacheName = null;
		cachedWidths = null;
		cacheEntries = null;
		cacheSize = 0;
		System.gc();
	}

	private static void releasePackEntry(int index)
	{
		if (index >= 0 && index < cacheSize - 1 && cacheEntries != null)
		{
			cacheEntries[index] = null;
			System.gc();
		}
	}
}
