/*
 * Sleeps for interval milliseconds, then repaints the canvas's top-left 240 by 240 pixels,
 * skipping both steps while paused.
 */
import javax.microedition.lcdui.Canvas;

public class RepaintThread implements Runnable {
	Canvas canvas;
	boolean paused = false;
	int interval = 400;
	public RepaintThread(Canvas canvas) {
		this.canvas = canvas;
	}
	public void run() {
		while (true) {
			if (paused) {
				continue;
			}	
			try {
				Thread.sleep(interval);
			}
			catch (Exception e) {
			}
			
			canvas.repaint(0, 0, 240, 240);

		}		
	}
}
