/*
 * Plays LightUp headlessly through Phone, one test per player action followed by the rules those
 * actions rest on. launch builds a new Phone before each test, so every test starts from a fresh
 * emulator with an in-memory record store, already on the front page. Phone paints only when a
 * test calls frames, so time, ghosts and animations advance by exact frame counts. Tests act
 * through commands, taps and walks, then read the canvas fields directly. As the tests use the
 * values, state 3 is the front page, 14 the level screen, 7 play and 8 the top score; cell 8 is a
 * dark lamp, 9 a lit one and 0 floor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * One test for each thing that a player does, then the rules that they rest on, each on a newly
 * launched MIDlet.
 */
public class LightUpTest {
	/**
	 * Labels in the order Phone.menu reads them from the canvas, joined by single spaces; the
	 * sound label changes once sound is switched off.
	 */
	static final String FRONT_PAGE_MENU = "说明 开始 关于 最高分数 音效:关 离开";
	Phone phone;
	LightUpCanvas canvas;

	@Before
	public void launch() throws Exception {
		phone = new Phone();
		canvas = phone.canvas;
	}

	@Test
	public void launchShowsTheFrontPageWithMenuAndMusic() throws Exception {
		// The state check comes before any test-driven frame, so launch itself must have reached
		// the front page.
		assertEquals(3, canvas.state);
		assertNotNull("the last of the images loads too", canvas.itemImage);
		assertEquals(0, canvas.topScore);
		phone.frames(1);
		assertEquals(FRONT_PAGE_MENU, phone.menu());
		// 400 is the MMAPI Player STARTED state, so the music is playing on the front page.
		assertEquals(400, phone.music());
		assertEquals(0x281e46, phone.pixel(0, 0));
	}

	@Test
	public void startShowsLevelOneThenPlaysItsLayout() throws Exception {
		phone.command(phone.midlet.startCommand);
		// Start shows the level screen for level 1 first; startGame then paints until play begins.
		assertEquals(14, canvas.state);
		assertEquals(1, canvas.level);
		phone.startGame();
		assertEquals(99, canvas.timeLeft);
		assertEquals(2, canvas.ghostCount);
		assertEquals(2, canvas.itemCount);
		assertEquals(LevelData.playerStarts[0], canvas.playerPos);
		assertEquals(8, canvas.cells[LevelData.itemCells[0][1]]);
		assertEquals(0, canvas.cells[LevelData.itemCells[0][2]]);
		assertTrue(phone.menu().startsWith("返回"));
		// An incoming call pauses the MIDlet; the phone resumes it with startApp, and the game goes on.
		MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
		// assertSame shows that startApp after a pause keeps the running canvas instead of
		// building a new one.
		MIDletBridge.getMIDletAccess(phone.midlet).startApp();
		phone.settle();
		assertSame(canvas, phone.midlet.gameCanvas);
		assertSame(canvas, phone.midlet.display.getCurrent());
	}

	@Test
	public void theButtonsWalkThePlayerUntilWallsAndLampsStopHim() throws Exception {
		phone.startGame();
		int start = canvas.playerPos;
		// Holding right for 11 frames moves him 11 cells, one cell per frame.
		phone.walk(6, 11);
		assertEquals(start + 11, canvas.playerPos);
		phone.frames(3);
		assertEquals("released, he stands", start + 11, canvas.playerPos);
		phone.walk(2, 2);
		assertEquals("a lamp above stops him", start + 11, canvas.playerPos);
		// Thirteen steps left from start + 11 would overshoot start by two, so ending on start
		// means a wall lies just left of it.
		phone.walk(4, 13);
		assertEquals("the wall stops him", start, canvas.playerPos);
	}

	@Test
	public void tappingADarkLampBesideThePlayerLightsIt() throws Exception {
		phone.startGame();
		int lamp = LevelData.itemCells[0][1];
		phone.lightUp(lamp);
		assertEquals(9, canvas.cells[lamp]);
		assertEquals(1, canvas.score);
		// The top score follows the score as it rises, without waiting for the game to end.
		assertEquals(1, canvas.topScore);
	}

	@Test
	public void aGhostRisesOnFloorAndPutsOutOnlyTheLitLampsBesideIt() throws Exception {
		phone.startGame();
		canvas.ghostCount = 1;
		Ghost ghost = canvas.ghosts[0];
		while (!ghost.active)
			phone.frames(1);
		int cell = ghost.cell;
		assertEquals(0, canvas.cells[cell]);
		assertTrue(cell != canvas.playerPos);
		// These set a lit lamp on the left and a dark one on the right beside the ghost, plus a
		// lit lamp two cells away that is out of its reach.
		canvas.cells[cell - 1] = 9;
		canvas.cells[cell + 1] = 8;
		canvas.cells[cell + 2] = 9;
		canvas.score = 5;
		phone.frames(3);
		assertEquals(8, canvas.cells[cell - 1]);
		assertEquals(8, canvas.cells[cell + 1]);
		assertEquals(9, canvas.cells[cell + 2]);
		// Only the lamp that was lit beside the ghost goes out, costing one point: 5 becomes 4.
		assertEquals(4, canvas.score);
		phone.frames(4);
		assertFalse(ghost.active);
	}

	@Test
	public void timeRunsOutIntoGameOverThenTheFrontPage() throws Exception {
		phone.startGame();
		phone.frames(10);
		// Ten frames take one second off the clock, from 99 to 98.
		assertEquals(98, canvas.timeLeft);
		while (!canvas.gameOver)
			phone.frames(1);
		assertEquals(0, canvas.timeLeft);
		// Seven frames after game over, the front page is back.
		phone.frames(7);
		assertEquals(3, canvas.state);
		assertEquals(FRONT_PAGE_MENU, phone.menu());
	}

	@Test
	public void everyLayoutIsPlayedThroughItsDoorAndRoomToTheNextLevel() throws Exception {
		phone.startGame();
		for (int level = 1; level <= 6; level++) {
			assertEquals(level, canvas.level);
			int lamp;
			while ((lamp = dark()) >= 0) {
				assertFalse("the door waits for the last dark lamp", canvas.exitOpened);
				phone.lightUp(lamp);
			}
			phone.frames(1);
			assertTrue(canvas.exitOpened);
			assertFalse(canvas.ghosts[0].active || canvas.ghosts[1].active);
			// With every lamp lit, the door opens, all ghosts are gone and the cell at activeRoom
			// + 65 is floor.
			assertEquals(0, canvas.cells[canvas.activeRoom + 65]);
			int score = canvas.score;
			phone.lightUp(canvas.activeRoom + 17);
			assertEquals(score + 2, canvas.score);
			phone.frames(1);
			assertTrue(canvas.roomOpened);
			// The bonus is read before the seven frames run; the later assert then shows that the
			// time stays fixed while the room opens.
			int bonus = canvas.timeLeft * 20;
			phone.frames(7);
			assertEquals(14, canvas.state);
			assertEquals(score + 2 + bonus, canvas.score);
			phone.frames(7);
		}
		assertEquals(LevelData.activeRooms[1], canvas.activeRoom);
		// Level 7 reuses activeRooms[1] because rooms repeat every five levels, and its clock is
		// 99 - 6 * 5 = 69.
		assertEquals(94 - 5 * 5, canvas.timeLeft);
	}

	/**
	 * Returns the first cell of the 224 that holds a dark lamp, or -1 once none is left, which
	 * ends the loop above.
	 */
	int dark() {
		for (int i = 0; i < 224; i++)
			if (canvas.cells[i] == 8)
				return i;
		return -1;
	}

	@Test
	public void theTopScoreScreenGoesBackToWhereItCameFrom() throws Exception {
		LightUp midlet = phone.midlet;
		phone.command(midlet.highScoreCommand);
		assertEquals(8, canvas.state);
		assertEquals("离开", phone.menu());
		phone.command(midlet.quitCommand);
		assertEquals(3, canvas.state);
		assertEquals(FRONT_PAGE_MENU, phone.menu());

		phone.command(midlet.soundOffCommand);
		phone.startGame();
		phone.command(midlet.highScoreCommand);
		int time = canvas.timeLeft;
		// Thirty frames on the top score screen during play leave timeLeft unchanged.
		phone.frames(30);
		assertEquals("paused", time, canvas.timeLeft);
		phone.command(midlet.quitCommand);
		assertEquals(7, canvas.state);
		assertEquals("返回 说明 开始 关于 最高分数 音效:开 离开", phone.menu());
		// Sound is switched back on at the end, leaving the settings as launch found them.
		phone.command(midlet.soundOnCommand);
	}

	@Test
	public void backLeavesTheGameForTheFrontPage() throws Exception {
		phone.startGame();
		phone.command(phone.midlet.gameBackCommand);
		assertEquals(3, canvas.state);
		assertEquals(FRONT_PAGE_MENU, phone.menu());
	}

	@Test
	public void helpAndAboutShowTheirFormsAndBackReturns() throws Exception {
		LightUp midlet = phone.midlet;
		phone.command(midlet.helpCommand);
		assertEquals("说明", ((Form) midlet.display.getCurrent()).getTitle());
		phone.command(midlet.backCommand);
		assertSame(canvas, midlet.display.getCurrent());
		phone.command(midlet.aboutCommand);
		assertEquals("关于", ((Form) midlet.display.getCurrent()).getTitle());
		phone.command(midlet.backCommand);
		assertSame(canvas, midlet.display.getCurrent());
	}

	@Test
	public void soundOffStopsTheMusicAndSoundOnPlaysItAgain() throws Exception {
		phone.command(phone.midlet.soundOffCommand);
		assertEquals(0, phone.music());
		assertTrue(phone.menu().indexOf("音效:开") >= 0);
		phone.command(phone.midlet.soundOnCommand);
		assertEquals(400, phone.music());
		assertTrue(phone.menu().indexOf("音效:关") >= 0);
	}

	@Test
	public void exitSavesTheTopScoreThatTheNextLaunchShows() throws Exception {
		phone.startGame();
		phone.lightUp(LevelData.itemCells[0][0]);
		phone.command(phone.midlet.exitCommand);
		phone.frames(1);
		// The first frame after exit paints the top-left pixel white, and the second frame ends
		// the MIDlet.
		assertEquals(0xffffff, phone.pixel(0, 0));
		phone.frames(1);
		assertTrue(MIDletBridge.getCurrentMIDlet() != phone.midlet);
		// This restarts the MIDlet in the same emulator rather than a new one, so the saved record
		// is still there.
		Phone next = new Phone(new Runnable() {
			public void run() {
				((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
			}
		});
		assertEquals(1, next.canvas.topScore);
	}

	@Test
	public void eachLevelAddsGhostsOrLampsInAFiveLevelCycleAndTakesFiveSecondsDownToTwenty() throws Exception {
		phone.startGame();
		int[][] expected = {{99, 2, 2}, {94, 2, 4}, {89, 4, 4}, {84, 4, 6}, {79, 5, 7}, {74, 7, 7}};
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i][0], canvas.timeLeft);
			assertEquals(expected[i][1], canvas.ghostCount);
			assertEquals(expected[i][2], canvas.itemCount);
			assertEquals(LevelData.activeRooms[i % 5], canvas.activeRoom);
			canvas.nextLevel();
		}
		while (canvas.level < 17)
			canvas.nextLevel();
		// Five seconds less per level would give 99 - 16 * 5 = 19 at level 17, so 20 is a floor;
		// both counts stop at 10.
		assertEquals(20, canvas.timeLeft);
		assertEquals(10, canvas.ghostCount);
		assertEquals(10, canvas.itemCount);
	}

	@Test
	public void theScoreStoreHoldsNothingBeforeTheFirstSaveAndOneScoreAfter() {
		ScoreStore store = canvas.scoreStore;
		assertEquals(0, store.load());
		store.save(12, 1);
		// The first save adds the record and the second overwrites record 1, so load returns 7,
		// not 12.
		store.save(7, 1);
		assertEquals(7, store.load());
	}
}
