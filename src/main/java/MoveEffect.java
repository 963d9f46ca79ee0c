/**
 * The damage of a cast spell. While flashing is set, every actor handed to add that stands
 * between screen x left and right loses 10 health, shows the spark and the number, and pays
 * its reward to the player when it dies.
 */
public final class MoveEffect
{
    public int phase;
    /**
     * Static, so one flag serves every MoveEffect. While it is clear, inRange is false, and no add
     * call touches anything.
     */
    public static boolean flashing;
    private Player2 player;
    /**
     * Inclusive bounds compared with each actor's screenX, so the covered stretch moves with the
     * camera, not with the world.
     */
    private int left, right;

    public MoveEffect(Viewport vp, Player2 p, int left, int right)
    {
        this.player = p;
        this.left = left;
        this.right = right;
    }

    /**
     * Both ends count: with left 40 and right 200, screenX 200 is hit and 201 is not.
     */
    private boolean inRange(int x)
    {
        return flashing && x >= left && x <= right;
    }

    /**
     * Zeroes only the first entry that is 15 or more, then stops; if no entry has reached 15, the
     * array is left unchanged.
     */
    private static void clearCooldown(int[] cd)
    {
        for (int i = 0; i < cd.length; i++)
        {
            if (cd[i] >= 15)
            {
                cd[i] = 0;
                return;
            }
        }
    }

    private void reward(int reward)
    {
        // Experience is added before raiseLevel so the level check sees the new total.
        player.experience += reward;
        player.raiseLevel();
    }

    public final void add(ActorSprite a)
    {
        // For this kind, only state 1 marks it as dying, so it is compared by equality and not by
        // at least 2.
        if (!inRange(a.screenX) || a.state == 1)
            return;
        // Restarting hitFrame at 0 replays the hit display for this blow.
        a.hitFrame = 0;
        clearCooldown(a.hitCooldowns);
        // Each call while in range costs 10 health, so a knight's 200 lasts 20 calls and a trap's
        // 60 lasts 6. Health may end below zero.
        if ((a.health -= 10) <= 0)
        {
            a.state = 1;
            a.explosionFrame = 0;
            reward(a.reward);
        }
    }

    public final void add(Enemy a)
    {
        // States 2 and 3 are the blast and the money, so a dying actor is skipped and its reward
        // is never paid twice.
        if (!inRange(a.screenX) || a.state >= 2)
            return;
        a.hitFrame = 0;
        clearCooldown(a.hitCooldowns);
        if ((a.health -= 10) <= 0)
        {
            a.state = 2;
            a.explosionFrame = 0;
            reward(a.reward);
        }
    }

    public final void add(BossActor a)
    {
        if (!inRange(a.screenX) || a.state >= 2)
            return;
        a.hitFrame = 0;
        clearCooldown(a.hitCooldowns);
        if ((a.health -= 10) <= 0)
        {
            a.state = 2;
            a.explosionFrame = 0;
            reward(a.reward);
        }
    }

    public final void add(Trap a)
    {
        if (!inRange(a.screenX) || a.state >= 2)
            return;
        a.hitFrame = 0;
        clearCooldown(a.hitCooldowns);
        if ((a.health -= 10) <= 0)
        {
            a.state = 2;
            a.explosionFrame = 0;
            reward(a.reward);
        }
    }

    public final void add(Coin a)
    {
        if (!inRange(a.screenX) || a.state >= 2)
            return;
        a.hitFrame = 0;
        clearCooldown(a.hitCooldowns);
        if ((a.health -= 10) <= 0)
        {
            a.state = 2;
            a.explosionFrame = 0;
            reward(a.reward);
        }
    }

    public final void add(KnightActor a)
    {
        if (!inRange(a.screenX) || a.state >= 2)
            return;
        a.hitFrame = 0;
        clearCooldown(a.hitCooldowns);
        if ((a.health -= 10) <= 0)
        {
            a.state = 2;
            a.explosionFrame = 0;
            reward(a.reward);
        }
    }

    public final void add(Bomb a)
    {
        if (!inRange(a.screenX) || a.state >= 2)
            return;
        a.hitFrame = 0;
        clearCooldown(a.hitCooldowns);
        if ((a.health -= 10) <= 0)
        {
            a.state = 2;
            a.explosionFrame = 0;
            reward(a.reward);
        }
    }

    public final void add(Bomb2 a)
    {
        if (!inRange(a.screenX) || a.state >= 2)
            return;
        a.hitFrame = 0;
        clearCooldown(a.hitCooldowns);
        if ((a.health -= 10) <= 0)
        {
            a.state = 2;
            a.explosionFrame = 0;
            reward(a.reward);
        }
    }
}
