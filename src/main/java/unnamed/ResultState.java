package unnamed;

import application.WagonsMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ResultState extends Screen implements Listener
{
    private Menu menu;
    private Image background;
    
    private SpriteButtons buttons;
    
    private boolean fromLevel;
    
    public ResultState( String name, Context parent )
    {
        super( name, parent );
    }

    /**
     * Any non-null p means the result came from a level; this picks where the continue key leads.
     */
    public final boolean enter( Object p )
    {
        fromLevel = p != null;
        
        if( menu == null )
        {
            createMenu();
        }
        background = (Image) Resources.getInstance().get("MENU_BACKGROUND", WagonsMIDlet.menuResourcesPoolID);
        
        buttons = (SpriteButtons) Resources.getInstance().get("SPRITE_BUTTONS", WagonsMIDlet.immediateResourcesPoolID);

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
            buttons.draw( g, 1, 206 - buttons.height, 2 );
            buttons.draw( g, 176 - buttons.width - 1, 206 - buttons.height, 3 );
        }
        
        menu.paint( g );
    }

    public final void onKey( int key )
    {
        // From a level, -6 or -5 loads level "0" through StateLoading; otherwise they open level
        // selection.
        if( key == -6 || key == -5 )
        {
            if( fromLevel )
            {
                context.changeState( "StateLoading", String.valueOf( 0 ) );
            }
            else
            {
                context.changeState( "StateSelectLevel" );
            }
        }
        else
        if( key == -7 )
        {
            // GO BACK TO MAIN MENU
            context.changeState( "StateMainMenu" );
        }
        else
        {
            menu.onKey( key );
        }
    }

    public final void onKeyReleased( int key ) { }
    
    /**
     * Built once on first entry with a single small-font button. Any exception becomes a
     * RuntimeException carrying only its message.
     */
    private void createMenu()
    {
        try
        {
            Menu root;
            int node;
            root = Menu.create
                ( 1,
                  new int[]{ 30, 40, 30 }, new int[]{ -1 },
                  176, 208, (byte) 0, (byte) 0
                );
            this.menu = root;
            menu.listener = this;
            
            node = menu.addButton
            ( 176, 208, -1, 1, 0, 10, 10,
              TextConstants.continueWarning,
              0
            );
            menu.setLabels( node, "FONT_SMALL", "FONT_SMALL", "FONT_SMALL" );
        }
        catch( Exception e )
        {
            throw new RuntimeException( e.getMessage() );
        }
    }
}
