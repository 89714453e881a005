import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * LightUp started by its host, MicroEmulator, headless, and played the way a player plays it:
 * menu commands, taps on the 240-wide screen, and frames painted by the test alone.
 */
class Phone {
	LightUp midlet;
	LightUpCanvas canvas;
	Image screen;

	/** The way the phone starts the MIDlet: a new emulator with an empty record store. */
	Phone() throws Exception {
		this(new Runnable() {
			public void run() {
				Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "LightUp"});
			}
		});
	}

	/** Runs host on a thread of its own, takes the LightUp that it started and paints up to the front page. */
	Phone(final Runnable host) throws Exception {
		final MIDlet[] started = new MIDlet[1];
		Thread thread = new Thread() {
			public void run() {
				host.run();
				started[0] = MIDletBridge.getCurrentMIDlet();
			}
		};
		thread.start();
		thread.join();
		midlet = (LightUp) started[0];
		canvas = midlet.gameCanvas;
		// The repaint already waiting comes within 400 ms; after it the test alone paints.
		canvas.gameLoop.interval = Integer.MAX_VALUE;
		Thread.sleep(600);
		settle();
		screen = Image.createImage(240, 270);
		while (canvas.state != 3)
			frames(1);
		settle();
	}

	void frames(int count) {
		for (int i = 0; i < count; i++)
			canvas.paint(screen.getGraphics());
	}

	void command(Command command) throws InterruptedException {
		midlet.commandAction(command, midlet.display.getCurrent());
		settle();
	}

	/** Waits until the emulator has shown what the MIDlet asked for, and painted it as often as it paints. */
	void settle() throws InterruptedException {
		final boolean[] done = new boolean[1];
		midlet.display.callSerially(new Runnable() {
			public void run() {
				synchronized (done) {
					done[0] = true;
					done.notify();
				}
			}
		});
		synchronized (done) {
			while (!done[0])
				done.wait();
		}
		canvas.serviceRepaints();
	}

	void tap(int x, int y) {
		canvas.pointerPressed(x, y);
		canvas.pointerReleased(x, y);
	}

	/** Plays from the front page to the first frame of level 1. */
	void startGame() throws InterruptedException {
		command(midlet.startCommand);
		while (canvas.state != 7)
			frames(1);
	}

	/** Holds the on-screen button of a direction (2 up, 8 down, 4 left, 6 right) for that many frames. */
	void walk(int direction, int count) {
		int x = direction == 2 ? 0 : direction == 8 ? 29 : direction == 4 ? 58 : 87;
		canvas.pointerPressed(x + 14, 224);
		frames(count);
		canvas.pointerReleased(x + 14, 224);
	}

	/** Walks the shortest way over cells the player can enter to a cell beside target, and taps target. */
	void lightUp(int target) {
		int[] from = new int[224];
		Arrays.fill(from, -1);
		int[] queue = new int[224];
		int head = 0, tail = 0;
		queue[tail++] = canvas.playerPos;
		from[canvas.playerPos] = canvas.playerPos;
		int end = -1;
		while (end < 0) {
			int cell = queue[head++];
			if (beside(cell, target))
				end = cell;
			for (int d = 0; d < 4; d++) {
				int next = cell + new int[] {-16, 16, -1, 1}[d];
				if (beside(cell, next) && (canvas.cells[next] == 0 || canvas.cells[next] == 6) && from[next] < 0) {
					from[next] = cell;
					queue[tail++] = next;
				}
			}
		}
		int[] path = new int[224];
		int length = 0;
		for (int cell = end; cell != canvas.playerPos; cell = from[cell])
			path[length++] = cell;
		while (length > 0) {
			int step = path[--length] - canvas.playerPos;
			walk(step == -16 ? 2 : step == 16 ? 8 : step == -1 ? 4 : 6, 1);
		}
		tap(target % 16 * 15 + 7, target / 16 * 15 + 7);
	}

	static boolean beside(int a, int b) {
		return b >= 0 && b < 224 && (Math.abs(a - b) == 16 || (Math.abs(a - b) == 1 && a / 16 == b / 16));
	}

	/** The labels of the commands that the canvas offers. */
	String menu() throws Exception {
		Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
		getCommands.setAccessible(true);
		Vector commands = (Vector) getCommands.invoke(canvas);
		String labels = "";
		for (int i = 0; i < commands.size(); i++)
			labels += " " + ((Command) commands.elementAt(i)).getLabel();
		return labels.trim();
	}

	/** The state of the music player, 0 (closed) while none plays. */
	int music() throws Exception {
		Field field = SoundPlayer.class.getDeclaredField("player");
		field.setAccessible(true);
		Player player = (Player) field.get(canvas.sound);
		return player == null ? 0 : player.getState();
	}

	int pixel(int x, int y) {
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}
}
