/*
 * Checks the mission list in TaskManager and the scene route in TaskProgress against the data
 * files described above. Each trigger returns the index of the task whose goal it completes, or
 * -1; a saved list brings back states and partial counts after reset; a full list refuses a new
 * mission but returns the slot of one it already holds; and a route's status follows the scenes it
 * is moved through and survives a save.
 */
package app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import emu.EmulatorRunner;

@RunWith(EmulatorRunner.class)
public class TaskTest {

	// /mission.dat: 0 kill 2 of enemy 5, 1 bring 2 of item 3, 2 event 9, 3 reach map 1/2 at (100,50)
	@Test
	public void missionsCountProgressAndComeBackFromTheSave() throws Exception {
		TaskManager.reset();
		TaskManager.initialize(4, 4, 4);
		for (int id = 0; id < 4; id++) {
			assertEquals(id, TaskManager.addTask("/mission.dat", id));
			TaskManager.activateTask(id);
		}
		// The first kill of enemy 5 is one of two and returns -1; the second comes only after the
		// reload and returns 0, so the count was saved.
		assertEquals(-1, TaskManager.triggerKind0(5));
		assertEquals(-1, TaskManager.triggerCollect(3));
		assertEquals(1, TaskManager.triggerCollect(3));
		assertEquals(2, TaskManager.triggerEvent(9));
		// (120, 50) lies 20 to the right of the goal (100, 50) and does not count; (104, 47) does
		// and completes task 3.
		assertEquals(-1, TaskManager.triggerMapPoint(1, 2, 120, 50));
		assertEquals(3, TaskManager.triggerMapPoint(1, 2, 104, 47));
		TaskManager.finishTask(1);
		TaskManager.saveTasks(0);

		TaskManager.reset();
		TaskManager.initialize(4, 4, 4);
		TaskManager.loadTasks(0);
		// Three of the four remain active because task 1 was finished before saving.
		assertEquals(3, TaskManager.getActiveCount());
		assertEquals(TaskManager.STATE_ENDED, TaskManager.getTaskState(1));
		assertEquals(TaskManager.STATE_DONE, TaskManager.getTaskState(3));
		assertEquals("kill", TaskManager.getActiveTaskName(0));
		assertEquals(0, TaskManager.triggerKind0(5));
		assertEquals(TaskManager.STATE_DONE, TaskManager.getTaskState(0));
	}

	@Test
	public void aFullTaskListRefusesAnotherMission() throws Exception {
		TaskManager.reset();
		TaskManager.initialize(4, 2, 4);
		assertEquals(0, TaskManager.addTask("/mission.dat", 0));
		assertEquals(1, TaskManager.addTask("/mission.dat", 1));
		assertEquals(-1, TaskManager.addTask("/mission.dat", 2));
		// Mission 1 is already held, so adding it again returns its slot 1 even though the list is
		// full.
		assertEquals(1, TaskManager.addTask("/mission.dat", 1));
	}

	// /tkp.bin: the route of mission 3 runs through scenes 0, 1 and 2 (the finish), leaving by ports 1, 0, 0
	@Test
	public void routeGuidesThroughTheScenesAndComesBackFromTheSave() throws Exception {
		TaskProgress route = new TaskProgress();
		route.loadTask(3, 4);
		assertEquals(1, route.getStatus());
		route.moveTo(1, 1, 0);
		assertEquals(0, route.getStatus());
		route.moveTo(2, 5, 3);
		// The status 3 reached here is the one the reloaded route must report before the last two
		// moves finish it.
		assertEquals(3, route.getStatus());
		route.save("route");

		route = new TaskProgress();
		assertTrue(route.load("route"));
		assertEquals(3, route.getStatus());
		route.moveTo(3, 1, 0);
		route.moveTo(0, 2, 0);
		assertEquals(TaskProgress.STATE_FINISH, route.getStatus());
	}
}
