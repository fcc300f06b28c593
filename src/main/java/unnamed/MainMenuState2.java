/*
 * Runs the main menu. On each entry it makes sure the menu resource pool is loaded, rebuilds a
 * five- or six-button menu, fetches the background and button sprites, and starts menu music if
 * none is current. Button presses from the MenuScreen come back through onButtonPressed, which
 * matches the stored item indices and switches to the named state. update wobbles the selected
 * entry sideways, and handleKey resets that offset before passing keys on. The static canContinue
 * and returnedFromGame decide whether the continue entry exists and where play and continue lead.
 */
package unnamed;

import application.WagonsMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenuState2 extends BaseScreen implements MenuListener, ResourceLoadListener
{
	private MenuScreen menuLayer;

	
	private Image backgroundImage;

	private AnimatedSprite2 buttonSprites;

	private int continueIndex;

	private int playIndex;

	private int highScoresIndex;

	private int optionsIndex;

	private int creditsIndex;

	private int helpIndex;

	private int moreGamesIndex = -1;

	public static boolean returnedFromGame = false;

	public static boolean canContinue;

	private int animationAngle;

	public MainMenuState2( final String name, final GameContext stateManager )
  {
		super( name, stateManager );
	
		// A saved game needs both the Game and LastLevel records; firstGameRun is true only when
		// no Game record exists.
		canContinue = RecordStorage.exists( "Game" ) && RecordStorage.exists( "LastLevel" );		
		WagonsMIDlet.firstGameRun = !RecordStorage.exists( "Game" );
	}

	public boolean enter( final Object param )
  {
		// Clear latched key states
		stateManager.getKeyStates();
        
		if( WagonsMIDlet.menuResourcesPoolID == -1 )
    {
			// Passes this as the listener. onResourcesLoadingProgress stores the pool ID that the
			// getResource calls below use, and once an ID is stored the -1 test skips the load.
			ResourceManager.getInstance().loadPoolAndJoin( this, "/ResMenu.txt" );
		}

		//
		//	The parameter tells whether we came back from a game
		//
		if( param != null )
    {
			// The parameter must be a Boolean if given; a null parameter keeps the previous
			// returnedFromGame.
			returnedFromGame = ( ( Boolean ) param ).booleanValue();
		}

		//
		//	Create the menu
		//
		createMenu();

		backgroundImage = ( Image )	ResourceManager.getInstance().getResource( "MENU_BACKGROUND",
				WagonsMIDlet.menuResourcesPoolID );
		buttonSprites = ( AnimatedSprite2 )ResourceManager.getInstance().getResource( "SPRITE_BUTTONS",
				WagonsMIDlet.immediateResourcesPoolID );

		if( !WagonsMIDlet.soundEnabled )
    {
			//
			//	Make sure nothing plays while the sound is disabled
			//
			if( MusicPlayer.isPlaying() != 0 )
				MusicPlayer.closeAll();
		}
		
		// Music that is already current is not restarted.
		if( MusicPlayer.getCurrentTrack() == null )
    {
			WagonsMIDlet.playMenuMusic();
		}

		animationAngle = 0;

		return true;
	}

	public void exit()
  {

		// enter rebuilds the menu every time, because the continue entry depends on the flags at
		// that moment.
		menuLayer = null;
		backgroundImage = null;
		buttonSprites = null;
	}

	public void paint( final Graphics g )
  {
		//
		//	Paint background image
		//
		if( backgroundImage != null )
    {
			g.drawImage( backgroundImage, 0, 0, Graphics.TOP |
					Graphics.LEFT );
		}

		if( buttonSprites != null )
    {
			// Frames 6 and 5 are the soft-key labels, bottom-aligned to y 218 at the left and
			// right edges.
			buttonSprites.drawFrameAt(g, 1, 218 - buttonSprites.frameHeight, 6);
			buttonSprites.drawFrameAt(g, 176 - buttonSprites.frameWidth - 1, 218 - buttonSprites.frameHeight, 5);
		}
		
        menuLayer.paint(g);
	}

	public void update( final int timeDelta )
  {

		TextRenderer tRenderer = TextRenderer.getInstance();    

		//
		// wobble the selected item
		//
		// Multiplication binds before the shift, so this is (3 * cos) >> 8. The angle is in
		// degrees, kept in 0..359 below.
		menuLayer.getItem( menuLayer.selectedItem ).layout
		(
		 		3 * TrigTable.cos( animationAngle ) >> Constants.FIXED_SHIFT,
		 		0,
		 		tRenderer
		 		);
		//
		// update animation angle
		//
		animationAngle += timeDelta / 3;
		// animationAngle grows by timeDelta / 3, so a delta of 50 adds 16 degrees.
		animationAngle %= 360;
	}

	public void handleKey( final int key )
  {

		if ( key == -7 )
    {
			stateManager.changeState( "StateExitGame" );
			return;
		}
		int realKey = key;
		// The soft key works as select
		if ( realKey == -6 )
      realKey = -5;

		//
		// Reset the selected item's offset
		//
		// Clear the wobble first, so the entry losing the selection does not keep a shifted
		// offset.
		menuLayer.getItem( menuLayer.selectedItem ).layout
		(
		 		0,
		 		0,
		 		TextRenderer.getInstance()
		 		);
		menuLayer.handleKey( realKey );
	}

	public void onButtonPressed( final int itemID )
  {

		if( itemID == creditsIndex )
    { 
			stateManager.changeState("StateCredits"); //show credits
		}
		else if( itemID == playIndex ) //go to the level selection menu
    {
			// Play leads to StateRestart when a game has been returned from or saved and no replay
			// is active; otherwise it leads to level selection.
			if ( ( returnedFromGame == true || canContinue ) && !GameplayState.replayActive )
      {
				stateManager.changeState("StateRestart");
			}
			else
      {
				stateManager.changeState("StateSelectLevel");
			}
		}
		else if(itemID == highScoresIndex)
    {
			stateManager.changeState( "StateHighScores" ); //go to the scores	
		}
		else if( itemID == moreGamesIndex )
    {
			stateManager.changeState( "MoreGamesAppState" ); 
		}
		else if( itemID == helpIndex )
    {
			stateManager.changeState( "StateHelpMenu" ); 
		}
		else if( itemID == optionsIndex )
    {
			stateManager.changeState( "StateOptions" ); 
		}
		else if( itemID == continueIndex )
    {
			// A saved game loads through StateLoading with RMS. Otherwise, after a win,
			// currentLevel is loaded, going through the world map when level % 4 == 1 (level 5
			// gives 1, level 6 gives 2). Without a win, a level still in memory resumes in
			// StateGame; with none, the next level is chosen the same way.
			if ( canContinue )
      {
				stateManager.changeState( "StateLoading", "RMS" );
			}
			else
      {
				if ( GameLevel.getInstance().victory )
        {
					if ( LevelSelectState.currentLevel % 4 == 1 )
          {
						stateManager.changeState( "StateWorldMap", String.valueOf( LevelSelectState.currentLevel ) );
					}
					else
          {
						stateManager.changeState( "StateLoading", String.valueOf( LevelSelectState.currentLevel ) );
					}
				}
				else
        {
					if ( GameLevel.getInstance().levelData != null )
          {
						stateManager.changeState( "StateGame", "PlayMusic" );
					}
					else
          {
						LevelSelectState.currentLevel++;

						if ( LevelSelectState.currentLevel % 4 == 1 )
            {
							stateManager.changeState( "StateWorldMap", String.valueOf( LevelSelectState.currentLevel ) );
						}
						else
            {
							stateManager.changeState( "StateLoading", String.valueOf( LevelSelectState.currentLevel ) );
						}
					}
				}
			}
			// Cleared after any continue press, so later entries show continue only when
			// returnedFromGame is set.
			canContinue = false;
		}
	}

	public Object loadUnknownResource( final short poolId, final String name,
			final String type, final String path, final String params )
  {

		// Any resource type that the manager does not handle itself fails here.
		throw new RuntimeException( "This method is not implemented. "
				+ "ResourcesManager should know all " + "types of "
				+ "common resources we want to load in BreakQuestMIDlet." );
	}

	private void createMenu()
  {

		try
    {
			// Calculate layout
			int[] rowHeights = { 13, 10, 10, 10, 10, 10, 10, 10, 15 };
			int[] columnWidths = { -1, };
            // Five fixed entries, plus continue first when returnedFromGame or canContinue is set.
            // nItem numbers the buttons from 0 in order, so with continue present, play gets 1
            // instead of 0.
            int maxMenuItems = 5;
            menuLayer = MenuScreen.create
			(
					( returnedFromGame == true || canContinue ) ? (maxMenuItems + 1) : maxMenuItems,
					rowHeights,
					columnWidths,
					176,
					220,
					( byte ) 0,
					( byte ) 0
			);

			// Set the listener
			menuLayer.listener = this;

			int nItem = 0;

			// resume game
			if( returnedFromGame == true || canContinue ) 
      {
                continueIndex = 
                    menuLayer.addButton
                    (
                        4,
                        nItem++,
                        1,
                        0,
                        null,
                        Texts.continueLabel // Text for display
                    );
			}

			// play
            playIndex = 
                menuLayer.addButton
                (
                    4,
                    nItem++,
                    2,
                    0,
                    null,
                    Texts.newGameLabel // Text for display
                );

			// highscores
			highScoresIndex = 
				menuLayer.addButton
			(
					4,
					nItem++,
					3,
					0,
					null,
					Texts.highscoresLabel // Text for display
			);
            
			// options
			optionsIndex = 
				menuLayer.addButton
			(
					4,
					nItem++,
					4,
					0,
					null,
					Texts.optionsLabel // Text for display
			);

			// help
			helpIndex = 
				menuLayer.addButton
			(
					4,
					nItem++,
					5,
					0,
					null,
					Texts.helpLabel // Text for display
			);

			// credits
			creditsIndex = 
				menuLayer.addButton
			(
					4,
					nItem,
					6,
					0,
					null,
					Texts.creditsLabel // Text for display
			);
		}
		catch ( Exception e )
    {

			// Any failure while building the menu is rethrown unchecked, carrying only its
			// message.
			throw new RuntimeException( e.getMessage() );
		}
	}

	/**
	 * Fails on a loading error and remembers the pool ID of the menu resources.
	 */
	public synchronized void onResourcesLoadingProgress(short poolID, short progress,
			String error) {
		if (error != null) {
			throw new RuntimeException("Error occurred while loading menus "
					+ "resources: " + error);
		}

		// Only the first pool ID is kept; later callbacks leave it unchanged.
		if( WagonsMIDlet.menuResourcesPoolID == -1 )
    {
			WagonsMIDlet.menuResourcesPoolID = poolID;
		}
	}
}
