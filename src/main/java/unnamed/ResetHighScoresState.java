/*
 * Shows a confirmation screen for clearing the high score table: a one-cell menu holding only the
 * prompt text, drawn over the menu background with soft-key labels. Key -6 writes default scores
 * and saves them, -7 returns to options, and any other key goes to the menu. The menu is built on
 * first entry and kept, since exit drops only the images.
 */
package unnamed;

import application.WagonsMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ResetHighScoresState extends BaseScreen implements
		MenuListener
{

	private MenuScreen menuLayer;

	private Image backgroundImage;

	private AnimatedSprite2 buttonSprites;

	/*
	 * Construct the high score reset confirmation state
	 * 
	 * @param name Name for this state
	 * 
	 * @param stateManager State manager for this state
	 */
	public ResetHighScoresState( final String name, final GameContext stateManager )
	{
		super( name, stateManager );
	}

	public boolean enter( final Object param )
	{

		if( menuLayer == null)
    {
			createMenu();
		}

		backgroundImage = ( Image )	ResourceManager.getInstance().getResource( "MENU_BACKGROUND",
				WagonsMIDlet.menuResourcesPoolID );
		
		buttonSprites = ( AnimatedSprite2 )
			ResourceManager.getInstance().getResource( "SPRITE_BUTTONS", 
					WagonsMIDlet.immediateResourcesPoolID );
		return true;
	}

	public void exit()
	{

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
			buttonSprites.drawFrameAt(g, 1, 218 - buttonSprites.frameHeight, 2);
			buttonSprites.drawFrameAt(g, 176 - buttonSprites.frameWidth - 1, 218 - buttonSprites.frameHeight, 3);
		}
		
        menuLayer.paint(g);
	}

	public void handleKey( final int key )
	{

		int realKey = key;

		// Confirmed: reset the high score table
		if ( realKey == -6 )
    {
			// The switch is requested first; the scores are still rewritten and saved before
			// handleKey returns.
			stateManager.changeState ( "StateHighScores" );
			
			// Each slot becomes player, with points falling by 200 per rank: 1000, 800, 600 and so
			// on. The table is then saved under Highscores.
			for( int i = 0; i < WagonsMIDlet.highscoresNicknames.length; i++)
			{
				WagonsMIDlet.highscoresRecord.nicknames [ i ] = "player";
				WagonsMIDlet.highscoresRecord.points [ i ] = 1000 - 200 * i;
			}
			RecordStorage.save ( "Highscores", WagonsMIDlet.highscoresRecord );
			return;
		}
		else if ( realKey == -7 )
    {
			stateManager.changeState ( "StateOptions" );
			return;
		}
		menuLayer.handleKey( realKey );
	}

	public void onButtonPressed( final int itemID )
	{

	}

	private void createMenu()
	{

		try
		{
			// Calculate layout
			int[] rowHeights = { 30, 40, 30 };
			int[] columnWidths = { -1, };

			menuLayer = MenuScreen.create
			(
					1,
					rowHeights,
					columnWidths,
					176,
					220,
					( byte ) 0,
					( byte ) 0
			);

			// Set the listener
			menuLayer.listener = this;

			menuLayer.addText
			(
					158,
					220,
					-1,
					1,
					0,
					10,
					10,
					Texts.clearScoresPrompt,
					0
			);
		}
		catch ( Exception e )
		{

			// Failures while building the menu are rethrown unchecked, carrying only the message.
			throw new RuntimeException( e.getMessage() );
		}
	}
}
