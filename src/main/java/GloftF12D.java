/*
 * Starts the game from the constructor, which makes the race canvas the current display and runs
 * it on a new thread; startApp and pauseApp do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftF12D extends MIDlet { 
 
	
	public static GloftF12D midlet;
	public static RaceCanvas gameCanvas = null;	
	public static Display   display    = null;
	
	public GloftF12D() 
    {      
		// Static handles let other code reach the MIDlet and canvas.
		midlet = this;		
		gameCanvas = new RaceCanvas();
        display = Display.getDisplay(this);
        display.setCurrent(gameCanvas);		
        Thread t = new Thread(gameCanvas);
        t.start();
    }

    public final void startApp() {  
    }
    public final void pauseApp() { }
    public final void destroyApp(boolean unconditional) { 
        // Hides the canvas before notifyDestroyed ends the MIDlet.
        gameCanvas.hideDisplay();  
        notifyDestroyed();
    }
	 
}
