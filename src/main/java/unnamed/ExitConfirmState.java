package unnamed;

import application.WagonsMIDlet;

import framework.MIDletTemplate;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Asks the player to confirm leaving the game.
 */
public final class ExitConfirmState extends BaseScreen implements MenuListener
{
	private MenuScreen menuLayer;

	/** The background image */
	private Image backgroundImage;

	/** Reference to various buttons' images */
	private AnimatedSprite2	buttonSprites;

	public ExitConfirmState( final String name, final GameContext stateManager )
	{
		super( name, stateManager );
	}

	/**
	 * Invoked when this state is switched in
	 *
	 * @param param Parameter passed to the switch call
	 * @return True to indicate the switch can occur
	 */
	public boolean enter( final Object param )
	{
		// Built on the first entry only. exit keeps the menu for later visits.
		if( menuLayer == null )
		{
			// Construct the menu
			createMenu();
		}

		backgroundImage = ( Image )	ResourceManager.getInstance().getResource( "MENU_BACKGROUND",
				WagonsMIDlet.menuResourcesPoolID );
		buttonSprites = ( AnimatedSprite2 ) ResourceManager.getInstance().getResource( "SPRITE_BUTTONS", WagonsMIDlet.immediateResourcesPoolID ) ;

		return true;
	}

	/**
	 * Invoked when this state is switched out
	 */
	public void exit()
	{
		backgroundImage = null;
		buttonSprites = null;
	}

	/**
	 * Paints the exit confirmation screen.
	 *
	 * @param g Graphics object
	 */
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
			// Same soft key frames as the high-score reset confirmation: 2 on the left, 3 on the
			// right.
			buttonSprites.drawFrameAt(g, 1, 218 - buttonSprites.frameHeight, 2);
			buttonSprites.drawFrameAt(g, 176 - buttonSprites.frameWidth - 1, 218 - buttonSprites.frameHeight, 3);
		}
		
        menuLayer.paint(g);
	}

	/**
	 * Handle key events
	 *
	 * @param key Key code
	 */
	public void handleKey ( final int key )
	{
		int realKey = key;

		//
		//  Special keys handling.
		//
		if ( realKey == -7 )
		{
			// Key -7 cancels and switches back with no parameter.
			stateManager.changeState( "StateMainMenu" );
			return;
		}
		else if ( realKey == -6 )
		{
            // Key -6 confirms and ends the MIDlet directly. The return keeps the key away from the
            // menu.
            MIDletTemplate.midlet.destroyApp( true );
			
			return;
		}
		
		// Any other key goes to the menu, which holds only the text and so ignores it.
		menuLayer.handleKey( realKey );
	}

	/**
	 * Called when an item is being selected for activation
	 *
	 * @param itemID ID of the item
	 */
	public void onButtonPressed( final int itemID )
	{
	}

	/**
	 * Create the confirmation menu
	 */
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

			// A single text item with the confirmation prompt.
			menuLayer.addText
			(
					132,
					110,
					-1,
					1,
					0,
					10,
					10,
					Texts.quitPrompt,
					0
			);
		}
		catch ( Exception e )
		{
			// Rethrown unchecked, keeping only the message.
			throw new RuntimeException( e.getMessage() );
		}
	}
}
