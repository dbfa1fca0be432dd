package Factory;

import app.core.AckSender;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class FactoryMIDlet extends MIDlet
{
    private GameCanvas canvas;

	public FactoryMIDlet()
	{
		this.canvas = null;
		// The canvas is built here, before startApp, so pauseApp and destroyApp may still run
		// their null checks if construction fails.
		this.canvas = new GameCanvas( this );
	}


    /** Start or resume MIDlet. */
    protected void startApp() throws MIDletStateChangeException
    {
		// Launch the ack sender and wait until it has a result...
		AckSender acker = new AckSender();   
		// Only a launch result of 0 makes startApp spin until an ack result exists, so the game
		// screen appears only after that.
		if( acker.launch( this ) == 0 )
			while( acker.getAckResult( this ) == null ){}
		// ... don't care about the actual result

		// Show the game screen and go
		if( canvas != null )
		{
		    Display.getDisplay( this ).setCurrent( canvas );
			canvas.startLoop();
		}
    }


    /** Pause MIDlet operations. */
    protected void pauseApp()
    {
		if( canvas != null )
			canvas.stopLoop();
    }


    /** Terminate MIDlet operations. */
    protected void destroyApp( boolean unconditional )
    {
		if( canvas != null )
			canvas.stopLoop();
    }


    /** Start game operations. */
    void startGame()
    {
		if( canvas != null )
			canvas.startNewGame();
    }


    /** Quit game: destroy the MIDlet and notify the system. */
    void quit()
    {
		// The loop is stopped before the system is told the MIDlet is finished.
		destroyApp( false );
		notifyDestroyed();
    }
}
