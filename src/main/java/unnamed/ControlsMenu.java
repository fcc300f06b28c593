/*
 * Supplies the controls help text and the state name "StateHelpMenu" to the inherited
 * MainMenuState3 screen.
 */
package unnamed;

public final class ControlsMenu extends MainMenuState3 {

	public ControlsMenu(String anId, GameContext anContext) {
		
		super(anId, anContext);
	}

	public final StringBuffer getText() {
		return Texts.controlsHelp;
	}

	public final String getStateName() {
		return "StateHelpMenu";
	}
}
