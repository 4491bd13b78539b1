import java.util.TimerTask;

/**
 <code>GameTickTask</code> is the <code>TimerTask</code> responsible for
 triggering canvas updates.
 **/
public class GameTickTask extends TimerTask {
        
	public GameView canvas;        
        
		/**
		 * Initializes a new instance of the <strong>GameTickTask</strong>
		 * class.
		 **/
		public GameTickTask (GameView canvas) {
			this.canvas = canvas;                        
		}
        
		// implementation of java.lang.Runnable.run()
		public void run () {                        
			// Runs on the timer thread, not the UI event thread, so tick can interleave with key
			// handlers.
			canvas.tick ();
		}
}
