/*
 * A result screen: a menu with one text line is drawn over a background image, with button frames
 * in the bottom corners. enter notes whether a parameter was passed, builds the menu on first
 * entry only, and loads both images. exit releases the images but keeps the menu. Keys -6 and -5
 * confirm, -7 returns to the main menu, and every other key goes to the menu.
 */
package unnamed;

import application.WagonsMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ResultState extends BaseScreen implements MenuListener
{
    private MenuScreen menu;
    private Image background;
    
    private AnimatedSprite2 buttons;
    
    private boolean fromLevel;
    
    public ResultState( String name, GameContext parent )
    {
        super( name, parent );
    }

    public final boolean enter( Object p )
    {
        // Any non-null parameter counts. Confirming then restarts through the loading state with
        // "0"; otherwise it goes to level selection.
        fromLevel = p != null;
        
        // The menu is built once and reused on later entries.
        if( menu == null )
        {
            createMenu();
        }
        background = (Image) ResourceManager.getInstance().getResource("MENU_BACKGROUND", WagonsMIDlet.menuResourcesPoolID);
        
        buttons = (AnimatedSprite2) ResourceManager.getInstance().getResource("SPRITE_BUTTONS", WagonsMIDlet.immediateResourcesPoolID);

        return true;
    }

    public final void exit()
    {
        background = null;
        buttons = null;
    }

    public final void paint( Graphics g )
    {
        if( background != null )
        {
            g.drawImage( background, 0, 0, Graphics.LEFT | Graphics.TOP );
        }
        
        if( buttons != null )
        {
            buttons.drawFrameAt( g, 1, 206 - buttons.frameHeight, 2 );
            buttons.drawFrameAt( g, 176 - buttons.frameWidth - 1, 206 - buttons.frameHeight, 3 );
        }
        
        // The menu is set by enter, so enter must come before paint.
        menu.paint( g );
    }

    public final void handleKey( int key )
    {
        if( key == -6 || key == -5 )
        {
            if( fromLevel )
            {
                stateManager.changeState( "StateLoading", String.valueOf( 0 ) );
            }
            else
            {
                stateManager.changeState( "StateSelectLevel" );
            }
        }
        else
        if( key == -7 )
        {
            // GO BACK TO MAIN MENU
            stateManager.changeState( "StateMainMenu" );
        }
        else
        {
            menu.handleKey( key );
        }
    }

    public final void keyReleased( int key ) { }
    
    private void createMenu()
    {
        try
        {
            int node;
            this.menu = MenuScreen.create
                ( 1,
                  new int[]{ 30, 40, 30 }, new int[]{ -1 },
                  176, 208, (byte) 0, (byte) 0
                );
            menu.listener = this;
            
            node = menu.addText
            ( 176, 208, -1, 1, 0, 10, 10,
              TextConstants.GAME_LOST_QUESTION,
              0
            );
            menu.setFonts( node, "FONT_SMALL", "FONT_SMALL", "FONT_SMALL" );
        }
        catch( Exception e )
        {
            // Only the message is kept when a failure is rethrown as a RuntimeException.
            throw new RuntimeException( e.getMessage() );
        }
    }
}
