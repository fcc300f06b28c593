/*
 * Supplies the story text and the state name "StateHelpMenu" to the inherited MainMenuState3
 * screen.
 */
package unnamed;

public final class StoryMenu extends MainMenuState3 {

	public StoryMenu(String anId, GameContext anContext) {

		super(anId, anContext);
	}

	public final StringBuffer getText() {
		return Texts.storyText;
	}

	public final String getStateName() {
		return "StateHelpMenu";
	}
}
