/*
 * Runs a role-playing game on a 240×320 full-screen canvas. A background thread advances game
 * logic in 80 ms frames, paint draws the screen chosen by the byte field state, and keyPressed
 * both sets bits in inputMask and switches states directly. Nearly all game data lives in static
 * fields shared by these three paths, so the map, menu bar, shops, status screens, battles, title
 * and splash coordinate through flags such as state, nextState, menuOpen and Transition.finished.
 * Most screen changes pass through state 53, which plays a transition and then applies nextState.
 */
import com.alcatelonetouchx.CanvasPlus;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends CanvasPlus implements Runnable {
   /**
    * Drawn in state 8 as the first line of the battle roster, above the names of uncleared enemy
    * slots: a dark shadow pass first, then a coloured pass one pixel up and left.
    */
   public static String titleText = "\u5251\u98ce";
   /**
    * Set once the first splash image has been drawn, so state 50 draws it on one frame only and
    * then waits on introTimer.
    */
   public static boolean introShown = false;
   public static Thread gameThread;
   /**
    * Screen code shared by run, paint and keyPressed. In this class: 0 record (load/save) screen,
    * 1–4 RichText screens, 5 task text, 6 status and items, 7 shop, 8 and 9 battle, 24 stats, 30
    * and 55 the SMS screens, 40 blank, 41 walking, 42–44 menu bar opening, open and closing, 45–49
    * battle and map transitions, 50 splash, 51 title, 52 exit, 53 transition into nextState.
    */
   public static byte state = 40;
   public static boolean showDebugInfo = false;
   public static boolean showMemory = false;
   /**
    * Index of the NPC in dialogue, or -1. NPCs 0, 1 and 2 open shops when their dialogue ends, and
    * indices below 14 are turned back to facing 3 at that point.
    */
   public static int currentNpc = -1;
   /**
    * World-pixel point in front of the player, filled by updateFacingTile and passed to
    * ButtonPanel.npcAt when confirm is pressed on the map.
    */
   public static int playerTileX = 0;
   public static int playerTileY = 0;
   /**
    * True while a dialogue box is up; movePlayer returns early and the back key does not open the
    * menu bar while it is set.
    */
   public static boolean menuOpen = false;
   /**
    * Set at the end of each movement frame and cleared when no direction is held, so
    * checkZoneTriggers only tests exits after the player has actually walked.
    */
   public static boolean playerMoved = false;
   public static String recordText = "\u65e0\u8bb0\u5f55";
   /**
    * canSave marks the record screen as opened from the in-game menu, so confirm saves there and
    * back returns to walking instead of to the title.
    */
   public static boolean canSave = false;
   public static boolean canLoad = false;
   /**
    * purchaseStep is read only in state 55, where a value of 1 or 2 lets the next confirm count
    * one purchase. purchaseCount chooses the SmsSender arguments and decides whether saving also
    * writes the SMS data.
    */
   public static int purchaseStep = 0;
   public static int purchaseCount = 0;
   public static String smsLabel = "\u53d1\u9001\u77ed\u4fe1";
   /**
    * Centres the label on the 240-pixel screen: x is 120 minus half its width in the default font.
    */
   public static int smsLabelX = 120 - GameResources.defaultFont.stringWidth(smsLabel) / 2;
   public static int smsLabelY = 3;
   /**
    * World-pixel position of the chapter boss sprite and the rectangle that triggers its battle.
    * With the defaults the zone covers x 480–559 and y 432–495, and the sprite drawn at 496,480
    * lies inside it.
    */
   public static int targetX = 496;
   public static int targetY = 480;
   public static int chapter = 0;
   public static boolean nearTarget = false;
   public static int zoneX = 480;
   public static int zoneY = 432;
   public static int zoneWidth = 80;
   public static int zoneHeight = 64;
   /**
    * Spell flags for the current chapter: setChapterFlags and applyTaskProgress turn on one entry
    * for chapters 0–4 and entries 2 and 4 for chapter 5. activeSpellCost and activeHealCost read
    * them.
    */
   public static int[] chapterFlags = new int[]{1, 0, 0, 0, 0};
   /**
    * Per-chapter boss result, set to 1 when that chapter's boss is beaten. The boss is only drawn
    * and triggered while the current chapter's entry is 0, and loadChapterBank releases the bank
    * instead of loading it once it is set.
    */
   public static byte[] chapterDone = new byte[6];
   public static int selectedSpell = 0;
   public static boolean pendingEvent = false;
   public static int listTop = 0;
   public static int listCursor = 0;
   public static int subMenuIndex = 0;
   public static int spellBase = 0;
   public static int spellMax = 0;
   public static boolean spellActive = false;
   public static int spellChoice = 0;
   /**
    * Five parallel spell tables indexed 0–4. A spell is learned when the player reaches exactly
    * its entry in spellLevels, always in table order, and spellDamage and spellCostAt add one step
    * per level above that unlock level. Spell 4 targets the player and restores HP instead of
    * damaging.
    */
   public static String[] spellNames = new String[]{"\u70c8\u706b", "\u51b0\u96f9", "\u96f7\u7535", "\u9f99\u5377\u98ce", "\u56de\u590d"};
   public static int[] spellLevels = new int[]{4, 7, 10, 13, 16};
   public static int[] spellDamages = new int[]{20, 56, 80, 128, 100};
   public static int[] spellBaseCosts = new int[]{10, 20, 30, 32, 40};
   /**
    * Only index 4 is read in this class, by activeHealCost.
    */
   public static int[] bossSpellCosts = new int[]{30, 36, 30, 40, 40};
   public static int[] spellDamageStep = new int[]{2, 2, 2, 2, 9};
   public static int[] spellCostStep = new int[]{2, 2, 2, 3, 4};
   /**
    * Scroll state of the battle spell list: listOffset is the first spell shown and cursorOffset
    * the highlighted row 0–2, so the chosen spell is listOffset + cursorOffset.
    */
   public static int listOffset = 0;
   public static int cursorOffset = 0;
   public static byte[] spellLearned = new byte[5];
   /**
    * Number of spells learned; because spells are learned in table order it is also the index of
    * the next spell to learn.
    */
   public static int learnedCount = 0;
   /**
    * Battle spell flow: giveMode means the spell list is open, itemMode that a target is being
    * chosen, confirmMode that the spell has been cast and MP spent, and itemConfirmed that the
    * cast animation ended and the effect is playing.
    */
   public static boolean itemMode = false;
   /**
    * Targets of the chosen spell: 1 one enemy, 2 the current enemy plus one more, 3 every
    * uncleared enemy, -1 the player.
    */
   public static int targetKind = 1;
   public static boolean confirmMode = false;
   public static boolean itemConfirmed = false;
   /**
    * Enemy slots hit by the current spell, rebuilt by drawTargetMarkers each frame and cleared one
    * by one as damage is applied.
    */
   public static boolean[] selectedSlots = new boolean[3];
   /**
    * taskCount receives RecordTable.getTargetNpc whenever the task changes; taskPending keeps the
    * shop from opening right after a task is completed in a shopkeeper's dialogue.
    */
   public static int taskCount = 4;
   public static boolean taskPending = false;
   /**
    * Top of the dialogue box while it slides in; drawFrame lowers it by 2 pixels per paint until
    * it reaches 160.
    */
   public static int dialogY = 320;
   /**
    * spawnX and spawnY are the viewport origin in tiles for the next setupMap; savedX and savedY
    * hold the pixel scroll saved before a battle so reloadMap can restore the exact view.
    */
   public static int spawnX = 0;
   public static int spawnY = 0;
   public static int savedX = 0;
   public static int savedY = 0;
   /**
    * 0 on outdoor maps and 2 inside dungeon maps; 2 blocks saving, makes confirm search for chests
    * and keeps the battle banner drawn.
    */
   public static int zoneMode = 0;
   /**
    * inventory is a 0/1 flag per index, set and cleared by quest progress and read through
    * spriteIndex. Indices 13–18 are raised when chapters 0–5 open and cleared when their bosses
    * fall.
    */
   public static int inventorySize = 19;
   public static byte[] inventory = null;
   /**
    * Nineteen rows of six entries, zeroed row by row in newGame.
    */
   public static byte[][] questFlags;
   /**
    * itemCounts is indexed by item id and holds how many of each the player owns; itemIds lists
    * owned ids in ascending order, with only the first itemSlots entries valid. Most additions cap
    * a count at 99.
    */
   public static byte[] itemCounts = new byte[52];
   public static byte[] itemIds = new byte[52];
   public static int itemSlots = 0;
   /**
    * Selection in the item lists: itemScroll is the first visible slot and itemCursor the
    * highlighted row, so the selected slot is itemScroll + itemCursor. Status and battle lists
    * show 3 rows, the sell list 4.
    */
   public static int itemCursor = 0;
   public static int itemScroll = 0;
   /**
    * Pose timer for the status screen: values 0–20 use animation 9, later values animation 2, and
    * past 63 it wraps to 0, so the sprite cycles every 64 paints.
    */
   public static int animFrame = 0;
   /**
    * Geometry of the menu bar highlight, placed at x = cursorBaseX − menuIndex × cursorStep + 64
    * and y = cursorBaseY + 111. Index 0 sits at x 212, index 4 at x 84, both at y 304.
    */
   public static int cursorBaseX = 148;
   public static int cursorBaseY = 193;
   public static int cursorWidth = 24;
   public static int cursorHeight = 11;
   public static int cursorStep = 32;
   /**
    * menuIndex picks one of menuCount bar entries; menuChoice is the quit dialog answer, where 0
    * returns to the title and 1, the default, only closes it.
    */
   public static int menuIndex = 2;
   public static int menuCount = 5;
   public static int menuChoice = 1;
   public static boolean menuVisible = false;
   /**
    * Flipped by left or right on the options screen (state 2); soundOn gates every MusicPlayer
    * load and play, optionTwo holds the second option.
    */
   public static boolean soundOn = true;
   public static boolean optionTwo = true;
   public static int optionIndex = 0;
   public static boolean levelUp = false;
   /**
    * Timed banner queue: messageLines holds text lines ended by a null, messageTimer is lines ×
    * 1500 ms, and each banner draw adds 80 to messageElapsed, showing line messageIndex until the
    * next 1500 ms boundary.
    */
   public static int messageTimer = 0;
   public static int messageElapsed = 0;
   public static int messageIndex = 0;
   public static int messageCount = 0;
   public static String[] messageLines = new String[15];
   /**
    * Player sprite position in battle; 133,100 is the standing spot every attack, escape and
    * victory walk starts from.
    */
   public static int walkX = 133;
   public static int walkY = 100;
   /**
    * useMode means the battle item list has been entered, giveMode the spell list.
    */
   public static boolean useMode = false;
   public static boolean giveMode = false;
   /**
    * Battle command row: 0 attack, 1 spells, 2 items, 3 flee. Rows 1 and 2 belong to state 9, rows
    * 0 and 3 to state 8.
    */
   public static int submenuCursor = 0;
   /**
    * The first confirm on attack sets battleArmed and shows a marker on battleSlot; the second
    * starts the walk toward it.
    */
   public static boolean battleArmed = false;
   public static int battleSlot = 0;
   /**
    * Six floating-number slots: 0–2 sit over the three enemy rows and higher slots over the player
    * (spawnFloatText uses 3). floatMotion picks straight, left or right drift, floatFrame is 0
    * rising and 1 falling, and floatSign chooses + or −.
    */
   public static int[] floatAmount = new int[6];
   public static boolean[] floatActive = new boolean[6];
   public static byte[] floatMotion = new byte[6];
   public static int[] floatX = new int[6];
   public static int[] floatY = new int[6];
   public static byte[] floatFrame = new byte[6];
   public static byte[] floatSign = new byte[6];
   /**
    * battleWon is set by updateBattleState when no enemy is left; fleeing drives the run-off walk
    * after a successful escape.
    */
   public static boolean battleWon = false;
   public static boolean fleeing = false;
   /**
    * Milliseconds of walking left before a random battle on maps other than 0, drawn from
    * randomInRange(5000, 8000) and lowered by 80 per movement frame.
    */
   public static int encounterCountdown = GameResources.randomInRange(5000, 8000);
   /**
    * movePlayer sets this true on every moving frame, so the false written when a battle starts
    * lasts only until the player walks again.
    */
   public static boolean encounterReady = true;
   /**
    * NPC layer of map 0, drawn and hit-tested only there; created and dropped together with images
    * 1, 34 and 30–33.
    */
   public static ButtonPanel mapLayer = null;
   /**
    * Kept once created, so newGame and loadGame build the sprite bank and player data only the
    * first time.
    */
   public static PlayerState player = null;
   public static byte equipFrame = 0;
   /**
    * Current map: 0 has the NPC layer, decorations and no random battles, 1–4 load
    * "/<id>_bca.dat", and 5 or more are dungeon maps whose tiles come from categoryOfMap.
    */
   public static int mapId = 0;
   public static TileMap tileMap = null;
   public static SpriteBank sprites = null;
   /**
    * Off-screen 240×320 surface that run and most paint paths draw into before copying it to the
    * display with one drawImage.
    */
   public static final Image frameBuffer = Image.createImage(240, 320);
   public static final Graphics frameGraphics = frameBuffer.getGraphics();
   /**
    * Held-key bits: 1 up, 2 down, 4 left, 8 right, 0x10 confirm, 0x40 back. keyPressed sets them,
    * keyReleased clears them, and several handlers zero the whole mask to drop held input.
    */
   public static int inputMask = 0;
   /**
    * While walking, fadeLevel bounces between 0 and 320 in steps of 8; fadeOut is the current
    * direction, flipped at each end.
    */
   public static boolean fadeOut = false;
   public static int fadeLevel = 0;
   /**
    * introStage counts splash images shown in state 50; introTimer counts milliseconds since the
    * current one was drawn, 80 per frame.
    */
   public static int introStage = 0;
   public static int introTimer = 0;
   /**
    * Destination applied by state 53 once its transition finishes; 54 is not a drawn state but the
    * signal to load mapId from scratch.
    */
   public static byte nextState = 0;
   /**
    * Tells state 53 that a target of 51 must swap battle assets for title assets first.
    */
   public static boolean returnToTitle = false;
   public static String pressAnyKeyText = "\u6309\u4efb\u610f\u952e\u7ee7\u7eed";
   /**
    * Title screen images, created in loadTitleAssets and nulled by releaseTitleAssets to free
    * memory before gameplay.
    */
   public Image faceImage;
   public Image menuImage;
   public Image pointerImage;
   public int titleCursor = 0;
   /**
    * Half the pointer image width and its height. The pointer image holds both arrows side by
    * side, so drawTitle clips one half on each side of the menu.
    */
   public int pointerHalfWidth;
   public int pointerHeight;
   /**
    * Gap between the menu and each arrow; drawTitle alternates it between 4 and 6 to make the
    * arrows bob.
    */
   public int pointerOffset = 4;
   /**
    * Frame counter shared by drawTitle's arrow bob and updateIntro's phase timing; each resets it
    * to 0 when it fires.
    */
   public int animTick;
   /**
    * Entries on the title menu; menuImage is cut into this many equal horizontal strips.
    */
   public int titleItemCount = 5;
   public int menuWidth;
   public int menuItemHeight;
   public Image[] introImages;
   /**
    * Intro animation state: introScroll is the background offset, introPhase the step 0–10, and
    * introFrame and introFrame2 index the two animated pictures in introImages.
    */
   public int introScroll;
   public int introSpeed = 4;
   public int introPhase = 0;
   public int introLogoY;
   public int introFaceY;
   public int introFrame = 2;
   public int introFrame2 = 7;

   static {
      GameResources.defaultFont.stringWidth(pressAnyKeyText);
      GameResources.defaultFont.getHeight();
   }

   /**
    * Reads the saved summary from the name store to build recordText as minutes played plus level;
    * a savedTime of 754000 ms gives 754000 / 1000 / 60 = 12 minutes. The per-game arrays are
    * allocated and state set to 50 before the thread starts, since run reads them on its first
    * pass.
    */
   public GameScreen() {
      GameResources.openNameStore();
      GameResources.loadNameData();
      GameResources.closeNameStore();
      if(GameResources.checkMainStore()) {
         recordText = (new StringBuffer(String.valueOf(GameResources.savedTime / 1000L / 60L))).append("\u5206 ").append(GameResources.savedLevel).append("\u7ea7").toString();
      } else {
         recordText = "\u65e0\u8bb0\u5f55";
      }

      this.setFullScreenMode(true);
      GameResources.createBuffers();
      GameResources.applyDefaultFont(frameGraphics);
      inventory = new byte[inventorySize];
      questFlags = new byte[19][6];
      state = 50;
      gameThread = new Thread(this);
      gameThread.start();
   }

   /**
    * Each pass runs the logic of the current state, asks for a repaint, adds a fixed 80 ms to the
    * play-time total and sleeps for whatever is left of 80 ms, about 12.5 frames per second. A
    * frame that takes 80 ms or longer skips the sleep, yet play time still grows by only 80.
    */
   public final void run() {
      while(true) {
         try {
            while(true) {
               long frameStart = System.currentTimeMillis();
               switch(state) {
               // Walking: apply the held direction first, then test exits and dungeon entrances
               // against the new position.
               case 41:
                  movePlayer();
                  checkZoneTriggers();
                  // Triangle wave: from 0 it climbs 8 per frame to 320 in 40 frames, then falls
                  // back to 0 the same way.
                  if(fadeLevel >= 320) {
                     fadeOut = true;
                  }

                  if(fadeLevel <= 0) {
                     fadeOut = false;
                  }

                  if(fadeOut) {
                     fadeLevel -= 8;
                  } else {
                     fadeLevel += 8;
                  }
                  break;
               case 43:
                  if(!menuVisible) {
                     handleMenu();
                  }
                  break;
               // Splash sequence: the first image is drawn once; each later step fires when
               // introTimer passes 2000 ms, which takes 26 frames at 80 per frame. After the
               // second image the title assets load and state moves to 51.
               case 50:
                  if(introStage == 0 && !introShown) {
                     frameGraphics.setColor(16777215);
                     frameGraphics.fillRect(0, 0, 240, 320);
                     // Slot 49 is reused for each splash image; clearing it before createImage
                     // lets the previous picture be reclaimed before the new one is allocated.
                     GameResources.images[49] = null;
                     GameResources.images[49] = Image.createImage("/monternet.png");
                     frameGraphics.drawImage(GameResources.getImage((byte)49), 120, 160, 3);
                     introShown = true;
                     introTimer = 0;
                     System.gc();
                  } else if(introTimer > 2000 && introStage == 0) {
                     frameGraphics.setColor(16777215);
                     frameGraphics.fillRect(0, 0, 240, 320);
                     ++introStage;
                     introTimer = 0;
                     GameResources.images[49] = null;
                     GameResources.images[49] = Image.createImage("/splogo.png");
                     frameGraphics.drawImage(GameResources.getImage((byte)49), 120, 160, 3);
                     System.gc();
                  } else if(introTimer > 2000 && introStage == 1) {
                     GameResources.images[49] = null;
                     System.gc();
                     this.loadTitleAssets();
                     state = 51;
                  }

                  introTimer += 80;
                  break;
               // The title screen's only logic slides the shared PlayerState.posX right by
               // moveStep each frame, wrapping from past 256 back to -64 so it re-enters from the
               // left.
               case 51:
                  PlayerState.posX += PlayerState.moveStep;
                  if(PlayerState.posX > 256) {
                     PlayerState.posX = -64;
                  }
                  break;
               // Exit: the transition keeps running here, and paint ends the application once it
               // reports finished.
               case 52:
                  Transition.runTransition(frameGraphics);
                  break;
               case 53:
                  // Plays the transition every frame; on the frame it finishes, the flag is
                  // cleared and state moves to nextState, doing any asset work that target needs.
                  Transition.runTransition(frameGraphics);
                  if(Transition.finished) {
                     Transition.setFinished(false);
                     switch(nextState) {
                     // Game-over target: battle resources are freed and title images reloaded
                     // before state 4 is shown.
                     case 4:
                        unloadBattleAssets();
                        this.loadTitleAssets();
                        Transition.finished = false;
                        state = nextState;
                        break;
                     // Return from battle: rebuilds the map saved by saveSpawnPoint and restarts
                     // map music, track 10 on map 0 and track 7 elsewhere, then goes straight to
                     // walking.
                     case 47:
                        MusicPlayer.stopMusic();
                        reloadMap();
                        if(soundOn) {
                           if(mapId == 0) {
                              MusicPlayer.loadTrack(MusicPlayer.getTrackPath(10));
                           } else {
                              MusicPlayer.loadTrack(MusicPlayer.getTrackPath(7));
                           }

                           MusicPlayer.playMusic();
                        }

                        state = 41;
                        break;
                     // Back to the title; battle assets are swapped out only when returnToTitle
                     // was raised.
                     case 51:
                        if(returnToTitle) {
                           unloadBattleAssets();
                           this.loadTitleAssets();
                           returnToTitle = false;
                        }

                        Transition.finished = false;
                        state = nextState;
                        break;
                     // Map change from an exit: loads "/<mapId>_bca.dat" (map 3 gives
                     // "/3_bca.dat"), clears held input and movement so the player does not walk
                     // on into the next exit, lays out the view at spawnX/spawnY, and loads battle
                     // assets only for maps other than 0.
                     case 54:
                        MusicPlayer.stopMusic();
                        Transition.finished = false;
                        state = 40;
                        // The old map is dropped and collected first so its memory can be
                        // reclaimed before the new one is allocated.
                        tileMap = null;
                        System.gc();
                        tileMap = new TileMap((new StringBuffer("/")).append(mapId).append("_bca.dat").toString());
                        if(mapId < 5) {
                           zoneMode = 0;
                        }

                        inputMask = 0;
                        PlayerState.setMoveDirection(false);
                        playerMoved = false;
                        setupMap(spawnX, spawnY);
                        if(mapId == 0) {
                           unloadBattleAssets();
                        } else {
                           loadBattleAssets();
                        }

                        state = 41;
                        if(soundOn) {
                           if(mapId == 0) {
                              MusicPlayer.loadTrack(MusicPlayer.getTrackPath(10));
                           } else {
                              MusicPlayer.loadTrack(MusicPlayer.getTrackPath(7));
                           }

                           MusicPlayer.playMusic();
                        }
                        break;
                     default:
                        state = nextState;
                     }
                  }
                  break;
               default:
                  break;
               }

               // Drawing happens later in paint, which also advances several states on its own.
               this.repaint();
               long elapsed = System.currentTimeMillis() - frameStart;
               GameResources.savedTime += 80L;
               if(elapsed < 80L) {
                  try {
                     synchronized(this) {
                        Thread.sleep(80L - elapsed);
                     }
                  } catch (InterruptedException interrupted) {
                     ;
                  }
               }
            }
         } catch (Exception ignored) {
            // any error in a frame restarts the loop
            ;
         }
      }
   }

   /**
    * Applies one menu-bar command per frame in state 43. Left raises menuIndex and right lowers
    * it, wrapping within menuCount, so with 5 entries 4 + 1 becomes 0 and 0 − 1 becomes 4; confirm
    * opens the entry. The mask is cleared at the end so a held key moves the selection only once
    * per press.
    */
   private static void handleMenu() {
      if((inputMask & 4) == 4) {
         ++menuIndex;
         menuIndex %= menuCount;
      } else if((inputMask & 8) == 8) {
         --menuIndex;
         if(menuIndex < 0) {
            menuIndex = menuCount - 1;
         }
      } else if((inputMask & 16) == 16) {
         // Entries: 0 quit dialog, 1 current task text (state 5), 2 stats (24), 3 status and items
         // (6), 4 save.
         switch(menuIndex) {
         case 0:
            menuVisible = true;
            menuChoice = 1;
            return;
         case 1:
            RichText.setClip(58, 99, 124, GameResources.slotWidth);
            RichText.selectText(RecordTable.getTaskText());
            RichText.autoPage = false;
            state = 5;
            break;
         case 2:
            state = 24;
            break;
         case 3:
            state = 6;
            break;
         case 4:
            // No saving inside a dungeon: a single 1500 ms banner line is queued instead.
            if(zoneMode == 2) {
               messageLines[0] = "\u8ff7\u5bab\u4e2d\u4e0d\u80fd\u4fdd\u5b58!";
               messageLines[1] = null;
               messageIndex = 0;
               messageCount = 1;
               messageTimer = 1500;
               messageElapsed = 0;
               break;
            }

            canSave = true;
            RichText.setClip(61, 185, 118, 32);
            // The save prompt differs depending on whether a record already exists (text 95) or
            // not (94).
            if(GameResources.checkMainStore()) {
               RichText.selectText(95);
            } else {
               RichText.selectText(94);
            }

            RichText.autoPage = false;
            state = 0;
            break;
         default:
            break;
         }
      }

      inputMask = 0;
   }

   /**
    * Runs after movement. It first tests the exits listed for the current map; a hit sets the
    * destination map, player position and view origin and schedules a full load through state 53
    * with nextState 54. Otherwise it checks for a dungeon entrance sprite under the player, which
    * loads the dungeon directly and fades in to walking. Only the exit path returns true.
    */
   private static boolean checkZoneTriggers() {
      if(!playerMoved) {
         return false;
      }

      // World-pixel top-left of the player's 16×16 box; posY is the box's bottom edge, hence the
      // −16.
      int checkX = TileMap.scrollX + PlayerState.posX;
      int checkY = TileMap.scrollY + PlayerState.posY - 16;
      int currentMap = mapId;
      // Each exit row holds: [0] tile count, [1] destination map, [2] spawn mode, [3],[4] player
      // position, [5],[6] view origin tile, [7] facing needed to use it, then tile x,y pairs from
      // [8].
      int count = GameResources.levelConfigs[currentMap].length;

      for(int exitIndex = 0; exitIndex < count; ++exitIndex) {
         int[] exit = GameResources.levelConfigs[currentMap][exitIndex];

         for(int tile = 0; tile < exit[0]; ++tile) {
            // Tile coordinates are multiplied by 16 to compare in pixels, and an exit only fires
            // while the player faces its direction, so standing on it facing away does nothing.
            if(PlayerState.facing == exit[7] && GameResources.rectsOverlap(checkX, checkY, 16, 16, exit[tile * 2 + 8] * 16, exit[tile * 2 + 9] * 16, 16, 16)) {
               mapId = exit[1];
               zoneMode = 0;
               PlayerState.setPosition(exit[3], exit[4]);
               // Spawn mode 0 moves the view up 19 tiles so the given row is the last of the 20
               // visible rows (320 / 16); mode 2 moves it left 14 so the given column is the last
               // of 15 (240 / 16). Modes 1 and 3 use the tile as the top-left.
               switch(exit[2]) {
               case 0:
                  spawnX = exit[5];
                  spawnY = exit[6] - 20 + 1;
                  break;
               case 1:
                  spawnX = exit[5];
                  spawnY = exit[6];
                  break;
               case 2:
                  spawnX = exit[5] - 15 + 1;
                  spawnY = exit[6];
                  break;
               case 3:
                  spawnX = exit[5];
                  spawnY = exit[6];
                  break;
               default:
                  break;
               }

               nextState = 54;
               Transition.setFinished(false);
               state = 53;
               // Map 0 needs its NPC layer and decoration images; leaving it for any other map
               // releases them.
               if(mapId != 0) {
                  releaseEncounterAssets();
               } else {
                  loadEncounterAssets();
               }

               return true;
            }
         }
      }

      // Dungeon entrance: its data row gives [2] the dungeon number, [3],[4] the view origin in
      // pixels, [5] spawn mode, [6],[7] player position and [8] facing.
      int spriteIndex;
      if((spriteIndex = TileMap.spriteAt(PlayerState.posX, PlayerState.posY)) != -1) {
         state = 40;
         int[] data = TileMap.spriteData[spriteIndex];
         int target = data[2];
         switch(data[5]) {
         case 0:
            spawnX = data[3] / 16;
            spawnY = data[4] / 16 - 20 + 1;
            PlayerState.setPosition(data[6], data[7]);
            PlayerState.setFacing((byte)data[8]);
            break;
         case 1:
            spawnX = data[3] / 16;
            spawnY = data[4] / 16;
            PlayerState.setPosition(data[6], data[7]);
            PlayerState.setFacing((byte)data[8]);
            break;
         default:
            break;
         }

         // Held keys and the walk are stopped so the player stands still when the dungeon fades
         // in.
         inputMask = 0;
         PlayerState.setMoveDirection(false);
         playerMoved = false;
         tileMap = null;
         System.gc();
         // Dungeon numbers 13 and above are chapter dungeons with a boss bank.
         if(target > 12) {
            loadChapterBank(target);
         }

         // Dungeon n becomes map n + 5, and its tile file comes from its category: dungeon 13
         // becomes map 18, category 5, file "/5_bc.dat".
         target += 5;
         tileMap = new TileMap((new StringBuffer("/")).append(categoryOfMap(target)).append("_bc.dat").toString());
         mapId = target;
         zoneMode = 2;
         setupMap(spawnX, spawnY);
         Transition.setFinished(false);
         nextState = 41;
         state = 53;
      }

      return false;
   }

   /**
    * Maps a chapter dungeon number to its boss bank, 13 to bank 0 through 18 to bank 5, and
    * releases the bank instead of loading it when that chapter's boss is already beaten.
    */
   private static void loadChapterBank(int mapIndex) {
      if(chapterDone[mapIndex - 13] > 0) {
         BankLoader.release();
         return;
      }

      BankLoader.loadBank(mapIndex - 13);
   }

   /**
    * Sets a 16×21 tile view at the given origin, loads the map's sprite set and picks the slot
    * layout: mapId − 5 for dungeon maps, −1 for outdoor maps.
    */
   public static final void setupMap(int tileX, int tileY) {
      TileMap.setViewport(tileX, tileY, 16, 21);
      TileMap.loadSpriteSet(mapId);
      if(categoryOfMap(mapId) != -1) {
         TileMap.setSlotLayout(mapId - 5);
         return;
      }

      TileMap.setSlotLayout(-1);
   }

   /**
    * Moves one step in the first held direction, tested in the order up, down, left, right. Each
    * direction probes two corner points one step ahead and moves only when TileMap.isPassable is
    * false for both, so true means blocked. Past the screen centre (x 120, y 160) the map scrolls
    * instead, and the sprite moves only when the map is at its edge and cannot scroll.
    */
   private static void movePlayer() {
      // No movement while a transition is still drawing.
      if(!Transition.finished) {
         return;
      }

      if(menuOpen) {
         return;
      }

      if((inputMask & 1) == 1) {
         PlayerState.setFacing(2);
         PlayerState.setMoveDirection(true);
         if(!TileMap.isPassable(PlayerState.posX, PlayerState.posY - 16 - PlayerState.moveSpeed) && !TileMap.isPassable(PlayerState.posX + 16 - 1, PlayerState.posY - 16 - PlayerState.moveSpeed)) {
            if(PlayerState.posY > 160) {
               PlayerState.tryMove();
            } else if(!TileMap.scrollVertically(PlayerState.moveStep)) {
               PlayerState.tryMove();
            }
         }
      } else if((inputMask & 2) == 2) {
         PlayerState.setFacing(3);
         PlayerState.setMoveDirection(true);
         if(!TileMap.isPassable(PlayerState.posX, PlayerState.posY) && !TileMap.isPassable(PlayerState.posX + 16 - 1, PlayerState.posY)) {
            if(PlayerState.posY < 160) {
               PlayerState.tryMove();
            } else if(!TileMap.scrollVertically(PlayerState.moveStep)) {
               PlayerState.tryMove();
            }
         }
      } else if((inputMask & 4) == 4) {
         PlayerState.setFacing(0);
         PlayerState.setMoveDirection(true);
         if(!TileMap.isPassable(PlayerState.posX - PlayerState.moveSpeed, PlayerState.posY - 1) && !TileMap.isPassable(PlayerState.posX - PlayerState.moveSpeed, PlayerState.posY - 16 + 1)) {
            if(PlayerState.posX > 120) {
               PlayerState.tryMove();
            } else if(!TileMap.scrollHorizontally(PlayerState.moveStep)) {
               PlayerState.tryMove();
            }
         }
      } else {
         // No direction held: stop the walk animation and mark the player as not moved so exits
         // are not retested.
         if((inputMask & 8) != 8) {
            playerMoved = false;
            PlayerState.setMoveDirection(false);
            return;
         }

         PlayerState.setFacing(1);
         PlayerState.setMoveDirection(true);
         if(!TileMap.isPassable(PlayerState.posX + 16, PlayerState.posY - 1) && !TileMap.isPassable(PlayerState.posX + 16, PlayerState.posY - 16 + 1)) {
            if(PlayerState.posX < 120) {
               PlayerState.tryMove();
            } else if(!TileMap.scrollHorizontally(PlayerState.moveStep)) {
               PlayerState.tryMove();
            }
         }
      }

      // Every moving frame on a map other than 0 counts toward the next random battle.
      if(mapId > 0) {
         encounterReady = true;
         tickEncounter();
      }

      playerMoved = true;
   }

   /**
    * Builds the world point for NPC lookups: 16 px left of the player when facing left, 16 px up
    * when facing up, and the player's own position for right and down. Facing left at posX 100
    * with scrollX 64 gives playerTileX 148.
    */
   private static void updateFacingTile() {
      switch(PlayerState.facing) {
      case 0:
         playerTileX = PlayerState.posX - 16;
         playerTileY = PlayerState.posY;
         break;
      case 1:
         playerTileX = PlayerState.posX;
         playerTileY = PlayerState.posY;
         break;
      case 2:
         playerTileX = PlayerState.posX;
         playerTileY = PlayerState.posY - 16;
         break;
      case 3:
         playerTileX = PlayerState.posX;
         playerTileY = PlayerState.posY;
         break;
      default:
         break;
      }

      playerTileX += TileMap.scrollX;
      playerTileY += TileMap.scrollY;
   }

   /**
    * Starts a floating number with a random drift pattern. Slots 0–2 start beside the enemy rows
    * at x 22 and y 50, 90 or 130; any other slot starts at 140,80 beside the player. positive
    * chooses the + sign used for healing.
    */
   public static void spawnFloatText(int slot, int amount, boolean positive) {
      floatActive[slot] = true;
      floatMotion[slot] = (byte)GameResources.randomInRange(0, 3);
      floatFrame[slot] = 0;
      switch(slot) {
      case 0:
         floatX[slot] = 22;
         floatY[slot] = 50;
         break;
      case 1:
         floatX[slot] = 22;
         floatY[slot] = 90;
         break;
      case 2:
         floatX[slot] = 22;
         floatY[slot] = 130;
         break;
      default:
         floatX[slot] = 140;
         floatY[slot] = 80;
         break;
      }

      floatAmount[slot] = amount;
      floatSign[slot] = positive ? (byte)1 : (byte)0;
   }

   /**
    * A rising number climbs 1 px per frame until it is more than 5 px above its start, then sinks
    * until it passes below its start and switches off. Slot 0 goes from 50 to 44 in six frames,
    * turns to falling, reaches 51 seven frames later and ends. Motions 1 and 2 also drift 1 px
    * left or right each frame.
    */
   private static void updateFloats() {
      for(int slot = 0; slot < 6; ++slot) {
         if(floatActive[slot]) {
            switch(floatMotion[slot]) {
            case 0:
               switch(floatFrame[slot]) {
               case 0:
                  --floatY[slot];
                  switch(slot) {
                  case 0:
                     if(floatY[slot] < 45) {
                        ++floatFrame[slot];
                     }
                     continue;
                  case 1:
                     if(floatY[slot] < 85) {
                        ++floatFrame[slot];
                     }
                     continue;
                  case 2:
                     if(floatY[slot] < 125) {
                        ++floatFrame[slot];
                     }
                     continue;
                  default:
                     if(floatY[slot] < 75) {
                        ++floatFrame[slot];
                     }
                     continue;
                  }
               case 1:
                  ++floatY[slot];
                  switch(slot) {
                  case 0:
                     if(floatY[slot] > 50) {
                        floatActive[slot] = false;
                     }
                     continue;
                  case 1:
                     if(floatY[slot] > 90) {
                        floatActive[slot] = false;
                     }
                     continue;
                  case 2:
                     if(floatY[slot] > 130) {
                        floatActive[slot] = false;
                     }
                     continue;
                  default:
                     if(floatY[slot] > 80) {
                        floatActive[slot] = false;
                     }
                     continue;
                  }
               default:
                  continue;
               }
            case 1:
            case 2:
               switch(floatFrame[slot]) {
               case 0:
                  --floatY[slot];
                  if(floatMotion[slot] == 1) {
                     --floatX[slot];
                  } else {
                     ++floatX[slot];
                  }

                  switch(slot) {
                  case 0:
                     if(floatY[slot] < 45) {
                        ++floatFrame[slot];
                     }
                     continue;
                  case 1:
                     if(floatY[slot] < 85) {
                        ++floatFrame[slot];
                     }
                     continue;
                  case 2:
                     if(floatY[slot] < 125) {
                        ++floatFrame[slot];
                     }
                     continue;
                  default:
                     if(floatY[slot] < 75) {
                        ++floatFrame[slot];
                     }
                     continue;
                  }
               case 1:
                  ++floatY[slot];
                  if(floatMotion[slot] == 1) {
                     --floatX[slot];
                  } else {
                     ++floatX[slot];
                  }

                  switch(slot) {
                  case 0:
                     if(floatY[slot] > 50) {
                        floatActive[slot] = false;
                     }
                     continue;
                  case 1:
                     if(floatY[slot] > 90) {
                        floatActive[slot] = false;
                     }
                     continue;
                  case 2:
                     if(floatY[slot] > 130) {
                        floatActive[slot] = false;
                     }
                     continue;
                  default:
                     if(floatY[slot] > 80) {
                        floatActive[slot] = false;
                     }
                     continue;
                  }
               default:
                  continue;
               }
            default:
               break;
            }
         }
      }
   }

   /**
    * Draws every active number, then advances them, so their speed follows the paint rate.
    */
   private static void drawFloats(Graphics graphics) {
      for(int slot = 0; slot < 6; ++slot) {
         if(floatActive[slot]) {
            GameResources.drawGlyphs(graphics, (new StringBuffer(String.valueOf(floatSign[slot] == 0 ? "-" : "+"))).append(floatAmount[slot]).toString(), floatX[slot], floatY[slot]);
         }
      }

      updateFloats();
   }

   /**
    * Only in a category 5 dungeon whose chapter boss is alive: draws the boss when its zone
    * rectangle overlaps the 240×320 view and records that in nearTarget, which drawFrame requires
    * before the boss battle can start.
    */
   private static void drawNearTarget(Graphics graphics) {
      if(categoryOfMap(mapId) == 5 && chapterDone[chapter] == 0) {
         if(GameResources.rectsOverlap(zoneX, zoneY, zoneWidth, zoneHeight, TileMap.scrollX, TileMap.scrollY, 240, 320)) {
            BankLoader.bigSprite.setAnim(0, true);
            BankLoader.bigSprite.draw(graphics, targetX - TileMap.scrollX, targetY - TileMap.scrollY);
            nearTarget = true;
            return;
         }

         nearTarget = false;
      }
   }

   /**
    * Renders states 41–44: map, NPC layer and decorations on map 0, player and overlay, then
    * either the running transition alone or the boss check, quit dialog, dialogue box, menu bar
    * animation and banner. It also changes state: the bar moves 42 to 43 and 44 to 41 when its
    * animation ends, and touching the boss starts a battle.
    */
   private static void drawFrame(Graphics graphics) {
      graphics.setFont(GameResources.defaultFont);
      frameGraphics.setFont(GameResources.defaultFont);
      frameGraphics.setClip(0, 0, 240, 320);
      frameGraphics.setColor(3474440);
      frameGraphics.fillRect(0, 0, 240, 320);
      TileMap.drawScene(frameGraphics, 0, 0);
      if(mapId == 0) {
         drawMapObjects(frameGraphics);
         mapLayer.draw(frameGraphics, TileMap.scrollX, TileMap.scrollY);
      }

      PlayerState.drawPlayer(frameGraphics);
      TileMap.drawOverlay(frameGraphics, PlayerState.posX, PlayerState.posY, 3, 3);
      // Until the transition finishes only the map and the transition are shown.
      if(!Transition.isFinished()) {
         Transition.runTransition(frameGraphics);
         graphics.drawImage(frameBuffer, 0, 0, 0);
         return;
      }

      // Boss battle: needs the boss on screen and the player's 16×16 box inside the zone. The
      // setup mirrors tickEncounter, except the chapter flags are refreshed first and the wave
      // comes from BattleSlots.startBoss.
      if(chapterDone != null && categoryOfMap(mapId) == 5 && chapterDone[chapter] == 0) {
         drawNearTarget(frameGraphics);
         if(nearTarget && GameResources.rectsOverlap(PlayerState.posX + TileMap.scrollX, PlayerState.posY + TileMap.scrollY, 16, 16, zoneX, zoneY, zoneWidth, zoneHeight)) {
            setChapterFlags();
            encounterCountdown = GameResources.randomInRange(3000, 5000);
            encounterReady = false;
            inputMask = 0;
            PlayerState.setMoveDirection(false);
            BattleSlots.startBoss(chapter);
            battleArmed = false;
            battleWon = false;
            PlayerState.hasItem = false;
            battleSlot = 0;
            walkX = 133;
            walkY = 100;
            Transition.phase = 0;
            Transition.finished = false;
            messageTimer = 0;
            updateBattleState();
            saveSpawnPoint();
            state = 45;
         }
      }

      // Quit dialog: two buttons, with the highlight on the left one for menuChoice 0 and on the
      // right one for 1.
      if(menuVisible) {
         sprites.drawSlot(frameGraphics, 90, 149, 21);
         sprites.drawSlot(frameGraphics, 127, 149, 22);
         if(menuChoice == 0) {
            sprites.drawSlot(frameGraphics, 96, 154, 14);
         } else {
            sprites.drawSlot(frameGraphics, 133, 155, 15);
         }
      }

      graphics.drawImage(frameBuffer, 0, 0, 0);
      if(showDebugInfo) {
         Clock.updateClock();
         graphics.drawString((new StringBuffer()).append(Clock.getHours()).append(":").append(Clock.getMinutes()).append(":").append(Clock.getSeconds()).toString(), 10, 0, 0);
      }

      // Dialogue box: slides up 2 px per paint until dialogY reaches 160, then draws the panel,
      // the text and the speaker's name.
      if(menuOpen) {
         if(dialogY > 160) {
            dialogY -= 2;
            graphics.setColor(3474440);
            graphics.fillRect(6, dialogY + 31, 71, 18);
            graphics.fillRect(8, dialogY + 56, 163, 44);
            sprites.drawSlot(graphics, 120, dialogY, 23);
         } else {
            graphics.setColor(3474440);
            graphics.fillRect(38, 247, 71, 18);
            graphics.fillRect(40, 272, 163, 44);
            sprites.drawSlot(graphics, 120, 216, 23);
            sprites.drawSlot(graphics, 117, 364, 25);
            graphics.setFont(GameResources.defaultFont);
            RichText.drawText(graphics);
            graphics.setClip(0, 0, 240, 320);
            TextTable.drawName(graphics, 52, 249);
            // Final boss epilogue: when text 79 finishes it chains text 80 spoken by NPC 13; when
            // that finishes it transitions to state 3 with text 93 and returnToTitle set.
            if(pendingEvent) {
               if(RichText.pending) {
                  if(RichText.textIndex == 79) {
                     RichText.selectText(80);
                     TextTable.setNpc(13);
                     currentNpc = 13;
                     menuOpen = true;
                  } else {
                     Transition.reset();
                     Transition.setFinished(false);
                     Transition.phase = 0;
                     nextState = 3;
                     state = 53;
                     returnToTitle = true;
                     RichText.setClip(49, 106, 144, 127);
                     RichText.selectText(93);
                     RichText.autoPage = false;
                     pendingEvent = false;
                  }
               } else if(RichText.paged) {
                  RichText.paged = false;
                  RichText.commitState();
               }
            }
         }
      } else if(state == 42) {
         graphics.setClip(0, 0, 240, 320);
         graphics.setColor(3474440);
         int slotCount;
         if((slotCount = SpriteBank.tickFrames[19] - 1) > 4) {
            slotCount = 4;
         }

         // With slotCount 4 the strip starts at 145 − 128 + 64 = 81 and is 160 px wide.
         graphics.fillRect(145 - slotCount * 32 + 64, 302, 32 + slotCount * 32, 20);
         graphics.fillRect(209, 282, 32, 20);
         sprites.drawSlot(graphics, 152, 216, 19);
         if(SpriteBank.isFinished(19)) {
            state = 43;
         }
      } else if(state == 41) {
         graphics.setClip(0, 0, 240, 320);
         graphics.setColor(3474440);
         graphics.fillRect(209, 302, 32, 20);
         sprites.drawSlot(graphics, 152, 216, 20);
      } else if(state == 43) {
         graphics.setClip(0, 0, 240, 320);
         graphics.setColor(3474440);
         graphics.fillRect(80, 302, 160, 19);
         graphics.fillRect(208, 282, 32, 20);
         graphics.setColor(13382451);
         if(menuIndex >= 0) {
            graphics.fillRect(cursorBaseX - menuIndex * cursorStep + 64, cursorBaseY + 111, cursorWidth, cursorHeight);
         } else {
            graphics.fillRect(cursorBaseX + 64, cursorBaseY - 19 + 111, cursorWidth, cursorHeight);
         }

         sprites.drawSlot(graphics, 152, 216, 19);
      } else if(state == 44) {
         graphics.setClip(0, 0, 240, 320);
         graphics.setColor(3474440);
         int slotCount = 3 - SpriteBank.tickFrames[26];
         int rows = 1;
         graphics.fillRect(145 - slotCount * 32 + 64, 302, 32 + slotCount * 32, 20);
         if(slotCount < 0) {
            rows = 0;
         }

         graphics.fillRect(209, 191 - rows * 20 + 111, 32, 20 + rows * 20);
         sprites.drawSlot(graphics, 152, 216, 26);
         if(SpriteBank.isFinished(26)) {
            state = 41;
         }
      }

      if(!menuOpen && messageCount > 0 && messageLines[messageIndex] != null) {
         graphics.setClip(0, 0, 240, 320);
         graphics.setColor(3474440);
         graphics.fillRect(50, 3, 140, 19);
         sprites.drawSlot(graphics, 120, 0, 29);
         graphics.setClip(50, 3, 140, 19);
         graphics.setColor(16777215);
         graphics.drawString(messageLines[messageIndex], 120 - GameResources.defaultFont.stringWidth(messageLines[messageIndex]) / 2, 4, 0);
         messageElapsed += 80;
         if(messageElapsed >= (messageIndex + 1) * 1500) {
            ++messageIndex;
         }

         if(messageElapsed >= messageTimer) {
            messageElapsed = 0;
            messageTimer = 0;
            messageIndex = 0;
            messageCount = 0;
            messageLines[0] = null;
         }
      }
   }

   /**
    * Builds a fresh game: creates the shared sprite and player data once, loads map 0 at tile
    * 20,10, loads the text, task and item tables, opens the first task dialogue already raised
    * (dialogY 160, autoPage on), and zeroes spells, quest flags, chapters, item counts and
    * inventory flags. Needs the arrays allocated by the constructor.
    */
   public static void newGame() {
      if(sprites == null) {
         sprites = new SpriteBank("/10.dat");
      }

      if(player == null) {
         player = new PlayerState("/0.dat", 0, 0);
      }

      PlayerState.resetState();
      mapId = 0;
      zoneMode = 0;
      tileMap = new TileMap("/0_bca.dat");
      setupMap(20, 10);
      PlayerState.setPosition(64, 48);
      PlayerState.setMoveDirection(false);
      new TextTable("/npcChat.dat");
      mapLayer = new ButtonPanel("/1.dat");
      GameResources.ensureImage((byte)1);
      GameResources.ensureImage((byte)34);
      GameResources.ensureImage((byte)22);
      GameResources.ensureImage((byte)39);
      new RichText("/chat.dat");
      taskCount = 4;
      taskPending = false;
      RichText.setClip(47, 280, 155, GameResources.lineSpacing);
      RichText.selectText(0);
      new RecordTable("/task.dat");
      RecordTable.currentIndex = 0;
      TextTable.setNpc(RecordTable.getSpeakerNpc());
      menuOpen = true;
      dialogY = 160;
      RichText.autoPage = true;
      currentNpc = RecordTable.getSpeakerNpc();
      new ItemTable("/item.dat");
      GameResources.ensureImage((byte)30);
      GameResources.ensureImage((byte)31);
      GameResources.ensureImage((byte)32);
      GameResources.ensureImage((byte)33);
      spellLearned[0] = 0;
      spellLearned[1] = 0;
      spellLearned[2] = 0;
      spellLearned[3] = 0;
      spellLearned[4] = 0;
      learnedCount = 0;

      for(int row = 0; row < 19; ++row) {
         for(int column = 0; column < 6; ++column) {
            questFlags[row][column] = 0;
         }
      }

      chapter = 0;

      for(int index = 0; index < chapterDone.length; ++index) {
         chapterDone[index] = 0;
      }

      for(int index = 0; index < itemCounts.length; ++index) {
         itemCounts[index] = 0;
         itemIds[index] = 0;
      }

      itemSlots = 0;

      for(int index = 0; index < inventory.length; ++index) {
         inventory[index] = 0;
      }

      pendingEvent = false;
   }

   /**
    * Rebuilds the tables and resets the spell list without touching the map, items or chapter
    * data; no NPC is in dialogue afterwards.
    */
   public static void loadGame() {
      if(sprites == null) {
         sprites = new SpriteBank("/10.dat");
      }

      if(player == null) {
         player = new PlayerState("/0.dat", 0, 0);
      }

      PlayerState.resetState();
      GameResources.ensureImage((byte)22);
      GameResources.ensureImage((byte)39);
      new RichText("/chat.dat");
      taskCount = 4;
      taskPending = false;
      new RecordTable("/task.dat");
      RecordTable.currentIndex = 0;
      dialogY = 160;
      RichText.autoPage = true;
      currentNpc = -1;
      new ItemTable("/item.dat");
      spellLearned[0] = 0;
      spellLearned[1] = 0;
      spellLearned[2] = 0;
      spellLearned[3] = 0;
      spellLearned[4] = 0;
      learnedCount = 0;
      pendingEvent = false;
   }

   /**
    * Frees map 0's NPC layer and its images 1, 34 and 30–33 when leaving for another map.
    */
   private static void releaseEncounterAssets() {
      mapLayer = null;
      GameResources.releaseImage(1);
      GameResources.releaseImage(34);
      GameResources.releaseImage(30);
      GameResources.releaseImage(31);
      GameResources.releaseImage(32);
      GameResources.releaseImage(33);
      System.gc();
   }

   /**
    * Restores what map 0 needs when returning to it: the NPC chat table, the NPC layer and its
    * images.
    */
   private static void loadEncounterAssets() {
      new TextTable("/npcChat.dat");
      mapLayer = new ButtonPanel("/1.dat");
      GameResources.ensureImage((byte)1);
      GameResources.ensureImage((byte)34);
      GameResources.ensureImage((byte)30);
      GameResources.ensureImage((byte)31);
      GameResources.ensureImage((byte)32);
      GameResources.ensureImage((byte)33);
   }

   /**
    * Prepares battle resources for maps other than 0; setting invincible makes each battle open
    * with the action gauge filling.
    */
   public static void loadBattleAssets() {
      new BattleSlots();
      GameResources.ensureImage((byte)29);
      GameResources.ensureImage((byte)9);
      GameResources.ensureImage((byte)35);
      GameResources.ensureImage((byte)36);
      GameResources.ensureImage((byte)37);
      GameResources.ensureImage((byte)38);
      SpriteBank.loadModels();
      PlayerState.invincible = true;
   }

   /**
    * Drops battle images and models, and also the boss bank and image 52 when a boss battle is
    * active.
    */
   private static void unloadBattleAssets() {
      if(BattleSlots.active) {
         BankLoader.release();
         GameResources.images[52] = null;
      }

      GameResources.releaseImage(29);
      GameResources.releaseImage(9);
      GameResources.releaseImage(35);
      GameResources.releaseImage(36);
      GameResources.releaseImage(37);
      GameResources.releaseImage(38);
      SpriteBank.unloadModels();
      System.gc();
   }

   /**
    * Records the view origin in tiles and the pixel scroll, then drops the map to free memory for
    * the battle; reloadMap restores all four.
    */
   private static void saveSpawnPoint() {
      spawnY = TileMap.viewTileY;
      spawnX = TileMap.viewTileX;
      savedX = TileMap.scrollX;
      savedY = TileMap.scrollY;
      tileMap = null;
      System.gc();
   }

   /**
    * Outdoor maps reload "/<id>_bca.dat" and dungeon maps their category's file; the pixel scroll
    * is written after setupMap so the exact pre-battle view returns.
    */
   private static void reloadMap() {
      if(mapId < 5) {
         tileMap = new TileMap((new StringBuffer("/")).append(mapId).append("_bca.dat").toString());
      } else {
         tileMap = new TileMap((new StringBuffer("/")).append(categoryOfMap(mapId)).append("_bc.dat").toString());
      }

      setupMap(spawnX, spawnY);
      TileMap.scrollX = savedX;
      TileMap.scrollY = savedY;
   }

   /**
    * Never succeeds against a boss. Otherwise compares the player's level with the highest level
    * among uncleared enemies: a difference under 5 succeeds on a randomInRange(0, 100) roll under
    * 50, 5–9 on a roll under 20, 10–17 always, and 18 or more on a roll under 50. Level 12 against
    * an enemy at 5 gives 7, so a roll under 20.
    */
   private static boolean rollEscape() {
      if(BattleSlots.active) {
         return false;
      }

      int enemyLevel = 0;

      for(int slot = 0; slot < 3; ++slot) {
         if(!BattleSlots.cleared[slot] && enemyLevel < BattleSlots.levelOf(slot)) {
            enemyLevel = BattleSlots.levelOf(slot);
         }
      }

      int difference;
      if((difference = PlayerState.level - enemyLevel) < 5) {
         if(GameResources.randomInRange(0, 100) < 50) {
            return true;
         }
      } else if(difference < 10) {
         if(GameResources.randomInRange(0, 100) < 20) {
            return true;
         }
      } else {
         if(difference < 18) {
            return true;
         }

         if(difference > -5) {
            if(GameResources.randomInRange(0, 100) < 50) {
               return true;
            }
         } else if(difference < -10) {
            if(GameResources.randomInRange(0, 100) < 30) {
               return true;
            }
         } else if(difference < -18 && GameResources.randomInRange(0, 100) < 10) {
            return true;
         }
      }

      return false;
   }

   /**
    * Draws the current state. The transitional states 45–49 and 52 also advance state here when
    * Transition finishes, so run and paint both move the state machine forward.
    */
   public final void paint(Graphics graphics) {
      GameResources.applyDefaultFont(graphics);
      switch(state) {
      case 40:
         break;
      case 41:
      case 42:
      case 43:
      case 44:
         drawFrame(graphics);
         break;
      // Battle intro, first part: the transition plays on a blank screen, then 46.
      case 45:
         graphics.setClip(0, 0, 240, 320);
         Transition.runTransition(graphics);
         if(Transition.isFinished()) {
            Transition.finished = false;
            state = 46;
         }
         break;
      // Battle intro, second part: the battle background, 23 for outdoor maps and 24 for dungeon
      // maps, loaded on demand, then the battle itself in state 8.
      case 46: {
         graphics.setClip(0, 0, 240, 320);
         graphics.setColor(3474440);
         graphics.fillRect(0, 0, 240, 320);
         int backgroundIndex = categoryOfMap(mapId) == -1 ? 23 : 24;
         if(GameResources.images[backgroundIndex] == null) {
            GameResources.retainImage(backgroundIndex);
         }

         graphics.drawImage(GameResources.images[backgroundIndex], 0, 0, 0);
         sprites.drawSlot(graphics, 120, 160, 8);
         Transition.runTransition(graphics);
         if(Transition.isFinished()) {
            state = 8;
         }
         break;
      }
      // Battle exit: background and frame sprite under a transition, then 48.
      case 47:
         graphics.setClip(0, 0, 240, 320);
         graphics.setColor(3474440);
         graphics.fillRect(0, 0, 240, 320);
         if(GameResources.images[23] == null) {
            GameResources.retainImage(23);
         }

         graphics.drawImage(GameResources.images[23], 0, 0, 0);
         sprites.drawSlot(graphics, 120, 160, 8);
         Transition.runTransition(graphics);
         if(Transition.isFinished()) {
            Transition.finished = false;
            state = 48;
         }
         break;
      // Map fade-in: the scene under the transition, then walking.
      case 48:
         graphics.setClip(0, 0, 240, 320);
         TileMap.drawScene(graphics, 0, 0);
         Transition.runTransition(graphics);
         if(Transition.isFinished()) {
            Transition.finished = false;
            state = 41;
         }
         break;
      // Map reload once the transition ends: dungeon maps (ids 5 and up) get zoneMode 2, then 48
      // fades the new map in.
      case 49:
         graphics.setClip(0, 0, 240, 320);
         Transition.runTransition(graphics);
         if(Transition.isFinished()) {
            Transition.finished = false;
            state = 40;
            tileMap = null;
            System.gc();
            tileMap = new TileMap((new StringBuffer("/")).append(mapId).append("_bca.dat").toString());
            if(mapId < 5) {
               zoneMode = 0;
            } else {
               zoneMode = 2;
            }

            inputMask = 0;
            PlayerState.setMoveDirection(false);
            playerMoved = false;
            setupMap(spawnX, spawnY);
            state = 48;
         }
         break;
      // Splash: stages 0 and 1 show the buffer filled by run; stage 2 draws the intro animation
      // into the buffer first.
      case 50:
         if(introStage < 2) {
            graphics.drawImage(frameBuffer, 0, 0, 0);
            break;
         }

         if(introStage == 2) {
            this.drawIntro(frameGraphics);
            graphics.drawImage(frameBuffer, 0, 0, 0);
         }
         break;
      case 51:
         this.drawTitle(frameGraphics);
         graphics.drawImage(frameBuffer, 0, 0, 0);
         break;
      // Exit screen: once the transition finishes, the title images are released and the
      // application is told to end.
      case 52:
         graphics.drawImage(frameBuffer, 0, 0, 0);
         if(Transition.finished) {
            this.releaseTitleAssets();
            ((MIDlet)AgeQMIDlet.instance).notifyDestroyed();
         }
         break;
      case 53:
         graphics.drawImage(frameBuffer, 0, 0, 0);
         break;
      // Every other state is a menu or battle screen drawn by drawScreen.
      default:
         drawScreen(frameGraphics);
         graphics.drawImage(frameBuffer, 0, 0, 0);
         break;
      }

      // Debug overlay: total and free heap, plus the free value capped at 1,000,000.
      if(showMemory) {
         long shown = 1000000L;
         long freeMemory = Runtime.getRuntime().freeMemory();
         if(shown > freeMemory) {
            shown = freeMemory;
         }

         graphics.setClip(0, 0, this.getWidth(), this.getHeight());
         graphics.setColor(16711680);
         graphics.drawString((new StringBuffer("total = ")).append(Runtime.getRuntime().totalMemory()).toString(), 10, 10, 0);
         graphics.drawString((new StringBuffer("frees = ")).append(freeMemory).toString(), 10, 10 + GameResources.defaultFont.getHeight(), 0);
         graphics.drawString((new StringBuffer("hiegh = ")).append(shown).toString(), 10, 10 + 2 * GameResources.defaultFont.getHeight(), 0);
      }
   }

   /**
    * True when the player meets the current task's level and owns at least one of each required
    * item; a task with no item list needs only the level.
    */
   public static boolean questReady() {
      if(PlayerState.level < RecordTable.getRequiredLevel()) {
         return false;
      }

      byte[] required;
      if((required = RecordTable.getRequiredItems()) != null) {
         for(int index = 0; index < required.length; ++index) {
            if(itemCounts[required[index]] == 0) {
               return false;
            }
         }

         return true;
      }

      return true;
   }

   /**
    * Repeats questReady's checks, then takes one of each required item, grants the gold and reward
    * items and queues one banner line per reward. With 50 gold and two items the banner holds
    * three lines for 4500 ms.
    */
   private static boolean completeQuest() {
      if(PlayerState.level < RecordTable.getRequiredLevel()) {
         return false;
      }

      byte[] required;
      if((required = RecordTable.getRequiredItems()) != null) {
         for(int index = 0; index < required.length; ++index) {
            if(itemCounts[required[index]] == 0) {
               return false;
            }
         }
      }

      // An item is taken only if its id is found among the owned slots; when its count reaches 0
      // its slot is removed and the list scroll reset.
      if(required != null) {
         for(int index = 0; index < required.length; ++index) {
            int slot = 0;
            while(slot < itemSlots) {
               if(itemIds[slot] != required[index]) {
                  ++slot;
                  continue;
               }

               --itemCounts[required[index]];
               if(itemCounts[required[index]] == 0) {
                  itemScroll = 0;
                  itemCursor = 0;
                  removeInventoryAt(slot);
               }
               break;
            }
         }
      }

      byte[] rewards = RecordTable.getRewardItems();
      short gold = RecordTable.getRewardGold();
      int lineCount = 0;
      if(gold > 0) {
         PlayerState.addScore(gold);
         messageLines[lineCount++] = (new StringBuffer("\u83b7\u5f97\u4e86\u91d1\u5e01 ")).append(gold).toString();
      }

      if(rewards != null) {
         for(int index = 0; index < rewards.length; ++index) {
            ++itemCounts[rewards[index]];
            // Counts are capped at 99.
            if(itemCounts[rewards[index]] > 99) {
               itemCounts[rewards[index]] = 99;
            }

            messageLines[lineCount++] = (new StringBuffer("\u83b7\u5f97\u4e86 ")).append(ItemTable.nameOf(rewards[index])).toString();
            addInventoryItem(rewards[index]);
         }
      }

      messageLines[lineCount] = null;
      messageIndex = 0;
      messageCount = lineCount;
      messageTimer = lineCount * 1500;
      messageElapsed = 0;
      return true;
   }

   /**
    * Adds an id to the owned list once; a duplicate returns without change, so callers raise
    * itemCounts themselves.
    */
   private static void addInventoryItem(byte itemId) {
      for(int slot = 0; slot < itemSlots; ++slot) {
         if(itemId == itemIds[slot]) {
            return;
         }
      }

      // The new id is first written past the end so insertSorted can shift into that cell; when no
      // larger id exists it simply stays there.
      itemIds[itemSlots] = itemId;
      insertSorted(itemId);
      ++itemSlots;
   }

   /**
    * Keeps itemIds ascending. For [1,5,9] with 3 already stored at index 3, the first larger id is
    * at 1; the loop copies 9 and then 5 one place right, giving [1,5,5,9], and 3 is written at 1,
    * giving [1,3,5,9]. itemSlots still holds the old count here.
    */
   private static void insertSorted(byte itemId) {
      for(int slot = 0; slot < itemSlots; ++slot) {
         if(itemIds[slot] > itemId) {
            for(int shift = slot; shift < itemSlots; ++shift) {
               itemIds[itemSlots - (shift - slot)] = itemIds[itemSlots - (shift - slot) - 1];
            }

            itemIds[slot] = itemId;
            return;
         }
      }
   }

   /**
    * Shifts the following ids one place left over the removed slot; with a single slot it only
    * lowers the count.
    */
   private static void removeInventoryAt(int slot) {
      if(itemSlots == 1) {
         --itemSlots;
         return;
      }

      for(int index = slot; index < itemSlots; ++index) {
         itemIds[index] = itemIds[index + 1];
      }

      --itemSlots;
   }

   /**
    * Shows up to three learned spells from listOffset. While a spell is being chosen, the
    * highlighted row also writes its MP cost into the banner. Up and down arrows appear when a
    * spell exists above or below the selection.
    */
   private static void drawSpellList(Graphics graphics, int x, int y) {
      int row = 0;

      for(int spell = listOffset; spell < learnedCount; ++spell) {
         graphics.setClip(0, 0, 240, 320);
         graphics.setColor(16777215);
         graphics.drawString(spellNames[spell], x, y + row * GameResources.defaultFont.getHeight(), 0);
         if(cursorOffset == row && giveMode && !itemMode) {
            sprites.drawSlot(graphics, x - 18, y + row * GameResources.defaultFont.getHeight(), 11);
            messageLines[0] = (new StringBuffer("\u6d88\u8017MP ")).append(spellCostAt(spell, PlayerState.level)).toString();
            messageLines[1] = null;
            messageIndex = 0;
         }

         if(++row > 2) {
            break;
         }
      }

      if(learnedCount > 1 && listOffset + cursorOffset > 0) {
         sprites.drawSlot(graphics, 105, 256, 12);
      }

      if(learnedCount > 1 && listOffset + cursorOffset < learnedCount - 1) {
         sprites.drawSlot(graphics, 105, 315, 13);
      }
   }

   /**
    * Shows up to three owned items from itemScroll with their counts. On the status screen (6) the
    * highlighted item also shows its description and icon; in the battle item list (state 9 with
    * useMode) its description goes to the banner. Arrow positions differ between the two screens.
    */
   private static void drawItemList(Graphics graphics, int x, int y) {
      int row = 0;

      for(int slot = itemScroll; slot < itemSlots; ++slot) {
         graphics.setClip(0, 0, 240, 320);
         graphics.setColor(16777215);
         graphics.drawString(ItemTable.nameOf(itemIds[slot]), x, y + row * GameResources.defaultFont.getHeight(), 0);
         if(itemCursor == row) {
            if(state == 6) {
               graphics.drawString(ItemTable.descriptionOf(itemIds[slot]), 60, 246, 0);
               ItemTable.drawIcon(graphics, 39, 245, itemIds[slot]);
               sprites.drawSlot(graphics, x - 18, y + row * GameResources.defaultFont.getHeight(), 11);
            }

            if(state == 9 && useMode) {
               sprites.drawSlot(graphics, x - 18, y + row * GameResources.defaultFont.getHeight(), 11);
               messageLines[0] = ItemTable.descriptionOf(itemIds[slot]);
               messageLines[1] = null;
               messageIndex = 0;
            }
         }

         GameResources.drawGlyphs(graphics, "*", 170, y + row * GameResources.defaultFont.getHeight() + 2);
         GameResources.drawPaddedGlyphs(graphics, (new StringBuffer()).append(itemCounts[itemIds[slot]]).toString(), 180, y + row * GameResources.defaultFont.getHeight() + 2, 2, false);
         if(++row > 2) {
            break;
         }
      }

      if(state == 9) {
         if(itemSlots > 1 && itemScroll + itemCursor > 0) {
            sprites.drawSlot(graphics, 105, 256, 12);
         }

         if(itemSlots > 1 && itemScroll + itemCursor < itemSlots - 1) {
            sprites.drawSlot(graphics, 105, 315, 13);
         }
      }

      if(state == 6) {
         if(itemSlots > 1 && itemScroll + itemCursor > 0) {
            sprites.drawSlot(graphics, 68, 173, 12);
         }

         if(itemSlots > 1 && itemScroll + itemCursor < itemSlots - 1) {
            sprites.drawSlot(graphics, 68, 235, 13);
         }
      }
   }

   /**
    * Shows up to four shop items, ids firstItem + index, 20 px apart with prices; description and
    * cursor follow listCursor. For the shop from spellBase 10 to spellMax 20 with listTop 2, the
    * rows show items 12 to 15.
    */
   private static void drawShopList(Graphics graphics, int x, int y, int firstItem, int lastItem) {
      int row = 0;

      for(int index = listTop; index < lastItem - firstItem; ++index) {
         graphics.setClip(0, 0, 240, 320);
         graphics.setColor(16777215);
         graphics.drawString(ItemTable.nameOf(firstItem + index), x, y + row * 20, 0);
         if(listCursor == row) {
            graphics.drawString(ItemTable.descriptionOf(firstItem + listCursor + listTop), 48, 226, 0);
            sprites.drawSlot(graphics, x - 18, y + row * 20, 11);
         }

         GameResources.drawPaddedGlyphs(graphics, (new StringBuffer()).append(ItemTable.priceOf(firstItem + listTop + row, false)).toString(), 135, y + row * 20 + 2, 5, false);
         sprites.drawSlot(graphics, 172, y + row * 20, 28);
         if(++row > 3) {
            break;
         }
      }

      if(lastItem - firstItem > 1 && listTop + listCursor > 0) {
         sprites.drawSlot(graphics, 83, 99, 12);
      }

      if(lastItem - firstItem > 1 && listTop + listCursor < lastItem - firstItem - 1) {
         sprites.drawSlot(graphics, 83, 191, 13);
      }
   }

   /**
    * Buys the highlighted shop item, id spellBase + listTop + listCursor: its count rises, it
    * joins the owned list, its price comes off the score and the yes/no box closes. The confirm
    * handler checks the score before opening that box.
    */
   private static void buyItem() {
      int itemId = spellBase + listTop + listCursor;
      ++itemCounts[itemId];
      addInventoryItem((byte)itemId);
      PlayerState.addScore(-ItemTable.priceOf(itemId, false));
      spellActive = false;
   }

   /**
    * Same layout as drawItemList but with four 20 px rows at shop coordinates.
    */
   private static void drawSellList(Graphics graphics, int x, int y) {
      int row = 0;

      for(int slot = itemScroll; slot < itemSlots; ++slot) {
         graphics.setClip(0, 0, 240, 320);
         graphics.setColor(16777215);
         graphics.drawString(ItemTable.nameOf(itemIds[slot]), x, y + row * 20, 0);
         if(itemCursor == row) {
            graphics.drawString(ItemTable.descriptionOf(itemIds[slot]), 48, 226, 0);
            sprites.drawSlot(graphics, x - 18, y + row * 20, 11);
         }

         GameResources.drawGlyphs(graphics, "*", 168, y + row * 20 + 4);
         GameResources.drawPaddedGlyphs(graphics, (new StringBuffer()).append(itemCounts[itemIds[slot]]).toString(), 178, y + row * 20 + 4, 2, false);
         if(++row > 3) {
            break;
         }
      }

      if(itemSlots > 1 && itemScroll + itemCursor > 0) {
         sprites.drawSlot(graphics, 83, 99, 12);
      }

      if(itemSlots > 1 && itemScroll + itemCursor < itemSlots - 1) {
         sprites.drawSlot(graphics, 83, 190, 13);
      }
   }

   /**
    * Moves battleSlot to the next uncleared enemy, trying the two other slots in forward order 0 →
    * 1 → 2 → 0. If both are cleared the slot stays; if the current one is cleared too, battleWon
    * is set. From slot 0 with slot 1 cleared and slot 2 alive, the result is 2.
    */
   private static void updateBattleState() {
      switch(battleSlot) {
      case 0:
         if(!BattleSlots.cleared[1]) {
            battleSlot = 1;
            return;
         }

         if(!BattleSlots.cleared[2]) {
            battleSlot = 2;
            return;
         }

         if(BattleSlots.cleared[0]) {
            battleWon = true;
            return;
         }
         break;
      case 1:
         if(!BattleSlots.cleared[2]) {
            battleSlot = 2;
            return;
         }

         if(!BattleSlots.cleared[0]) {
            battleSlot = 0;
            return;
         }

         if(BattleSlots.cleared[1]) {
            battleWon = true;
            return;
         }
         break;
      case 2:
         if(!BattleSlots.cleared[0]) {
            battleSlot = 0;
            return;
         }

         if(!BattleSlots.cleared[1]) {
            battleSlot = 1;
            return;
         }

         if(BattleSlots.cleared[2]) {
            battleWon = true;
         }
         break;
      default:
         break;
      }
   }

   /**
    * Same search in reverse order 0 → 2 → 1 → 0, used by the up key.
    */
   private static void updateBattleStateReverse() {
      switch(battleSlot) {
      case 0:
         if(!BattleSlots.cleared[2]) {
            battleSlot = 2;
            return;
         }

         if(!BattleSlots.cleared[1]) {
            battleSlot = 1;
            return;
         }

         if(BattleSlots.cleared[0]) {
            battleWon = true;
            return;
         }
         break;
      case 1:
         if(!BattleSlots.cleared[0]) {
            battleSlot = 0;
            return;
         }

         if(!BattleSlots.cleared[2]) {
            battleSlot = 2;
            return;
         }

         if(BattleSlots.cleared[1]) {
            battleWon = true;
            return;
         }
         break;
      case 2:
         if(!BattleSlots.cleared[1]) {
            battleSlot = 1;
            return;
         }

         if(!BattleSlots.cleared[0]) {
            battleSlot = 0;
            return;
         }

         if(BattleSlots.cleared[2]) {
            battleWon = true;
         }
         break;
      default:
         break;
      }
   }

   /**
    * Counts down 80 ms per moving frame. At zero it rerolls the countdown, stops the player,
    * spawns a wave at the player's level, resets the per-battle flags, picks a living target slot,
    * saves the map view and enters state 45.
    */
   private static void tickEncounter() {
      if(encounterReady) {
         encounterCountdown -= 80;
         if(encounterCountdown <= 0) {
            encounterCountdown = GameResources.randomInRange(5000, 8000);
            encounterReady = false;
            inputMask = 0;
            PlayerState.setMoveDirection(false);
            BattleSlots.spawnWave(PlayerState.level);
            battleArmed = false;
            battleWon = false;
            PlayerState.hasItem = false;
            battleSlot = 0;
            walkX = 133;
            walkY = 100;
            Transition.phase = 0;
            Transition.finished = false;
            messageTimer = 0;
            updateBattleState();
            saveSpawnPoint();
            state = 45;
         }
      }
   }

   /**
    * Draws every screen outside the map: a background fill, the screen's frame sprite, then its
    * content. The battle states also run the whole battle here: walking, striking, casting,
    * damage, rewards and leaving all advance inside this paint code.
    */
   private static void drawScreen(Graphics graphics) {
      graphics.setFont(GameResources.defaultFont);
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(3474440);
      graphics.fillRect(0, 0, 240, 320);
      switch(state) {
      case 2:
         // Options highlight: one 24 px row per option, starting at y 70.
         graphics.setColor(255);
         graphics.fillRect(74, 12 + optionIndex * 24 + 58, 96, 19);
         break;
      case 8:
      // Battle background with an XP bar at y 257: green across 240 px and blue scaled from
      // experience toward the next level. While a spell effect plays the background is blacked out
      // instead.
      case 9: {
         int backgroundIndex = categoryOfMap(mapId) == -1 ? 23 : 24;
         if(GameResources.images[backgroundIndex] == null) {
            GameResources.retainImage(backgroundIndex);
         }

         if(!itemConfirmed) {
            graphics.drawImage(GameResources.images[backgroundIndex], 0, 0, 0);
            GameResources.drawBox(graphics, 0, 257, 240, 1, 65280, true);
            GameResources.drawBox(graphics, 0, 257, GameResources.scaleValue(PlayerState.experience, PlayerState.expForLevel(PlayerState.level + 1), 240, 100), 1, 255, true);
            break;
         }

         graphics.setColor(0);
         graphics.fillRect(0, 0, 240, GameResources.images[backgroundIndex].getHeight());
         break;
      }
      default:
         break;
      }

      // The frame sprite slot number equals the state number; battle frames sit lower, at y 216.
      if(state != 8 && state != 9) {
         sprites.drawSlot(graphics, 120, 160, state);
      } else {
         sprites.drawSlot(graphics, 120, 216, state);
      }

      switch(state) {
      case 0:
         // Record screen: the summary line and text, with the transition drawn over them until it
         // finishes.
         sprites.drawSlot(graphics, 43, 110, 11);
         graphics.setClip(39, 107, 120, 20);
         graphics.setColor(16777215);
         graphics.drawString(recordText, 120 - GameResources.defaultFont.stringWidth(recordText) / 2, 107, 0);
         RichText.drawText(graphics);
         if(!Transition.finished) {
            Transition.runTransition(graphics);
            return;
         }
         break;
      case 1:
         RichText.drawText(graphics);
         if(!RichText.pending) {
            sprites.drawSlot(graphics, 117, 238, 13);
         }

         if(!Transition.finished) {
            Transition.runTransition(graphics);
            return;
         }
         break;
      case 2:
         RichText.drawText(graphics);
         graphics.setColor(16711680);
         graphics.setClip(0, 0, 240, 320);
         if(soundOn) {
            graphics.fillRect(74, 87, 20, 2);
         } else {
            graphics.fillRect(150, 87, 20, 2);
         }

         if(!Transition.finished) {
            Transition.runTransition(graphics);
            return;
         }
         break;
      case 3:
         RichText.drawText(graphics);
         if(!Transition.finished) {
            Transition.runTransition(graphics);
            return;
         }
         break;
      case 4:
         RichText.drawText(graphics);
         if(!Transition.finished) {
            Transition.runTransition(graphics);
            return;
         }
         break;
      case 5:
         RichText.drawText(graphics);
         if(!RichText.pending) {
            sprites.drawSlot(graphics, 112, 234, 13);
            return;
         }
         break;
      // Status screen: level, attack and defence with their equipment bonuses, HP and MP bars
      // whose red part scales with what is missing, weapon and armour icons, the posing player and
      // the item list.
      case 6:
         graphics.setClip(0, 0, 240, 320);
         if(GameResources.images[28] == null) {
            GameResources.retainImage(28);
         }

         graphics.drawImage(GameResources.images[28], 120, 58, 0);
         GameResources.drawGlyphs(graphics, (new StringBuffer()).append(PlayerState.level).toString(), 81, 62);
         GameResources.drawGlyphs(graphics, (new StringBuffer()).append(PlayerState.attack).toString(), 101, 86);
         GameResources.drawGlyphs(graphics, (new StringBuffer()).append(ItemTable.countOf(PlayerState.weapon)).toString(), 101, 104);
         GameResources.drawGlyphs(graphics, (new StringBuffer()).append(PlayerState.defense).toString(), 101, 136);
         GameResources.drawGlyphs(graphics, (new StringBuffer()).append(ItemTable.countOf(PlayerState.armor)).toString(), 101, 156);
         GameResources.drawGlyphs(graphics, "hp", 138, 73);
         sprites.drawSlot(graphics, 157, 72, 27);
         GameResources.drawBox(graphics, 160, 75, 20, 3, 3394611, true);
         GameResources.drawBox(graphics, 160, 75, GameResources.scaleValue(PlayerState.maxHp - PlayerState.hp, PlayerState.maxHp, 20, 100), 3, 13382451, true);
         GameResources.drawGlyphs(graphics, "mp", 138, 155);
         sprites.drawSlot(graphics, 157, 154, 27);
         GameResources.drawBox(graphics, 160, 157, 20, 3, 255, true);
         GameResources.drawBox(graphics, 160, 157, GameResources.scaleValue(PlayerState.maxMp - PlayerState.mp, PlayerState.maxMp, 20, 100), 3, 13382451, true);
         ItemTable.drawIcon(graphics, 43, 81, PlayerState.weapon);
         ItemTable.drawIcon(graphics, 43, 131, PlayerState.armor);
         if(animFrame < 21) {
            PlayerState.sprite.setAnim(9, true);
         } else {
            if(animFrame > 63) {
               animFrame = 0;
            }

            PlayerState.sprite.setAnim(2, true);
         }

         ++animFrame;
         PlayerState.sprite.draw(graphics, 159, 131);
         drawItemList(graphics, 61, 184);
         // The banner shows only while a message is timed, a battle list is open or the player is
         // in a dungeon, and only if a line is queued.
         if(messageTimer <= 0 && !useMode && !giveMode && zoneMode != 2 || messageLines[messageIndex] == null) {
            break;
         }

         graphics.setClip(0, 0, 240, 320);
         graphics.setColor(3474440);
         graphics.fillRect(84, 59, 140, 19);
         sprites.drawSlot(graphics, 154, 56, 29);
         graphics.setClip(84, 59, 140, 19);
         graphics.setColor(16777215);
         graphics.drawString(messageLines[messageIndex], 120 - GameResources.defaultFont.stringWidth(messageLines[messageIndex]) / 2, 60, 0);
         messageElapsed += 80;
         if(messageElapsed >= (messageIndex + 1) * 1500) {
            ++messageIndex;
         }

         if(!useMode && messageElapsed >= messageTimer) {
            messageElapsed = 0;
            messageTimer = 0;
            messageIndex = 0;
            messageCount = 0;
            messageLines[0] = null;
            return;
         }
         break;
      // Shop: tab 0 buys items from spellBase up to spellMax, tab 1 sells owned items, tab 2
      // leaves. spellActive draws the yes/no box, with spellChoice 0 as yes.
      case 7:
         switch(subMenuIndex) {
         case 0:
            sprites.drawSlot(graphics, 62, 74, 16);
            drawShopList(graphics, 62, 112, spellBase, spellMax);
            break;
         case 1:
            sprites.drawSlot(graphics, 90, 72, 17);
            drawSellList(graphics, 62, 112);
            break;
         case 2:
            sprites.drawSlot(graphics, 120, 73, 18);
            break;
         default:
            break;
         }

         GameResources.drawGlyphs(graphics, (new StringBuffer()).append(PlayerState.score).toString(), 114, 210);
         if(spellActive) {
            sprites.drawSlot(graphics, 58, 93, 21);
            sprites.drawSlot(graphics, 95, 93, 22);
            if(spellChoice == 0) {
               sprites.drawSlot(graphics, 64, 98, 14);
               return;
            }

            sprites.drawSlot(graphics, 101, 99, 15);
            return;
         }
         break;
      case 8:
      case 9:
         // While BattleSlots reports paused and the player is not walking in, the player pose
         // blinks if attacking and the effect 32 + selectedSpell is drawn at the left column or
         // over the player; when every effect slot is done, slot 1 is reset and the pause ends.
         if(!PlayerState.hasItem && BattleSlots.isPaused()) {
            if(PlayerState.isAttacking()) {
               PlayerState.autoFire = !PlayerState.autoFire;
            } else {
               PlayerState.autoFire = true;
            }

            if(PlayerState.autoFire) {
               PlayerState.sprite.setAnim(4, true);
               graphics.setClip(0, 0, 240, 320);
               graphics.drawImage(GameResources.images[39], 130, 95, 0);
               PlayerState.sprite.draw(graphics, 133, 100);
            }

            BattleSlots.drawSlots(graphics, 0, 0);
            if(BattleSlots.fighting) {
               if(BattleSlots.hidden) {
                  sprites.drawSlot(graphics, 12, 90, 32 + selectedSpell);
               } else {
                  sprites.drawSlot(graphics, 133, 100, 32 + selectedSpell);
               }

               if(SpriteBank.allSlotsDone()) {
                  BattleSlots.hidden = false;
                  BankLoader.bigSprite.setAnim(0, true);
                  BattleSlots.slotX[1] = 12;
                  BattleSlots.slotProgress[1] = 0;
                  BattleSlots.slotRetired[1] = true;
                  BattleSlots.paused = false;
                  BattleSlots.fighting = false;
                  PlayerState.setAttacking(false);
               }
            }
         } else {
            BattleSlots.drawSlots(graphics, 0, 0);
            // Successful escape: walk right at moveSpeed until past x 240, then clear every battle
            // mode flag and transition to 47.
            if(fleeing) {
               PlayerState.bonusTimer = 0;
               PlayerState.sprite.setAnim(7, true);
               graphics.setClip(0, 0, 240, 320);
               graphics.drawImage(GameResources.images[39], walkX - 3, walkY - 5, 0);
               PlayerState.sprite.draw(graphics, walkX, 100);
               walkX += PlayerState.moveSpeed;
               if(walkX > 240) {
                  PlayerState.setMoveDirection(false);
                  Transition.setFinished(false);
                  nextState = 47;
                  state = 53;
                  returnToTitle = true;
                  fleeing = false;
                  itemConfirmed = false;
                  confirmMode = false;
                  itemMode = false;
                  giveMode = false;
                  useMode = false;
                  PlayerState.invincible = true;
                  PlayerState.bonusTimer = 0;
                  BattleSlots.waiting = true;
                  submenuCursor = 0;
               }
            } else if(battleWon && messageIndex == messageCount) {
               PlayerState.sprite.setAnim(5, true);
               graphics.setClip(0, 0, 240, 320);
               graphics.drawImage(GameResources.images[39], walkX - 3, walkY - 5, 0);
               PlayerState.sprite.draw(graphics, walkX, walkY);
               walkX -= PlayerState.moveSpeed;
               if(walkX < -32) {
                  PlayerState.setMoveDirection(false);
                  Transition.setFinished(false);
                  nextState = 47;
                  state = 53;
                  returnToTitle = true;
               }
            } else if(PlayerState.dead) {
               PlayerState.sprite.setAnim(8, false);
               PlayerState.sprite.draw(graphics, 133, 100);
               if(PlayerState.sprite.ended) {
                  Transition.reset();
                  Transition.setFinished(false);
                  Transition.phase = 0;
                  nextState = 4;
                  state = 53;
                  RichText.setClip(17, 110, 145, 74);
                  RichText.selectText(92);
                  RichText.autoPage = false;
                  mapId = 0;
                  PlayerState.dead = false;
                  return;
               }
            } else if(confirmMode) {
               if(itemConfirmed) {
                  if(SpriteBank.allSlotsDone()) {
                     int lineCount = 0;

                     for(int slot = 0; slot < 3; ++slot) {
                        if(selectedSlots[slot]) {
                           // The floated number is the damage applied, so the number shown and the
                           // HP lost agree.
                           spawnFloatText(slot, BattleSlots.computeDamage(slot, spellDamage(listOffset + cursorOffset, PlayerState.level)), false);
                           BattleSlots.slotHp[slot] -= floatAmount[slot];
                           if(BattleSlots.slotHp[slot] <= 0) {
                              BattleSlots.slotHp[slot] = 0;
                              BattleSlots.cleared[slot] = true;
                              BattleSlots.slotProgress[slot] = 0;
                              BattleSlots.slotStarted[slot] = false;
                              BattleSlots.paused = false;
                              // Enemy defeated: reward lines are built in the order experience,
                              // gold if any, level up, new spell. A spell is learned only when the
                              // new level equals the next spell's unlock level.
                              int experience = BattleSlots.expReward(slot);
                              messageLines[lineCount++] = (new StringBuffer("\u83b7\u5f97\u4e86")).append(experience).append("\u70b9\u7ecf\u9a8c!").toString();
                              int gold;
                              if((gold = BattleSlots.goldReward(slot)) > 0) {
                                 messageLines[lineCount++] = (new StringBuffer("\u83b7\u5f97\u4e86")).append(gold).append("\u91d1\u5e01!").toString();
                                 PlayerState.addScore(gold);
                              }

                              levelUp = PlayerState.addExperience(experience);
                              if(levelUp) {
                                 messageLines[lineCount++] = "\u606d\u559c!\u5347\u7ea7\u4e86!";
                                 if(learnedCount < 5 && spellLevels[learnedCount] == PlayerState.level) {
                                    messageLines[lineCount++] = (new StringBuffer("\u5b66\u4f1a\u4e86\u9b54\u6cd5 ")).append(spellNames[learnedCount]).toString();
                                    spellLearned[learnedCount++] = 1;
                                 }
                              }

                              messageCount = lineCount;
                              messageLines[lineCount] = null;
                              messageIndex = 0;
                              messageTimer = lineCount * 1500;
                              messageElapsed = 0;
                              updateBattleState();
                              // Boss defeated: its chapter is marked done and inventory flag 13 +
                              // chapter cleared. Chapter 5 starts the closing dialogue and music;
                              // earlier chapters advance the task list.
                              if(battleWon) {
                                 walkX = 133;
                                 walkY = 100;
                                 if(BattleSlots.active) {
                                    chapterDone[chapter] = 1;
                                    nearTarget = false;
                                    clearInventoryFlag(13 + chapter);
                                    if(chapter == 5) {
                                       pendingEvent = true;
                                       RichText.selectText(79);
                                       menuOpen = true;
                                       RichText.setClip(15, 168, 155, GameResources.lineSpacing);
                                       TextTable.setNpc(4);
                                       currentNpc = 4;
                                       if(soundOn) {
                                          MusicPlayer.stopMusic();
                                          MusicPlayer.loadTrack(MusicPlayer.getTrackPath(12));
                                          MusicPlayer.playMusic();
                                       }
                                    } else {
                                       ++RecordTable.currentIndex;
                                       taskCount = RecordTable.getTargetNpc();
                                    }
                                 }
                              }
                           }

                           selectedSlots[slot] = false;
                        }
                     }

                     itemConfirmed = false;
                     confirmMode = false;
                     itemMode = false;
                     giveMode = false;
                     PlayerState.invincible = true;
                     PlayerState.bonusTimer = 0;
                     BattleSlots.waiting = true;
                  }
               } else if(PlayerState.sprite.ended) {
                  PlayerState.sprite.setAnim(11, true);
                  itemConfirmed = true;
                  SpriteBank.setLayout(listOffset + cursorOffset);
                  if(confirmMode && itemConfirmed && targetKind == -1) {
                     PlayerState.restoreHp(spellDamage(listOffset + cursorOffset, PlayerState.level));
                     spawnFloatText(3, spellDamage(listOffset + cursorOffset, PlayerState.level), true);
                  }
               } else {
                  PlayerState.sprite.setAnim(10, false);
               }

               graphics.setClip(0, 0, 240, 320);
               graphics.drawImage(GameResources.images[39], 130, 95, 0);
               PlayerState.sprite.draw(graphics, 133, 100);
               if(confirmMode && itemConfirmed && targetKind == -1) {
                  sprites.drawSlot(graphics, 133, 100, 32 + listOffset + cursorOffset);
               }
            } else if(PlayerState.hasItem) {
               PlayerState.sprite.setAnim(5, true);
               graphics.setClip(0, 0, 240, 320);
               graphics.drawImage(GameResources.images[39], walkX - 3, walkY - 5, 0);
               PlayerState.sprite.draw(graphics, walkX, walkY);
               if(walkX < 45) {
                  PlayerState.hasItem = false;
                  PlayerState.striking = true;
                  BattleSlots.slotBlink[battleSlot] = true;
                  spawnFloatText(battleSlot, BattleSlots.computeDamage(battleSlot, PlayerState.attack + weaponBonus()), false);
               } else {
                  walkX -= PlayerState.moveSpeed;
               }

               switch(battleSlot) {
               case 0:
                  if(walkY > 60) {
                     walkY -= PlayerState.moveSpeed;
                  }
                  break;
               case 2:
                  if(walkY < 136) {
                     walkY += PlayerState.moveSpeed;
                  }
                  break;
               default:
                  break;
               }
            } else if(PlayerState.striking) {
               PlayerState.sprite.setAnim(9, false);
               graphics.setClip(0, 0, 240, 320);
               graphics.drawImage(GameResources.images[39], walkX - 3, walkY - 5, 0);
               PlayerState.sprite.draw(graphics, walkX, walkY);
               if(PlayerState.sprite.ended) {
                  PlayerState.striking = false;
                  BattleSlots.slotBlink[battleSlot] = false;
                  battleArmed = false;
                  BattleSlots.slotHp[battleSlot] -= BattleSlots.slotDamage[battleSlot];
                  if(BattleSlots.slotHp[battleSlot] <= 0) {
                     BattleSlots.slotHp[battleSlot] = 0;
                     BattleSlots.cleared[battleSlot] = true;
                     BattleSlots.slotProgress[battleSlot] = 0;
                     BattleSlots.slotStarted[battleSlot] = false;
                     BattleSlots.paused = false;
                     int experience = BattleSlots.expReward(battleSlot);
                     int lineCount = 0;
                     messageLines[lineCount++] = (new StringBuffer("\u83b7\u5f97\u4e86")).append(experience).append("\u70b9\u7ecf\u9a8c!").toString();
                     int gold;
                     if((gold = BattleSlots.goldReward(battleSlot)) > 0) {
                        messageLines[lineCount++] = (new StringBuffer("\u83b7\u5f97\u4e86")).append(gold).append("\u91d1\u5e01!").toString();
                        PlayerState.addScore(gold);
                     }

                     levelUp = PlayerState.addExperience(experience);
                     if(levelUp) {
                        messageLines[lineCount++] = "\u606d\u559c!\u5347\u7ea7\u4e86!";
                        if(learnedCount < 5 && spellLevels[learnedCount] == PlayerState.level) {
                           messageLines[lineCount++] = (new StringBuffer("\u5b66\u4f1a\u4e86\u9b54\u6cd5 ")).append(spellNames[learnedCount]).toString();
                           spellLearned[learnedCount++] = 1;
                        }
                     }

                     messageCount = lineCount;
                     messageLines[lineCount] = null;
                     messageIndex = 0;
                     messageTimer = lineCount * 1500;
                     messageElapsed = 0;
                     updateBattleState();
                     if(battleWon) {
                        walkX = 133;
                        walkY = 100;
                        if(BattleSlots.active) {
                           chapterDone[chapter] = 1;
                           nearTarget = false;
                           clearInventoryFlag(13 + chapter);
                           if(chapter == 5) {
                              pendingEvent = true;
                              RichText.selectText(79);
                              menuOpen = true;
                              RichText.setClip(15, 168, 155, GameResources.lineSpacing);
                              TextTable.setNpc(4);
                              currentNpc = 4;
                              if(soundOn) {
                                 MusicPlayer.stopMusic();
                                 MusicPlayer.loadTrack(MusicPlayer.getTrackPath(13));
                                 MusicPlayer.playMusic();
                              }
                           } else {
                              ++RecordTable.currentIndex;
                              taskCount = RecordTable.getTargetNpc();
                           }
                        }
                     }
                  }

                  PlayerState.invincible = true;
                  PlayerState.bonusTimer = 0;
                  BattleSlots.waiting = true;
               }
            } else {
               PlayerState.sprite.setAnim(4, true);
               graphics.setClip(0, 0, 240, 320);
               graphics.drawImage(GameResources.images[39], 130, 95, 0);
               PlayerState.sprite.draw(graphics, 133, 100);
            }

            // The gauge is capped at actionDelay and hands the turn over only while BattleSlots is
            // not paused; until then bonusTimer keeps counting.
            if(!battleWon && PlayerState.invincible) {
               // action gauge fills until the player may act
               graphics.setClip(0, 0, 240, 320);
               graphics.drawImage(GameResources.images[29], 128, 60, 0);
               GameResources.drawBox(graphics, 129, 61, GameResources.scaleValue(PlayerState.bonusTimer, PlayerState.actionDelay, 30, 100), 2, 16646398, true);
               PlayerState.bonusTimer += 80;
               if(PlayerState.bonusTimer >= PlayerState.actionDelay && !BattleSlots.isPaused()) {
                  PlayerState.bonusTimer = PlayerState.actionDelay;
                  BattleSlots.waiting = false;
                  PlayerState.invincible = false;
                  submenuCursor = 0;
               }
            } else if(giveMode) {
               if(itemMode && !confirmMode) {
                  switch(targetKind) {
                  case 1:
                  case 2:
                  case 3:
                  case 4:
                     drawTargetMarkers(graphics);
                     break;
                  default:
                     sprites.drawSlot(graphics, 110, 70, 11);
                     GameResources.drawGlyphs(graphics, (new StringBuffer("hp")).append(PlayerState.hp).toString(), 133, 58);
                     break;
                  }
               }
            } else if(!useMode) {
               // Attack armed: marker and HP over the target; otherwise the command cursor at y
               // 262 + 14 × submenuCursor.
               if(battleArmed && !PlayerState.hasItem && !PlayerState.striking) {
                  sprites.drawSlot(graphics, 46, 40 + battleSlot * 40, 10);
                  GameResources.drawGlyphs(graphics, (new StringBuffer("hp")).append(BattleSlots.hpOf(battleSlot)).toString(), 12, 20 + battleSlot * 40);
               } else if(!battleWon && !PlayerState.hasItem && !PlayerState.striking) {
                  sprites.drawSlot(graphics, 38, 150 + submenuCursor * 14 + 56 + 56, 11);
               }
            }
         }

         drawFloats(graphics);
         // Same banner as drawFrame, except that in useMode it is never reset, so an item
         // description stays up while the list is open.
         if((messageTimer > 0 || useMode || giveMode || zoneMode == 2) && messageLines[messageIndex] != null) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(3474440);
            graphics.fillRect(50, 3, 140, 19);
            sprites.drawSlot(graphics, 120, 0, 29);
            graphics.setClip(50, 3, 140, 19);
            graphics.setColor(16777215);
            graphics.drawString(messageLines[messageIndex], 120 - GameResources.defaultFont.stringWidth(messageLines[messageIndex]) / 2, 4, 0);
            messageElapsed += 80;
            if(messageElapsed >= (messageIndex + 1) * 1500) {
               ++messageIndex;
            }

            if(!useMode && messageElapsed >= messageTimer) {
               messageElapsed = 0;
               messageTimer = 0;
               messageIndex = 0;
               messageCount = 0;
               messageLines[0] = null;
            }
         }

         // State 8 shows the name roster and HP bars for the player and each living enemy plus the
         // player's MP bar; state 9 replaces them with the spell or item list.
         switch(state) {
         case 8:
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.drawString(titleText, 86, 263, 0);
            if(!BattleSlots.cleared[0]) {
               graphics.drawString(BattleSlots.slotName(0), 86, 276, 0);
            }

            if(!BattleSlots.cleared[1]) {
               graphics.drawString(BattleSlots.slotName(1), 86, 289, 0);
            }

            if(!BattleSlots.cleared[2]) {
               graphics.drawString(BattleSlots.slotName(2), 86, 302, 0);
            }

            graphics.setColor(16764006);
            graphics.drawString(titleText, 85, 262, 0);
            if(!BattleSlots.cleared[0]) {
               graphics.drawString(BattleSlots.slotName(0), 85, 275, 0);
            }

            if(!BattleSlots.cleared[1]) {
               graphics.drawString(BattleSlots.slotName(1), 85, 288, 0);
            }

            if(!BattleSlots.cleared[2]) {
               graphics.drawString(BattleSlots.slotName(2), 85, 301, 0);
            }

            sprites.drawSlot(graphics, 134, 265, 27);
            GameResources.drawBox(graphics, 137, 268, 20, 3, 3394611, true);
            GameResources.drawBox(graphics, 137, 268, GameResources.scaleValue(PlayerState.maxHp - PlayerState.hp, PlayerState.maxHp, 20, 100), 3, 13382451, true);
            if(!BattleSlots.cleared[0]) {
               sprites.drawSlot(graphics, 134, 278, 27);
               GameResources.drawBox(graphics, 137, 281, 20, 3, 3394611, true);
               GameResources.drawBox(graphics, 137, 281, GameResources.scaleValue(BattleSlots.maxHpOf(0) - BattleSlots.hpOf(0), BattleSlots.maxHpOf(0), 20, 100), 3, 13382451, true);
            }

            if(!BattleSlots.cleared[2]) {
               sprites.drawSlot(graphics, 134, 304, 27);
               GameResources.drawBox(graphics, 137, 307, 20, 3, 3394611, true);
               GameResources.drawBox(graphics, 137, 307, GameResources.scaleValue(BattleSlots.maxHpOf(2) - BattleSlots.hpOf(2), BattleSlots.maxHpOf(2), 20, 100), 3, 13382451, true);
            }

            if(!BattleSlots.cleared[1]) {
               sprites.drawSlot(graphics, 134, 291, 27);
               GameResources.drawBox(graphics, 137, 294, 20, 3, 3394611, true);
               GameResources.drawBox(graphics, 137, 294, GameResources.scaleValue(BattleSlots.maxHpOf(1) - BattleSlots.hpOf(1), BattleSlots.maxHpOf(1), 20, 100), 3, 13382451, true);
            }

            sprites.drawSlot(graphics, 172, 265, 27);
            GameResources.drawBox(graphics, 175, 268, 20, 3, 255, true);
            GameResources.drawBox(graphics, 175, 268, GameResources.scaleValue(PlayerState.maxMp - PlayerState.mp, PlayerState.maxMp, 20, 100), 3, 13382451, true);
            return;
         case 9:
            if(submenuCursor == 1) {
               drawSpellList(graphics, 98, 264);
               return;
            }

            if(submenuCursor == 2) {
               drawItemList(graphics, 98, 264);
            }
            return;
         default:
            return;
         }
      // Stats screen: score, level, HP, MP, attack and defence including equipment, experience,
      // experience to the next level, and HP and MP bars.
      case 24:
         graphics.setClip(0, 0, 240, 320);
         GameResources.ensureImage((byte)27);
         graphics.drawImage(GameResources.images[27], 55, 182, 0);
         GameResources.drawGlyphs(graphics, (new StringBuffer()).append(PlayerState.score).toString(), 82, 64);
         GameResources.drawGlyphs(graphics, (new StringBuffer()).append(PlayerState.level).toString(), 87, 93);
         GameResources.drawGlyphs(graphics, (new StringBuffer()).append(PlayerState.hp).append("/").append(PlayerState.maxHp).toString(), 100, 111);
         GameResources.drawGlyphs(graphics, (new StringBuffer()).append(PlayerState.mp).append("/").append(PlayerState.maxMp).toString(), 100, 130);
         GameResources.drawGlyphs(graphics, (new StringBuffer()).append(PlayerState.attack + weaponBonus()).toString(), 100, 149);
         GameResources.drawGlyphs(graphics, (new StringBuffer()).append(PlayerState.defense + armorBonus()).toString(), 100, 167);
         GameResources.drawGlyphs(graphics, (new StringBuffer()).append(PlayerState.experience).toString(), 121, 187);
         GameResources.drawGlyphs(graphics, (new StringBuffer()).append(PlayerState.nextLevelExp()).toString(), 61, 216);
         GameResources.drawBox(graphics, 163, 114, 24, 3, 3394611, true);
         GameResources.drawBox(graphics, 163, 114, GameResources.scaleValue(PlayerState.maxHp - PlayerState.hp, PlayerState.maxHp, 24, 100), 3, 13382451, true);
         GameResources.drawBox(graphics, 163, 132, 24, 3, 255, true);
         GameResources.drawBox(graphics, 163, 132, GameResources.scaleValue(PlayerState.maxMp - PlayerState.mp, PlayerState.maxMp, 24, 100), 3, 13382451, true);
         return;
      // SMS screen: the centred label in the banner plus the current text.
      case 30:
         sprites.drawSlot(graphics, 120, 0, 29);
         graphics.setClip(0, 0, 240, 320);
         graphics.setColor(16777215);
         graphics.drawString(smsLabel, smsLabelX, smsLabelY, 0);
         RichText.drawText(graphics);
         return;
      default:
         break;
      }
   }

   /**
    * Draws map 0's eight 64×64 decorations at fixed world positions, each only when it overlaps
    * the 240×320 view and at world position minus scroll, loading its image on first use.
    */
   private static void drawMapObjects(Graphics graphics) {
      if(mapId == 0) {
         if(GameResources.rectsOverlap(289, 192, 64, 64, TileMap.scrollX, TileMap.scrollY, 240, 320)) {
            if(GameResources.images[30] == null) {
               GameResources.retainImage(30);
            }

            graphics.setClip(0, 0, 240, 320);
            graphics.drawImage(GameResources.images[30], 289 - TileMap.scrollX, 192 - TileMap.scrollY, 0);
         }

         if(GameResources.rectsOverlap(496, 208, 64, 64, TileMap.scrollX, TileMap.scrollY, 240, 320)) {
            if(GameResources.images[31] == null) {
               GameResources.retainImage(31);
            }

            graphics.setClip(0, 0, 240, 320);
            graphics.drawImage(GameResources.images[31], 496 - TileMap.scrollX, 208 - TileMap.scrollY, 0);
         }

         if(GameResources.rectsOverlap(144, 288, 64, 64, TileMap.scrollX, TileMap.scrollY, 240, 320)) {
            if(GameResources.images[32] == null) {
               GameResources.retainImage(32);
            }

            graphics.setClip(0, 0, 240, 320);
            graphics.drawImage(GameResources.images[32], 144 - TileMap.scrollX, 288 - TileMap.scrollY, 0);
         }

         if(GameResources.rectsOverlap(672, 320, 64, 64, TileMap.scrollX, TileMap.scrollY, 240, 320)) {
            if(GameResources.images[30] == null) {
               GameResources.retainImage(30);
            }

            graphics.setClip(0, 0, 240, 320);
            graphics.drawImage(GameResources.images[30], 672 - TileMap.scrollX, 320 - TileMap.scrollY, 0);
         }

         if(GameResources.rectsOverlap(160, 480, 64, 64, TileMap.scrollX, TileMap.scrollY, 240, 320)) {
            if(GameResources.images[33] == null) {
               GameResources.retainImage(33);
            }

            graphics.setClip(0, 0, 240, 320);
            graphics.drawImage(GameResources.images[33], 160 - TileMap.scrollX, 480 - TileMap.scrollY, 0);
         }

         if(GameResources.rectsOverlap(672, 512, 64, 64, TileMap.scrollX, TileMap.scrollY, 240, 320)) {
            if(GameResources.images[32] == null) {
               GameResources.retainImage(32);
            }

            graphics.setClip(0, 0, 240, 320);
            graphics.drawImage(GameResources.images[32], 672 - TileMap.scrollX, 512 - TileMap.scrollY, 0);
         }

         if(GameResources.rectsOverlap(272, 640, 64, 64, TileMap.scrollX, TileMap.scrollY, 240, 320)) {
            if(GameResources.images[30] == null) {
               GameResources.retainImage(30);
            }

            graphics.setClip(0, 0, 240, 320);
            graphics.drawImage(GameResources.images[30], 272 - TileMap.scrollX, 640 - TileMap.scrollY, 0);
         }

         if(GameResources.rectsOverlap(544, 656, 64, 64, TileMap.scrollX, TileMap.scrollY, 240, 320)) {
            if(GameResources.images[31] == null) {
               GameResources.retainImage(31);
            }

            graphics.setClip(0, 0, 240, 320);
            graphics.drawImage(GameResources.images[31], 544 - TileMap.scrollX, 656 - TileMap.scrollY, 0);
         }
      }
   }

   /**
    * Equipment bonuses are the equipped items' ItemTable.countOf values.
    */
   private static int armorBonus() {
      return ItemTable.countOf(PlayerState.armor);
   }

   private static int weaponBonus() {
      return ItemTable.countOf(PlayerState.weapon);
   }

   /**
    * Incoming damage is reduced by the armour bonus before PlayerState applies it; 30 damage with
    * a bonus of 8 becomes 22.
    */
   public static void damagePlayer(int amount) {
      PlayerState.takeDamage(amount - armorBonus());
   }

   /**
    * Applies the item in a slot and returns whether it was used. Type 0 boxes 30, 35 and 36 roll
    * for a potion or gold; type 1 restores HP and type 2 MP only when not full; types 3 and 4
    * equip a weapon or armour and return the old one to the list. A used item loses one count and
    * its slot when the count reaches 0.
    */
   private static boolean useItem(int slot) {
      byte itemId;
      int type = ItemTable.typeOf(itemId = itemIds[slot]);
      int used = 0;
      int previous = -1;
      switch(type) {
      case 0:
         switch(itemId) {
         // Box 30: a roll under 20 gives item 0, under 40 item 5, and the rest gold from
         // randomInRange(10, 21).
         case 30: {
            int roll;
            if((roll = GameResources.randomInRange(0, 100)) < 20) {
               ++itemCounts[0];
               addInventoryItem((byte)0);
               messageLines[0] = "\u83b7\u5f97\u4e86 \u6d3b\u8840\u6563";
               messageLines[1] = null;
               messageIndex = 0;
               messageCount = 1;
               messageTimer = 1500;
               messageElapsed = 0;
            } else if(roll < 40) {
               ++itemCounts[5];
               addInventoryItem((byte)5);
               messageLines[0] = "\u83b7\u5f97\u4e86 \u4e4c\u8d1d\u6563";
               messageLines[1] = null;
               messageIndex = 0;
               messageCount = 1;
               messageTimer = 1500;
               messageElapsed = 0;
            } else {
               int gold;
               PlayerState.addScore(gold = GameResources.randomInRange(10, 21));
               messageLines[0] = (new StringBuffer("\u83b7\u5f97\u4e86\u91d1\u5e01 ")).append(gold).toString();
               messageLines[1] = null;
               messageIndex = 0;
               messageCount = 1;
               messageTimer = 1500;
               messageElapsed = 0;
            }

            --itemCounts[itemId];
            if(itemCounts[itemId] <= 0) {
               itemScroll = 0;
               itemCursor = 0;

               for(int index = 0; index < itemSlots; ++index) {
                  if(itemIds[index] == 30) {
                     removeInventoryAt(index);
                  }
               }

               return true;
            }

            return true;
         }
         // Box 35: ten bands of 10 on the roll: gold, then items 1, 6, 2, 7, 8, 4, and item 9 for
         // 70 and above.
         case 35: {
            int roll;
            if((roll = GameResources.randomInRange(0, 100)) < 10) {
               int gold;
               PlayerState.addScore(gold = GameResources.randomInRange(10, 21));
               messageLines[0] = (new StringBuffer("\u83b7\u5f97\u4e86\u91d1\u5e01 ")).append(gold).toString();
               messageLines[1] = null;
               messageIndex = 0;
               messageCount = 1;
               messageTimer = 1500;
               messageElapsed = 0;
            } else if(roll < 20) {
               ++itemCounts[1];
               addInventoryItem((byte)1);
               messageLines[0] = "\u83b7\u5f97\u4e86 \u67f4\u80e1\u6563";
               messageLines[1] = null;
               messageIndex = 0;
               messageCount = 1;
               messageTimer = 1500;
               messageElapsed = 0;
            } else if(roll < 30) {
               ++itemCounts[6];
               addInventoryItem((byte)6);
               messageLines[0] = "\u83b7\u5f97\u4e86 \u8fd8\u9633\u6563";
               messageLines[1] = null;
               messageIndex = 0;
               messageCount = 1;
               messageTimer = 1500;
               messageElapsed = 0;
            } else if(roll < 40) {
               ++itemCounts[2];
               addInventoryItem((byte)2);
               messageLines[0] = "\u83b7\u5f97\u4e86 \u6728\u9999\u6563";
               messageLines[1] = null;
               messageIndex = 0;
               messageCount = 1;
               messageTimer = 1500;
               messageElapsed = 0;
            } else if(roll < 50) {
               ++itemCounts[7];
               addInventoryItem((byte)7);
               messageLines[0] = "\u83b7\u5f97\u4e86 \u7ea2\u7075\u6563";
               messageLines[1] = null;
               messageIndex = 0;
               messageCount = 1;
               messageTimer = 1500;
               messageElapsed = 0;
            } else if(roll < 60) {
               ++itemCounts[8];
               addInventoryItem((byte)8);
               messageLines[0] = "\u83b7\u5f97\u4e86 \u5931\u7b11\u6563";
               messageLines[1] = null;
               messageIndex = 0;
               messageCount = 1;
               messageTimer = 1500;
               messageElapsed = 0;
            } else if(roll < 70) {
               ++itemCounts[4];
               addInventoryItem((byte)4);
               messageLines[0] = "\u83b7\u5f97\u4e86 \u65ad\u7eed\u6563";
               messageLines[1] = null;
               messageIndex = 0;
               messageCount = 1;
               messageTimer = 1500;
               messageElapsed = 0;
            } else {
               ++itemCounts[9];
               addInventoryItem((byte)9);
               messageLines[0] = "\u83b7\u5f97\u4e86 \u5143\u80e1\u6563";
               messageLines[1] = null;
               messageIndex = 0;
               messageCount = 1;
               messageTimer = 1500;
               messageElapsed = 0;
            }

            --itemCounts[itemId];
            if(itemCounts[itemId] <= 0) {
               itemScroll = 0;
               itemCursor = 0;

               for(int index = 0; index < itemSlots; ++index) {
                  if(itemIds[index] == 35) {
                     removeInventoryAt(index);
                  }
               }

               return true;
            }

            return true;
         }
         // Box 36: bands of 20 on the roll: gold from randomInRange(15, 21), then items 1, 6, 2,
         // and item 7 for 80 and above.
         case 36: {
            int roll;
            if((roll = GameResources.randomInRange(0, 100)) < 20) {
               int gold;
               PlayerState.addScore(gold = GameResources.randomInRange(15, 21));
               messageLines[0] = (new StringBuffer("\u83b7\u5f97\u4e86\u91d1\u5e01 ")).append(gold).toString();
               messageLines[1] = null;
               messageIndex = 0;
               messageCount = 1;
               messageTimer = 1500;
               messageElapsed = 0;
            } else if(roll < 40) {
               ++itemCounts[1];
               addInventoryItem((byte)1);
               messageLines[0] = "\u83b7\u5f97\u4e86 \u67f4\u80e1\u6563";
               messageLines[1] = null;
               messageIndex = 0;
               messageCount = 1;
               messageTimer = 1500;
               messageElapsed = 0;
            } else if(roll < 60) {
               ++itemCounts[6];
               addInventoryItem((byte)6);
               messageLines[0] = "\u83b7\u5f97\u4e86 \u8fd8\u9633\u6563";
               messageLines[1] = null;
               messageIndex = 0;
               messageCount = 1;
               messageTimer = 1500;
               messageElapsed = 0;
            } else if(roll < 80) {
               ++itemCounts[2];
               addInventoryItem((byte)2);
               messageLines[0] = "\u83b7\u5f97\u4e86 \u6728\u9999\u6563";
               messageLines[1] = null;
               messageIndex = 0;
               messageCount = 1;
               messageTimer = 1500;
               messageElapsed = 0;
            } else {
               ++itemCounts[7];
               addInventoryItem((byte)7);
               messageLines[0] = "\u83b7\u5f97\u4e86 \u7ea2\u7075\u6563";
               messageLines[1] = null;
               messageIndex = 0;
               messageCount = 1;
               messageTimer = 1500;
               messageElapsed = 0;
            }

            --itemCounts[itemId];
            if(itemCounts[itemId] <= 0) {
               itemScroll = 0;
               itemCursor = 0;

               for(int index = 0; index < itemSlots; ++index) {
                  if(itemIds[index] == 36) {
                     removeInventoryAt(index);
                  }
               }

               return true;
            }

            return true;
         }
         default:
            return false;
         }
      case 1:
         if(PlayerState.hp < PlayerState.maxHp) {
            PlayerState.restoreHp(ItemTable.countOf(itemId));
            if(state == 8 || state == 9) {
               spawnFloatText(3, ItemTable.countOf(itemId), true);
            }

            used = 1;
         }
         break;
      case 2:
         if(PlayerState.mp < PlayerState.maxMp) {
            PlayerState.restoreMp(ItemTable.countOf(itemId));
            if(state == 8 || state == 9) {
               spawnFloatText(3, ItemTable.countOf(itemId), true);
            }

            used = 1;
         }
         break;
      // Weapon 10 uses part frame 0; others map to 40 + (id − 11), so weapon 13 shows frame 42.
      case 3:
         if(PlayerState.weapon != itemId) {
            animFrame = 0;
            previous = PlayerState.weapon;
            PlayerState.weapon = itemId;
            if(itemId == 10) {
               equipFrame = 0;
            } else {
               equipFrame = (byte)(40 + (itemId - 11));
            }

            PlayerState.sprite.setPartImage((byte)0, equipFrame);
            used = 1;
         }
         break;
      // Armour 20 uses part frame 0; others map to 11 + (id − 20), so armour 22 shows frame 13.
      case 4:
         if(PlayerState.armor != itemId) {
            previous = PlayerState.armor;
            PlayerState.armor = itemId;
            if(itemId == 20) {
               equipFrame = 0;
            } else {
               equipFrame = (byte)(11 + (itemId - 20));
            }

            PlayerState.sprite.setPartImage((byte)1, equipFrame);
            used = 1;
         }
         break;
      default:
         break;
      }

      // The used item's slot is removed before the old equipment is added back, because
      // addInventoryItem re-sorts the list and would move that slot index.
      if(used != 0) {
         --itemCounts[itemId];
         if(itemCounts[itemId] == 0) {
            itemScroll = 0;
            itemCursor = 0;
            removeInventoryAt(slot);
         }
      }

      // Previously worn equipment returns with its count capped at 99.
      if(previous > -1) {
         ++itemCounts[previous];
         if(itemCounts[previous] > 99) {
            itemCounts[previous] = 99;
         }

         addInventoryItem((byte)previous);
      }

      if(used != 0) {
         return true;
      }

      return false;
   }

   /**
    * Rebuilds selectedSlots and draws markers each frame. Kind 1 marks battleSlot; kind 2 marks
    * battleSlot plus the next living slot after it in the order 0 → 1 → 2 → 0; kind 3 marks every
    * living slot.
    */
   private static void drawTargetMarkers(Graphics graphics) {
      selectedSlots[0] = false;
      selectedSlots[1] = false;
      selectedSlots[2] = false;
      switch(targetKind) {
      case 1:
         sprites.drawSlot(graphics, 46, 40 + battleSlot * 40, 10);
         selectedSlots[battleSlot] = true;
         return;
      case 2:
         sprites.drawSlot(graphics, 46, 40 + battleSlot * 40, 10);
         if(battleSlot == 0) {
            selectedSlots[0] = true;
            if(!BattleSlots.cleared[1]) {
               sprites.drawSlot(graphics, 46, 80, 10);
               selectedSlots[1] = true;
            } else if(!BattleSlots.cleared[2]) {
               sprites.drawSlot(graphics, 46, 120, 10);
               selectedSlots[2] = true;
            }
         }

         if(battleSlot == 1) {
            selectedSlots[1] = true;
            if(!BattleSlots.cleared[2]) {
               sprites.drawSlot(graphics, 46, 120, 10);
               selectedSlots[2] = true;
            } else if(!BattleSlots.cleared[0]) {
               sprites.drawSlot(graphics, 46, 40, 10);
               selectedSlots[0] = true;
            }
         }

         if(battleSlot == 2) {
            selectedSlots[2] = true;
            if(!BattleSlots.cleared[0]) {
               sprites.drawSlot(graphics, 46, 40, 10);
               selectedSlots[0] = true;
               return;
            }

            if(!BattleSlots.cleared[1]) {
               sprites.drawSlot(graphics, 46, 80, 10);
               selectedSlots[1] = true;
               return;
            }
         }
         break;
      case 3:
         for(int slot = 0; slot < 3; ++slot) {
            if(!BattleSlots.cleared[slot]) {
               sprites.drawSlot(graphics, 46, 40 + slot * 40, 10);
               selectedSlots[slot] = true;
            }
         }
         break;
      default:
         break;
      }
   }

   /**
    * Starts target choice for the highlighted spell if MP covers its cost at the current level:
    * spells 0 and 1 hit one enemy, 2 two, 3 all, 4 the player.
    */
   private static void selectSpellTarget() {
      if(learnedCount > 0 && PlayerState.mp < spellCostAt(listOffset + cursorOffset, PlayerState.level)) {
         return;
      }

      itemMode = true;
      confirmMode = false;
      switch(listOffset + cursorOffset) {
      case 0:
      case 1:
         targetKind = 1;
         return;
      case 2:
         targetKind = 2;
         return;
      case 3:
         targetKind = 3;
         return;
      case 4:
         targetKind = -1;
         break;
      default:
         break;
      }
   }

   /**
    * Base damage plus one step per level above the unlock level, never below the base. Spell 1 at
    * level 12: (12 − 7) × 2 + 56 = 66.
    */
   private static int spellDamage(int spell, int level) {
      if(level < spellLevels[spell]) {
         level = spellLevels[spell];
      }

      return (level - spellLevels[spell]) * spellDamageStep[spell] + spellDamages[spell];
   }

   /**
    * Base damage of a spell, with 45 added to the attack spells 0–3 during chapter 5.
    */
   public static int spellPower(int spell) {
      if(chapter == 5 && spell != 4) {
         return spellDamages[spell] + 45;
      }

      return spellDamages[spell];
   }

   /**
    * Same formula for MP cost: spell 1 at level 12 costs (12 − 7) × 2 + 20 = 30.
    */
   private static int spellCostAt(int spell, int level) {
      if(level < spellLevels[spell]) {
         level = spellLevels[spell];
      }

      return (level - spellLevels[spell]) * spellCostStep[spell] + spellBaseCosts[spell];
   }

   /**
    * Returns −1 for outdoor maps below 5. For dungeon maps, mapId − 5 selects a tile set: 0, 5, 6,
    * 11 → 2; 1, 7 → 3; 2 → 0; 3, 8, 9, 10 → 4; 4, 12 → 1; 13 and above → 5, the chapter boss maps.
    * Map 17 gives 12 and so set 1.
    */
   private static int categoryOfMap(int map) {
      if(map < 5) {
         return -1;
      }

      map -= 5;
      switch(map) {
      case 0:
      case 5:
      case 6:
      case 11:
         return 2;
      case 1:
      case 7:
         return 3;
      case 2:
         return 0;
      case 3:
      case 8:
      case 9:
      case 10:
         return 4;
      case 4:
      case 12:
         return 1;
      default:
         return 5;
      }
   }

   /**
    * Reads one inventory flag, 0 before the array exists.
    */
   public static int spriteIndex(int index) {
      if(inventory == null) {
         return 0;
      }

      return inventory[index];
   }

   private static void setInventoryFlag(int index) {
      if(inventory != null) {
         inventory[index] = 1;
      }
   }

   private static void clearInventoryFlag(int index) {
      if(inventory != null) {
         inventory[index] = 0;
      }
   }

   /**
    * Sets chapterFlags for the current chapter: one flag for chapters 0–4 and flags 2 and 4 for
    * chapter 5; any other chapter leaves them.
    */
   private static void setChapterFlags() {
      switch(chapter) {
      case 0:
         chapterFlags[0] = 1;
         chapterFlags[1] = 0;
         chapterFlags[2] = 0;
         chapterFlags[3] = 0;
         chapterFlags[4] = 0;
         return;
      case 1:
         chapterFlags[0] = 0;
         chapterFlags[1] = 1;
         chapterFlags[2] = 0;
         chapterFlags[3] = 0;
         chapterFlags[4] = 0;
         return;
      case 2:
         chapterFlags[0] = 0;
         chapterFlags[1] = 0;
         chapterFlags[2] = 1;
         chapterFlags[3] = 0;
         chapterFlags[4] = 0;
         return;
      case 3:
         chapterFlags[0] = 0;
         chapterFlags[1] = 0;
         chapterFlags[2] = 0;
         chapterFlags[3] = 1;
         chapterFlags[4] = 0;
         return;
      case 4:
         chapterFlags[0] = 0;
         chapterFlags[1] = 0;
         chapterFlags[2] = 0;
         chapterFlags[3] = 0;
         chapterFlags[4] = 1;
         return;
      case 5:
         chapterFlags[0] = 0;
         chapterFlags[1] = 0;
         chapterFlags[2] = 1;
         chapterFlags[3] = 0;
         chapterFlags[4] = 1;
         break;
      default:
         break;
      }
   }

   /**
    * Called with the new task index after a task is completed. Some tasks raise inventory flags;
    * tasks 21, 24, 27, 34, 39 and 46 also switch the chapter to 0–5, set its spell flags and raise
    * its flag 13–18. Task 45 swaps flag 8 for flag 9.
    */
   private static void applyTaskProgress(int taskIndex) {
      switch(taskIndex) {
      case 10:
         setInventoryFlag(2);
         return;
      case 12:
         setInventoryFlag(12);
         return;
      case 15:
         setInventoryFlag(6);
         return;
      case 18:
         setInventoryFlag(7);
         return;
      case 20:
         setInventoryFlag(3);
         return;
      case 21:
         chapter = 0;
         chapterFlags[0] = 1;
         chapterFlags[1] = 0;
         chapterFlags[2] = 0;
         chapterFlags[3] = 0;
         chapterFlags[4] = 0;
         setInventoryFlag(13);
         return;
      case 23:
         setInventoryFlag(11);
         return;
      case 24:
         chapter = 1;
         chapterFlags[0] = 0;
         chapterFlags[1] = 1;
         chapterFlags[2] = 0;
         chapterFlags[3] = 0;
         chapterFlags[4] = 0;
         setInventoryFlag(14);
         return;
      case 26:
         setInventoryFlag(1);
         setInventoryFlag(0);
         setInventoryFlag(10);
         setInventoryFlag(4);
         return;
      case 27:
         chapter = 2;
         chapterFlags[0] = 0;
         chapterFlags[1] = 0;
         chapterFlags[2] = 1;
         chapterFlags[3] = 0;
         chapterFlags[4] = 0;
         setInventoryFlag(15);
         return;
      case 34:
         chapter = 3;
         chapterFlags[0] = 0;
         chapterFlags[1] = 0;
         chapterFlags[2] = 0;
         chapterFlags[3] = 1;
         chapterFlags[4] = 0;
         setInventoryFlag(16);
         return;
      case 39:
         chapter = 4;
         chapterFlags[0] = 0;
         chapterFlags[1] = 0;
         chapterFlags[2] = 0;
         chapterFlags[3] = 0;
         chapterFlags[4] = 1;
         setInventoryFlag(17);
         return;
      case 41:
         setInventoryFlag(8);
         return;
      case 43:
         setInventoryFlag(5);
         return;
      case 45:
         clearInventoryFlag(8);
         setInventoryFlag(9);
         return;
      case 46:
         chapter = 5;
         chapterFlags[0] = 0;
         chapterFlags[1] = 0;
         chapterFlags[2] = 1;
         chapterFlags[3] = 0;
         chapterFlags[4] = 1;
         setInventoryFlag(18);
         break;
      default:
         break;
      }
   }

   /**
    * Used on maps 1–4: tests a 16×16 box ahead of the player (4 px left, 20 right, 20 up or 4 down
    * by facing) against the map's sign list and queues the place name of a hit. signPositions is
    * indexed by mapId − 1 and each entry holds x, y and a name index.
    */
   private static void checkSign() {
      for(int index = 0; index < GameResources.signPositions[mapId - 1].length; ++index) {
         if(GameResources.rectsOverlap(GameResources.signPositions[mapId - 1][index][0], GameResources.signPositions[mapId - 1][index][1], 16, 16, TileMap.scrollX + PlayerState.posX + (PlayerState.facing == 0 ? -4 : (PlayerState.facing == 1 ? 20 : 0)), TileMap.scrollY + PlayerState.posY + (PlayerState.facing == 2 ? -20 : (PlayerState.facing == 3 ? 4 : 0)), 16, 16)) {
            messageLines[0] = GameResources.placeNames[GameResources.signPositions[mapId - 1][index][2]];
            messageLines[1] = null;
            messageIndex = 0;
            messageCount = 1;
            messageTimer = 1500;
            messageElapsed = 0;
         }
      }
   }

   /**
    * Handles input except during the splash. Each key group sets its inputMask bit for polling
    * code, then acts on the current state; the order of the tests matters because the first match
    * returns. Codes 49–56 are the digit keys 1–8 (2, 4, 6, 8 as directions, 1 and 5 as confirm, 3
    * as back); unlisted codes fall back to getGameAction.
    */
   public final void keyPressed(int keyCode) {
      if(state == 50) {
         return;
      }

      switch(keyCode) {
      // Back: closes the quit dialog first. From record and text screens it returns to the title,
      // or to walking when the record screen was opened to save; menu screens return to the bar,
      // battle steps out one level, walking opens the bar and the open bar closes.
      case -7:
      case 51:
         inputMask |= 0x40;
         if(menuVisible) {
            menuVisible = false;
            return;
         }

         switch(state) {
         case 0:
         case 1:
         case 2:
         case 3:
         case 4:
            if(canSave && state == 0) {
               canSave = false;
               state = 41;
               return;
            }

            Transition.setFinished(false);
            nextState = 51;
            state = 53;
            return;
         case 5:
         case 6:
         case 24:
         case 30:
            menuOpen = false;
            PlayerState.setMoveDirection(false);
            state = 43;
            break;
         case 8:
         case 9:
            // Back in battle leaves target choice first, then the spell list, the item list and an
            // armed attack.
            if(giveMode && itemMode) {
               itemMode = false;
            } else if(giveMode) {
               giveMode = false;
            }

            if(useMode) {
               useMode = false;
            }

            if(!PlayerState.hasItem && !PlayerState.striking && battleArmed) {
               battleArmed = false;
               return;
            }
            return;
         case 41:
            if(!menuOpen) {
               inputMask = 0;
               PlayerState.setMoveDirection(false);
               SpriteBank.setLoop(19, false);
               SpriteBank.startSlot(19);
               state = 42;
               return;
            }
            return;
         case 43:
            inputMask = 0;
            PlayerState.setMoveDirection(false);
            SpriteBank.setLoop(26, false);
            SpriteBank.startSlot(26);
            state = 44;
            return;
         default:
            break;
         }
         return;
      // Confirm: ignored during the final epilogue.
      case -6:
      case -5:
      case 49:
      case 53:
         if(pendingEvent) {
            return;
         }

         // SMS flow: in state 30 confirm sends a message and waits in 55, with different arguments
         // when purchaseCount is 3. Once purchaseStep is 1 or 2 in 55, the next confirm counts a
         // purchase and adds 1000 to the score.
         if(state == 55 && purchaseStep != 0) {
            switch(purchaseStep) {
            case 1:
            case 2:
               ++purchaseCount;
               PlayerState.addScore(1000);
               break;
            default:
               break;
            }

            state = 30;
            return;
         }

         if(state == 30) {
            purchaseStep = 0;
            state = 55;
            if(purchaseCount == 3) {
               new SmsSender("5000", "91022");
            } else {
               new SmsSender("5000", "022");
            }

            this.serviceRepaints();
            return;
         }

         inputMask |= 0x10;
         // Loading: on the record screen reached from the title, confirm with an existing record
         // releases the title images, reads the record and fades into walking.
         if(Transition.finished && !canLoad && !canSave && state == 0 && GameResources.checkMainStore()) {
            this.releaseTitleAssets();
            GameResources.openMainStore();
            GameResources.loadMainData();
            GameResources.closeMainStore();
            PlayerState.setMoveDirection(false);
            inputMask = 0;
            menuOpen = false;
            Transition.finished = false;
            nextState = 41;
            state = 53;
            return;
         }

         if(canLoad && !canSave && state == 0 && GameResources.checkMainStore()) {
            inputMask = 0;
            GameResources.deleteMainStore();
            GameResources.savedTime = 0L;
            GameResources.savedLevel = 0;
            GameResources.saveNameData();
            recordText = "\u65e0\u8bb0\u5f55";
            canLoad = false;
            return;
         }

         // Saving from the menu, allowed only on outdoor maps: writes the record, refreshes the
         // summary and queues a success banner.
         if(canSave && state == 0 && mapId < 5) {
            inputMask = 0;
            canSave = false;
            GameResources.saveMainData();
            GameResources.savedLevel = PlayerState.level;
            recordText = (new StringBuffer(String.valueOf(GameResources.savedTime / 1000L / 60L))).append("\u5206 ").append(GameResources.savedLevel).append("\u7ea7").toString();
            messageLines[0] = "\u8bb0\u5f55\u4fdd\u5b58\u6210\u529f!";
            messageLines[1] = null;
            messageIndex = 0;
            messageCount = 1;
            messageTimer = 1500;
            messageElapsed = 0;
            GameResources.saveNameData();
            if(purchaseCount > 0) {
               GameResources.saveSmsData();
            }

            state = 41;
            return;
         }

         // Quit dialog: choice 0 stops music and returns to the title; either way the dialog
         // closes.
         if(menuVisible) {
            if(menuChoice == 0) {
               MusicPlayer.stopMusic();
               Transition.reset();
               Transition.setFinished(false);
               Transition.phase = 0;
               nextState = 51;
               state = 53;
               returnToTitle = true;
            }

            menuVisible = false;
            inputMask = 0;
            return;
         }

         if(!menuOpen) {
            if(mapId != 0 && mapId < 5 && state == 41) {
               checkSign();
            }

            // In a dungeon, confirm searches the box ahead: a non-negative result is an item id
            // and −999 an empty box.
            if(zoneMode == 2 && state == 41) {
               int found;
               if((found = TileMap.checkSlotHit(TileMap.scrollX + PlayerState.posX + (PlayerState.facing == 0 ? -4 : (PlayerState.facing == 1 ? 20 : 0)), TileMap.scrollY + PlayerState.posY + (PlayerState.facing == 2 ? -20 : (PlayerState.facing == 3 ? 4 : 0)), 16, 16)) >= 0) {
                  ++itemCounts[found];
                  if(itemCounts[found] > 99) {
                     itemCounts[found] = 99;
                  }

                  messageLines[0] = (new StringBuffer("\u83b7\u5f97\u4e86 ")).append(ItemTable.nameOf(found)).toString();
                  addInventoryItem((byte)found);
                  messageLines[1] = null;
                  messageIndex = 0;
                  messageCount = 1;
                  messageTimer = 1500;
                  messageElapsed = 0;
                  return;
               }

               // negative results above -999 are gold amounts
               if(found < 0 && found != -99999 && found > -999) {
                  PlayerState.addScore(-found);
                  messageLines[0] = (new StringBuffer("\u83b7\u5f97\u4e86\u91d1\u5e01 ")).append(-found).toString();
                  messageLines[1] = null;
                  messageIndex = 0;
                  messageCount = 1;
                  messageTimer = 1500;
                  messageElapsed = 0;
                  return;
               }

               if(found == -999) {
                  messageLines[0] = "\u7bb1\u5b50\u662f\u7a7a\u7684!";
                  messageLines[1] = null;
                  messageIndex = 0;
                  messageCount = 1;
                  messageTimer = 1500;
                  messageElapsed = 0;
               }
               return;
            }

            if(state == 1) {
               if(RichText.pending) {
                  RichText.resetPage();
                  RichText.autoPage = false;
               } else {
                  RichText.commitState();
               }
            }

            // Title: activates the selected menu entry.
            if(state == 51) {
               this.selectTitleItem();
               return;
            }

            // Shop: buying asks for confirmation only if the score covers the price; selling asks
            // only for item types above 0 and pays priceOf with the sell flag; any other tab
            // returns to walking.
            if(state == 7) {
               switch(subMenuIndex) {
               case 0:
                  if(spellActive) {
                     if(spellChoice == 0) {
                        buyItem();
                        break;
                     }

                     spellActive = false;
                     break;
                  }

                  if(PlayerState.score >= ItemTable.priceOf(spellBase + listTop + listCursor, false)) {
                     spellActive = true;
                  }
                  break;
               case 1:
                  if(spellActive && spellChoice != 0) {
                     spellActive = false;
                     break;
                  }

                  if(spellActive) {
                     PlayerState.addScore(ItemTable.priceOf(itemIds[itemScroll + itemCursor], true));
                     --itemCounts[itemIds[itemScroll + itemCursor]];
                     if(itemCounts[itemIds[itemScroll + itemCursor]] <= 0) {
                        itemCounts[itemIds[itemScroll + itemCursor]] = 0;
                        removeInventoryAt(itemScroll + itemCursor);
                        itemScroll = 0;
                        itemCursor = 0;
                     }

                     spellActive = false;
                     break;
                  }

                  if(itemSlots > 0 && ItemTable.typeOf(itemIds[itemScroll + itemCursor]) > 0) {
                     spellActive = true;
                  }
                  break;
               default:
                  inputMask = 0;
                  menuOpen = false;
                  state = 41;
                  return;
               }
            }

            // Target chosen: enter casting, spend the MP and start the non-looping cast animation.
            if(itemMode && !confirmMode) {
               submenuCursor = 0;
               state = 8;
               confirmMode = true;
               PlayerState.mp -= spellCostAt(listOffset + cursorOffset, PlayerState.level);
               PlayerState.sprite.setAnim(10, false);
               itemConfirmed = false;
               return;
            }

            // Spell highlighted: move on to choosing its target.
            if(giveMode && !itemMode) {
               selectSpellTarget();
               return;
            }

            // Status screen: confirm uses the selected item.
            if(state == 6 && itemSlots > 0) {
               useItem(itemScroll + itemCursor);
            }

            if(state == 5) {
               if(RichText.commitState()) {
                  RichText.resetPage();
                  RichText.autoPage = false;
                  return;
               }
               break;
            }

            // Talking: an NPC at the point ahead turns toward the player. If it is the task's
            // target and completeQuest succeeds, the task advances and taskPending blocks the
            // shop; otherwise it says a random line.
            if(state == 41) {
               updateFacingTile();
               if((currentNpc = ButtonPanel.npcAt(playerTileX, playerTileY)) >= 0) {
                  inputMask = 0;
                  PlayerState.setMoveDirection(false);
                  RichText.setClip(47, 280, 155, GameResources.lineSpacing);
                  menuOpen = true;
                  TextTable.setNpc(currentNpc);
                  switch(PlayerState.facing) {
                  case 0:
                     ButtonPanel.setNpcFacing(currentNpc, 1);
                     break;
                  case 1:
                     ButtonPanel.setNpcFacing(currentNpc, 0);
                     break;
                  default:
                     ButtonPanel.setNpcFacing(currentNpc, 3);
                     break;
                  }

                  if(RecordTable.getTargetNpc() == currentNpc) {
                     if(completeQuest()) {
                        RecordTable.advance();
                        RichText.selectText(RecordTable.getTaskText());
                        taskCount = RecordTable.getTargetNpc();
                        taskPending = true;
                        applyTaskProgress(RecordTable.currentIndex);
                        return;
                     }

                     RichText.selectText(TextTable.randomChatLine());
                     return;
                  }

                  RichText.selectText(TextTable.randomChatLine());
                  return;
               }
               break;
            }

            // Battle commands need a full gauge (invincible false). Attack takes two presses: arm,
            // then go.
            if(!PlayerState.hasItem && !PlayerState.striking && !PlayerState.invincible && !battleArmed && state == 8 && submenuCursor == 0) {
               battleArmed = true;
               return;
            }

            if(!PlayerState.hasItem && !PlayerState.striking && !PlayerState.invincible && battleArmed && state == 8 && submenuCursor == 0) {
               PlayerState.hasItem = true;
               walkX = 133;
               walkY = 100;
               return;
            }

            // Items and spells: the first press opens the list. Items of type 1 or 2 can be used
            // in battle, and a successful use ends the turn.
            if(!PlayerState.invincible && !useMode && state == 9 && submenuCursor == 2) {
               if(itemSlots > 0) {
                  useMode = true;
                  return;
               }
               break;
            }

            if(!PlayerState.invincible && !giveMode && state == 9 && submenuCursor == 1) {
               if(learnedCount > 0) {
                  giveMode = true;
                  return;
               }
               break;
            }

            if(!PlayerState.invincible && useMode && state == 9 && submenuCursor == 2) {
               if(itemSlots > 0 && ItemTable.typeOf(itemIds[itemScroll + itemCursor]) < 3 && ItemTable.typeOf(itemIds[itemScroll + itemCursor]) != 0 && useItem(itemScroll + itemCursor)) {
                  itemScroll = 0;
                  itemCursor = 0;
                  itemConfirmed = false;
                  confirmMode = false;
                  itemMode = false;
                  giveMode = false;
                  useMode = false;
                  PlayerState.invincible = true;
                  PlayerState.bonusTimer = 0;
                  BattleSlots.waiting = true;
                  submenuCursor = 0;
                  state = 8;
                  return;
               }
               break;
            }

            // Flee: success starts the run-off walk; failure ends the turn with a banner.
            if(!fleeing && !PlayerState.hasItem && !PlayerState.striking && !PlayerState.invincible && !battleArmed && state == 8 && submenuCursor == 3) {
               if(rollEscape()) {
                  itemScroll = 0;
                  itemCursor = 0;
                  itemConfirmed = false;
                  confirmMode = false;
                  itemMode = false;
                  giveMode = false;
                  useMode = false;
                  PlayerState.bonusTimer = 0;
                  submenuCursor = 0;
                  walkX = 133;
                  fleeing = true;
                  return;
               }

               itemScroll = 0;
               itemCursor = 0;
               itemConfirmed = false;
               confirmMode = false;
               itemMode = false;
               giveMode = false;
               useMode = false;
               PlayerState.invincible = true;
               PlayerState.bonusTimer = 0;
               BattleSlots.waiting = true;
               submenuCursor = 0;
               state = 8;
               messageLines[0] = "\u9003\u8dd1\u5931\u8d25!";
               messageLines[1] = null;
               messageIndex = 0;
               messageCount = 1;
               messageTimer = 1500;
               messageElapsed = 0;
               return;
            }
            break;
         }

         // Dialogue: when the text is finished the box closes, the NPC turns back to facing 3, and
         // NPCs 0, 1 and 2 open shops with items 0–9, 10–19 and 20–29 unless a task was just
         // completed; otherwise the next page is shown.
         if(RichText.commitState()) {
            if(currentNpc < 14) {
               ButtonPanel.setNpcFacing(currentNpc, 3);
            }

            menuOpen = false;
            switch(currentNpc) {
            case 0:
               spellBase = 0;
               spellMax = 10;
               break;
            case 1:
               spellBase = 10;
               spellMax = 20;
               break;
            case 2:
               spellBase = 20;
               spellMax = 30;
               break;
            default:
               break;
            }

            if(currentNpc < 3 && !taskPending) {
               itemCursor = 0;
               listCursor = 0;
               listCursor = 0;
               listTop = 0;
               subMenuIndex = 0;
               state = 7;
            }

            taskPending = false;
            return;
         }

         if(!RichText.paged) {
            RichText.advance();
            return;
         }
         break;
      // Right: flips the option, moves the quit answer, shop tab and yes/no choice, and moves the
      // title cursor forward.
      case -4:
      case 54:
         inputMask |= 8;
         if(state == 2) {
            if(optionIndex == 0) {
               soundOn = !soundOn;
            } else {
               optionTwo = !optionTwo;
            }
         }

         if(state == 43 && menuVisible) {
            ++menuChoice;
            if(menuChoice > 1) {
               menuChoice = 0;
            }

            inputMask = 0;
         }

         if(state == 7 && !spellActive) {
            ++subMenuIndex;
            if(subMenuIndex > 2) {
               subMenuIndex = 0;
            }
         }

         if(spellActive) {
            ++spellChoice;
            if(spellChoice > 1) {
               spellChoice = 0;
            }
         }

         if(state == 51) {
            this.moveTitleCursor(8);
            return;
         }
         break;
      // Left: the same controls in the opposite direction.
      case -3:
      case 52:
         inputMask |= 4;
         if(state == 2) {
            if(optionIndex == 0) {
               soundOn = !soundOn;
            } else {
               optionTwo = !optionTwo;
            }
         }

         if(state == 43 && menuVisible) {
            --menuChoice;
            if(menuChoice < 0) {
               menuChoice = 1;
            }

            inputMask = 0;
         }

         if(state == 7 && !spellActive) {
            --subMenuIndex;
            if(subMenuIndex < 0) {
               subMenuIndex = 2;
            }
         }

         if(spellActive) {
            --spellChoice;
            if(spellChoice < 0) {
               spellChoice = 1;
            }
         }

         if(state == 51) {
            this.moveTitleCursor(4);
            return;
         }
         break;
      // Down: pages text, moves the shop, sell, spell and item cursors, cycles battle commands 0 →
      // 1 → 2 → 3 → 0 while switching between states 8 and 9, steps the target forward and
      // advances dialogue.
      case -2:
      case 56:
         if(pendingEvent) {
            return;
         }

         inputMask |= 2;
         if(state == 2) {
            optionIndex = 0;
         }

         if(state == 1 || state == 5) {
            if(RichText.pending) {
               RichText.resetPage();
               RichText.autoPage = false;
            } else {
               RichText.commitState();
            }
         }

         // The shop list scrolls once the cursor passes row 3, and the position is capped at 10
         // items.
         if(state == 7 && subMenuIndex == 0 && !spellActive && listCursor + listTop + 1 < 10) {
            ++listCursor;
            if(listCursor > 3) {
               ++listTop;
               listCursor = 3;
            }
         }

         if(state == 7 && subMenuIndex == 1 && !spellActive && itemCursor + itemScroll + 1 < itemSlots) {
            ++itemCursor;
            if(itemCursor > 3) {
               ++itemScroll;
               itemCursor = 3;
            }
         }

         if(submenuCursor == 1 && giveMode && !itemMode && cursorOffset + listOffset + 1 < learnedCount) {
            ++cursorOffset;
            if(cursorOffset > 2) {
               ++listOffset;
               cursorOffset = 2;
            }
         }

         if((state == 6 || useMode) && itemCursor + itemScroll + 1 < itemSlots) {
            ++itemCursor;
            if(itemCursor > 2) {
               ++itemScroll;
               itemCursor = 2;
            }
         }

         if(!battleArmed && !useMode && !giveMode && (state == 8 || state == 9) && !PlayerState.invincible) {
            if(submenuCursor == 0) {
               submenuCursor = 1;
               state = 9;
            } else if(submenuCursor == 1) {
               submenuCursor = 2;
            } else if(submenuCursor == 2) {
               submenuCursor = 3;
               state = 8;
            } else if(submenuCursor == 3) {
               submenuCursor = 0;
            }
         }

         if(battleArmed && !PlayerState.hasItem && !PlayerState.striking || itemMode) {
            updateBattleState();
         }

         if(menuOpen) {
            if(RichText.commitState()) {
               if(currentNpc < 14) {
                  ButtonPanel.setNpcFacing(currentNpc, 3);
               }

               menuOpen = false;
               switch(currentNpc) {
               case 0:
                  spellBase = 0;
                  spellMax = 10;
                  break;
               case 1:
                  spellBase = 10;
                  spellMax = 20;
                  break;
               case 2:
                  spellBase = 20;
                  spellMax = 30;
                  break;
               default:
                  break;
               }

               if(currentNpc < 3 && !taskPending) {
                  itemCursor = 0;
                  listCursor = 0;
                  listCursor = 0;
                  listTop = 0;
                  subMenuIndex = 0;
                  state = 7;
               }

               taskPending = false;
               return;
            }

            if(!RichText.paged) {
               RichText.advance();
               return;
            }
         }
         break;
      // Up: the reverse moves, with scroll offsets clamped at 0 and battle commands cycling 0 → 3
      // → 2 → 1 → 0.
      case -1:
      case 50:
         inputMask |= 1;
         if(state == 2) {
            optionIndex = 0;
         }

         if(state == 7 && subMenuIndex == 0 && !spellActive) {
            --listCursor;
            if(listCursor < 0) {
               --listTop;
               listCursor = 0;
               if(listTop < 0) {
                  listTop = 0;
               }
            }
         }

         if(state == 7 && subMenuIndex == 1 && !spellActive) {
            --itemCursor;
            if(itemCursor < 0) {
               --itemScroll;
               itemCursor = 0;
               if(itemScroll < 0) {
                  itemScroll = 0;
               }
            }
         }

         if(submenuCursor == 1 && giveMode && !itemMode) {
            --cursorOffset;
            if(cursorOffset < 0) {
               --listOffset;
               cursorOffset = 0;
               if(listOffset < 0) {
                  listOffset = 0;
               }
            }
         }

         if(state == 6 || useMode) {
            --itemCursor;
            if(itemCursor < 0) {
               --itemScroll;
               itemCursor = 0;
               if(itemScroll < 0) {
                  itemScroll = 0;
               }
            }
         }

         if(!battleArmed && !useMode && !giveMode && (state == 8 || state == 9) && !PlayerState.invincible) {
            if(submenuCursor == 0) {
               submenuCursor = 3;
            } else if(submenuCursor == 3) {
               submenuCursor = 2;
               state = 9;
            } else if(submenuCursor == 2) {
               submenuCursor = 1;
            } else if(submenuCursor == 1) {
               submenuCursor = 0;
               state = 8;
            }
         }

         if(battleArmed && !PlayerState.hasItem && !PlayerState.striking || itemMode) {
            updateBattleStateReverse();
            return;
         }
         break;
      // Keys #, * and 0 do nothing.
      case 35:
         return;
      case 42:
         return;
      case 48:
         return;
      default:
         switch(this.getGameAction(keyCode)) {
         case 1:
            inputMask |= 1;
            return;
         case 2:
            inputMask |= 4;
            return;
         case 5:
            inputMask |= 8;
            return;
         case 6:
            inputMask |= 2;
            return;
         case 8:
            inputMask |= 0x10;
            return;
         default:
            return;
         }
      }
   }

   /**
    * Clears the bit the key's press set, so polling code such as movePlayer stops on release.
    */
   public final void keyReleased(int keyCode) {
      switch(keyCode) {
      case -7:
         inputMask &= ~0x40;
         break;
      case -6:
         inputMask &= ~0x10;
         break;
      case -5:
      case 53:
         inputMask &= ~0x10;
         break;
      case -4:
      case 54:
         inputMask &= ~8;
         break;
      case -3:
      case 52:
         inputMask &= ~4;
         break;
      case -2:
      case 56:
         inputMask &= ~2;
         break;
      case -1:
      case 50:
         inputMask &= ~1;
         break;
      default:
         switch(this.getGameAction(keyCode)) {
         case 1:
            inputMask &= ~1;
            break;
         case 2:
            inputMask &= ~4;
            break;
         case 5:
            inputMask &= ~8;
            break;
         case 6:
            inputMask &= ~2;
            break;
         case 8:
            inputMask &= ~0x10;
            break;
         default:
            break;
         }
         break;
      }
   }

   /**
    * Finds the first chapter flag among 0–3, stores it in selectedSpell and returns that spell's
    * cost step, or −1 when none is set; chapter 5 gives spell 2 and a result of 2. A later
    * activeHealCost call overwrites selectedSpell.
    */
   public static int activeSpellCost() {
      for(int spell = 0; spell < 4; ++spell) {
         if(chapterFlags[spell] > 0) {
            selectedSpell = spell;
            return spellCostStep[spell];
         }
      }

      return -1;
   }

   /**
    * Returns 40 from bossSpellCosts and sets selectedSpell to 4 when flag 4 is on, otherwise −1.
    */
   public static int activeHealCost() {
      if(chapterFlags[4] > 0) {
         selectedSpell = 4;
         return bossSpellCosts[4];
      }

      return -1;
   }

   /**
    * Marks every spell whose unlock level is at or below level and adds one to learnedCount for
    * each, without resetting it first; level 11 learns spells 0–2 and adds 3.
    */
   public static void learnSpellsUpTo(int level) {
      for(int spell = 0; spell < 5; ++spell) {
         if(level >= spellLevels[spell]) {
            spellLearned[spell] = 1;
            ++learnedCount;
         }
      }
   }

   /**
    * Loads the title images and derives drawing sizes; the menu image is a column of
    * titleItemCount strips, so a 100 px tall image gives 20 px entries. Also restores the sprite
    * bank and text table used by the RichText screens reached from the title.
    */
   private void loadTitleAssets() {
      try {
         this.faceImage = Image.createImage("/nr/face.png");
         this.menuImage = Image.createImage("/nr/menu.png");
         this.pointerImage = Image.createImage("/nr/pointer.png");
         this.pointerHalfWidth = this.pointerImage.getWidth() / 2;
         this.pointerHeight = this.pointerImage.getHeight();
         this.menuWidth = this.menuImage.getWidth();
         this.menuItemHeight = this.menuImage.getHeight() / this.titleItemCount;
         sprites = new SpriteBank("/10.dat");
         new RichText("/chat.dat");
      } catch (Exception ignored) {
         // a failed load leaves the title assets unset
      }
   }

   /**
    * Drops the title images and the sprite bank before gameplay or exit.
    */
   private void releaseTitleAssets() {
      this.faceImage = null;
      this.menuImage = null;
      this.pointerImage = null;
      sprites = null;
      System.gc();
   }

   /**
    * Shows one menu strip at a time: the clip is one entry tall at y 320 − itemHeight − 4, and the
    * image is drawn titleCursor strips higher. With 20 px entries and cursor 2 the image top is
    * 256 and the clip at 296 shows rows 40–59, the third entry. The two arrow halves are clipped
    * from the pointer image on either side.
    */
   private void drawTitle(Graphics graphics) {
      graphics.setClip(0, 0, 240, 320);
      graphics.drawImage(this.faceImage, 0, 0, 0);
      graphics.setClip(120 - (this.menuWidth >> 1), 320 - this.menuItemHeight - 4, this.menuWidth, this.menuItemHeight);
      graphics.drawImage(this.menuImage, 120 - (this.menuWidth >> 1), 320 - this.titleCursor * this.menuItemHeight - this.menuItemHeight - 4, 20);
      graphics.setClip(120 - (this.menuWidth >> 1) - this.pointerHalfWidth - this.pointerOffset, 320 - this.pointerHeight, this.pointerHalfWidth, this.pointerHeight);
      // Anchor 36 is BOTTOM|LEFT, so the pointer's bottom rests on the screen's bottom edge.
      graphics.drawImage(this.pointerImage, 120 - (this.menuWidth >> 1) - this.pointerHalfWidth - this.pointerOffset, 320, 36);
      // The right arrow is drawn halfWidth left of its clip, so the clip shows the image's right
      // half.
      graphics.setClip(120 + (this.menuWidth >> 1) + this.pointerOffset, 320 - this.pointerHeight, this.pointerHalfWidth, this.pointerHeight);
      graphics.drawImage(this.pointerImage, 120 + (this.menuWidth >> 1) - this.pointerHalfWidth + this.pointerOffset, 320, 36);
      // Toggles the gap every fourth frame, giving a 2 px bob.
      if(this.animTick++ > 2) {
         if(this.pointerOffset != 4) {
            this.pointerOffset = 4;
         } else {
            this.pointerOffset = 6;
         }

         this.animTick = 0;
      }
   }

   /**
    * Title entries: 0 new game straight into walking with map music, 1 the record screen, 2 help
    * text, 3 options, 4 exit. Entries 1–3 set their RichText clip and text before the transition.
    */
   private void selectTitleItem() {
      switch(this.titleCursor) {
      case 0:
         this.releaseTitleAssets();
         newGame();
         PlayerState.setPosition(80, 96);
         PlayerState.setMoveDirection(false);
         PlayerState.facing = 3;
         GameResources.savedTime = 0L;
         GameResources.savedLevel = 0;
         Transition.setFinished(false);
         nextState = 41;
         state = 53;
         Transition.reset();
         if(soundOn) {
            MusicPlayer.stopMusic();
            MusicPlayer.loadTrack(MusicPlayer.getTrackPath(10));
            MusicPlayer.playMusic();
         }

         return;
      case 1:
         Transition.phase = 0;
         nextState = 0;
         Transition.finished = false;
         Transition.reset();
         RichText.setClip(63, 188, 118, 32);
         RichText.selectText(88);
         RichText.autoPage = false;
         if(GameResources.checkMainStore()) {
            recordText = (new StringBuffer(String.valueOf(GameResources.savedTime / 1000L / 60L))).append("\u5206 ").append(GameResources.savedLevel).append("\u7ea7").toString();
         } else {
            recordText = "\u65e0\u8bb0\u5f55";
         }

         state = 53;
         return;
      case 2:
         Transition.phase = 0;
         nextState = 1;
         Transition.reset();
         // Clip height rounded down to whole lines: with a 16 px font, 121 / 16 × 16 = 112.
         RichText.setClip(49, 120, 159, 121 / GameResources.defaultFont.getHeight() * GameResources.defaultFont.getHeight());
         RichText.selectText(89);
         RichText.autoPage = false;
         state = 53;
         return;
      case 3:
         Transition.phase = 0;
         nextState = 2;
         Transition.reset();
         // Text area centred on the width of a fixed instruction string.
         RichText.setClip(120 - GameResources.defaultFont.stringWidth("2\u952e\u548c8\u952e\u4e3a\u4e0a\u4e0b\u9009\u62e9") / 2, 146, 150, 105);
         RichText.selectText(91);
         RichText.autoPage = false;
         state = 53;
         return;
      case 4:
         Transition.phase = 0;
         Transition.finished = false;
         state = 52;
         break;
      default:
         break;
      }
   }

   /**
    * Direction 4 moves back and 8 forward through the titleItemCount entries, wrapping at both
    * ends.
    */
   private void moveTitleCursor(int direction) {
      switch(direction) {
      case 4:
         --this.titleCursor;
         if(this.titleCursor < 0) {
            this.titleCursor = this.titleItemCount - 1;
            return;
         }
         break;
      case 8:
         ++this.titleCursor;
         if(this.titleCursor >= this.titleItemCount) {
            this.titleCursor = 0;
         }
         break;
      default:
         break;
      }
   }

   private void releaseIntroImages() {
      this.introImages = null;
      System.gc();
   }

   /**
    * Phase 0 scrolls the background with the face and logo, phases 1–3 show introFrame, 4–6 add
    * introFrame2 above it, 7–8 show frame 5 on white, and later phases plain white. updateIntro
    * advances after each draw.
    */
   private void drawIntro(Graphics graphics) {
      graphics.setClip(0, 0, 240, 320);
      if(this.introPhase == 0) {
         graphics.drawImage(this.introImages[1], 0, -this.introScroll, 0);
         graphics.drawImage(this.introImages[0], 240, this.introFaceY, 24);
         graphics.drawImage(this.introImages[6], 0, this.introLogoY, 20);
      } else if(this.introPhase < 4) {
         graphics.drawImage(this.introImages[1], 0, -this.introScroll, 0);
         graphics.drawImage(this.introImages[this.introFrame], 120, 296, 33);
      } else if(this.introPhase < 7) {
         graphics.drawImage(this.introImages[1], 0, -this.introScroll, 0);
         graphics.drawImage(this.introImages[this.introFrame], 120, 296, 33);
         graphics.drawImage(this.introImages[this.introFrame2], 120, 230, 40);
      } else if(this.introPhase < 9) {
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, 240, 320);
         graphics.drawImage(this.introImages[this.introFrame], 120, 296, 33);
         if(this.introFrame != 5) {
            this.introFrame = 5;
         }
      } else {
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, 240, 320);
      }

      this.updateIntro();
   }

   /**
    * Phase 0 runs until introScroll reaches 0, then sets it to the background height minus 320 for
    * the later phases. Phases 1–3 step every 5 calls and 4–6 every 4 (animTick++ > 3 and > 2),
    * with frames capped at 4 and 9. Later phases step every call; past 10 the intro images are
    * freed and the title loads through a transition.
    */
   private void updateIntro() {
      switch(this.introPhase) {
      case 0:
         this.introScroll -= this.introSpeed;
         this.introLogoY += this.introSpeed;
         if(this.introScroll <= 0) {
            this.introScroll = this.introImages[1].getHeight() - 320;
            ++this.introPhase;
            return;
         }
         break;
      case 1:
      case 2:
      case 3:
         if(this.animTick++ > 3) {
            ++this.introPhase;
            ++this.introFrame;
            if(this.introFrame > 4) {
               this.introFrame = 4;
            }

            this.animTick = 0;
            return;
         }
         break;
      case 4:
      case 5:
      case 6:
         if(this.animTick++ > 2) {
            ++this.introPhase;
            ++this.introFrame2;
            if(this.introFrame2 > 9) {
               this.introFrame2 = 9;
            }

            this.animTick = 0;
            return;
         }
         break;
      default:
         ++this.introPhase;
         if(this.introPhase > 10) {
            this.releaseIntroImages();
            this.loadTitleAssets();
            Transition.setFinished(false);
            nextState = 51;
            state = 53;
            Transition.reset();
         }
         break;
      }
   }
}
