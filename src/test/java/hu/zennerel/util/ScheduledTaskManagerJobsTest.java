/*
 * Schedules tasks with delays of 3, 0 and 1 on one Game's level, where the delay-1 task schedules
 * another with delay 1. It then checks by tick which tasks have run: none after five ticks of a
 * second Game, then zero and one after the first tick, nested after the second and three after the
 * third.
 */
package hu.zennerel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Game;

/** Delayed tasks run N level ticks later, per level; tasks added during a run start next tick. */
class ScheduledTaskManagerJobsTest {
    @Test
    void tasksRunAfterTheirDelayOnTheirOwnLevel() {
        Game game = Game.boot();
        Game other = Game.boot();
        List<String> ran = new ArrayList<>();
        ScheduledTaskManager.schedule(game.level, 3, () -> ran.add("three"));
        ScheduledTaskManager.schedule(game.level, 0, () -> ran.add("zero"));
        ScheduledTaskManager.schedule(game.level, 1, () -> {
            ran.add("one");
            ScheduledTaskManager.schedule(game.level, 1, () -> ran.add("nested"));
        });

        other.run("tick 5");
        assertEquals(List.of(), ran, "another level's ticks do not count");
        game.run("tick 1");
        // Delays 0 and 1 both land on the first tick and delay 3 on the third, so a task runs on
        // tick max(delay, 1) after it is scheduled.
        assertEquals(List.of("zero", "one"), ran, "the nested task waits for the next tick");
        game.run("tick 1");
        assertEquals(List.of("zero", "one", "nested"), ran);
        game.run("tick 1");
        assertEquals(List.of("zero", "one", "nested", "three"), ran);
    }
}
