/*
 * Keeps the game's images, sprites and localized text tables in static fields that other classes
 * read directly. loadImages chooses what to load from GameCanvas.state: the logo in state 0, and
 * menu art in any state except 0, 7 and 8. States 7 and 8 get play art: touch controls, HUD
 * pieces, the mission's tileset, traffic, the player's car, the compass and, once reached, the
 * ending. Soft-key images load in every state. The imagesLoaded flag makes this a one-shot load
 * until releaseImages clears the references and the flag. Text files are picked by languageIndex,
 * which detectLocale and matchLocale can derive from the device locale, and loadText replaces
 * texts and textValues.
 */
package unnamed;

import com.renrolia.sherlockholmes.main.SherlockHolmesMidlet;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ResourceManager
{
    /**
     * Indexed by languageIndex in parallel with localeCodes, so the prefix and the code at one
     * index name the same language; e.g. index 1 pairs ENG- with en.
     */
    private static final String[] filePrefixes = {"ESP-", "ENG-", "BRA-", "BEN-", "ARA-"};
    /**
     * Language part of the microedition.locale property as cut by detectLocale, e.g. en from
     * en-US; null until a locale has been detected.
     */
    private static String localeLanguage;
    /**
     * -1 means no language chosen, and getFilePrefix and loadText then use the first prefix; any
     * other value indexes filePrefixes and localeCodes.
     */
    public static byte languageIndex = -1;
    
    /**
     * Two-letter codes that matchLocale compares with localeLanguage; their order must stay the
     * same as filePrefixes.
     */
    private static final String[] localeCodes = {"es", "en", "pt", "bn", "ar"};
    /**
     * Maps a list position to an index into localeCodes. languageIndex holds the code index found
     * there, both from the language menu and from matchLocale.
     */
    public static int[] languageOrder;
    
    /**
     * File id 0 selects menu; any other id selects mission followed by the id, as built in
     * loadText.
     */
    private static final String[] fileNames = {"menu", "mission"};
    
    /**
     * The last of the three base languages until GameCanvas fills languageOrder; from then on the
     * number of languages in it.
     */
    public static byte languageCount = 2;
    /**
     * One string per entry of the current text file, in file order; null after releaseTexts or
     * when the entry count could not be read.
     */
    public static String[] texts;
    
	public static boolean ready;
  
	public static Image logoImage;
	public static Image titleImage;
	public static Image frameLeftImage;
	public static Image frameRightImage;
	public static Image frameBottomImage;
	public static Image patternImage;
	public static Sprite arrowHorSprite;


	public static Image softNextImage;
	public static Image softExitImage;
	public static Image softBackImage;
	public static Image softMessageImage;
	public static Image softPauseImage;
	public static Image softOkImage;


	public static Image paperLeftImage;
	public static Image paperRightImage;
	public static Image markerOutLeftImage;
	public static Image markerOutRightImage;
	public static Image markerInLeftImage;
	public static Image markerInRightImage;

	public static Image agendaLeftImage;
	public static Image agendaBottomImage;
	public static Image agendaRightImage;

	public static Image softBaseImage;

	public static Image horBarImage;

	public static Image verBarImage;

	public static Image buttonNormalImage;
	public static Image buttonSelectedImage;

	public static Sprite arrowVerSprite;

	public static Image spareImage;
	public static Sprite fontSprite;
	public static Sprite fontSpriteAlt;

	public static Sprite cornerSprite;
	public static Sprite fontSpriteRef;

	public static Image endingImage;
	public static Sprite horBarSprite;
	public static Sprite playerSprite;
	public static Sprite citizenSprite;
	public static Sprite tilesetSprite;
	public static Sprite trafficSprite;
	public static Sprite trafficHorSprite;
	public static Sprite trafficVerSprite;
	public static Sprite trafficDiagSprite;
	public static Sprite carHorSprite;
	public static Sprite carVerSprite;
	public static Sprite carDiagSprite;
	public static Sprite carFrameSprite;
	public static Sprite spareSpriteA; //no hay referencia al grafico
	public static Sprite spareSpriteB; //no hay referencia al grafico
	public static Sprite spareSpriteC; //no hay referencia al grafico
	public static Sprite spareSpriteD; //no hay referencia al grafico
	public static Sprite compassSprite;
	public static Sprite brakeSprite;
	public static Sprite  gasSprite;
	public static Sprite  turnSprite;

	public static Image joystickPadImage;
	public static Image joystickBorderImage;

	public static Image playerImage;
	/**
	 * Stays -1 until a tileset sprite is built in loadImages; then it holds the frame height, and
	 * tileHalfHeight holds half of it rounded down by the shift.
	 */
	public static int tileHeight = -1;
	public static int tileHalfHeight = -1;
	
	private static Image carDiagImage;
	private static Image carHorImage;
	private static Image carVerImage;

	private static Image trafficDiagImage;
	private static Image trafficHorImage;
	private static Image trafficVerImage;

	private static Image compassImage;


	private static Image  gasImage;
	private static Image  brakeImage;
	private static Image  turnImage;
	

	
	private static Image shadeImage; 

	private static Image  arrowHorImage;
	private static Image  arrowVerImage;

	private static Image fontImage;
	private static Image horBarImageAlt;
	private static Image fontImageAlt;
	private static Image fontImageRef;
	private static Image cornerImage;


	
	private static Image citizenImage;
	private static Image tilesetImage;

	/**
	 * Width of one of the eight compass frames, used to right-align the compass so its right edge
	 * sits at x 122.
	 */
	private static int compassCellWidth;

  
	
	/**
	 * Set at the end of every loadImages pass, even one in which loads failed, and cleared only by
	 * releaseImages.
	 */
	public static boolean imagesLoaded;
	
  	/**
  	 * Number read before each text line of a mission file, at the same index as its text; stays
  	 * null for the menu file.
  	 */
  	private static int[] textValues;
        
        static
        {
            imagesLoaded = false;
        }
    
        public static void loadImages()
        {
			// Once a pass has run, later calls do nothing, so images for a new state load only
			// after releaseImages has cleared the flag.
			if (!imagesLoaded)
			{
				// These GameCanvas fields are set only when a pass actually runs, before any image
				// is loaded.
				GameCanvas.cycles_needed = 1;
				GameCanvas.next_cycle_time = System.currentTimeMillis();
				
		// Each try block stops at its first failing load, leaving the rest of that block null. The
		// other blocks still run and the flag is still set, so nothing is retried before
		// releaseImages.
		try
                {
                    // The logo is loaded only while the state is 0.
                    if (GameCanvas.state == 0)
                    {   
                        if (logoImage == null) { logoImage = Image.createImage("/renrolia.png"); }
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                
                try
                {    
                    // Menu art is loaded in every state except 0 and the play states 7 and 8.
                    if (GameCanvas.state != 0 && GameCanvas.state != 7 && GameCanvas.state != 8)
                    {   
                        if (titleImage == null) { titleImage = Image.createImage("/sherlock_title.png"); }                       
                        if (frameLeftImage == null) { frameLeftImage = Image.createImage("/frame_left.png"); }
                        if (frameRightImage == null) { frameRightImage = Image.createImage("/frame_right.png"); }
                        if (frameBottomImage == null) { frameBottomImage = Image.createImage("/frame_bottom.png"); }
                        if (patternImage == null) { patternImage = Image.createImage("/pattern.png"); }
                        if (shadeImage == null) { shadeImage = Image.createImage("/shade.png"); }
                        if (buttonNormalImage == null) { buttonNormalImage = Image.createImage("/button-nor.png"); }
                        if (buttonSelectedImage == null) { buttonSelectedImage = Image.createImage("/button-sel.png"); }
                        if (arrowHorImage == null) { arrowHorImage = Image.createImage("/arrow-hor.png"); }
                        // The arrow sheets are split into frames: four side by side for the
                        // horizontal arrow, and two stacked for the vertical one.
                        if (arrowHorSprite == null) { arrowHorSprite = new Sprite(arrowHorImage, (arrowHorImage.getWidth() >> 2), arrowHorImage.getHeight()); }
                        if (arrowVerImage == null) { arrowVerImage = Image.createImage("/arrow-ver.png"); }
                        if (arrowVerSprite == null) { arrowVerSprite = new Sprite(arrowVerImage, arrowVerImage.getWidth(), (arrowVerImage.getHeight() >> 1)); }
                        if (horBarImage == null) { horBarImage = Image.createImage("/hor-bar.png");} 
                        if (verBarImage == null) { verBarImage = Image.createImage("/ver-bar.png"); }

                        // The font is loaded again on every menu pass, without a null check.
                        // fontImageRef and fontImage end up as one image, and fontSprite and
                        // fontSpriteAlt as one sprite cut into 56 glyph frames of equal width.
                        fontImageRef = fontImage = Image.createImage("/font.png");
                        fontSprite = fontSpriteAlt = new Sprite(fontImage, (fontImage.getWidth() / 56), fontImage.getHeight());

                        if (cornerImage == null) { cornerImage = Image.createImage("/corner.png"); }
                        // The corner sheet is split into a 2 by 2 grid of frames.
                        if (cornerSprite == null) { cornerSprite = new Sprite(cornerImage, (cornerImage.getWidth() >> 1), (cornerImage.getHeight() >> 1)); }                        
                    }
                }  
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            
                try
                {
                    // Play art is loaded only in states 7 and 8.
                    if (GameCanvas.state == 7 || GameCanvas.state == 8)
                    {
                        // Touch-control images are loaded only when the joystick is enabled;
                        // otherwise these fields stay null.
                        if (InputHandler.joystickEnabled)
                        {
                            if (brakeImage == null) { brakeImage = Image.createImage("/brake.png"); }
                            if (brakeSprite == null) { brakeSprite = new Sprite(brakeImage, (brakeImage.getWidth() >> 1), brakeImage.getHeight()); }
                            if (gasImage == null) { gasImage = Image.createImage("/gas.png"); }
                            if (gasSprite == null) { gasSprite = new Sprite(gasImage, (gasImage.getWidth() >> 1), gasImage.getHeight()); }
                            if (turnImage == null) { turnImage = Image.createImage("/turn.png"); }
                            if (turnSprite == null) { turnSprite = new Sprite(turnImage, turnImage.getWidth() / 4, turnImage.getHeight()); }                           
                            if (joystickBorderImage == null) { joystickBorderImage = Image.createImage("/joystick-border.png"); }
                            if (joystickPadImage == null) { joystickPadImage = Image.createImage("/joystick-pad.png"); }
                        }   
                        
                        // Reads the same file as horBarImage into a separate Image, split into two
                        // stacked frames.
                        if (horBarImageAlt == null) { horBarImageAlt = Image.createImage("/hor-bar.png"); }
                        if (horBarSprite == null) { horBarSprite = new Sprite(horBarImageAlt, horBarImageAlt.getWidth(), (horBarImageAlt.getHeight() >> 1)); }

                        if (paperLeftImage == null) { paperLeftImage = Image.createImage("/paper_left.png"); }
                        if (paperRightImage == null) { paperRightImage = Image.createImage("/paper_right.png"); }
                        if (markerOutLeftImage == null) { markerOutLeftImage = Image.createImage("/marker_out_left.png"); }
                        if (markerOutRightImage == null) { markerOutRightImage = Image.createImage("/marker_out_right.png"); }
                        if (markerInLeftImage == null) { markerInLeftImage = Image.createImage("/marker_in_left.png"); }
                        if (markerInRightImage == null) { markerInRightImage = Image.createImage("/marker_in_right.png"); }
                        if (agendaLeftImage == null) { agendaLeftImage = Image.createImage("/agenda_left.png"); }
                        if (agendaBottomImage == null) { agendaBottomImage = Image.createImage("/agenda_bottom.png"); }
                        if (agendaRightImage == null) { agendaRightImage = Image.createImage("/agenda_right.png"); }

                        // If a menu pass already loaded the font, these checks reuse it. The Alt
                        // and Ref fields then become aliases of fontImage and fontSpriteAlt rather
                        // than new objects.
                        if (fontImage == null) { fontImage = Image.createImage("/font.png"); }
                        if (fontSpriteAlt == null) { fontSpriteAlt = new Sprite(fontImage, (fontImage.getWidth() / 56), fontImage.getHeight()); }
                        if (fontImageAlt == null) { fontImageAlt = fontImage; }
                        if (fontSpriteRef == null) { fontSpriteRef = fontSpriteAlt; }
                        if (playerImage == null) { playerImage = Image.createImage("/player.png"); }
                        // The player and citizen sheets are each cut into 25 frames side by side.
                        if (playerSprite == null) { playerSprite = new Sprite(playerImage, (playerImage.getWidth() / 25), playerImage.getHeight()); }
                        if (citizenImage == null) { citizenImage = Image.createImage("/citizen.png"); }
                        if (citizenSprite == null) { citizenSprite = new Sprite(citizenImage, (citizenImage.getWidth() / 25), citizenImage.getHeight()); }
                        
                        // The tileset follows GameProgress.getTilesetId for the current mission.
                        // Ids 1 and 2 cut the sheet into an 8 by 13 grid and id 3 into 9 by 4. For
                        // example, a 256 by 416 sheet under id 1 gives 32 by 32 frames, so
                        // tileHeight is 32 and tileHalfHeight is 16.
                        switch(GameProgress.getTilesetId(GameProgress.missionIndex))
                        {
                            case 1:
                                // Because tilesetImage is checked for null, another mission's
                                // tileset is loaded only after releaseImages has cleared this one.
                                if (tilesetImage == null) { tilesetImage = Image.createImage("/tileset1.png"); }
                                if (tilesetSprite == null) { tilesetSprite = new Sprite(tilesetImage, (tilesetImage.getWidth() / 8), (tilesetImage.getHeight() / 13)); }
                                if (tilesetSprite != null){
                                    tileHeight = tilesetSprite.getHeight();
                                    tileHalfHeight = (tileHeight >> 1);
                                }
                            break;
                            
                            case 2:
                                if (tilesetImage == null) { tilesetImage = Image.createImage("/tileset2.png"); }
                                if (tilesetSprite == null) { tilesetSprite = new Sprite(tilesetImage, (tilesetImage.getWidth() / 8), (tilesetImage.getHeight() / 13)); }
                                if (tilesetSprite != null){
                                    tileHeight = tilesetSprite.getHeight();
                                    tileHalfHeight = (tileHeight >> 1);
                                }
                            break;
                    
                            case 3:
                                if (tilesetImage == null) { tilesetImage = Image.createImage("/tileset3.png"); }
                                if (tilesetSprite == null) { tilesetSprite = new Sprite(tilesetImage, (tilesetImage.getWidth() / 9), (tilesetImage.getHeight() / 4)); }
                                if (tilesetSprite != null){
                                    tileHeight = tilesetSprite.getHeight();
                                    tileHalfHeight = (tileHeight >> 1);
                                }
                            break;
                            
                            // Any other id only prints a stack trace; the tileset fields and
                            // tileHeight keep their previous values and loading continues with
                            // traffic.
                            default:
                                try {
                                    throw new Exception("Trying to load an unexisting tileset.");
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                        }
                        
                        // Traffic:
                        if (trafficDiagImage == null) { trafficDiagImage = Image.createImage("/traffic-diag.png"); }
                        if (trafficHorImage == null) { trafficHorImage = Image.createImage("/traffic-hor.png"); }
                        if (trafficVerImage == null) { trafficVerImage = Image.createImage("/traffic-ver.png"); }
                        // Diagonal sheets hold four frames and horizontal and vertical sheets six,
                        // all side by side.
                        if (trafficDiagSprite == null) { trafficDiagSprite = new Sprite(trafficDiagImage, (trafficDiagImage.getWidth() >> 2), trafficDiagImage.getHeight()); }
                        if (trafficHorSprite == null) { trafficHorSprite = new Sprite(trafficHorImage, (trafficHorImage.getWidth() / 6), trafficHorImage.getHeight()); }
                        if (trafficVerSprite == null) { trafficVerSprite = new Sprite(trafficVerImage, (trafficVerImage.getWidth() / 6), trafficVerImage.getHeight()); }
                        // trafficSprite starts out as the horizontal traffic sprite.
                        if (trafficHorSprite != null) {trafficSprite = trafficHorSprite;}
                        
                        // Car
                        if (carDiagImage == null) { carDiagImage = Image.createImage("/carplayer-diag.png"); }
                        if (carHorImage == null) { carHorImage = Image.createImage("/carplayer-hor.png"); }
                        if (carVerImage == null) { carVerImage = Image.createImage("/carplayer-ver.png"); }
                        if (carDiagSprite == null) { carDiagSprite = new Sprite(carDiagImage, (carDiagImage.getWidth() >> 2), carDiagImage.getHeight()); }
                        if (carHorSprite == null) { carHorSprite = new Sprite(carHorImage, (carHorImage.getWidth() / 6), carHorImage.getHeight()); }
                        if (carVerSprite == null) { carVerSprite = new Sprite(carVerImage, (carVerImage.getWidth() / 6), carVerImage.getHeight()); }
                        // carFrameSprite starts out as the horizontal car sprite showing frame 3,
                        // the fourth of its six.
                        if (carHorSprite != null) {carFrameSprite =carHorSprite;} 
                        if (carFrameSprite != null) {carFrameSprite.setFrame(3);}
                        
                       
                        // Compass
                        if(compassImage == null) { compassImage = Image.createImage("/compas.png"); }
                        if (compassSprite == null)
                        {
							// Positioned once, when created: with a 128-pixel-wide sheet each
							// frame is 16 wide, so x is 122-16=106 and y is 6.
							compassSprite = new Sprite(compassImage, (compassImage.getWidth() / 8), compassImage.getHeight());
                            if (compassSprite != null) 
							{
                                compassCellWidth = (compassImage.getWidth() / 8);
                                compassSprite.setPosition(122 - compassCellWidth, 6);
							}
                        }

		
						// The ending image loads only once GameProgress reports the ending as
						// reached. If that happens later, the image loads on the next pass after
						// releaseImages.
						if (GameProgress.isEndingReached())
						{
							if (endingImage == null) { endingImage = Image.createImage("/ending.png"); }
						}
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                

			
				try
                {
                    // Soft-key images load in every state, outside the state checks above.
                    if (softNextImage == null) { softNextImage = Image.createImage("/soft_next.png"); }
                    if (softExitImage == null) { softExitImage = Image.createImage("/soft_exit.png"); }
                    if (softBackImage == null) { softBackImage = Image.createImage("/soft_back.png"); }
                    if (softMessageImage == null) { softMessageImage = Image.createImage("/soft_message.png"); }
                    if (softPauseImage == null) { softPauseImage = Image.createImage("/soft_pause.png"); }
                    if (softOkImage == null) { softOkImage = Image.createImage("/soft_ok.png"); }
                    
                    if (softBaseImage == null)  { softBaseImage= Image.createImage("/soft_base.png"); } 
                    
                    
                }
                catch (Exception ex) 
                {
                    ex.printStackTrace();
                }
			
			
                imagesLoaded = true;
            }
        }
        
        /**
         * Loads a fresh portrait on every call, with no caching. Avatar ids 2-5, 9-11, 12-13,
         * 14-17 and 21-23 share one file per group, and any other id or a failed load returns
         * null.
         */
        public static Image getCharacterImage(int avatarId)
        {
            Image characterImage = null;
            
            try
            {
                switch(avatarId)
                {
                    case 2:         //player
                    case 3:         //sherlocksuperior
                    case 4:         //sherlocksuperiormirror
                    case 5:         //sherlockdisguise
                        characterImage = Image.createImage("/Sherlock_nor.png");
                    break;
                    
                    case 9:         //moriarty
                    case 10:        //moriartystreet
                    case 11:        //moriartydisguise
                        characterImage = Image.createImage("/Moriarty_nor.png");
                    break;
                        
                    case 12:        //irene
                    case 13:        //ireneresting
                    characterImage = Image.createImage("/Irene_nor.png");
                    break;
                    
                    case 14:        //lestrade
                    case 15:        //lestradedisguisestreet
                    case 16:        //lestradedisguise
                    case 17:        //lestradecar
                        characterImage = Image.createImage("/Lestrade_nor.png");
                    break;
                    
                    case 21:        //watson
                    case 22:        //watsonstreet
                    case 23:        //watsoninner
                        characterImage = Image.createImage("/Watson_nor.png");
                    break;
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            
            return characterImage;
        }
        
        
        /**
         * Maps the same avatar id groups as getCharacterImage to name-label images. It also loads
         * on every call and returns null for other ids or on failure.
         */
        public static Image getLabelImage(int avatarId)
        {
            Image labelImage = null;
            
            try
            {
                switch(avatarId)
                {
                    case 2:         //player
                    case 3:         //sherlocksuperior
                    case 4:         //sherlocksuperiormirror
                    case 5:         //sherlockdisguise
                        labelImage = Image.createImage("/Label_Sherlock.png");
                    break;
                    
                    case 9:         //moriarty
                    case 10:        //moriartystreet
                    case 11:        //moriartydisguise
                        labelImage = Image.createImage("/Label_Moriarty.png");
                    break;
                        
                    case 12:        //irene
                    case 13:        //ireneresting
                        labelImage = Image.createImage("/Label_Irene.png");
                    break;
                    
                    case 14:        //lestrade
                    case 15:        //lestradedisguisestreet
                    case 16:        //lestradedisguise
                    case 17:        //lestradecar
                        labelImage = Image.createImage("/Label_Lestrade.png");
                    break;
                    
                    case 21:        //watson
                    case 22:        //watsonstreet
                    case 23:        //watsoninner
                        labelImage = Image.createImage("/Label_Watson.png");
                    break;
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            
            return labelImage;
        }
        
        
        
	/**
	 * Libera recursos de las imagenes.
	 */
	public static void releaseImages()
	{
		// Sprites are cleared along with the images they were cut from. patternImage, shadeImage,
		// softNextImage, softOkImage and fontImageAlt are not cleared, so the next loadImages
		// keeps those objects, and tileHeight and tileHalfHeight keep their values.
		turnSprite = null;
		gasSprite = null;
		brakeSprite = null;
		arrowVerSprite = null;
		arrowHorSprite = null;
		horBarSprite = null;
		compassSprite = null;
		spareSpriteC = null;
		spareSpriteB = null;
		spareSpriteA = null;
		spareSpriteD = null;
		carFrameSprite = null;
		carVerSprite = null;
		carHorSprite = null;
		carDiagSprite = null;
		trafficSprite = null;
		trafficVerSprite = null;
		trafficHorSprite = null;
		trafficDiagSprite = null;
		tilesetSprite = null;
		citizenSprite = null;
		playerSprite = null;
		fontSprite = null;
		fontSpriteAlt = null;
		cornerSprite = null;
		fontSpriteRef = null;
		softBaseImage = null;
		frameBottomImage = null;
		frameRightImage = null;
		frameLeftImage = null;
		titleImage = null;
		softExitImage = null;
		spareImage = null;
		fontImageRef = null;
		fontImage = null;
		joystickPadImage = null;
		joystickBorderImage = null;
		turnImage = null;
		gasImage = null;
		brakeImage = null;
		arrowVerImage = null;
		softBackImage = null;
		arrowHorImage = null;
                buttonNormalImage = null;
		softPauseImage = null;
		softMessageImage = null;
		endingImage = null;
		compassImage = null;
		 carVerImage = null;
		 carHorImage = null;
		 carDiagImage = null;
		 trafficVerImage = null;
		 trafficHorImage = null;
		 trafficDiagImage = null;
		verBarImage = null;
		 tilesetImage = null;
		 citizenImage = null;
		 playerImage = null;
		 cornerImage = null;
		horBarImageAlt = null;
		horBarImage = null;
		agendaRightImage = null;
		 agendaBottomImage = null;
		agendaLeftImage = null;
		 markerInRightImage = null;
		 markerInLeftImage = null;
		 markerOutRightImage = null;
  		 markerOutLeftImage = null;
		 paperRightImage = null;
		 paperLeftImage = null;
                buttonSelectedImage = null;
               logoImage = null;
                // Clearing the flag lets the next loadImages call load the set for whatever state
                // is current at that time.
                imagesLoaded = false;
		
		// resetSelection runs after every release except in state 3.
		if (GameCanvas.state != 3)
		{  
                    GameCanvas.resetSelection();
		}
                
                // System.gc only asks the VM to collect; the nulled images become collectable once
                // no other reference holds them.
                System.gc();
		
	}
		
	public static void releaseTexts()
	{
		// Both tables are dropped so loadText starts fresh; texts stays null until the next count
		// line is read.
		texts = null;
		textValues = null; 
		
		// Fuerza la liberacion de memoria
		System.gc();
	}
        
        public static void resetLanguage()
        {
            // Index 0 selects the first entry of filePrefixes and localeCodes.
            languageIndex = 0;
        }

        public static String getFilePrefix()
        {
            // -1 falls back to the first prefix, the same choice loadText makes.
            return filePrefixes[languageIndex == -1 ? 0 : languageIndex];
        }
            
	/**
	 * Reads a UTF-8 file named from the language prefix and the file id; e.g. languageIndex 1 and
	 * fileId 3 give /ENG-mission3.txt. The first line holds the entry count N. The menu file then
	 * has N text lines, and a mission file has N pairs of a number line followed by a text line.
	 */
	public static void loadText(int fileId)
	{
		InputStream is;
		Reader reader = null;
		
		// Earlier tables are dropped first, so a failed load leaves texts null or partly filled
		// rather than holding the previous file.
		if (texts != null)
		{
			releaseTexts();
		}
		
		if (languageIndex == -1)
                {
                    is = SherlockHolmesMidlet.ms_vMIDlet.getClass().getResourceAsStream("/" + filePrefixes[0] + (fileId == 0 ? fileNames[0] : (fileNames[1] + fileId)) + ".txt");
                }
		else
                {
                    is = SherlockHolmesMidlet.ms_vMIDlet.getClass().getResourceAsStream("/" + filePrefixes[languageIndex] + (fileId == 0 ? fileNames[0] : (fileNames[1] + fileId)) + ".txt");
                }
									
		try
		{
			reader = new InputStreamReader(is, "UTF-8");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

                try
                {
                    // If the count line cannot be parsed, texts stays null and no entries are
                    // read.
                    int lineLength = Integer.parseInt(GameProgress.readLine(reader));

                    texts = new String[lineLength];

                    if (fileId != 0)
                    {
                        textValues = new int[lineLength];
                    }
                }               
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }

		if (texts != null)
		{
			try
                        {
                            // A failure partway through leaves the remaining entries null.
                            for (int i = 0; i < texts.length; i++)
                            {
                                if (fileId != 0)
                                {
                                    textValues[i] = Integer.parseInt(GameProgress.readLine(reader));
                                }
                                texts[i] = GameProgress.readLine(reader);
                            }

                            reader.close();
                            is.close();
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }  
		}
    }

	public static void detectLocale()
	{
            // The property may be absent, in which case localeLanguage keeps its previous value.
            String locale = System.getProperty("microedition.locale");

            if (locale != null)
            {
                // The region after a '-' or '_' is dropped, e.g. pt_BR becomes pt and en-US
                // becomes en, while a bare code such as es is kept whole.
                int codeStart = locale.indexOf('-');
                
                if (codeStart == -1)
                {
                    codeStart = locale.indexOf('_');
                }
                
                if (codeStart != -1)
                {
                    localeLanguage = locale.substring(0, codeStart);
                }
                else
                {
                    localeLanguage = locale;
                }
            }
	}
	
	/**
	 * Sets languageIndex to the code index of the first match in languageOrder, or -1 when nothing
	 * matches or no locale is known. languageOrder must be set before a non-empty locale is matched.
	 */
	public static void matchLocale()
	{
            languageIndex = -1;
            
            if (localeLanguage != null && !localeLanguage.equals(""))
            {
                // Example: with locale pt and languageOrder {1, 0, 2}, the loop matches at i = 2
                // because localeCodes[2] is pt, so languageIndex becomes 2. When several positions
                // hold the same code, the first one wins.
                for (int i = 0; i < languageOrder.length; i++)
                {
                    if (localeLanguage.equals(localeCodes[languageOrder[i]]))
                    {
                        languageIndex = (byte) languageOrder[i];
                        
                        break;
                    }
                }
            }
	}
        
        public static boolean isComplexScript()
        {
            // True only for indexes 3 and 4, whose locale codes are bn and ar; -1 and every other
            // index give false.
            return (languageIndex == 4 || languageIndex == 3);
        }
        
	
}
