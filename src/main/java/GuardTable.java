/**
 * The table every guard constant is compared with: index N holds the value that each guard
 * constant with index N carries (BattleStage guardKey0..7, GameCanvas guardValue8..13, Player2
 * guardKey14..17, Actor guardA and guardB).
 */
public final class GuardTable
{
    /**
     * Each guard constant is compared with the entry at its own index, so the order must be kept.
     * 49170 appears at both 3 and 18.
     */
    public static final int[] keys = {
            709, 22748, 65103, 49170, 54613, 13488, 56021, 36483, 53909, 51395,
            32788, 38951, 43729, 6607, 8101, 59885, 45511, 22039, 49170, 32340
    };
}
