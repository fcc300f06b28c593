package unnamed;

import application.WagonsMIDlet;

import javax.microedition.lcdui.Graphics;

/**
 * Shows the ready prompt before going back to the game.
 */
public final class ReadyState extends BaseScreen
{

	/** Wave's phase, in degrees with 8 fractional bits */
	private int wavePhase;

	/** Reference to various buttons' images */
	private AnimatedSprite2 buttonSprites;

	/**
	 * Constructs a new ReadyState instance
     *
	 * @param name          the name of this state
	 * @param stateManager  the manager that tracks this state
	 */
	public ReadyState( String name, GameContext stateManager )
    {
		super( name, stateManager );
	}


	/**
	 * Invoked when this state is switched in
	 *
	 * @param param Parameter passed to the switch call
	 * @return True to indicate the switch can occur
	 */
	public boolean enter( Object param )
    {
		wavePhase = 0;
		buttonSprites = ( AnimatedSprite2 ) ResourceManager.getInstance().getResource( "SPRITE_BUTTONS", WagonsMIDlet.immediateResourcesPoolID ) ;

		return true;
	}


	/**
	 * Invoked when this state is switched out
	 */
	public void exit()
    {
		buttonSprites = null;
	}

	/**
	 * Advances the wave animation
	 *
	 * @param delta Change in time since the last call
	 */
	public void update( int delta )
    {
		// Adds delta / 4 degrees in 8-bit fixed point. For example, 40 ms adds 2560, which is 10
		// degrees.
		wavePhase += ( delta << 6 );

		// A single subtraction keeps the phase in range only while one delta stays below 1440.
		if( wavePhase >= ( 360 << Constants.FIXED_SHIFT ) )
			wavePhase -= ( 360 << Constants.FIXED_SHIFT );
	}


	/**
	 * Paints the ready prompt
	 *
	 * @param g The graphics object to use
	 */
	public void paint( Graphics g )
    {
		TextRenderer tr = TextRenderer.getInstance();
		tr.setFontByName( "FONT_SMALL" );
		int textWidth = tr.textWidth( 6 );
		int textHeight = tr.textHeight( 1 ) << 1;

		/*
		 * Draw panel background
		 */
		g.setColor( 0xA00000 );
		// The band is two lines tall and ends at y 110. The text starts a quarter band below its
		// top and sways horizontally with the sine.
		g.fillRect( 0, 110 - textHeight,
				176, textHeight );

		/*
		 * Draw the waving text
		 */		
		tr.drawText( 
				g, 
				( 176 - textWidth >> 1 ) 
					+ ( 7 * TrigTable.sin( wavePhase >> Constants.FIXED_SHIFT ) >> Constants.FIXED_SHIFT ), 
				110 - textHeight + ( textHeight >> 2 ),
				Texts.pausedLabel );
		
		if( buttonSprites != null )
    {
			buttonSprites.drawFrameAt(g, 1, 218 - buttonSprites.frameHeight, 8);
			buttonSprites.drawFrameAt(g, 176 - buttonSprites.frameWidth - 1, 218 - buttonSprites.frameHeight, 0);
		}
    }

	/**
	 * Handle a wrapped key event
	 *
	 * @param key Key event code to process that has been wrapped by the key handler
	 */
	public void handleKey( int key )
    {
		switch( key )
        {

			case -6:
			// 35 is Canvas.KEY_POUND. Either key unpauses before returning to the game.
			case 35:
                WagonsMIDlet.gamePaused = false;
				stateManager.changeState( "StateGame" );
				break;

			case -7:
				// TRUE tells the main menu the player came back from a game.
				stateManager.changeState( "StateMainMenu",  new Boolean( true ));
				break;					 

		}
    }

}
