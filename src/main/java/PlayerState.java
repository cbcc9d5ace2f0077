/*
 * Keeps the hero's stats, position and facing in static fields shared across the game, with one
 * Sprite for drawing. The constructor creates that sprite and must run before updateStats,
 * drawPlayer or any movement call. Experience feeds level-ups, which rebuild hp, mp, attack and
 * defense from the level. setMoveDirection chooses the signed step and animation for the current
 * facing, and tryMove applies that step within the screen bounds.
 */
import javax.microedition.lcdui.Graphics;

public final class PlayerState
{
    // player state
    public static int     score        = 0;
    public static int     level        = 0;
    public static int     hp           = 50;
    public static int     maxHp        = 50;
    public static int     mp           = 0;
    public static int     maxMp        = 0;
    public static int     attack       = 0;
    public static int     defense      = 0;
    /**
     * Weapon 10 and armor 20 are also the no-equipment codes that updateStats maps to part image
     * 0.
     */
    public static int     actionDelay  = 900;
    public static int     experience   = 0;
    public static int     weapon       = 10;
    public static int     armor        = 20;
    public static int     moveSpeed    = 8;
    /**
     * Signed step per move. setMoveDirection sets it to plus or minus moveSpeed.
     */
    public static int     moveStep     = moveSpeed;

    // position and movement
    public static boolean moving       = false;
    public static int     posX         = 0;
    public static int     posY         = 0;
    public static int     facing       = 3;
    public static boolean dead         = false;
    /**
     * setMoveDirection only acts while this is 0.
     */
    public static int     animState    = 0;

    public static Sprite  sprite;

    public static boolean invincible   = false;
    public static boolean attacking    = false;
    public static boolean autoFire     = true;

    public static int     lastDamage   = 0;

    public static int     bonusTimer   = 0;
    public static boolean striking     = false;
    public static boolean hasItem      = false;

    /**
     * Restores the starting stats and position. The sprite, its part images, lastDamage and flags
     * such as invincible are left unchanged.
     */
    public static void resetState()
    {
        score = 0;
        level = 0;
        hp = 50;
        maxHp = 50;
        mp = 0;
        maxMp = 0;
        attack = 0;
        defense = 0;

        actionDelay = 900;
        experience = 0;
        weapon = 10;
        armor = 20;
        moveSpeed = 8;
        moveStep = moveSpeed;
        moving = false;

        posX = 0;
        posY = 0;

        facing = 3;
        dead = false;
    }

    public static void updateStats()
    {
        // Max hp is 50 + 8 per level, so level 5 gives 90. Mp starts at level 4 with 30, plus
        // 5 per level after that.
        maxHp = 50 + level * 8;
        if (level >= 4)
        {
            maxMp = 30 + (level - 4) * 5;
        }
        else
        {
            maxMp = 0;
        }
        attack = level * 2;
        defense = level * 2;
        byte partImage = 0;
        if (weapon == 10)
        {
            partImage = 0;
        }
        else
        {
            // Turns the equipped weapon and armor into sprite part images. 10 and 20 mean no part
            // (image 0). For example, weapon 12 selects image 41.
            partImage = (byte) (40 + (weapon - 11));
        }
        sprite.setPartImage((byte) 0, partImage);
        if (armor == 20)
        {
            partImage = 0;
        }
        else
        {
            // Armor 22, for example, selects image 11 + 2 = 13.
            partImage = (byte) (11 + (armor - 20));
        }
        sprite.setPartImage((byte) 1, partImage);
    }

    /**
     * At most one level is gained per call, even when the experience would cover several, and the
     * surplus carries over. At level 0 the next level needs expForLevel(1) = 12, so gaining 15
     * gives level 1 with 3 left.
     */
    public static boolean addExperience(int expGained)
    {
        experience += expGained;
        int nextLevelExp = expForLevel(level + 1);
        if (experience >= nextLevelExp)
        {
            levelUp();
            experience -= nextLevelExp;
            return true;
        }
        return false;
    }

    public static void restoreHp(int amount)
    {
        hp += amount;
        if (hp > maxHp)
        {
            hp = maxHp;
        }
    }

    public static void restoreMp(int amount)
    {
        mp += amount;
        if (mp > maxMp)
        {
            mp = maxMp;
        }
    }

    public static void addScore(int points)
    {
        score += points;
        if (score > 999999)
        {
            score = 999999;
        }
    }

    /**
     * Uses the same formulas as updateStats and refills hp and mp to the new maxima. Equipment
     * part images are not touched.
     */
    private static void levelUp()
    {
        level++;
        maxHp = 50 + level * 8;
        if (level >= 4)
        {
            maxMp = 30 + (level - 4) * 5;
        }
        else
        {
            maxMp = 0;
        }
        hp = maxHp;
        mp = maxMp;
        attack = level * 2;
        defense = level * 2;
    }

    /**
     * Defense is subtracted from the damage. A result below 0 is replaced by randomInRange(1, 3),
     * while exactly 0 stays 0. Damage 10 against defense 4 costs 6 hp.
     */
    public static void takeDamage(int rawDamage)
    {
        lastDamage = rawDamage - defense;
        if (lastDamage < 0)
        {
            lastDamage = GameResources.randomInRange(1, 3);
        }
        hp -= lastDamage;
        if (hp <= 0)
        {
            hp = 0;
            dead = true;
        }
    }

    public static void setAttacking(boolean active)
    {
        attacking = active;
    }

    public static boolean isAttacking()
    {
        return attacking;
    }

    /**
     * Level 3, for example, needs 10 + 2 * 27 = 64 experience.
     */
    public static final int expForLevel(int lvl)
    {
        return 10 + 2 * (lvl * lvl * lvl);
    }

    public static final int nextLevelExp()
    {
        return expForLevel(level + 1);
    }

    public static final void drawPlayer(Graphics g)
    {
        g.setClip(0, 0,  240, 320);
        g.drawImage(GameResources.images[39], posX - 3, posY - 5, 0);
        sprite.draw(g, posX, posY);
    }
    /**
     * Facing 0 stops at x 0, 1 at x 224, 2 at y 16 and 3 at y 320. Any other facing always passes.
     */
    private static boolean canMove()
    {
        switch (facing)
        {
            case 0:
                if (posX <= 0)
                    return false;
                break;
            case 1:
                if (posX >= 224)
                    return false;
                break;
            case 2:
                if (posY <= 16)
                    return false;
                break;
            case 3:
                if (posY >= 320)
                    return false;
                break;
        }

        return true;
    }

    public static final boolean tryMove()
    {
        if (moving == false || canMove() == false)
            return false;

        // Left and right both add to posX, and up and down to posY; the sign of moveStep sets the
        // direction.
        switch (facing)
        {
            case 0:
            case 1:
                posX += moveStep;
                break;
            case 2:
            case 3:
                posY += moveStep;
                break;
        }
        return true;
    }

    public static final void setPosition(int tileCol, int tileRow)
    {
        PlayerState.posX = tileCol;
        PlayerState.posY = tileRow;
    }

    public PlayerState(String spritePath, int startCol, int startRow)
    {
        sprite = new Sprite(spritePath);
        posX = startCol;
        posY = startRow;
    }

    public static final void setFacing(int direction)
    {
        facing = direction;
    }

    public static final void setMoveDirection(boolean enable)
    {
        // Facing 0 and 2 use a negative step; facing 3 and the default branch, which covers 1 and
        // any other value, use a positive one. In every branch enabling sends an odd animation
        // code and disabling sends the even code just below it.
        switch (facing)
        {
            case 0:
                switch (animState)
                {
                    case 0:
                        if (enable == true)
                        {
                            sendCommand((byte) 5);
                            moveStep = -moveSpeed;
                            moving = true;
                        }
                        else
                        {
                            sendCommand((byte) 4);
                            moving = false;
                        }
                        break;
                }
                break;
            default:
                switch (animState)
                {
                    case 0:
                        if (enable)
                        {
                            sendCommand((byte) 7);
                            moveStep = moveSpeed;
                            moving = true;
                        }
                        else
                        {
                            sendCommand((byte) 6);
                            moving = false;
                        }
                        break;
                }
                break;
            case 2:
                switch (animState)
                {
                    case 0:
                        if (enable)
                        {
                            sendCommand((byte) 1);
                            moveStep = -moveSpeed;
                            moving = true;
                        }
                        else
                        {
                            sendCommand((byte) 0);
                            moving = false;
                        }
                        break;
                }
                break;
            case 3:
                switch (animState)
                {
                    case 0:
                        if (enable)
                        {
                            sendCommand((byte) 3);
                            moveStep = moveSpeed;
                            moving = true;
                        }
                        else
                        {
                            sendCommand((byte) 2);
                            moving = false;
                        }
                        break;
                }
                break;
        }
    }

    /**
     * The code becomes the sprite's animation index, played looping.
     */
    private static void sendCommand(byte code)
    {
        sprite.setAnim(code, true);
    }
}
