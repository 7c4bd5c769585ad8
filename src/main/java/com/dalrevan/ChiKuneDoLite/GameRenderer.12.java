package com.dalrevan.ChiKuneDoLite;

import android.content.Intent;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import androidx.core.content.b_2;
import app.engine.AssetFileStore;
import engine.Button;
import app.engine.FontTextRenderer;
import app.engine.FpsCounter;
import app.engine.SoundManager;
import app.engine.SpriteRenderer;
import java.util.Timer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer that drives the menus and fight input once per frame. All logic works in a fixed
 * 480x320 space.
 */
public final class GameRenderer implements GLSurfaceView.Renderer
{
  public int frameCount;
  public int screenWidth;
  public int screenHeight;
  int auxValue;
  private AdManager adManager;
  b_2 settings = new b_2(3);
  public int phase2 = 1;
  boolean renderStarted = false;
  int optionsStep = 0;
  boolean savedMusicEnabled = false;
  int savedSettingValue = 0;
  int cursorIndex = 0;
  int speedOption = 1;
  public boolean pauseRequested = false;
  public boolean paused = false;
  public boolean inputLocked = false;
  SoundManager soundPlayer = new SoundManager();
  AssetFileStore inputState = new AssetFileStore();
  SpriteRenderer canvas = new SpriteRenderer();
  FpsCounter clock = new FpsCounter();
  FontTextRenderer drawer = new FontTextRenderer(canvas);
  Counter animator = new Counter();
  byte musicTrack = 18;
  private int gameMode = 0;
  boolean matchActive = false;
  boolean musicEnabled = true;
  boolean inMenu = false;
  Battle battle = new Battle();
  Effect[] effects = new Effect[64];
  int[] selectedFighters = new int[2];
  int startLevel = 0;
  int loadProgress = 0;
  final int[] moveOrder = {8, 2, 4, 6, 1, 5, 7, 3};
  boolean buttonsLaidOut = false;
  int levelBonus = 0;
  boolean titleMode = true;
  int menuState = 0;
  int listIndex = 0;
  int selectedItem = 0;
  /**
   * Only the first four ids are read as main-menu choices.
   */
  final int[] menuButtonIds = {7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18};
  float fadeAlpha = 1.0F;
  int upgradeStep = 0;
  int startDelay = 0;
  int extraCounter = 0;
  int presetValue = 2148;
  boolean inputSuspended = false;
  int currentInput = 0;
  int previousInput = 0;
  int patternTimer = 0;
  int inputCount = 0;
  /**
   * Holds the three most recent direction and button codes for combo matching.
   */
  int[] inputBuffer = new int[3];
  int quitDelay = 0;
  int[][] loadedTable = null;
  int exitRequested = 0;
  /**
   * Canvas scroll offset used while the ad banner is shown.
   */
  int fadeLevel = 48;
  ChiKuneDo game;

  @Override
  public final void onDrawFrame(GL10 gl10)
  {
    // When paused or phase2 is not 2, nothing runs, not even endFrame, so input edges wait for the
    // next processed frame.
    if (!this.paused && this.phase2 == 2)
    {
      this.clock.tick();
      // While SpriteRenderer.ready is set, the frame does no input, update or render.
      if (!SpriteRenderer.ready && this.phase2 == 2)
      {
        // This is set to 1 only at options step 100. It returns the player to the title or the
        // menu in the same frame.
        int optionsClosed = 0;
        // Breaking out of this block skips the remaining input handling only. update, render,
        // frameCount and endFrame below still run.
        frame:
        {
          if (this.inMenu)
          {
            // menu screens
            int state = this.menuState;
            if (state == 0)
            {
              if (this.inputState.anyJustPressed())
                this.menuState = 20;
            }
            else if (state != 60 && state != 80 && state != 90 && state != 95 && state != 1000 && state != 100 && state != 75
                && state != 40)
            {
              if (state == 50)
              {
                if (this.inputState.isPressed(7))
                {
                  // listIndex is kept within 0 to 10.
                  if (--this.listIndex < 0)
                    this.listIndex = 0;
                  this.soundPlayer.playSound(27);
                }
                if (this.inputState.isPressed(8))
                {
                  if (++this.listIndex > 10)
                    this.listIndex = 10;
                  this.soundPlayer.playSound(27);
                }
                if (this.inputState.isReleased(10))
                {
                  this.adManager.showBanner();
                  this.soundPlayer.playSound(26);
                  this.menuState = 20;
                  showMainMenu();
                  this.selectedItem = 0;
                }
              }
              else if (state == 20)
              {
                // -1 means no button was released this frame. Only the first four menuButtonIds
                // are checked, and the first released one in array order wins.
                this.selectedItem = -1;
                if (this.titleMode)
                {
                  for (int k = 0; k < 4; k++)
                  {
                    if (this.inputState.isReleased(this.menuButtonIds[k]))
                    {
                      this.selectedItem = k;
                      this.soundPlayer.playSound(26);
                      break;
                    }
                  }
                }
                else
                {
                  for (int k = 0; k < 4; k++)
                  {
                    if (this.inputState.isReleased(this.menuButtonIds[k]))
                    {
                      this.selectedItem = k;
                      this.soundPlayer.playSound(26);
                      break;
                    }
                  }
                }
                int item = this.selectedItem;
                if (item >= 0)
                {
                  if (this.titleMode)
                  {
                    ChiKuneDo game = this.game;
                    // In title mode, while unlockedCount is below totalCount, any of the four
                    // choices goes to the store screen instead of its own action.
                    if (game.unlockedCount < game.totalCount)
                    {
                      // single button leading to the store page
                      this.buttonsLaidOut = false;
                      this.inputState.clearButtons();
                      AssetFileStore input = this.inputState;
                      input.pressedButton = 0;
                      input.resetTouches();
                      // With screenWidth 480 and screenHeight 320, this gives x = 385 / 2 + 47 =
                      // 239 (integer division) and y = 320 - 80 - 70 + 27 = 197.
                      int buttonX = (this.screenWidth - 95) / 2 + 47;
                      int buttonY = this.screenHeight - 80 - 70 + 27;
                      AssetFileStore store = this.inputState;
                      int count = store.buttonCount;
                      // The store holds at most 128 buttons. When it is full, no button is added,
                      // but menuState still becomes 1000.
                      if (count < 128)
                      {
                        Button[] buttons = store.buttons;
                        buttons[count] = null;
                        Button button = new Button();
                        buttons[count] = button;
                        button.flags = -2146435072;
                        int width;
                        int height;
                        if ((0x1000000 & 0x80100000) != 0)
                        {
                          buttonX -= 47;
                          buttonY -= 27;
                          width = 47 * 2;
                          height = 27 * 2;
                        }
                        else
                        {
                          width = 47;
                          height = 27;
                        }
                        button.x = buttonX;
                        button.y = buttonY;
                        button.width = width;
                        button.height = height;
                        button.flags = -2146435072;
                        button.id = 29;
                        button.x = buttonX;
                        button.y = buttonY;
                        button.width = width;
                        button.height = height;
                        button.state = 0;
                        store.buttonCount = count + 1;
                      }
                      this.upgradeStep = 0;
                      this.menuState = 1000;
                    }
                    else if (item == 0)
                    {
                      this.startLevel = 0;
                      this.menuState = 80;
                    }
                    else if (item == 1)
                    {
                      setBannerMode(1);
                      this.startLevel = 1;
                      this.menuState = 80;
                    }
                    else if (item == 2)
                    {
                      setBannerMode(1);
                      reset();
                      this.menuState = 75;
                    }
                    else if (item == 3)
                    {
                      setBannerMode(0);
                      openRecords();
                      this.menuState = 90;
                    }
                  }
                  else if (item == 0)
                  {
                    this.adManager.pauseBanner();
                    this.exitRequested = 0;
                    changeScreen(8, false);
                    int mode = this.gameMode;
                    // Modes 18, 40, 200 and 400 resume without reinitialising. Mode 30 restarts
                    // training with a 10-frame startDelay.
                    if (mode != 18)
                    {
                      if (mode == 30)
                      {
                        startTraining();
                        this.startDelay = 10;
                      }
                      else if (mode != 40 && mode != 200 && mode != 400)
                      {
                        initStage();
                      }
                    }
                  }
                  else if (item == 1)
                  {
                    this.adManager.pauseBanner();
                    setBannerMode(1);
                    this.menuState = 50;
                    this.listIndex = 0;
                    this.buttonsLaidOut = false;
                    // One Button instance is reused. id, position and size are reassigned before
                    // each addButton call.
                    Button button = new Button();
                    this.inputState.clearButtons();
                    AssetFileStore input = this.inputState;
                    input.pressedButton = 0;
                    input.resetTouches();
                    button.clear();
                    button.flags = -2146435072;
                    button.id = 7;
                    // The button is 50 wide at viewWidth - 55, leaving a 5-pixel right margin.
                    button.x = SpriteRenderer.viewWidth - 55;
                    button.y = 52;
                    button.width = 50;
                    button.height = 42;
                    this.inputState.addButton(button);
                    button.flags = -2146435072;
                    button.id = 8;
                    button.x = SpriteRenderer.viewWidth - 55;
                    button.y = 196;
                    button.width = 50;
                    button.height = 42;
                    this.inputState.addButton(button);
                    button.flags = -2146435072;
                    button.id = 10;
                    button.x = SpriteRenderer.viewWidth - 55;
                    button.y = SpriteRenderer.viewHeight - 45;
                    button.width = 50;
                    button.height = 45;
                    this.inputState.addButton(button);
                  }
                  else if (item == 2)
                  {
                    this.adManager.pauseBanner();
                    setBannerMode(1);
                    reset();
                    this.menuState = 75;
                  }
                  else if (item == 3)
                  {
                    this.adManager.closeBanner();
                    setBannerMode(0);
                    this.exitRequested = 0;
                    this.menuState = 83;
                  }
                  else if (item == 5)
                  {
                    this.adManager.closeBanner();
                    setBannerMode(0);
                    this.menuState = 83;
                  }
                }
              }
            }
            int next = this.menuState;
            if (next == 61)
            {
              this.matchActive = false;
              this.menuState = 85;
            }
            else if (next == 75)
            {
              // options screen
              int step = this.optionsStep;
              if (step == 0)
              {
                // The options buttons are laid out only after loadProgress reaches 2. Until then,
                // step 0 repeats each frame.
                if (this.loadProgress >= 2)
                {
                  this.optionsStep = 10;
                  this.buttonsLaidOut = false;
                  Button button = new Button();
                  this.inputState.clearButtons();
                  AssetFileStore input = this.inputState;
                  input.pressedButton = 0;
                  input.resetTouches();
                  button.clear();
                  button.flags = -2146435072;
                  button.id = 9;
                  button.x = 247;
                  button.y = 98;
                  button.width = 42;
                  button.height = 20;
                  this.inputState.addButton(button);
                  button.flags = -2146435072;
                  button.id = 10;
                  button.x = 332;
                  button.y = 98;
                  button.width = 42;
                  button.height = 20;
                  this.inputState.addButton(button);
                  button.flags = -2146435072;
                  button.id = 13;
                  button.x = 247;
                  button.y = 212;
                  button.width = 42;
                  button.height = 20;
                  this.inputState.addButton(button);
                  button.flags = -2146435072;
                  button.id = 14;
                  button.x = 332;
                  button.y = 212;
                  button.width = 42;
                  button.height = 20;
                  this.inputState.addButton(button);
                  button.flags = -2146435072;
                  button.id = 11;
                  button.x = 65;
                  button.y = 280;
                  button.width = 50;
                  button.height = 30;
                  this.inputState.addButton(button);
                  button.flags = -2146435072;
                  button.id = 12;
                  button.x = 415;
                  button.y = 280;
                  button.width = 50;
                  button.height = 30;
                  this.inputState.addButton(button);
                  // Buttons 29 to 31 sit at x = 247, 332 and 417, 85 apart, and map to speedOption
                  // 0 to 2 below.
                  for (int k = 0; k < 3; k++)
                  {
                    button.flags = -2146435072;
                    button.id = k + 29;
                    button.x = k * 85 + 247;
                    button.y = 157;
                    button.width = 42;
                    button.height = 20;
                    this.inputState.addButton(button);
                  }
                }
              }
              else if (step == 10)
              {
                // Button 11 starts OptionsThread and then clears the resource caches at step 90.
                // Button 12 goes to step 80, which restores the values captured in reset().
                if (this.inputState.isReleased(11))
                {
                  new OptionsThread(this).start();
                  this.optionsStep = 90;
                  this.soundPlayer.playSound(26);
                }
                else if (this.inputState.isReleased(12))
                {
                  this.optionsStep = 80;
                  this.soundPlayer.playSound(26);
                }
                else
                {
                  // The speed option can be changed only from the title.
                  if (this.titleMode)
                  {
                    for (int k = 0; k < 3; k++)
                    {
                      if (this.inputState.isPressed(k + 29))
                      {
                        this.speedOption = k;
                        this.soundPlayer.playSound(30);
                        break;
                      }
                    }
                  }
                  // Only one of these buttons acts per frame. 13 wins over 14, which wins over 9,
                  // then 10.
                  if (this.inputState.isPressed(13))
                  {
                    this.soundPlayer.playSound(30);
                    this.settings.e(1);
                  }
                  else if (this.inputState.isPressed(14))
                  {
                    this.soundPlayer.playSound(30);
                    this.settings.e(0);
                  }
                  else if (this.inputState.isPressed(9))
                  {
                    this.musicEnabled = true;
                    this.soundPlayer.playSound(30);
                    this.soundPlayer.setMusicEnabled(true);
                    this.soundPlayer.playMusic(this.musicTrack, true, false);
                  }
                  else if (this.inputState.isPressed(10))
                  {
                    this.musicEnabled = false;
                    this.soundPlayer.playSound(30);
                    this.soundPlayer.stopMusic();
                    this.soundPlayer.setMusicEnabled(false);
                  }
                }
              }
              else if (step == 80)
              {
                // cancelled: restore the previous settings
                if (!(this.musicEnabled = this.savedMusicEnabled))
                {
                  this.soundPlayer.stopMusic();
                  this.soundPlayer.setMusicEnabled(false);
                }
                else
                {
                  this.soundPlayer.setMusicEnabled(true);
                }
                // savedSettingValue was captured in reset() when the options screen opened.
                this.settings.e(this.savedSettingValue);
                this.optionsStep = 95;
              }
              else if (step == 90)
              {
                releaseResources();
                for (int k = 0; k < 6; k++)
                  ResourceCache.cache[k] = null;
                for (int k = 0; k < 8; k++)
                  ResourceCache.rawData[k] = null;
                this.optionsStep = 100;
              }
              else if (step == 95)
              {
                // Cancel reaches step 100 one frame after the restore.
                this.optionsStep = 100;
              }
              else if (step == 100)
              {
                this.adManager.closeBanner();
                optionsClosed = 1;
              }
              // From the title, closing returns to screen 1 with gameMode 10. Otherwise it returns
              // to the in-game menu and shows the banner.
              if (optionsClosed == 1)
              {
                if (this.titleMode)
                {
                  changeScreen(1, true);
                  this.gameMode = 10;
                }
                else
                {
                  this.adManager.showBanner();
                  this.menuState = 20;
                  this.fadeAlpha = 1.0F;
                  showMainMenu();
                }
              }
            }
            else if (next == 90)
            {
              if (isScreenFinished())
                changeScreen(1, true);
            }
            else if (next == 100)
            {
              changeScreen(8, false);
            }
            else if (next == 1000)
            {
              int step = this.upgradeStep;
              if (step == 0)
              {
                // Button 29 is only checked for release from the next frame on.
                this.upgradeStep = 10;
              }
              else if (step == 10 && this.inputState.isReleased(29))
              {
                ChiKuneDo game = this.game;
                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.dalrevan.ChiKuneDoLite");
                Intent intent = new Intent("android.intent.action.VIEW", uri);
                game.activity.startActivity(intent);
                // Step 100 stops the store page from being opened again.
                this.upgradeStep = 100;
              }
            }
            else if (next == 80)
            {
              this.animator.start(17, 1);
              this.menuState = 81;
            }
            else if (next == 81)
            {
              // The match starts only once the animation from state 80 has finished and loading
              // has reached 2.
              if (this.animator.isDone() && this.loadProgress >= 2)
              {
                // The saved level is stored one higher. For example, 3 becomes startLevel 2, and 0
                // keeps the menu choice. Any startLevel above 0 gets a levelBonus of 100.
                byte saved = SaveData.values[11];
                if (saved > 0)
                  this.startLevel = saved - 1;
                this.levelBonus = 0;
                this.gameMode = 400;
                if (this.startLevel > 0)
                  this.levelBonus = 100;
                startMatch();
                this.matchActive = true;
                changeScreen(8, false);
                this.menuState = 0;
              }
            }
            else if (next == 83)
            {
              this.animator.start(17, 1);
              this.menuState = 84;
            }
            else if (next == 84 && this.animator.isDone())
            {
              this.matchActive = false;
              changeScreen(1, true);
              this.gameMode = 10;
            }
          }
          else if (!this.inputLocked && !this.inputSuspended)
          {
            // fight input
            if (this.gameMode == 20)
            {
              // quitDelay is set to 20 when button 1 or 17 is pressed. The next handled frame
              // leaves for screen 1, after the sound has been started.
              if (this.quitDelay == 20)
              {
                this.quitDelay = 0;
                changeScreen(1, false);
              }
              else if (!this.inputState.isPressed(1) && !this.inputState.isPressed(17))
              {
                Fighter player = this.battle.player;
                // No fight input is read while stateFlags bit 0x10000 or statusFlags bit 1 is set.
                if ((player.stateFlags & 0x10000) == 0 && (player.statusFlags & 1) == 0)
                {
                  this.currentInput = 0;
                  // Direction codes depend on the opponent's facing, not the screen. The same key
                  // gives 1 or 2 depending on which way the opponent faces.
                  if (this.inputState.isDown(21) || this.inputState.isDown(11))
                  {
                    if (this.battle.opponent.facing == 1)
                      this.currentInput = 1;
                    else
                      this.currentInput = 2;
                  }
                  else if (this.inputState.isDown(22) || this.inputState.isDown(13))
                  {
                    if (this.battle.opponent.facing == 0)
                      this.currentInput = 1;
                    else
                      this.currentInput = 2;
                  }
                  // Later checks overwrite currentInput, so only one code is kept per frame.
                  // Vertical beats horizontal, and 18, 7 and 14 override in that order, with 64
                  // winning.
                  if (this.inputState.isDown(19) || this.inputState.isDown(9))
                    this.currentInput = 4;
                  else if (this.inputState.isDown(20) || this.inputState.isDown(15))
                    this.currentInput = 8;
                  if (this.inputState.isDown(18))
                    this.currentInput = 16;
                  if (this.inputState.isDown(7))
                    this.currentInput = 32;
                  if (this.inputState.isDown(14))
                    this.currentInput = 64;
                  int flags = player.stateFlags;
                  // Inputs are not buffered while 0x800000 or 0x8000000 is set.
                  if ((0x800000 & flags) == 0 && (0x8000000 & flags) == 0)
                  {
                    int result;
                    comboCheck:
                    {
                      if ((flags & 0x460000) == 0)
                      {
                        // While the buffer is non-empty, patternTimer drops by one each frame. A
                        // new input is accepted once it is at 11 or below, so a held input is
                        // re-added every frame. With no input, the buffer is cleared when the
                        // timer reaches 4, which is 8 frames after the last accepted input.
                        int count = this.inputCount;
                        if (count > 0)
                          this.patternTimer--;
                        int input = this.currentInput;
                        if (input > 0 && (this.patternTimer <= 11 || count == 0))
                        {
                          // The buffer keeps only the last three inputs. Once full, it shifts left
                          // and puts the newest in slot 2.
                          if (count >= 3)
                          {
                            for (int k = 0; k < this.inputBuffer.length - 1; k++)
                              this.inputBuffer[k] = this.inputBuffer[k + 1];
                            this.inputBuffer[2] = this.currentInput;
                          }
                          else
                          {
                            this.inputBuffer[count] = input;
                            this.inputCount = count + 1;
                          }
                          this.patternTimer = 12;
                        }
                        else if (this.patternTimer <= 4)
                        {
                          this.patternTimer = 12;
                          this.inputCount = 0;
                          for (int k = 0; k < 3; k++)
                            this.inputBuffer[k] = 0;
                        }
                        // A combo needs at least two buffered inputs.
                        if (this.inputCount > 1)
                        {
                          // match the buffered inputs against the selected fighter's combos
                          int matched = 0;
                          int length = 0;
                          // Patterns are indexed by selectedFighters[0] - 1, so fighter ids start
                          // at 1. In each pattern row, [0] > 0 lets it fire, [1] is the state to
                          // set, and [2..] is the input sequence. A row matches when matched
                          // reaches length - 2. For example, {1, s, 2, 4} needs two matches, which
                          // happens when the buffer holds 2 then 4 in consecutive slots.
                          for (int pattern = 0; pattern < this.comboPatterns[this.selectedFighters[0] - 1].length; pattern++)
                          {
                            for (int start = 0; start < 3; start++)
                            {
                              length = this.comboPatterns[this.selectedFighters[0] - 1][pattern].length;
                              matched = 1;
                              for (int pos = 2; pos < length; pos++)
                              {
                                if (this.inputBuffer[start] == this.comboPatterns[this.selectedFighters[0] - 1][pattern][pos])
                                {
                                  for (int offset = 1; offset < 5; offset++)
                                  {
                                    int bufferIndex = start + offset;
                                    if (bufferIndex >= 3)
                                      break;
                                    int patternIndex = pos + offset;
                                    if (patternIndex >= length || this.inputBuffer[bufferIndex]
                                        != this.comboPatterns[this.selectedFighters[0] - 1][pattern][patternIndex])
                                      break;
                                    matched++;
                                  }
                                }
                                if (matched >= length - 2)
                                  break;
                              }
                              if (matched >= length - 2)
                                break;
                            }
                            if (matched != 0 && matched == length - 2)
                            {
                              int[][][] patterns = this.comboPatterns;
                              int fighter = this.selectedFighters[0];
                              // A matched row with [0] <= 0 still clears the buffer but sets no
                              // state.
                              if (patterns[fighter - 1][pattern][0] > 0)
                                setActorState(player, patterns[fighter - 1][pattern][1]);
                              this.inputCount = 0;
                              this.patternTimer = 12;
                              for (result = 0; result < 3; result++)
                                this.inputBuffer[result] = 0;
                              // Leaving here keeps result at 3, the loop counter's final value, so
                              // the movement and attack handling below is skipped on any frame
                              // where a combo fires.
                              break comboCheck;
                            }
                          }
                        }
                      }
                      // result is -1 when no combo fired, including frames skipped for 0x460000
                      // flags.
                      result = -1;
                    }
                    if (result < 0)
                    {
                      // Movement is applied only when none of the 0x4e0000 bits are set.
                      if (result == -1 && (player.stateFlags & 0x4e0000) == 0)
                        applyMovement(player);
                      int current = player.stateFlags;
                      if ((current & 0x460000) == 0)
                      {
                        // The 0x90000 bits are cleared before the attack inputs are read.
                        player.stateFlags = current & ~0x90000;
                        // With 19 held, 21 gives hit variant 1, 22 gives variant 2, and 19 alone
                        // gives variant 0. Breaking out of frame ends input handling, but update
                        // and render still run.
                        if (this.inputState.isDown(21) && this.inputState.isDown(19))
                        {
                          startHit(player, player.hitStun, 1);
                          break frame;
                        }
                        if (this.inputState.isDown(22) && this.inputState.isDown(19))
                        {
                          startHit(player, player.hitStun, 2);
                          break frame;
                        }
                        if (this.inputState.isDown(19))
                        {
                          startHit(player, player.hitStun, 0);
                          break frame;
                        }
                      }
                      if ((player.stateFlags & 0x460000) == 0)
                        chooseIdleAnim(player);
                      // attackCooldown counts down every frame. In a 0x460000 state it is zeroed
                      // so button 12 acts at once. Otherwise a held 12 fires, sets 5, and fires
                      // again five frames later.
                      int cooldown = --player.attackCooldown;
                      if ((player.stateFlags & 0x460000) != 0)
                      {
                        player.attackCooldown = 0;
                        if (this.inputState.isDown(12))
                        {
                          setActorState(player, 10);
                          break frame;
                        }
                      }
                      else if (cooldown <= 0 && this.inputState.isDown(12))
                      {
                        player.attackCooldown = 5;
                        setActorState(player, 10);
                        break frame;
                      }
                      if ((player.stateFlags & 0x460000) == 0 && this.inputState.isReleased(7))
                        setActorState(player, 20);
                    }
                  }
                }
              }
              else
              {
                this.exitRequested = 1;
                this.soundPlayer.playSound(26);
                this.quitDelay = 20;
              }
            }
          }
        }
        // These run on every processed frame. endFrame comes last so this frame's pressed and
        // released checks see the current edges.
        update();
        render(gl10);
        this.frameCount++;
        this.inputState.endFrame();
      }
    }
  }

  @Override
  public final void onSurfaceChanged(GL10 gl10, int width, int height)
  {
    // The real surface size is recorded, but game logic always uses 480x320. For example, a
    // 1920-wide surface gives scaleX = 480 / 1920 = 0.25.
    ChiKuneDo game = this.game;
    game.designWidth = width;
    game.designHeight = height;
    SpriteRenderer.logicalWidth = width;
    SpriteRenderer.clipHeight = height;
    SpriteRenderer.clipWidth = height;
    SpriteRenderer.setViewport(gl10, this.game.designWidth, this.game.designHeight, 480, 320);
    SpriteRenderer.offsetX = 0;
    SpriteRenderer.offsetY = 0;
    SpriteRenderer.physicalWidth = 480;
    SpriteRenderer.physicalHeight = 320;
    SpriteRenderer.scaleX = (float) 480 / SpriteRenderer.logicalWidth;
    SpriteRenderer.scaleY = (float) 320 / SpriteRenderer.clipHeight;
    this.screenWidth = 480;
    this.screenHeight = 320;
    // Exceptions from the banner checks are ignored so the surface change still completes.
    try
    {
      if (this.adManager != null)
      {
        this.canvas.setScroll(0);
        AdManager ads = this.adManager;
        // When the banner is in state 1 or 2, the canvas scrolls by fadeLevel. At state 3 or
        // above, the banner is hidden and the scroll is reset to 0.
        if (ads.initialized && ads.bannerEnabled && ads.bannerState != 0 && ads.bannerVisible)
        {
          if (ads.bannerState >= 3)
          {
            ads.hideBannerAsync();
            this.canvas.setScroll(0);
          }
          else
          {
            this.canvas.setScroll(this.fadeLevel);
          }
        }
        else
        {
          this.canvas.setScroll(0);
        }
      }
    }
    catch (Exception ignored)
    {
    }
  }

  @Override
  public final void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig)
  {
    this.canvas.init(gl10, this.drawer, this.game.designWidth, this.game.designHeight);
    SpriteRenderer.offsetX = 0;
    SpriteRenderer.offsetY = 0;
    SpriteRenderer.physicalWidth = 480;
    SpriteRenderer.physicalHeight = 320;
    SpriteRenderer.scaleX = (float) 480 / SpriteRenderer.logicalWidth;
    SpriteRenderer.scaleY = (float) 320 / SpriteRenderer.clipHeight;
    this.screenWidth = 480;
    this.screenHeight = 320;
    // phase2 moves from 1 to 2 on the first surface creation only. renderStarted ensures a single
    // timer, firing every 34 ms, is scheduled even if the surface is recreated.
    if (this.phase2 == 1)
    {
      setState(2);
      if (!this.renderStarted)
      {
        this.renderStarted = true;
        new Timer().schedule(new RenderTimerTask(this), 0L, 34L);
      }
    }
  }

  /**
   * Snapshots music and the setting value so that cancelling the options (step 80) can restore
   * them.
   */
  final void reset()
  {
    this.optionsStep = 0;
    this.savedMusicEnabled = this.musicEnabled;
    this.savedSettingValue = b_2.b;
    // cursorIndex is forced to at least 1 before it is used as a divisor.
    if (this.cursorIndex <= 0)
      this.cursorIndex = 1;
    int step = 231 / this.cursorIndex;
  }
}
