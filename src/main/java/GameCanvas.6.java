import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

/**
 * Entities are Object arrays whose slots hold typed arrays: [0] int flags, tick counter and limit;
 * [1] booleans; [2] bytes for type, animation, frame, tick and state; [3] position; [9] the
 * Renderer; [10] shorts.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
	public static Object[] currentSprite;
	public static int gameMode;
	public static boolean hasBoss;
	public static int score;
	public static int spawnPhase;
	public static Object[] selectedEntity;
	public static int level = 1;
	public static boolean paused;
	public static int timer;
	public static int menuIndex;
	public static int selectedItem = -1;
	public static int scrollX;
	public static int scrollY;
	public static int tickCount;
	public static int cursorY2;
	public static int frameDelay;
	// x offsets of the eight directions
	public static final byte[] DIRECTION_DX = {-1, -1, 0, 1, 1, 1, 0, -1};
	public static final int[] STEP_SIZES = {4, 2, 1, 1};
	public static Renderer textRenderer;
	public static boolean soundEnabled;
	public static boolean cheatMode;
	public static boolean[] keyStates = new boolean[3];
	public static boolean vibrationEnabled;
	public static int dialogId;
	public static int currentAction = -1;
	public static int fuel;
	public static Object[] playerEntity;
	public static Object[] bulletEntity;
	public static boolean gameOver;
	public static boolean levelComplete = false;
	public static byte difficulty;
	public static int clockMode = -1;
	public static boolean bonusReady;
	public static boolean forceShow;
	public static boolean hasCatch;
	public static Graphics screenGraphics;
	public static Object[] entityList;
	public static Object[][] entitySlots = new Object[20][];

	private static boolean isNotEngaged(Object[] paramArrayOfObject)
	{
		return (((byte[]) paramArrayOfObject[2])[7] != 3) && (((byte[]) paramArrayOfObject[2])[7] != 2);
	}

	private static void updateBehavior(Object[] paramArrayOfObject)
	{
		((int[]) paramArrayOfObject[0])[1] += 1;
		if ((((boolean[]) paramArrayOfObject[1])[1]) && (cheatMode) && (((byte[]) paramArrayOfObject[2])[7] != 0)) {
			applyCheat();
		}
		if (((byte[]) paramArrayOfObject[2])[7] == 3) {
			if (((int[]) paramArrayOfObject[0])[1] > ((int[]) paramArrayOfObject[0])[2])
			{
				((int[]) paramArrayOfObject[0])[0] &= -5;
				setState(paramArrayOfObject, 1);
				((short[]) paramArrayOfObject[10])[6] = 6;
				if (randomBelow(100) < 30) {
					toggleFlagBit(paramArrayOfObject);
				}
			}
		}
		else if (((byte[]) paramArrayOfObject[2])[7] == 1) {
			setState2(paramArrayOfObject, 0);
			if (((int[]) paramArrayOfObject[0])[1] > ((int[]) paramArrayOfObject[0])[2]) {
				if ((randomBelow(100) < 30) || (((short[]) paramArrayOfObject[10])[0] < 4928) || (((short[]) paramArrayOfObject[10])[0] > 6688)) {
					toggleFlagBit(paramArrayOfObject);
				}
				((int[]) paramArrayOfObject[0])[2] = 40;
				((int[]) paramArrayOfObject[0])[1] = 0;
			}
		}
		else if (((byte[]) paramArrayOfObject[2])[7] == 0) {
			setState2(paramArrayOfObject, 1);
			((short[]) paramArrayOfObject[10])[6] = 0;
			if ((((short[]) paramArrayOfObject[3])[0] < 10) && (((short[]) paramArrayOfObject[3])[0] > 118)) {
				((int[]) paramArrayOfObject[0])[2] = ((int[]) paramArrayOfObject[0])[1];
			}
			if (!collidesWithRect(paramArrayOfObject, 128, 160)) {
				setState(paramArrayOfObject, 3);
			}
		}
		else if (((byte[]) paramArrayOfObject[2])[7] == 2) {
			((short[]) paramArrayOfObject[10])[7] = 128;
			((short[]) paramArrayOfObject[10])[6] = 0;
			setState2(paramArrayOfObject, 2);
			if (((short[]) paramArrayOfObject[3])[1] > 85)
				setState(paramArrayOfObject, 3);
		}
	}

	private static boolean isActiveState(Object[] paramArrayOfObject)
	{
		return (((byte[]) paramArrayOfObject[2])[7] == 1) || (((byte[]) paramArrayOfObject[2])[7] == 2) || (((byte[]) paramArrayOfObject[2])[7] == 3);
	}

	/**
	 * Returns paramInt3 reduced by one when the entity was hit and set to state 4, otherwise
	 * unchanged.
	 */
	private static int tryAttack(Object[] paramArrayOfObject, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
	{
		if ((canAct(paramArrayOfObject)) && (hitsEntity(paramArrayOfObject, paramInt1, paramInt2, paramInt4, paramInt4))) {
			setState(paramArrayOfObject, 4);
			updateEntity2(paramArrayOfObject);
			return paramInt3 - 1;
		}
		return paramInt3;
	}

	private static void updateMovement(Object[] paramArrayOfObject)
	{
		((int[]) paramArrayOfObject[0])[1] += 1;
		if (((byte[]) paramArrayOfObject[2])[7] == 0)
		{
			// The first entity to get here with spawnPhase at or below zero restarts the 27 tick
			// wait for every type 5 entity without bit 0x400, then sets spawnPhase to 5 and
			// returns.
			if ((spawnPhase <= 0) && ((((int[]) paramArrayOfObject[0])[0] & 0x400) == 0)) {
				((int[]) paramArrayOfObject[0])[1] = 0;
				((int[]) paramArrayOfObject[0])[2] = 27;
				if ((((int[]) paramArrayOfObject[0])[0] & 0x400) == 0) {
					// restart the timers of all other type 5 entities as well
					for (Object[] arrayOfObject = entityList; arrayOfObject != null; arrayOfObject = (Object[])arrayOfObject[4]) {
						if ((((byte[]) arrayOfObject[2])[0] == 5) && ((((int[]) arrayOfObject[0])[0] & 0x400) == 0)) {
							((int[]) arrayOfObject[0])[1] = 0;
							((int[]) arrayOfObject[0])[2] = 27;
						}
					}
				}
				spawnPhase = 5;
				return;
			}if (((spawnPhase == 5) || ((((int[]) paramArrayOfObject[0])[0] & 0x400) != 0)) && (((int[]) paramArrayOfObject[0])[1] > ((int[]) paramArrayOfObject[0])[2])) {
				((short[]) paramArrayOfObject[10])[0] = ((short)(((short[]) paramArrayOfObject[10])[2] + (cursorY2 << 4)));
				((short[]) paramArrayOfObject[10])[1] = ((short[]) paramArrayOfObject[10])[3];
				((int[]) paramArrayOfObject[0])[0] &= -13;
				setState(paramArrayOfObject, (((int[]) paramArrayOfObject[0])[0] & 0x400) != 0 ? 1 : 2);
			}
		}
		else if (((byte[]) paramArrayOfObject[2])[7] == 1)
		{
			((short[]) paramArrayOfObject[10])[6] = 80;
			setState2(paramArrayOfObject, 0);
			// Only under dialogId 18; which edge, x above 192 or below -64, removes the entity
			// depends on isFlagSet.
			if ((dialogId == 18) && (((((short[]) paramArrayOfObject[3])[0] > 192) && (!isFlagSet(paramArrayOfObject))) || ((((short[]) paramArrayOfObject[3])[0] < -64) && (isFlagSet(paramArrayOfObject)))))
				removeNode(paramArrayOfObject);
		}
		else if (((byte[]) paramArrayOfObject[2])[7] == 2)
		{
			((short[]) paramArrayOfObject[10])[6] = 48;
			setState2(paramArrayOfObject, 0);

			if (cheatMode)
				setState(paramArrayOfObject, 3);
		}
		else {
			if (((byte[]) paramArrayOfObject[2])[7] == 3)
			{

				((short[]) paramArrayOfObject[10])[6] = 112;
				((short[]) paramArrayOfObject[10])[1] = ((short)(((short[]) paramArrayOfObject[10])[1] - (randomBelow(5) << 4)));
				((short[]) paramArrayOfObject[10])[1] = ((short)(((short[]) paramArrayOfObject[10])[1] + (randomBelow(2) << 4)));

				if (!((boolean[]) paramArrayOfObject[1])[1]) {
					setState(paramArrayOfObject, 0);
				}
				setState2(paramArrayOfObject, 0);
			}
			else if (((byte[]) paramArrayOfObject[2])[7] == 4)
			{
				if (((short[]) paramArrayOfObject[3])[1] < 85) {
					((short[]) paramArrayOfObject[10])[7] = 112;
					setState2(paramArrayOfObject, 1);
				}
				else if (isAttackable(paramArrayOfObject))
				{
					setState(paramArrayOfObject, 0);
				}
				else {
					removeNode(paramArrayOfObject);
				}
			}
		}
	}

	private static void drawEntity(Object[] paramArrayOfObject, Graphics paramGraphics)
	{
		if ((((boolean[]) paramArrayOfObject[1])[0]) && ((((int[]) paramArrayOfObject[0])[0] & 4) == 0)) {
			if ((((byte[]) paramArrayOfObject[2])[0] != 0) && (!((boolean[]) paramArrayOfObject[1])[1])) {
				return;
			}

			switch (((byte[]) paramArrayOfObject[2])[0])
			{
				case 2:
					((byte[]) paramArrayOfObject[2])[1] = 0;
					// currentSprite names this entity only while drawSprite runs and is cleared
					// right after.
					currentSprite = paramArrayOfObject;

					drawSprite(paramArrayOfObject, paramGraphics, ((short[]) paramArrayOfObject[3])[0], ((short[]) paramArrayOfObject[3])[1]);

					currentSprite = null;

					if ((inTransition(paramArrayOfObject)) || (((byte[]) paramArrayOfObject[2])[7] == 11)) {
						int i = -1;

						if (((byte[]) paramArrayOfObject[2])[7] == 2)
							i = ((short[]) paramArrayOfObject[10])[10] - 0 + 0;
						if (((byte[]) paramArrayOfObject[2])[7] == 11) {
							i = ((short[]) paramArrayOfObject[10])[10] - 0 + 1;
						}

						if (i != -1) {
							int j = ((Renderer) paramArrayOfObject[9]).getFrame(((byte[]) paramArrayOfObject[2])[3], ((byte[]) paramArrayOfObject[2])[4]);
							short[] arrayOfShort = new short[4];

							((Renderer) paramArrayOfObject[9]).fillBounds(arrayOfShort, j, 0, ((short[]) paramArrayOfObject[3])[0], ((short[]) paramArrayOfObject[3])[1], ((int[]) paramArrayOfObject[0])[0]);

							Renderer.sprites[12].drawStaticFrame(i, 0 + arrayOfShort[0], 16 + arrayOfShort[1], 0);
							markTileRect(((short[]) paramArrayOfObject[10])[4], arrayOfShort);
						}
					}

					markTileRect(((short[]) paramArrayOfObject[10])[4], (short[]) paramArrayOfObject[7]);

					// draw the hit boxes
					if (hasCatch) {
						byte[][] arrayOfByte2 = (byte[][]) paramArrayOfObject[8];
						paramGraphics.setColor(-65536);
						for (int k = 0; k < ((byte[]) paramArrayOfObject[2])[1]; k++) {
							if (arrayOfByte2[k][4] == 0) {
								// Masking with 0xFF reads the bytes as 0 to 255, so bounds above
								// 127 do not turn negative.
								int m = arrayOfByte2[k][2] & 0xFF;
								int n = arrayOfByte2[k][3] & 0xFF;
								int i1 = arrayOfByte2[k][0] & 0xFF;
								int i2 = arrayOfByte2[k][1] & 0xFF;
								int i3 = m - i1;
								int i4 = n - i2;

								int i5 = i1 + (i3 >> 1);
								int i6 = i2 + (i4 >> 1);

								// On odd ticks the full box is drawn, on even ticks half size
								// about the same centre: a 10 by 6 box alternates with 5 by 3.
								int i7 = (((int[]) paramArrayOfObject[0])[1] & 0x1) != 0 ? i3 : i3 >> 1;
								int i8 = (((int[]) paramArrayOfObject[0])[1] & 0x1) != 0 ? i4 : i4 >> 1;
								// The 16 pixel vertical offset matches the one drawSprite adds.
								paramGraphics.fillArc(0 + i5 - (i7 >> 1), 16 + i6 - (i8 >> 1), i7, i8, 0, 360);
							}
						}
					}
					break;
				case 4:
					paramGraphics.setColor(-11775922);
					// With [10][10] = 320 the three ellipses are 20 by 10, 13 by 6 and 8 by 4.
					int i9 = ((short[]) paramArrayOfObject[10])[10] >> 4;
					int i10 = ((short[]) paramArrayOfObject[10])[10] >> 1 >> 4;
					paramGraphics.fillArc(((short[]) paramArrayOfObject[3])[0] - i9 / 2, ((short[]) paramArrayOfObject[3])[1] - i10 / 2 + 16, i9, i10, 0, 360);
					int i11 = i9 * 2 / 3;
					int i12 = i10 * 2 / 3;
					paramGraphics.setColor(-275189);
					paramGraphics.fillArc(((short[]) paramArrayOfObject[3])[0] - i11 / 2, ((short[]) paramArrayOfObject[3])[1] - i12 / 2 - 1 + 16, i11, i12, 0, 360);
					int i13 = i11 * 2 / 3;
					int i14 = i12 * 2 / 3;
					paramGraphics.setColor(-7500400);
					paramGraphics.fillArc(((short[]) paramArrayOfObject[3])[0] - i13 / 2, ((short[]) paramArrayOfObject[3])[1] - i14 / 2 - 1 + 16, i13, i14, 0, 360);
					break;
				// Falls through, so type 5 is also drawn by the default branch.
				case 5:
					markTileRect(0, computeBounds(paramArrayOfObject));
					// falls through
				default:
					drawSprite(paramArrayOfObject, paramGraphics, ((short[]) paramArrayOfObject[3])[0], ((short[]) paramArrayOfObject[3])[1]);
					break;
				case 6:
					((byte[]) paramArrayOfObject[2])[1] = 0;
					currentSprite = paramArrayOfObject;

					drawSprite(paramArrayOfObject, paramGraphics, ((short[]) paramArrayOfObject[3])[0], ((short[]) paramArrayOfObject[3])[1]);

					currentSprite = null;

					if (((byte[]) paramArrayOfObject[2])[7] == 7) {
						// The tick counter wraps at 40 unless hasBoss is set.
						if ((((int[]) paramArrayOfObject[0])[1] >= 40) && 
								(!hasBoss)) {
							((int[]) paramArrayOfObject[0])[1] = 0;
						}

						int i15 = 0;
						if (((int[]) paramArrayOfObject[0])[1] < 13) {
							// The bullet is drawn while the counter is below 22; for example
							// counter 0 gives 72, counter 12 gives 0, counter 22 and above gives
							// -1, which suppresses it.
							i15 = (8 - ((int[]) paramArrayOfObject[0])[1] * 2 / 3 + 1) * (8 - ((int[]) paramArrayOfObject[0])[1] * 2 / 3);
							if (i15 < 0)
								i15 = 0;
						}
						else if (((int[]) paramArrayOfObject[0])[1] < 22) {
							i15 = 0;
						}
						else {
							i15 = -1;
						}

						// last active hit box
						byte[][] arrayOfByte2 = (byte[][]) paramArrayOfObject[8];
						int i16 = -1;
						for (int i17 = 0; i17 < ((byte[]) paramArrayOfObject[2])[1]; i17++) {
							if (arrayOfByte2[i17][4] == 0) {
								i16 = i17;
							}
						}
						if (i16 >= 0) {
							// Centre of the last active hit box, taken as the midpoint of its
							// corners.
							int i18 = ((arrayOfByte2[i16][0] & 0xFF) + (arrayOfByte2[i16][2] & 0xFF)) / 2;
							int i20 = ((arrayOfByte2[i16][1] & 0xFF) + (arrayOfByte2[i16][3] & 0xFF)) / 2;
							if (i15 >= 0) {
								setState2(bulletEntity, 4);
								setPosition(bulletEntity, i18, i20);

								// The bullet goes through drawEntity as well, so its own type
								// picks the branch.
								drawEntity(bulletEntity, paramGraphics);
							}
						}
					}
					// Setting the animation to -1 first makes the setState2 call below always
					// differ, so animation 1 restarts from its first frame even if it was already
					// selected.
					if ((inTransition(paramArrayOfObject)) && (((byte[]) paramArrayOfObject[2])[7] == 7)) {
						((byte[]) paramArrayOfObject[2])[3] = ((byte)-1);
						setState2(paramArrayOfObject, 1);
						fuel -= 20;
						playSound(-1);
						// Fuel is clamped to zero and the method returns right after queueing the
						// transition, so nothing else of this entity is drawn this call.
						if (fuel < 0) {
							dialogId = currentAction;
							fuel = 0;
							queueTransition(false, 156, 9);
							return;
						}
					}
					break;
				case 7:
					markTileRect(1, computeBounds(paramArrayOfObject));

					if (((byte[]) paramArrayOfObject[2])[7] != 0)
					{
						// Integer division makes this hold for difficulty -5 to 5; within the
						// [10][0] range 4224 to 7392 the sprite is drawn 8 pixels lower.
						if ((difficulty / 6 == 0) && (clockMode == 2) && (((short[]) paramArrayOfObject[10])[0] >= 4224) && (((short[]) paramArrayOfObject[10])[0] <= 7392)) {
							drawSprite(paramArrayOfObject, paramGraphics, ((short[]) paramArrayOfObject[3])[0], ((short[]) paramArrayOfObject[3])[1] + 8);
						} else {
							drawSprite(paramArrayOfObject, paramGraphics, ((short[]) paramArrayOfObject[3])[0], ((short[]) paramArrayOfObject[3])[1]);
						}
					}
					break;
				case 9:
					if ((((short[]) paramArrayOfObject[10])[9] == 2) || (((short[]) paramArrayOfObject[10])[9] == 3))
					{
						// The clip is saved here and restored after drawing, so narrowing it does
						// not affect later entities.
						int m = paramGraphics.getClipX();
						int n = paramGraphics.getClipY();
						int i1 = paramGraphics.getClipWidth();
						int i2 = paramGraphics.getClipHeight();

						// hide the part below the entity's own line
						paramGraphics.clipRect(0, 16, 128, ((short[]) paramArrayOfObject[3])[1] - 16);
						drawSprite(paramArrayOfObject, paramGraphics, ((short[]) paramArrayOfObject[3])[0], ((short[]) paramArrayOfObject[3])[1]);
						paramGraphics.setClip(m, n, i1, i2);
					} else {
						drawSprite(paramArrayOfObject, paramGraphics, ((short[]) paramArrayOfObject[3])[0], ((short[]) paramArrayOfObject[3])[1]);
					}
					break;
			}
		}
	}

	private static void drawOverlay(Object[] paramArrayOfObject, Graphics paramGraphics)
	{
		if (!((boolean[]) paramArrayOfObject[1])[0]) {
			return;
		}
		if (((byte[]) paramArrayOfObject[2])[0] == 2) {
			if ((short[]) paramArrayOfObject[11] != null) {
				// trail of the last 30 positions, kept as a ring buffer
				int i = ((byte[]) paramArrayOfObject[2])[9];
				for (int j = 0; j < 30; j++) {
					// Entries with a negative x are skipped.
					if ((((short[]) paramArrayOfObject[11])[i] >= 0) && (scaledDistance(((short[]) paramArrayOfObject[11])[i] << 4, ((short[]) paramArrayOfObject[12])[i] << 4, ((short[]) playerEntity[3])[0], ((short[]) playerEntity[3])[1]) < 3136L))
					{
						if (((short[]) paramArrayOfObject[10])[13] < ((short[]) paramArrayOfObject[10])[14]) {
							paramGraphics.setColor(blendColor(-10339274, -56320, j, 30));
						}
						else {
							paramGraphics.setColor(blendColor(-10061240, -6488320, j, 30));
						}

						paramGraphics.fillRect(((short[]) paramArrayOfObject[11])[i], ((short[]) paramArrayOfObject[12])[i], 1, 1);
						paramGraphics.setColor(0);
						paramGraphics.drawRect(((short[]) paramArrayOfObject[11])[i] - 1, ((short[]) paramArrayOfObject[12])[i] - 1, 2, 2);
					}
					i = (i + 1) % 30;
				}
			}
			int j = 0;
			if (scaledDistance(((short[]) paramArrayOfObject[3])[0], ((short[]) paramArrayOfObject[3])[1], ((short[]) playerEntity[3])[0], ((short[]) playerEntity[3])[1]) < 3136L) {
				j = 1;

				bonusReady = true;
			}

			if ((j != 0) || (forceShow)) {
				paramGraphics.setColor(65280);
				paramGraphics.fillRect(((short[]) paramArrayOfObject[3])[0] >> 4, ((short[]) paramArrayOfObject[3])[1] >> 4, 3 + ((short[]) paramArrayOfObject[10])[10], 3 + ((short[]) paramArrayOfObject[10])[10]);

				bonusReady = true;
			} else {
				return;
			}
		} else if (((byte[]) paramArrayOfObject[2])[0] == 6) {
			if (scaledDistance(((short[]) paramArrayOfObject[3])[0], ((short[]) paramArrayOfObject[3])[1], ((short[]) playerEntity[3])[0], ((short[]) playerEntity[3])[1]) < 3136L)
			{
				bonusReady = true;
			}
			if ((forceShow) || (scaledDistance(((short[]) paramArrayOfObject[3])[0], ((short[]) paramArrayOfObject[3])[1], ((short[]) playerEntity[3])[0], ((short[]) playerEntity[3])[1]) < 3136L))
			{
				paramGraphics.setColor(16711680);
				paramGraphics.fillRect(((short[]) paramArrayOfObject[3])[0] >> 4, ((short[]) paramArrayOfObject[3])[1] >> 4, 3 + ((short[]) paramArrayOfObject[10])[10], 3 + ((short[]) paramArrayOfObject[10])[10]);
			} else {
				return;
			}
		}
		else if (((byte[]) paramArrayOfObject[2])[0] == 8) {
			if (dialogId == 8) {
				if (scaledDistance(((short[]) paramArrayOfObject[3])[0], ((short[]) paramArrayOfObject[3])[1], ((short[]) playerEntity[3])[0], ((short[]) playerEntity[3])[1]) < 3136L)
				{
					bonusReady = true;
				}
				textRenderer.selectFrame(3);
				if ((((int[]) paramArrayOfObject[0])[0] & 0x400) == 0) {
					// Shows "?" without bit 0x400, "!" with 0x400 and 0x40, and "X" with only
					// 0x400.
					textRenderer.drawString("?", ((short[]) paramArrayOfObject[3])[0] >> 4, ((short[]) paramArrayOfObject[3])[1] >> 4, 3);
				}
				else if ((((int[]) paramArrayOfObject[0])[0] & 0x40) != 0) {
					textRenderer.drawString("!", ((short[]) paramArrayOfObject[3])[0] >> 4, ((short[]) paramArrayOfObject[3])[1] >> 4, 3);
				} else {
					textRenderer.drawString("X", ((short[]) paramArrayOfObject[3])[0] >> 4, ((short[]) paramArrayOfObject[3])[1] >> 4, 3);
				}
			} else if (dialogId == 12) {
				Renderer.sprites[12].drawFrame(1, ((int[]) paramArrayOfObject[0])[1] & 0x1, ((short[]) paramArrayOfObject[3])[0] >> 4, ((short[]) paramArrayOfObject[3])[1] >> 4, 0);
			}
		}
	}

	private static void setPosition(Object[] paramArrayOfObject, int paramInt1, int paramInt2)
	{
		((short[]) paramArrayOfObject[3])[0] = ((short)paramInt1);
		((short[]) paramArrayOfObject[3])[1] = ((short)paramInt2);
	}

	/**
	 * Resets frame, tick and the loop flag only when the animation actually changes, so calling
	 * this every tick with the same value lets the current animation keep running.
	 */
	private static void setState2(Object[] paramArrayOfObject, int paramInt)
	{
		if (paramInt != ((byte[]) paramArrayOfObject[2])[3]) {
			((byte[]) paramArrayOfObject[2])[3] = ((byte)paramInt);
			((byte[]) paramArrayOfObject[2])[4] = 0;
			((byte[]) paramArrayOfObject[2])[5] = 0;
			((boolean[]) paramArrayOfObject[1])[2] = true;
		}
	}

	/**
	 * The frame is held for frameTimes ticks; with a time of 3 it advances on every third call,
	 * with 0 or 1 on every call.
	 */
	private static void advanceFrame(Object[] paramArrayOfObject)
	{
		if (paramArrayOfObject[9] == null) {
			return;
		}
		// A negative tick marks a static frame, the same case in which drawSprite uses
		// drawStaticFrame.
		if ((((byte[]) paramArrayOfObject[2])[5] < 0) || (((byte[]) paramArrayOfObject[2])[3] == -1)) {
			return;
		}
		if ((((int[]) paramArrayOfObject[0])[0] & 0x8) != 0) {
			return;
		}
		int i = ((Renderer) paramArrayOfObject[9]).frameTimes[(((Renderer) paramArrayOfObject[9]).frameStarts[((byte[]) paramArrayOfObject[2])[3]] + ((byte[]) paramArrayOfObject[2])[4])] & 0xFF;
		((byte[]) paramArrayOfObject[2])[5] = ((byte)(((byte[]) paramArrayOfObject[2])[5] + 1));
		if (i > ((byte[]) paramArrayOfObject[2])[5]) {
			return;
		}
		((byte[]) paramArrayOfObject[2])[5] = 0;
		// On the last frame the animation wraps to frame 0 only while [1][2] is set; otherwise it
		// stays on the last frame.
		if (((byte[]) paramArrayOfObject[2])[4] >= (((Renderer) paramArrayOfObject[9]).frameCounts[((byte[]) paramArrayOfObject[2])[3]] & 0xFF) - 1) {
			if (((boolean[]) paramArrayOfObject[1])[2]) {
				((byte[]) paramArrayOfObject[2])[4] = 0;
			}
		}
		else ((byte[]) paramArrayOfObject[2])[4] = ((byte)(((byte[]) paramArrayOfObject[2])[4] + 1));
		// Type 2 recomputes its bounds on every frame change.
		if (((byte[]) paramArrayOfObject[2])[0] == 2) {
			computeBounds(paramArrayOfObject);
		}
	}

	/**
	 * True when no animation is selected, or on the last frame during its final tick, or on a last
	 * frame whose time is 0.
	 */
	private static boolean inTransition(Object[] paramArrayOfObject)
	{
		if (((byte[]) paramArrayOfObject[2])[3] == -1) {
			return true;
		}
		if (((byte[]) paramArrayOfObject[2])[4] != (((Renderer) paramArrayOfObject[9]).frameCounts[((byte[]) paramArrayOfObject[2])[3]] & 0xFF) - 1) {
			return false;
		}
		int i;
		if (((i = ((Renderer) paramArrayOfObject[9]).frameTimes[(((Renderer) paramArrayOfObject[9]).frameStarts[((byte[]) paramArrayOfObject[2])[3]] + ((byte[]) paramArrayOfObject[2])[4])] & 0xFF) != 0) && (((byte[]) paramArrayOfObject[2])[5] != i - 1)) {
			return false;
		}
		return true;
	}

	/**
	 * Drawing is redirected to the given Graphics; the renderer's selected frame is saved and
	 * restored so the per-entity override in [2][2] does not carry over to other entities.
	 */
	private static void drawSprite(Object[] paramArrayOfObject, Graphics paramGraphics, int paramInt1, int paramInt2)
	{
		Renderer.setTarget(paramGraphics);

		if (paramArrayOfObject[9] == null) {
			return;
		}
		paramInt1 += 0;

		// Sprites are drawn 16 pixels below the entity position.
		paramInt2 += 16;

		int i = ((Renderer) paramArrayOfObject[9]).savedIndex;

		if (((byte[]) paramArrayOfObject[2])[2] >= 0) {
			((Renderer) paramArrayOfObject[9]).selectFrame(((byte[]) paramArrayOfObject[2])[2]);
		}

		Renderer.altColors = ((((byte[]) paramArrayOfObject[2])[0] == 2) && (((short[]) paramArrayOfObject[10])[24] == 1));

		if (((byte[]) paramArrayOfObject[2])[5] >= 0)
			((Renderer) paramArrayOfObject[9]).drawFrame(((byte[]) paramArrayOfObject[2])[3], ((byte[]) paramArrayOfObject[2])[4], paramInt1, paramInt2, ((int[]) paramArrayOfObject[0])[0]);
		else if (((byte[]) paramArrayOfObject[2])[4] >= 0) {
			((Renderer) paramArrayOfObject[9]).drawStaticFrame(((byte[]) paramArrayOfObject[2])[4], paramInt1, paramInt2, ((int[]) paramArrayOfObject[0])[0]);
		}

		Renderer.altColors = false;

		((Renderer) paramArrayOfObject[9]).selectFrame(i);

		Renderer.setTarget(screenGraphics);
	}
}
