/*
 * Supplies the credits text and the state name "StateMainMenu" to the inherited MainMenuState3
 * screen.
 */
package unnamed;

public final class CreditsMenu extends MainMenuState3 {

	public CreditsMenu(String anId, GameContext anContext) {
		
		super(anId, anContext);
	}

	public final StringBuffer getText() {
		return Texts.creditsText;
	}

	public final String getStateName() {
		return "StateMainMenu";
	}
}
