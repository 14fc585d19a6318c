/*
 * Serves as the MIDlet lifecycle entry point and publishes the game's shared objects through
 * public static fields. The first startApp builds the GameCanvas, shows it and runs it on its own
 * low-priority thread. It also starts a SoundManager thread and creates the input handler and
 * resource manager. Later startApp calls only resume the canvas through showNotify. pauseApp
 * passes the pause to the canvas through hideNotify, and destroyApp ends the MIDlet through exit.
 */
package com.renrolia.sherlockholmes.main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.AppInfo;
import unnamed.GameCanvas;
import unnamed.InputHandler;
import unnamed.SoundManager;
import unnamed.ResourceManager;

public class SherlockHolmesMidlet extends MIDlet
{  
    public static MIDlet ms_vMIDlet;

	/**
	 * False until the first startApp finishes its setup, so a resume after pauseApp skips object
	 * creation and only calls showNotify.
	 */
	public static boolean ms_bStarted;
        
	public static GameCanvas ms_vMain;
	public static Display ms_vDisplay;
        
    public static Thread ms_vThread;
    public static Thread ms_vSoundThread;
    public static Thread ms_vHiperthread;
    
    public static InputHandler ms_vInput;
    
    public static ResourceManager ms_vResMan;  
    
    public static SoundManager ms_vPlayer = null;
    public static boolean playMusicMyself = false;
    
    public static boolean executeThreadRun = true;
         
    public SherlockHolmesMidlet() 
    {
        
    }
    
    /**
     * Inicia el Midlet, comprobando su estado, inicializando el Canvas y mandandolo mostrar.
     */
	public void startApp() 
	{
		if( !ms_bStarted )
		{
			// Stored before anything else because ResourceManager.loadText opens resource streams
			// through this static reference.
			ms_vMIDlet = this;

			ms_vMain = new GameCanvas();

			ms_vDisplay = Display.getDisplay( ms_vMIDlet );
			ms_vDisplay.setCurrent( ms_vMain );

			ms_vThread = new Thread( ms_vMain );
			ms_vThread.start();
                        
                        // The priority is lowered only after start, so the thread may begin
                        // running at the creating thread's priority, which a new Java thread
                        // inherits.
                        ms_vThread.setPriority( Thread.MIN_PRIORITY );
                                                
                        if (ms_vPlayer == null)
                        {
                            ms_vPlayer = new SoundManager();
                        }
                        
                        if (ms_vSoundThread == null)
                        {
                            ms_vSoundThread = new Thread(ms_vPlayer);
                        }
                        
                        if (ms_vSoundThread != null)
                        {
                            ms_vSoundThread.start();
                        }

                        if (ms_vSoundThread != null)
                        {
                            ms_vSoundThread.setPriority(Thread.MIN_PRIORITY);
                        }

			ms_vInput = new InputHandler();
                        
                        InputHandler.init();
                        
                        ms_vResMan = new ResourceManager();
                        
                        // getAppProperty returns null when the MIDlet-Version attribute is in
                        // neither the descriptor nor the manifest.
                        AppInfo.version = ms_vMIDlet.getAppProperty( "MIDlet-Version" );
			
			ms_bStarted = true;
		}
		else
		{
                    ms_vMain.showNotify();                    
		}

		
	}
    
    /**
     * Pausa el Midlet.
     */
	public void pauseApp() 
	{
                ms_vMain.hideNotify();
	}
    
    /**
     * Destruye el Midlet.
     * @param unconditional Un valor booleano que indica si la destruccion es incondicional.
     */
	public void destroyApp( boolean unconditional ) 
	{
		// The unconditional flag is ignored and no MIDletStateChangeException is thrown, so
		// destruction always goes ahead.
		exit();
	}
	
	public void exit() 
	{
                System.gc();
                notifyDestroyed();
	}
}
