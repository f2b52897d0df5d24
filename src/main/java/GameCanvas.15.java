import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas
  implements Runnable
{
  public static int gameMode;
  public static int gameSubMode;
  public static int modeTimer;
  public static boolean modeChanged;
  public static int menuDepth = 1;
  public static int frameCount;
  public static int rankUpFrame;
  public static int menuTimer;
  public static int menuChoice = -1;
  public static int scrollX;
  public static int scrollY;
  public static Renderer textRenderer;
  public static int shakeTime;
  public static int enemiesTotal;
  public static int delayTime;
  public static int bonusCount;
  public static int hitCount;
  public static int bonusTimer;
  public static int bonusLimit;
  public static int[] ammoCounts = new int[5];
  public static int[] ammoLimits = new int[5];
  public static int spawnTimer;
  public static int cursorRow;
  public static int bonusPoints;
  public static int bonus2;
  public static boolean gameOver2;
  public static boolean unlocksEnabled;
  public static boolean bonusEnabled;
  public static int score;
  public static int levelValue;
  public static int currentAction = -1;
  public static int levelTimer;
  public static int levelTicks;
  public static int levelPhase;
  public static Object[] effectObjects;
  public static int bonusTicks;
  public static int bonusPhase;
  public static int bonusX;
  public static int bonusY;
  public static byte[][] levelData = new byte[12][13];
  public static int gridX;
  public static int gridY;
  public static byte difficulty;
  public static byte selectedWorld;
  public static byte selectedStage;
  public static String statusText;
  public static byte[][] mapData;
  public static int cursorPos;
  public static boolean continueRequested;
  public static int pendingLevel = -1;
  public static boolean isVibrating = true;
  public static boolean doubleFire;
  public static boolean dead;
  public static boolean isFalling;
  public static final int[] scoreThresholds = { 3000, 5000, 12000 };
  public static Graphics screenGraphics;
  public static Graphics bufferGraphics;
  public static Image backgroundImage;
  public static int dirtyFlags;
  public static int clearPending;
  public static int difficulty2;
  public static int ambientIndex;
  public static int bestPoints;
  public static int buttonMask;
  public static Object[] activeEntity;
  public static byte[][] assets;
  public static boolean audioAvailable;
  public static Player currentPlayer;
  public static ByteArrayInputStream[] soundStreams;
  public static final String[] mimeTypes;
  public static final int[][] soundConfigs;
  public static int currentSound;
  public static long lastSoundTime;
  public static byte[][] fontAssets;
  public static short[][] animFrames;
  public static String gameTitle;
  public static boolean hasSavedGame;
  public static byte difficulty3;
  public static byte levelCount;
  public static byte bonusUnlocked;
  public static int keyMask;
  public static int[] pendingEvents;
  public static int eventCount;
  public static byte lastButton;
  public static int eventIndex;
  public static int flagBits;
  public static boolean isExiting;
  public static int frameSkip;
  public static int[] scoreSteps;
  public static Object[][] cacheRows;
  public static int entityCount;

  /**
   * Plays sound type 0 to 9. While the current sound is still within its play time, a new one is
   * dropped unless its column-1 value is greater than the current one's. Any exception is
   * swallowed, so a sound failure never stops the game.
   */
  private static void playSound(int type)
  {
	    try {
	        if ((GameCanvas.audioAvailable) && (type >= 0) && (type < 10) && (GameCanvas.soundStreams[type] != null))
	        {
	          if ((isSoundActive()) && (GameCanvas.soundConfigs[type][1] <= GameCanvas.soundConfigs[GameCanvas.currentSound][1]))
	            return;
	          stopSound();
	          GameCanvas.currentSound = type;
	          GameCanvas.lastSoundTime = System.currentTimeMillis();
	          // The shared stream was read to its end by the last player, so it is rewound before
	          // a new player reads it.
	          GameCanvas.soundStreams[type].reset();
	          // Column 2 of the sound's config row selects the MIME type.
	          GameCanvas.currentPlayer = Manager.createPlayer(GameCanvas.soundStreams[type], GameCanvas.mimeTypes[GameCanvas.soundConfigs[type][2]]);
	          GameCanvas.currentPlayer.start();
	        }
	        return;
	    } catch (Exception localException) {
	    	 
	    }
  }

  /**
   * Can be called with nothing playing. Afterwards isSoundActive reports false, unless stop or
   * deallocate throws first.
   */
  public static void stopSound()
  {
	 try {
	    if ((GameCanvas.currentSound > -1) && (GameCanvas.currentSound < 10) && (GameCanvas.currentPlayer != null))
	    {
	      GameCanvas.currentPlayer.stop();
	      GameCanvas.currentPlayer.deallocate();
	      GameCanvas.currentPlayer = null;
	    }
	    GameCanvas.currentSound = -1;
	    GameCanvas.lastSoundTime = 0L;
	    return;
	 }catch(Exception e) {
		 
	 }
  }

  /**
   * Builds one stream per sound from assets 0 to 9 of "/snd", keeping slots that are already
   * filled. releaseResources runs even when a slot fails.
   */
  private static void initSounds()
  {
    GameCanvas.currentSound = -1;
    loadResource("/snd", -1);
    try
    {
      for (int i = 0; i < 10; i++)
        if (GameCanvas.soundStreams[i] == null)
        {
          byte[] audioData = GameCanvas.assets[i];
          GameCanvas.soundStreams[i] = new ByteArrayInputStream(audioData);
        }
    }
    catch (Exception exception) {
    }
    releaseResources();
  }

  /**
   * Playing is judged by elapsed time against column 0 of the sound's config, in milliseconds, not
   * by the player's state.
   */
  private static boolean isSoundActive()
  {
    return (GameCanvas.audioAvailable) && (GameCanvas.currentSound >= 0) && (System.currentTimeMillis() - GameCanvas.lastSoundTime < GameCanvas.soundConfigs[GameCanvas.currentSound][0]);
  }

  /**
   * Same time test, limited to sound 0.
   */
  private static boolean isIntroPlaying()
  {
    return (GameCanvas.audioAvailable) && (GameCanvas.currentSound == 0) && (System.currentTimeMillis() - GameCanvas.lastSoundTime < GameCanvas.soundConfigs[GameCanvas.currentSound][0]);
  }

  /**
   * With offsetData, the first two bytes are a little-endian entry count, followed by that many
   * little-endian 16-bit end offsets. For example, the bytes 02 00 05 00 09 00 give the ends 5 and
   * 9.
   */
  private static void loadFrames(int index, byte[] data, byte[] offsetData)
  {
    GameCanvas.fontAssets[index] = data;
    if (offsetData != null)
    {
      int frameCount = (offsetData[0] & 0xFF) | (offsetData[1] & 0xFF) << 8;
      GameCanvas.animFrames[index] = new short[frameCount];
      int pos = 2;
      for (int i = 0; i < frameCount; i++) {
        GameCanvas.animFrames[index][i] = ((short)((offsetData[(pos++)] & 0xFF) + ((offsetData[(pos++)] & 0xFF) << 8)));
      }
    }
    else
    {
      // Without an offset table, every zero byte ends one entry
      int frameCount = 0;
      for (int i = 0; i < GameCanvas.fontAssets[index].length; i++)
        if (GameCanvas.fontAssets[index][i] == 0) frameCount++;
      GameCanvas.animFrames[index] = new short[frameCount];
      int outIdx = 0;
      // Each stored value is the index after the zero byte, which matches the layout of an offset
      // table.
      for (int i = 0; i < GameCanvas.fontAssets[index].length; i++)
        if (GameCanvas.fontAssets[index][i] == 0)
          GameCanvas.animFrames[index][(outIdx++)] = ((short)(i + 1));
    }
  }

  /**
   * Entry id runs from the previous end to its own end minus one, so the terminator byte is
   * dropped. With ends [6, 10], entry 0 is bytes 0 to 4 and entry 1 is bytes 6 to 8. An id out of
   * range gives "".
   */
  public static String getText(int id)
  {
    if ((id < 0) || (id >= GameCanvas.animFrames[0].length)) return "";
    int start = id == 0 ? 0 : GameCanvas.animFrames[0][(id - 1)] & 0xFFFF;
    int len = (GameCanvas.animFrames[0][id] & 0xFFFF) - start - 1;
    if (len == 0) return "";
    return new String(GameCanvas.fontAssets[0], start, len);
  }

  /**
   * Defaults used whenever the stored record cannot be read.
   */
  private static void resetProgress()
  {
    GameCanvas.difficulty3 = 1;
    GameCanvas.levelCount = 2;
    GameCanvas.keyMask = 0;
    GameCanvas.bonusUnlocked = 0;
    GameCanvas.flagBits = 0;
    GameCanvas.lastButton = -1;
    GameCanvas.settingFlags[1][1] |= 131072;
    GameCanvas.levelValue = 0;
    GameCanvas.dead = false;
    GameCanvas.isFalling = false;
    GameCanvas.shakeTime = (GameCanvas.enemiesTotal = GameCanvas.delayTime = GameCanvas.bonusCount = GameCanvas.hitCount = GameCanvas.bonusTimer = GameCanvas.bonusLimit = GameCanvas.cursorRow = GameCanvas.bonus2 = 0);
    GameCanvas.difficulty2 = 1;
    GameCanvas.ambientIndex = 0;
    GameCanvas.bestPoints = 0;
    GameCanvas.enemiesTotal = 0;
  }

  /**
   * Fields must be read in exactly the order saveProgress writes them. A missing store, or a
   * record shorter than expected, throws and falls back to resetProgress.
   */
  private static void loadProgress()
  {
    try
    {
      RecordStore rs = RecordStore.openRecordStore(GameCanvas.gameTitle, false);
      byte[] data = rs.getRecord(1);
      rs.closeRecordStore();
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
      GameCanvas.levelValue = dis.readInt();
      GameCanvas.hasSavedGame = dis.readBoolean();
      GameCanvas.lastButton = dis.readByte();
      GameCanvas.levelCount = dis.readByte();
      GameCanvas.difficulty3 = dis.readByte();
      GameCanvas.bonusUnlocked = dis.readByte();
      GameCanvas.keyMask = dis.readInt();
      GameCanvas.dead = dis.readBoolean();
      GameCanvas.isFalling = dis.readBoolean();
      GameCanvas.shakeTime = dis.readInt();
      GameCanvas.enemiesTotal = dis.readInt();
      GameCanvas.delayTime = dis.readInt();
      GameCanvas.bonusCount = dis.readInt();
      GameCanvas.hitCount = dis.readInt();
      GameCanvas.bonusTimer = dis.readInt();
      GameCanvas.bonusLimit = dis.readInt();
      GameCanvas.cursorRow = dis.readInt();
      GameCanvas.difficulty2 = dis.readInt();
      GameCanvas.bestPoints = dis.readInt();
      GameCanvas.ambientIndex = dis.readInt();
      GameCanvas.flagBits = dis.readInt();
      GameCanvas.bonusEnabled = dis.readBoolean();
    }
    catch (Exception e)
    {
      resetProgress();
    }
  }

  /**
   * Writes the fields in the order loadProgress reads them, so a field added or removed here must
   * change there too. Nothing is stored while isVibrating is false, and failures are ignored.
   */
  public static void saveProgress()
  {
    if (!GameCanvas.isVibrating) return;
    try
    {
      ByteArrayOutputStream baos = new ByteArrayOutputStream(200);
      DataOutputStream dos = new DataOutputStream(baos);
      dos.writeInt(GameCanvas.levelValue);
      dos.writeBoolean(GameCanvas.hasSavedGame);
      dos.writeByte(GameCanvas.lastButton);
      dos.writeByte(GameCanvas.levelCount);
      dos.writeByte(GameCanvas.difficulty3);
      dos.writeByte(GameCanvas.bonusUnlocked);
      dos.writeInt(GameCanvas.keyMask);
      dos.writeBoolean(GameCanvas.dead);
      dos.writeBoolean(GameCanvas.isFalling);
      dos.writeInt(GameCanvas.shakeTime);
      dos.writeInt(GameCanvas.enemiesTotal);
      dos.writeInt(GameCanvas.delayTime);
      dos.writeInt(GameCanvas.bonusCount);
      dos.writeInt(GameCanvas.hitCount);
      dos.writeInt(GameCanvas.bonusTimer);
      dos.writeInt(GameCanvas.bonusLimit);
      dos.writeInt(GameCanvas.cursorRow);
      dos.writeInt(GameCanvas.difficulty2);
      dos.writeInt(GameCanvas.bestPoints);
      dos.writeInt(GameCanvas.ambientIndex);
      dos.writeInt(GameCanvas.flagBits);
      dos.writeBoolean(GameCanvas.bonusEnabled);
      byte[] data = baos.toByteArray();
      RecordStore rs = RecordStore.openRecordStore(GameCanvas.gameTitle, true);
      // The first record added to a new store gets id 1, so later saves overwrite record 1.
      if (rs.getNumRecords() == 0) rs.addRecord(data, 0, data.length); else
        rs.setRecord(1, data, 0, data.length);
      rs.closeRecordStore();
    }
    catch (Exception e)
    {
    }
  }

  // Queues the unlock notices earned by the combined score
  private static void queueUnlocks()
  {
    // Each event keeps an index in the upper bits and a kind in the low nibble (1, 2, 4 or 8),
    // which renderScreen reads back. Stage n unlocks once levelValue + score reaches
    // levelConfigs[n][12] * 100. Every sixth stage also queues kind 1 with n / 6, so n = 6 queues
    // 0x11 and 0x62.
    if (!GameCanvas.unlocksEnabled) return;
    GameCanvas.eventCount = 0;
    // A zero entry ends the list in renderScreen, and at most 15 entries fit.
    for (int i = 0; i < 15; i++) GameCanvas.pendingEvents[i] = 0;
    int worlds;
    for (worlds = GameCanvas.levelCount - 1 + 1; (worlds < 12) && (GameCanvas.levelValue + GameCanvas.score >= GameCanvas.levelConfigs[worlds][12] * 100); worlds++)
    {
      if (worlds % 6 == 0) GameCanvas.pendingEvents[(GameCanvas.eventCount++)] = ((worlds / 6 << 4) + 1);
      GameCanvas.pendingEvents[(GameCanvas.eventCount++)] = ((worlds << 4) + 2);
    }
    GameCanvas.levelCount = ((byte)worlds);

    int diffs = GameCanvas.difficulty3;
    // Starting from difficulty3 = 1, a combined 3000 raises it to 2, 5000 to 3 and 12000 to 4. The
    // loop stops at the first threshold not reached.
    for (int i = diffs; i < 4; i++)
    {
      if (GameCanvas.levelValue + GameCanvas.score < GameCanvas.scoreThresholds[(i - 1)]) break;
      GameCanvas.pendingEvents[(GameCanvas.eventCount++)] = ((i << 4) + 4);
      diffs = i + 1;
      GameCanvas.difficulty3 = ((byte)diffs);
    }
    // Queued only once, when the combined score first reaches 30000.
    if (GameCanvas.bonusUnlocked == 0 && GameCanvas.levelValue + GameCanvas.score >= 30000)
    {
      GameCanvas.pendingEvents[(GameCanvas.eventCount++)] = 8;
      GameCanvas.bonusUnlocked = 1;
    }
  }

  /**
   * Action 212 needs more than six stages. Actions 214 to 238 take two ids per stage index, so 218
   * needs levelCount of 3 or more. Actions 162 to 166 follow difficulty3, and 209 follows
   * bonusUnlocked. These are the same offsets renderScreen adds to getText for unlocks.
   */
  private static boolean isLocked(int action)
  {
    if ((action == 212) && (GameCanvas.levelCount <= 6)) return true;
    if ((action >= 214) && (action <= 238) && ((action - 214 >> 1) + 1 > GameCanvas.levelCount)) return true;
    if ((action >= 162) && (action <= 166) && (action - 162 + 1 > GameCanvas.difficulty3)) return true;
    if ((action == 209) && (GameCanvas.bonusUnlocked == 0)) return true;
    return false;
  }

  /**
   * frameSkip steps through the results: 0 is the score tally, 1 the unlock list, 2 an optional
   * notice and 3 the stats. Reaching 3 finishes the level. Mask 0x14020 advances steps 0 to 2, and
   * 0x8000 leaves the stats.
   */
  private static void updateGame2()
  {
    if (((GameCanvas.buttonMask & 0x14020) != 0) && (GameCanvas.frameSkip >= 0) && (GameCanvas.frameSkip <= 2))
    {
      GameCanvas.dirtyFlags = -1;
      GameCanvas.frameCount = 0;
      GameCanvas.isExiting = false;
      if (GameCanvas.frameSkip == 0)
      {
        // Skipping the tally adds the remaining score and bonus points in one step, and the rank
        // rises by at most one step.
        GameCanvas.levelValue += GameCanvas.score;
        if (GameCanvas.cursorRow + GameCanvas.bonusPoints < 2147483647) GameCanvas.cursorRow += GameCanvas.bonusPoints;
        if ((GameCanvas.bonus2 < 6) && (GameCanvas.cursorRow >= GameCanvas.scoreSteps[(GameCanvas.bonus2 + 1)])) GameCanvas.bonus2 += 1;
        GameCanvas.eventIndex = 0;
      }
      if (GameCanvas.frameSkip == 1)
        if (GameCanvas.eventCount != 0)
        {
          // Shows the unlocks three at a time and stays on this step until the index passes
          // eventCount.
          GameCanvas.eventIndex += 3;
          if (GameCanvas.eventIndex < GameCanvas.eventCount) return;
        }
      GameCanvas.frameSkip += 1;
    }
    else if (GameCanvas.frameSkip == 3)
    {
      if ((GameCanvas.buttonMask & 0x8000) != 0)
      {
        popState();
        changeState(2);
        changeScreen(22);
        GameCanvas.cursorPos = 2;
      }
      return;
    }if (GameCanvas.frameSkip == 0)
      if ((GameCanvas.frameCount > 10) && (GameCanvas.frameCount % 2 == 0))
      {
        GameCanvas.clearPending = -1;
        GameCanvas.levelValue += GameCanvas.score;
        GameCanvas.score = 0;
        if ((GameCanvas.bonusPoints > 0) && (GameCanvas.score == 0))
        {
          GameCanvas.bonusPoints -= 1;
          if (GameCanvas.cursorRow < 2147483647) GameCanvas.cursorRow += 1;
          if ((GameCanvas.bonus2 < 6) && (GameCanvas.cursorRow >= GameCanvas.scoreSteps[(GameCanvas.bonus2 + 1)]))
          {
            GameCanvas.rankUpFrame = GameCanvas.frameCount;
            GameCanvas.gameOver2 = true;
            GameCanvas.bonus2 += 1;
          }
          else
          {
            GameCanvas.gameOver2 = false;
          }
        }
      }
    if ((GameCanvas.frameSkip == 1) && (GameCanvas.eventCount == 0)) GameCanvas.frameSkip += 1;
    // Step 2 shows only with doubleFire, and only the first time all six keyMask bits of the
    // current half are set: bits 0 to 5 for difficulty 0 to 5, bits 6 to 11 for 6 to 11. flagBits
    // bit 0 or 1 records that it was shown.
    if (GameCanvas.frameSkip == 2)
    {
      if (!GameCanvas.doubleFire)
        GameCanvas.frameSkip += 1;
      else {
        if (GameCanvas.difficulty / 6 == 1)
        {
          if ((GameCanvas.keyMask & 0xFC0) == 4032)
          {
            if ((GameCanvas.flagBits & 0x2) == 0) GameCanvas.isExiting = true;
            GameCanvas.flagBits |= 2;
          }
        }
        else if ((GameCanvas.keyMask & 0x3F) == 63)
        {
          if ((GameCanvas.flagBits & 0x1) == 0) GameCanvas.isExiting = true;
          GameCanvas.flagBits |= 1;
        }
        if (!GameCanvas.isExiting) GameCanvas.frameSkip += 1;
      }
    }
    if (GameCanvas.frameSkip > 2)
    {
      // Action 20 leaves keyMask unchanged. Otherwise lastButton ends as the first unlocked index
      // whose bit is clear, or the highest unlocked index when all are set.
      if (GameCanvas.currentAction != 20)
      {
        GameCanvas.keyMask |= 1 << GameCanvas.difficulty;
        GameCanvas.lastButton = -1;
        byte i;
        for (i = 0; i < 12; i++)
          if (i < GameCanvas.levelCount)
          {
            if ((GameCanvas.keyMask & 1 << i) == 0) break;
            GameCanvas.lastButton = i;
          }
        if (i != 12)
          GameCanvas.lastButton = i;
      }
      releaseArrays();
      clearSprites2();
      GameCanvas.pendingLevel = -1;
      changeState(2);
      loadScreen(1, 1);
      stopSound();
      if (GameCanvas.currentAction != 20)
      {
        // 4095 means all twelve bits are set. isFalling makes state 13 happen only once.
        if ((GameCanvas.keyMask >= 4095) && (!GameCanvas.isFalling))
        {
          GameCanvas.isFalling = true;
          changeState(13);
        }
        else
        {
          changeScreen(2);
          // Moves on only to an index that is both unlocked and below 12.
          if ((GameCanvas.difficulty + 1 < GameCanvas.levelCount) && (GameCanvas.difficulty + 1 < 12)) GameCanvas.difficulty += 1;
          changeScreen(3 + GameCanvas.difficulty / 6);
          GameCanvas.cursorPos = (1 + GameCanvas.difficulty % 6);
        }
      }
      else
      {
        if (!GameCanvas.continueRequested)
        {
          changeScreen(6);
          GameCanvas.cursorPos = 1;
        }
        else {
          playSound(0); }
        GameCanvas.continueRequested = false;
      }
      // Progress is stored after every finished level.
      saveProgress();
    }
    GameCanvas.frameCount += 1;
  }

  /**
   * Draws only when dirtyFlags is nonzero. A pending clear first repaints the buffer's background
   * and forces a full frame. The background fills the band from y 14 to 146 of the 128x160 screen.
   */
  private static void renderScreen()
  {
    if (GameCanvas.clearPending != 0)
    {
      drawBackground(GameCanvas.bufferGraphics);
      GameCanvas.dirtyFlags = -1;
      GameCanvas.clearPending = 0;
    }
    if (GameCanvas.dirtyFlags == 0)
    {
      return;
    }
    GameCanvas.dirtyFlags = 0;

    GameCanvas.screenGraphics.setColor(0);
    GameCanvas.screenGraphics.fillRect(0, 0, 128, 160);

    GameCanvas.screenGraphics.setClip(0, 14, 128, 132);
    GameCanvas.screenGraphics.drawImage(GameCanvas.backgroundImage, 0, 14, 0);
    GameCanvas.screenGraphics.setClip(0, 0, 128, 160);

    textRenderer.setFont(3);
    if (GameCanvas.frameSkip == 0)
    {
      textRenderer.drawString(getText(183), 64, 7, 3);

      drawSoftKeys(GameCanvas.screenGraphics, 44, 43);

      textRenderer.setFont(5);

      textRenderer.drawString(getText(184) + getText(45) + formatNumber(GameCanvas.score) + getText(46), 64, 35, 3);
      textRenderer.drawString(getText(185) + getText(45) + formatNumber(GameCanvas.levelValue) + getText(46), 64, 48, 3);

      textRenderer.setFont(3);

      textRenderer.drawString(getText(187) + GameCanvas.bonusPoints + "   ", 64, 74, 3);
      Renderer.sprites[11].drawFrame(16, Renderer.textEndX - 2, 74, 0);

      textRenderer.drawString(getText(186) + GameCanvas.cursorRow + "   ", 64, 87, 3);
      Renderer.sprites[11].drawFrame(16, Renderer.textEndX - 2, 87, 0);

      // After a rank-up the label blinks on frame bit 1 for 30 frames, then stays in font 7.
      textRenderer.setFont(GameCanvas.gameOver2 && ((GameCanvas.frameCount - GameCanvas.rankUpFrame > 30) || ((GameCanvas.frameCount & 0x2) != 0)) ? 7 : 4);
      textRenderer.drawString(getText(GameCanvas.gameOver2 ? 189 : 188) + getText(256 + GameCanvas.bonus2), 64, 113, 3);

      textRenderer.setFont(4);

      if (GameCanvas.bonus2 < 6)
      {
        textRenderer.drawString(getText(190) + GameCanvas.scoreSteps[(GameCanvas.bonus2 + 1)] + "   ", 64, 126, 3);
        Renderer.sprites[11].drawFrame(16, Renderer.textEndX - 2, 126, 0);
      }
    }
    else if (GameCanvas.frameSkip == 1)
    {
      int idx = 0;
      textRenderer.drawString(getText(246), 64, 7, 3);

      drawSoftKeys(GameCanvas.screenGraphics, 44, 43);

      String scrollingText = "";
      // A zero entry ends the page early, so the last page may hold fewer than three.
      for (int i = GameCanvas.eventIndex; (i < GameCanvas.eventIndex + 3) && (GameCanvas.pendingEvents[i] != 0); i++)
      {
        // The low nibble tells the kind of unlock, the rest its index
        switch (GameCanvas.pendingEvents[i] & 0xF)
        {
        case 1:
          scrollingText = scrollingText + getText(248) + "\n\\" + 5 + getText(210 + (GameCanvas.pendingEvents[i] >> 4 << 1)) + "\n\n";
          break;
        case 2:
          scrollingText = scrollingText + getText(249) + "\n\\" + 5 + getText(214 + (GameCanvas.pendingEvents[i] >> 4 << 1)) + "\n\n";
          break;
        case 4:
          scrollingText = scrollingText + getText(250) + "\n\\" + 5 + getText(162 + (GameCanvas.pendingEvents[i] >> 4)) + "\n\n";
          break;
        case 8:
          scrollingText = scrollingText + getText(252) + "\n\\" + 5 + getText(209 + (GameCanvas.pendingEvents[i] >> 4)) + "\n\n";
          break;
        default:
          break;
        }

      }

      textRenderer.wrapText(scrollingText.getBytes(), 128, 160);
      textRenderer.drawText(scrollingText.getBytes(), Renderer.wrappedLines, 64, 90, 0, -1, 3);
    }
    else if (GameCanvas.frameSkip == 2)
    {
      textRenderer.drawString(getText(255), 64, 80, 3);

      drawSoftKeys(GameCanvas.screenGraphics, 44, 43);
    }
    else if (GameCanvas.frameSkip == 3)
    {
      textRenderer.drawString(getText(28), 64, 7, 3);
      textRenderer.setFont(4);

      drawSoftKeys(GameCanvas.screenGraphics, 38, 44);

      drawLabelRowKey(18, 177, new StringBuffer().append("").append(GameCanvas.hitCount).toString());
      drawLabelRowKey(31, 178, new StringBuffer().append("").append(GameCanvas.bonusTimer).toString());
      drawLabelRowKey(44, 179, new StringBuffer().append("").append(GameCanvas.bonusLimit).toString());
      drawLabelRowKey(57, 180, new StringBuffer().append("").append(GameCanvas.shakeTime).toString());
      drawLabelRowKey(70, 182, new StringBuffer().append("").append(GameCanvas.bonusCount).toString());

      drawLabelRowKey(96, 185, new StringBuffer().append(getText(45)).append(formatNumber(GameCanvas.levelValue)).append(getText(46)).toString());

      drawLabelRowKey(109, 188, getText(256 + GameCanvas.bonus2));

      drawLabelRowKey(122, 44, new StringBuffer().append("").append(GameCanvas.cursorRow).append("   ").toString());
      Renderer.sprites[11].drawFrame(16, Renderer.textEndX - 2, 126, 0);

      drawLabelRowKey(135, 147, new StringBuffer().append(getText(45)).append(formatNumber(GameCanvas.bestPoints)).append(getText(46)).toString());
    }
  }

  private static void checkBonus()
  {
    if ((GameCanvas.buttonMask & 0x10000) != 0) changeState(14);
  }

  private static void renderTitle()
  {
    GameCanvas.screenGraphics.setColor(0);
    GameCanvas.screenGraphics.fillRect(0, 0, 128, 160);
    String text = getText(253) + "\n\n" + getText(254);
    textRenderer.setFont(3);
    textRenderer.wrapText(text.getBytes(), 124, -1);
    textRenderer.drawText(text.getBytes(), Renderer.wrappedLines, 64, 80, 0, -1, 3);
    drawSoftKeys(GameCanvas.screenGraphics, 44, 40);
  }

  /**
   * Ten or more in ammoCounts[3] ends the stage through a transition. Otherwise a round runs on
   * every 46th call, because the timer counts 45 down to 0 before it is reset. Each round makes up
   * to four spawns.
   */
  private static void spawnEnemies()
  {
    if (GameCanvas.ammoCounts[3] >= 10)
    {
      queueTransition(true, 123, 9);
      return;
    }

    if (GameCanvas.spawnTimer-- > 0) return;

    for (int i = 0; i < 4; i++)
    {
      // Pick a random entity that is not already busy, giving up after a few tries
      int count = 5;
      int enemy;
      do
      {
        enemy = randomBelow(GameCanvas.entityCount);
        count--;
      }
      while (((((int[])GameCanvas.cacheRows[enemy][0])[0] & 0x400) != 0) && (count > 0));

      // A pick counts only if a free entity turns up before the counter reaches zero; otherwise
      // this slot is skipped.
      if (count <= 0) enemy = -1;
      if (enemy != -1)
      {
        short enemyType = ((short[])GameCanvas.cacheRows[enemy][10])[4];
        // The source position is shifted right by 4, so 0x50 becomes 5, and y is placed one lower.
        short[] spawnSprite = { -1, -1, (short)(((short[])GameCanvas.cacheRows[enemy][10])[0] >> 4), (short)((((short[])GameCanvas.cacheRows[enemy][10])[1] >> 4) + 1 + 0), 20, -1, -1, -1, 0, 0, 9, (short)enemyType };
        createEntity(spawnSprite);
        ((short[])GameCanvas.activeEntity[10])[10] = ((short[])GameCanvas.cacheRows[enemy][10])[10];
        // Bit 0x400 then marks the source as busy, so later picks skip it until killEntity clears
        // the bit.
        releaseEntity(enemy);
        setSpeedState(GameCanvas.activeEntity, ((short[])GameCanvas.activeEntity[10])[9], ((boolean[])GameCanvas.activeEntity[1])[2]);
        ((int[])GameCanvas.cacheRows[enemy][0])[0] |= 1024;
      }
    }
    GameCanvas.spawnTimer = 45;
  }

  /**
   * Fills the next cacheRows slot. When spawn[9] has bit 0x10, flag 0 is cleared so releaseEntity
   * ignores the row. Otherwise bit 4 is set, and releaseEntity clears it again.
   */
  private static void addEntity(short[] spawn)
  {
    GameCanvas.cacheRows[GameCanvas.entityCount] = createEntity(spawn);
    if ((spawn[9] & 0x10) != 0)
    {
      ((boolean[])GameCanvas.cacheRows[GameCanvas.entityCount][1])[0] = false;
    } else {
      ((int[])GameCanvas.cacheRows[GameCanvas.entityCount][0])[0] |= 4;
    }
    GameCanvas.entityCount += 1;
  }

  /**
   * Only rows with flag 0 set are changed. Element 10 of column 10 chooses state 10 or 4.
   */
  private static void releaseEntity(int idx)
  {
    if (((boolean[])GameCanvas.cacheRows[idx][1])[0])
    {
      ((int[])GameCanvas.cacheRows[idx][0])[0] &= -5;
      setState2(GameCanvas.cacheRows[idx], ((short[])GameCanvas.cacheRows[idx][10])[10] == 0 ? 10 : 4);
      ((boolean[])GameCanvas.cacheRows[idx][1])[2] = false;
    }
  }

  /**
   * A negative index, as findNearest returns with no match, is ignored.
   */
  private static void killEntity(int idx)
  {
    if (idx < 0) return;
    setState2(GameCanvas.cacheRows[idx], ((short[])GameCanvas.cacheRows[idx][10])[10] == 0 ? 11 : 5);
    ((boolean[])GameCanvas.cacheRows[idx][1])[2] = false;
    ((int[])GameCanvas.cacheRows[idx][0])[0] &= -1025;
  }

  /**
   * Returns -1 when no entity of the type lies closer than a squared distance of 16384, which is
   * 128 units. On a tie the earlier row is kept.
   */
  private static int findNearest(int x, int y, int type)
  {
    int nearest = 16384;
    int idx = -1;
    int dist;
    for (int i = 0; i < GameCanvas.entityCount; i++)
      if (((dist = distanceSquared(x, y, ((short[])GameCanvas.cacheRows[i][3])[0], ((short[])GameCanvas.cacheRows[i][3])[1])) < nearest) && 
        (type == ((short[])GameCanvas.cacheRows[i][10])[4]))
      {
        nearest = dist;
        idx = i;
      }
    return idx;
  }
}
