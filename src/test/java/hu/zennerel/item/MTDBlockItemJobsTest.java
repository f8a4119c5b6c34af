package hu.zennerel.item;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import standin.Game;

/** The MTD (security door 3) item's tooltip: name and group limit before the size line. */
class MTDBlockItemJobsTest {
    @Test
    void nameAndGroupLimitComeBeforeTheSizeLine() {
        Game game = Game.boot();
        game.run("hold g3project_doors_reborn:securitydoor3");
        assertEquals("tooltip: 1 g3project_doors_reborn:securitydoor3\n"
                + "  tooltip.g3project_doors_reborn.securitydoor3.full_name\n"
                + "  tooltip.g3project_doors_reborn.securitydoor3.group_limit\n"
                + "  Required space: 1 x 7 blocks\n", game.run("tooltip"));
    }
}
