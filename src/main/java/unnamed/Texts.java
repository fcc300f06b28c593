/*
 * Holds the game's fixed interface text as shared static StringBuffers, some set in field
 * initializers and the rest in the static block. Screens return or pass these same buffers to
 * menus without copying them: controlsHelp, creditsText and storyText through the help screens,
 * and the level-end texts through menu.addText. A change to a string here therefore reaches every
 * screen that shows it. Because the buffers are mutable and shared, appending to one at runtime
 * would alter it for every user.
 */
package unnamed;

/** Contains all constant strings used throughout the game. */
public final class Texts {

	/**
	 * A single space, not an empty string, used by the level-end screen as filler for empty text
	 * slots.
	 */
	public static final StringBuffer blank = new StringBuffer(" ");
	public static final StringBuffer clearScoresPrompt = new StringBuffer("do you really want to clear highscores?");
	/**
	 * Letters separated by spaces give a spaced-out heading; gameCompleted uses the same style, so
	 * edits should keep the spacing.
	 */
	public static final StringBuffer levelCompleted = new StringBuffer("l e v e l completed");
	public static final StringBuffer minesFailed = new StringBuffer("you failed to run through all mines\ntry again and good luck!");
	public static final StringBuffer gameOver = new StringBuffer("game over");
	public static final StringBuffer bossDefeated = new StringBuffer("boss defeated!");
	public static final StringBuffer episodeCompleted = new StringBuffer("episode completed");
	public static final StringBuffer lastLevelPassed = new StringBuffer("congratulations!\nyou have passed last level");
	public static final StringBuffer gameCompleted = new StringBuffer("g a m e completed");
	public static final StringBuffer visitPrompt = new StringBuffer("for more games please visit");
	public static final StringBuffer cenaLabel = new StringBuffer("cena");
	public static final StringBuffer moreGames = new StringBuffer("more games");

	/**
	 * These blank finals must each be assigned exactly once in the static block; a new one without
	 * an assignment there will not compile.
	 */
	public static final StringBuffer creditsText;
	public static final StringBuffer enterNamePrompt;
	public static final StringBuffer arrowsHint;
	public static final StringBuffer quitPrompt;
	public static final StringBuffer livesNine;
	public static final StringBuffer livesOne;
	public static final StringBuffer noLives;
	public static final StringBuffer controlsHelp;
	public static final StringBuffer tutorialLabel;
	public static final StringBuffer storyLabel;
	public static final StringBuffer controlsLabel;
	public static final StringBuffer storyText;
	public static final StringBuffer highscoresLabel;
	public static final StringBuffer continueLabel;
	public static final StringBuffer newGameLabel;
	public static final StringBuffer optionsLabel;
	public static final StringBuffer helpLabel;
	public static final StringBuffer creditsLabel;
	public static final StringBuffer xLabel;
	public static final StringBuffer oLabel;
	public static final StringBuffer soundLabel;
	public static final StringBuffer volumeLabel;
	public static final StringBuffer vibraLabel;
	public static final StringBuffer clearScoresLabel;
	public static final StringBuffer pausedLabel;
	public static final StringBuffer tutorialOffer;
	public static final StringBuffer continueWarning;
	public static final StringBuffer blockedLabel;
	public static final StringBuffer enableSoundPrompt;
	public static final StringBuffer landLine;
	public static final StringBuffer damnedLine;
	public static final StringBuffer venomousLine;
	public static final StringBuffer cavesLine;
	public static final StringBuffer roadLine;
	public static final StringBuffer hellLine;
	public static final StringBuffer timeOutLabel;
	public static final StringBuffer savepointLabel;

	static {
		
		new StringBuffer("get");
		new StringBuffer("back");
		// Layout is line based: each \n starts a new line, and runs of empty lines separate the
		// sections of the scrolling credits.
		creditsText = new StringBuffer("3d diamond fever\n\n\ncopyrights 2008 by examplesoft\n\nexamplesoft.example\n\n\n\nteam leader\n\nalex doe\n\n\n\nprogrammers\n\nbob\nroe\n\ncarl\nmoe\n\ndan\nlee\n\neve\nfox\n\n\n\ngraphics and design\n\nfay\nkim\n\n\n\nmusic\n\ngus\nray\n");
		enterNamePrompt = new StringBuffer("enter your name please");
		arrowsHint = new StringBuffer("use up down left and right arrows to change letters");
		quitPrompt = new StringBuffer("do you really want to quit?");
		// The three lines and their leading spaces position the count within a small block, so the
		// spacing matters when editing.
		livesNine = new StringBuffer(" you have\n    9 \nlives left");
		livesOne = new StringBuffer(" you have\n    1\n life left");
		noLives = new StringBuffer(" you have\n    no\nlives left!");
		// Each action name is followed by its keys, with keypad digits written between dashes such
		// as -4-; blank lines separate the entries.
		controlsHelp = new StringBuffer("controls\n\n\nroll\n\nleft right\n-4- -6-\n\nspeed\n\nup down\n-2- -8-\n\nshoot\n\nfire\n\n-5-\n\nmap\n\nleft softkey\n\npause\n\nX\n\nmusic\n\nO");
		tutorialLabel = new StringBuffer("tutorial");
		storyLabel = new StringBuffer("story");
		controlsLabel = new StringBuffer("controls");
		storyText = new StringBuffer("having found a map of some abandoned diamond mines you enter the old shafts, but dont be too eager! inside the dungeons there are hordes of evil beasts which will do anything to keep their treasures from you. good luck, daring adventurer!");
		highscoresLabel = new StringBuffer("highscores");
		continueLabel = new StringBuffer("continue");
		newGameLabel = new StringBuffer("new game");
		optionsLabel = new StringBuffer("options");
		helpLabel = new StringBuffer("help");
		creditsLabel = new StringBuffer("credits");
		xLabel = new StringBuffer("X");
		oLabel = new StringBuffer("O");
		soundLabel = new StringBuffer("sound");
		volumeLabel = new StringBuffer("volume");
		vibraLabel = new StringBuffer("vibra");
		clearScoresLabel = new StringBuffer("clear scores");
		pausedLabel = new StringBuffer("paused");
		// Explicit \n breaks set where the prompt's lines end; the blank line sets the note apart
		// from the question.
		tutorialOffer = new StringBuffer("would you like to see a tutorial\nbefore starting?\n\nlater you can launch the tutorial from help menu");
		continueWarning = new StringBuffer("your current game will be lost\ndo you wish to continue?");
		blockedLabel = new StringBuffer("blocked");
		enableSoundPrompt = new StringBuffer("enable\nmusic and sound?");
		// These six strings pair up as three two-line titles: "the land" / "of damned", "the
		// venomous" / "caves", "the road" / "to hell".
		landLine = new StringBuffer("the land");
		damnedLine = new StringBuffer("of damned");
		venomousLine = new StringBuffer("the venomous");
		cavesLine = new StringBuffer("caves");
		roadLine = new StringBuffer("the road");
		hellLine = new StringBuffer("to hell");
		timeOutLabel = new StringBuffer("time out!");
		savepointLabel = new StringBuffer("savepoint!");		
	}
}
