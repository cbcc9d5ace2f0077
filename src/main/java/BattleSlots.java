/*
 * Runs up to three enemy slots in a battle, each held in parallel per-slot arrays indexed 0 to 2.
 * spawnWave or startBoss fill the kinds, hp, mp and charge. Each call of drawSlots then draws
 * every slot and raises its charge until one reaches its kind's action time. That sets the shared
 * paused flag, which stops every charge bar and hands control to updateSlots, or to updateSlotOne
 * in boss mode. The acting slot is stepped through its attack and clears paused when it is back
 * home. The constructor allocates the arrays and must run before any other method touches them.
 */
import javax.microedition.lcdui.Graphics;

public final class BattleSlots
{
    /**
     * Kinds below 8 animate through lowSprite and the rest through highSprite. drawSlots shares
     * each of these objects among the slots by swapping animation state in and out around each
     * draw.
     */
    public static Sprite lowSprite  = new Sprite("/25.dat");
    public static Sprite highSprite = new Sprite("/26.dat");

    /**
     * These five arrays keep each slot's animation state between draws: animation index, frame
     * index, loop flag, ended flag and frame time. drawSlots copies them into the shared sprite
     * before drawing and back out after.
     */
    public static byte[]    slotFrame;
    public static byte[]    slotTick;
    public static boolean[] slotReady;
    public static boolean[] slotDone;
    public static long[]    slotStamp;
    /**
     * Row index into ResourceTable. It selects the slot's stats and its sprite, and through
     * animationOf its block of animations.
     */
    public static byte[]    slotKind;
    public static short[]   slotHp;
    public static short[]   slotMp;

    /**
     * Charge meter for each slot. It grows by 80 per drawn frame and is clamped to ResourceTable's
     * action time for the slot's kind, which then triggers that slot's action.
     */
    public static int[]     slotProgress;

    /**
     * Set once the first turn step has run after the charge filled, so that step runs only once
     * per turn. Filling the charge clears it again.
     */
    public static boolean[] slotStarted;

    /**
     * True once the slot has struck this turn, so the strike's damage is applied only once.
     */
    public static boolean[] slotSummoned;
    /**
     * Set when the slot is back home after its turn, and cleared when its charge fills again.
     */
    public static boolean[] slotRetired;
    /**
     * While set, the slot's visibility flips on each draw, so it shows only every other frame.
     */
    public static boolean[] slotBlink;
    public static boolean[] slotVisible;
    /**
     * A cleared slot is empty. It is not drawn, does not charge and never acts.
     */
    public static boolean[] cleared;
    /**
     * Boss mode. In this mode drawSlots draws only slot 1, through drawSlotOne.
     */
    public static boolean   active      = false;
    public static int[]     slotDamage;
    /**
     * Set when any charge fills. While it is set no bar charges, and the acting slot's step method
     * runs on each draw instead.
     */
    public static boolean   paused      = false;
    /**
     * Both charging and acting need this flag to be true.
     */
    public static boolean   waiting     = true;
    /**
     * Set by updateSlotOne when the boss used a skill this turn, which skips the plain strike.
     */
    public static boolean   fighting    = false;
    /**
     * Set when the boss heals. resetSlots clears it.
     */
    public static boolean   hidden      = false;

    // fills the static tables of ResourceTable
    static
    {
        new ResourceTable("/orge.dat");
    }

    /**
     * Damage dealt to a slot, reduced by the defense of its kind and floored at 0. For example, base
     * 12 against 5 stores and returns 7, while base 3 against 5 returns 0.
     */
    public static int computeDamage(int slot, int baseDamage)
    {
        slotDamage[slot] = baseDamage - ResourceTable.getDefense(slotKind[slot]);
        if (slotDamage[slot] < 0)
        {
            slotDamage[slot] = 0;
        }
        return slotDamage[slot];
    }

    public static boolean isPaused()
    {
        return paused;
    }

    /**
     * Moves the not-cleared slot whose charge is full one step through its turn: start, walk to x
     * 110, strike, then go home once the strike animation has ended. Nearly every branch returns,
     * so usually one slot changes per call.
     */
    private static void updateSlots()
    {
        for (int i = 0; i < 3; i++)
        {
            if (cleared[i])
            {
                continue;
            }
            if (slotProgress[i] < ResourceTable.getActionTime(slotKind[i]))
            {
                continue;
            }
            // First step: play the kind's animation at offset 1, looping, from frame 0.
            if (slotStarted[i] == false)
            {
                slotFrame[i] = animationOf(i, (byte) 1);
                slotTick[i] = 0;
                slotReady[i] = true;
                slotStarted[i] = true;
                return;
            }
            else
            {
                // Walks right 2 px per call while moving y by 1 toward row 100. From x 12 this
                // takes 49 calls. Slot 0, starting at y 60, reaches 100 after 40 of them, and slot
                // 2, starting at 141, after 41.
                if (slotX[i] < 110)
                {
                    slotX[i] += 2;
                    if (slotY[i] > 100)
                    {
                        slotY[i]--;
                        if (slotY[i] < 100)
                        {
                            slotY[i] = 100;
                        }
                    }
                    else if (slotY[i] < 100)
                    {
                        slotY[i]++;
                        if (slotY[i] > 100)
                        {
                            slotY[i] = 100;
                        }
                    }
                    // Clearing slotDone on arrival means the strike below can only finish on an
                    // ended flag written back by a later draw.
                    if (slotX[i] >= 110)
                    {
                        slotY[i] = 100;
                        slotDone[i] = false;
                    }
                    return;
                }
                else
                {
                    // Strikes once: plays offset 2 without looping, hits the player with the
                    // kind's attack and passes the hp actually lost to spawnFloatText with index 3
                    // + i.
                    if (slotSummoned[i] == false)
                    {
                        slotFrame[i] = animationOf(i, (byte) 2);
                        slotSummoned[i] = true;
                        PlayerState.setAttacking(true);
                        GameScreen.damagePlayer(ResourceTable.getAttack(slotKind[i]));
                        GameScreen.spawnFloatText(3 + i, PlayerState.lastDamage, false);
                        slotReady[i] = false;
                        slotTick[i] = 0;
                        return;
                    }
                    else
                    {
                        // Does not return while the strike animation is still running. Once it has
                        // ended, the slot goes back to idle at its home spot and unpauses the
                        // battle.
                        if (slotDone[i])
                        {
                            slotFrame[i] = animationOf(i, (byte) 0);
                            slotTick[i] = 0;
                            slotReady[i] = true;
                            // Slot 1 needs no case, since row 100 is both its home and the row
                            // every slot strikes from.
                            switch (i)
                            {
                                case 0 :
                                    slotY[i] = 60;
                                    break;
                                case 2 :
                                    slotY[i] = 141;
                                    break;
                            }
                            slotX[i] = 12;
                            slotProgress[i] = 0;
                            slotRetired[i] = true;
                            paused = false;
                            PlayerState.setAttacking(false);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Each kind owns three consecutive animations in its sprite, counted from 0 again at kind 8.
     * For kind 10 with offset 2 the result is (10 - 8) * 3 + 2 = 8.
     */
    private static byte animationOf(int slot, byte offset)
    {
        if (slotKind[slot] < 8)
        {
            return (byte) (slotKind[slot] * 3 + offset);
        }
        return (byte) ((slotKind[slot] - 8) * 3 + offset);
    }

    /**
     * Boss kinds start at 18, so kind 2 puts kind 20 in slot 1, and slots 0 and 2 are cleared.
     * active is set last because resetSlots clears it.
     */
    public static void startBoss(int kind)
    {
        resetSlots();
        cleared[0] = true;
        slotKind[1] = (byte) (18 + kind);
        slotHp[1] = ResourceTable.getMaxHp(slotKind[1]);
        slotMp[1] = ResourceTable.getMp(slotKind[1]);
        slotProgress[1] = 0;
        slotSummoned[1] = false;

        cleared[2] = true;

        active = true;
    }

    /**
     * Picks three kinds. Below tier 2 it picks from 0..2. Below 18, 10% pick from 0 up, 10% from
     * tier-3 (at least 0) up and 80% from tier-1 up. At 18 and above it uses fixed floors 0, 14 and
     * 17 with ceiling 18.
     */
    public static final void spawnWave(int maxTier)
    {
        int roll = 0;
        resetSlots();

        if (maxTier < 2)
        {
            for (int i = 0; i < 3; i++)
            {
                byte kind = (byte) GameResources.randomInRange(0, 2);
                setKind(i, kind);
            }
        }
        else if (maxTier < 18)
        {
            for (int i = 0; i < 3; i++)
            {
                int minScore = 0;
                roll = GameResources.randomInRange(0, 100);
                if (roll < 10)
                {
                    minScore = 0;
                }
                else if (roll < 20)
                {
                    minScore = Math.max(0, maxTier - 3);
                }
                else
                {
                    minScore = maxTier - 1;
                }
                byte kind = (byte) GameResources.randomInRange(minScore, maxTier);
                setKind(i, kind);
            }
        }
        else
        {
            for (int i = 0; i < 3; i++)
            {
                int minScore = 0;
                roll = GameResources.randomInRange(0, 100);
                if (roll < 10)
                {
                    minScore = 0;
                }
                else if (roll < 20)
                {
                    minScore = 14;
                }
                else
                {
                    minScore = 17;
                }
                byte kind = (byte) GameResources.randomInRange(minScore, 18);
                setKind(i, kind);
            }
        }

        // Every slot gets full hp and mp for its kind and an empty charge. Only side slots 0 and 2
        // may start cleared: on a roll under 50 below tier 2, and under 20 otherwise. Slot 1 is
        // always filled.
        for (int i = 0; i < 3; i++)
        {
            slotHp[i] = ResourceTable.getMaxHp(slotKind[i]);
            slotMp[i] = ResourceTable.getMp(slotKind[i]);
            slotProgress[i] = 0;
            slotSummoned[i] = false;
            if (i == 0 || i == 2)
            {
                if (maxTier < 2)
                {
                    cleared[i] = GameResources.randomInRange(0, 100) < 50;
                }
                else
                {
                    cleared[i] = GameResources.randomInRange(0, 100) < 20;
                }
            }
            else
            {
                cleared[i] = false;
            }

            paused = false;
        }
    }

    /**
     * Kinds 0..7 and 8 and up each start their idle animation at (kind mod 8 block) times 3,
     * matching animationOf with offset 0.
     */
    private static void setKind(int slot, byte kind)
    {
        slotKind[slot] = kind;
        if (kind < 8)
        {
            slotFrame[slot] = (byte) (kind * 3);
        }
        else
        {
            slotFrame[slot] = (byte) ((kind - 8) * 3);
        }
    }

    /**
     * Clears kinds, animation state and the mode flags. Positions, hp, mp and charge are left as
     * they are, so callers set those afterwards.
     */
    private static void resetSlots()
    {
        for (int i = 0; i < 3; i++)
        {
            slotFrame[i] = 0;
            slotTick[i] = 0;
            slotReady[i] = false;
            slotStamp[i] = 0;
            slotKind[i] = 0;
            slotSummoned[i] = false;
            paused = false;
            cleared[i] = false;
            active = false;
            hidden = false;
        }
    }

    /**
     * Allocates every per-slot array at length 3. A second instance replaces them all with fresh
     * zeroed arrays.
     */
    public BattleSlots()
    {
        slotFrame = new byte[3];
        slotTick = new byte[3];
        slotReady = new boolean[3];
        slotStamp = new long[3];
        slotKind = new byte[3];
        slotHp = new short[3];
        slotMp = new short[3];
        slotProgress = new int[3];

        slotSummoned = new boolean[3];
        slotRetired = new boolean[3];
        slotDone = new boolean[3];
        slotStarted = new boolean[3];
        slotBlink = new boolean[3];
        slotVisible = new boolean[3];
        cleared = new boolean[3];
        slotDamage = new int[3];
    }

    /**
     * Home spots: every slot starts at x 12 and returns there, on rows 60, 100 and 141 for slots
     * 0, 1 and 2.
     */
    public static int[] slotX = { 12, 12, 12 };
    public static int[] slotY = { 60, 100, 141 };

    /**
     * Boss turn, run once the charge is full. On the first call it tries a heal skill when hp is
     * below 300 and mp allows. Otherwise, on roughly a 2-in-3 roll, it tries an attack skill.
     * If neither fires, the boss steps to x 100 and makes a plain strike.
     */
    private static void updateSlotOne()
    {
        if (cleared[1])
        {
            return;
        }
        if (slotProgress[1] < ResourceTable.getActionTime(slotKind[1]))
        {
            return;
        }
        if (slotStarted[1] == false)
        {
            BankLoader.bigSprite.setAnim(0, true);
            int skillCost;
            // An activeHealCost of 0 or less means no heal is available. The mp is spent before
            // the hp is raised by the selected spell's power.
            if ((skillCost = GameScreen.activeHealCost()) > 0 && slotHp[1] < 300 && slotMp[1] >= skillCost)
            {
                BankLoader.bigSprite.setAnim(1, true);
                slotMp[1] -= skillCost;
                fighting = true;
                slotHp[1] += GameScreen.spellPower(GameScreen.selectedSpell);
                // Caps the healed hp at the kind's maximum hp.
                if (slotHp[1] > ResourceTable.getMaxHp(slotKind[1]))
                {
                    slotHp[1] = ResourceTable.getMaxHp(slotKind[1]);
                }
                GameScreen.spawnFloatText(1, GameScreen.spellPower(GameScreen.selectedSpell), true);
                SpriteBank.setLayout(GameScreen.selectedSpell);
                hidden = true;
            }
            else
            {
                skillCost = GameScreen.activeSpellCost();
                // randomInRange(0, 2) > 0 is the attack roll. The float text shows
                // PlayerState.lastDamage, so it reports the hp the player actually lost rather
                // than the spell's power.
                if (GameResources.randomInRange(0, 2) > 0 && skillCost > 0 && slotMp[1] >= skillCost)
                {
                    BankLoader.bigSprite.setAnim(1, true);
                    slotMp[1] -= skillCost;
                    fighting = true;
                    PlayerState.setAttacking(true);
                    GameScreen.damagePlayer(GameScreen.spellPower(GameScreen.selectedSpell));
                    GameScreen.spawnFloatText(4, PlayerState.lastDamage, false);
                    SpriteBank.setLayout(GameScreen.selectedSpell);
                }
            }
            // Marked started whether or not a skill fired, so the skill choice happens once per
            // turn.
            slotStarted[1] = true;
            return;
        }

        // When a skill fired, fighting stays true and none of the steps below run, so this method
        // does not clear paused in that case.
        if (fighting == false) // the boss used no skill
        {
            // Unlike the side slots, the boss jumps straight to x 100 in a single call.
            if (slotX[1] < 100)
            {
                slotX[1] = 100;
                return;
            }
            if (slotSummoned[1] == false)
            {
                BankLoader.bigSprite.setAnim(2, false);
                slotSummoned[1] = true;
                PlayerState.setAttacking(true);
                GameScreen.damagePlayer(ResourceTable.getAttack(slotKind[1]));
                GameScreen.spawnFloatText(4, PlayerState.lastDamage, false);
            }
            else if (BankLoader.bigSprite.ended == true)
            {
                BankLoader.bigSprite.setAnim(0, true);
                slotX[1] = 12;
                slotProgress[1] = 0;
                slotRetired[1] = true;
                paused = false;
                PlayerState.setAttacking(false);
                return;
            }
        }
    }

    private static void drawSlotOne(Graphics g)
    {

        // A blinking boss flips visibility on every draw, so it shows on every other frame.
        if (slotBlink[1])
            slotVisible[1] = !(slotVisible[1]);
        else
            slotVisible[1] = true;

        if (slotVisible[1] && cleared[1] == false)
        {
            g.setClip(0, 0,  240, 320);
            g.drawImage(GameResources.images[39], slotX[1] - 3, slotY[1] - 5, 0);
            BankLoader.bigSprite.draw(g, slotX[1], slotY[1]);
        }

        if (GameScreen.targetKind > 0 && GameScreen.itemConfirmed && GameScreen.confirmMode)
        {
            if (GameScreen.selectedSlots[1])
                GameScreen.sprites.drawSlot(g, slotX[1], slotY[1], 32 + GameScreen.listOffset + GameScreen.cursorOffset);
        }

        // These copies only record bigSprite's state; bigSprite keeps its own animation between
        // frames.
        slotTick[1] = BankLoader.bigSprite.frameIndex;
        slotStamp[1] = BankLoader.bigSprite.lastTime;
        slotDone[1] = BankLoader.bigSprite.ended;
        if (cleared[1] == false && paused == false && waiting == true)
        {

            g.setClip(0, 0,  240, 320);
            g.drawImage(GameResources.images[29], 11, slotY[1] - 33, 0);
            // Bar width is the progress scaled against the action time of the kind.
            GameResources.drawBox(g, 12, slotY[1] - 32, GameResources.scaleValue(slotProgress[1], ResourceTable.getActionTime(slotKind[1]), 30, 100), 2, 16646398, true);
            // At 80 per draw, an action time of 2000 fills in 25 draws. The bar then stays full
            // until the turn resets the charge to 0.
            slotProgress[1] += (80);
            if (slotProgress[1] >= ResourceTable.getActionTime(slotKind[1]))
            {
                slotProgress[1] = ResourceTable.getActionTime(slotKind[1]);
                // Resetting the turn flags and setting paused stops further charging and hands the
                // following draws to updateSlotOne.
                slotStarted[1] = false;
                slotSummoned[1] = false;
                slotRetired[1] = false;
                slotDone[1] = false;
                paused = true;
            }
        }

        if (paused == true && waiting == true)
        {
            updateSlotOne();
        }
    }

    public static final void drawSlots(Graphics g, int originX, int originY)
    {

        // Boss mode skips the three-slot loop entirely.
        if (active)
        {
            drawSlotOne(g);
            return;
        }

        for (int i = 0; i < 3; i++)
        {
            Sprite activeSprite;
            if (slotKind[i] < 8)
            {
                // Loads image 25 or 26 for the low or high sprite if it is not held yet.
                if (GameResources.images[25] == null)
                {
                    GameResources.retainImage(25);
                }
                activeSprite = lowSprite;
            }
            else
            {
                if (GameResources.images[26] == null)
                {
                    GameResources.retainImage(26);
                }
                activeSprite = highSprite;
            }

            // One Sprite serves several slots, so this slot's saved state is loaded before drawing
            // and read back after. That keeps each slot's animation separate.
            activeSprite.animIndex = slotFrame[i];
            activeSprite.frameIndex = slotTick[i];
            activeSprite.loop = slotReady[i];
            activeSprite.lastTime = slotStamp[i];
            activeSprite.ended = slotDone[i];

            if (slotBlink[i])
                slotVisible[i] = !slotVisible[i];
            else
                slotVisible[i] = true;

            if (slotVisible[i] && cleared[i] == false)
            {
                g.setClip(0, 0,  240, 320);
                // Image 39 is drawn under the sprite, 3 px left and 5 px up, the same as for the
                // boss and the player.
                g.drawImage(GameResources.images[39], slotX[i] - 3, slotY[i] - 5, 0);
                activeSprite.draw(g, slotX[i], slotY[i]);
            }
            // Draws the selection marker over each slot flagged in GameScreen.selectedSlots while
            // a target choice is confirmed.
            if (GameScreen.targetKind > 0 && GameScreen.itemConfirmed && GameScreen.confirmMode)
            {
                if (GameScreen.selectedSlots[i])
                    GameScreen.sprites.drawSlot(g, slotX[i], slotY[i], 32 + GameScreen.listOffset + GameScreen.cursorOffset);
            }

            slotTick[i] = activeSprite.frameIndex;
            slotStamp[i] = activeSprite.lastTime;
            slotDone[i] = activeSprite.ended;

            // Same charge rule as drawSlotOne. Once one slot fills, paused keeps the later slots
            // in this loop from charging during the same draw.
            if (cleared[i] == false && paused == false && waiting == true)
            {

                g.setClip(0, 0,  240, 320);
                g.drawImage(GameResources.images[29], 11, slotY[i] - 33, 0);
                GameResources.drawBox(g, 12, slotY[i] - 32, GameResources.scaleValue(slotProgress[i], ResourceTable.getActionTime(slotKind[i]), 30, 100), 2, 16646398, true);
                slotProgress[i] += (80);
                if (slotProgress[i] >= ResourceTable.getActionTime(slotKind[i]))
                {
                    slotProgress[i] = ResourceTable.getActionTime(slotKind[i]);
                    slotStarted[i] = false;
                    slotSummoned[i] = false;
                    slotRetired[i] = false;
                    slotDone[i] = false;
                    paused = true;
                }
            }

            // Sits inside the loop, so while paused updateSlots runs once per pass, up to three
            // times per draw.
            if (paused == true && waiting == true)
            {
                updateSlots();
            }
        } // end 3 loop
    }

    /**
     * These accessors look up the slot's kind in ResourceTable, except hpOf, which returns the
     * slot's current hp.
     */
    public static String slotName(int slot)
    {
        return ResourceTable.getString(slotKind[slot]);
    }

    public static short maxHpOf(int slot)
    {
        return ResourceTable.getMaxHp(slotKind[slot]);
    }

    public static short hpOf(int slot)
    {
        return slotHp[slot];
    }

    public static int expReward(int slot)
    {
        return ResourceTable.getExperience(slotKind[slot]);
    }

    /**
     * Returns the kind's gold with its gold chance in percent, and returns 0 otherwise.
     */
    public static int goldReward(int slot)
    {
        int roll = GameResources.randomInRange(0, 100);
        if (roll < ResourceTable.getGoldChance(slotKind[slot]))
        {
            return ResourceTable.getGold(slotKind[slot]);
        }
        return 0;
    }

    public static int levelOf(int slot)
    {
        return ResourceTable.getLevel(slotKind[slot]);
    }
}
