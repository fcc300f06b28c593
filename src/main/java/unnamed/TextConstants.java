/*
 * Holds the game's on-screen text as public static StringBuffer constants: menu labels, dialog
 * questions, status banners, episode titles, and long help, story and credits pages. Multi-line
 * texts embed \n breaks, and repeated \n make blank lines, so the layout lives in the strings
 * themselves. The fields are final references to mutable buffers shared by every reader, so code
 * that appends to or edits one changes that text for all later uses.
 */
package unnamed;

public final class TextConstants {
    public static final StringBuffer SPACE = new StringBuffer(" ");
    public static final StringBuffer CLEAR_HIGHSCORES_QUESTION = new StringBuffer("do you really want to clear highscores?");
    /**
     * The first word's letters are separated by spaces, and GAME_COMPLETED below uses the same
     * spacing.
     */
    public static final StringBuffer LEVEL_COMPLETED = new StringBuffer("l e v e l completed");
    /**
     * The \n splits this message into two lines.
     */
    public static final StringBuffer MINES_FAILED = new StringBuffer("you failed to run through all mines\ntry again and good luck!");
    public static final StringBuffer GAME_OVER = new StringBuffer("game over");
    public static final StringBuffer BOSS_DEFEATED = new StringBuffer("boss defeated!");
    public static final StringBuffer EPISODE_COMPLETED = new StringBuffer("episode completed");
    public static final StringBuffer CONGRATULATIONS = new StringBuffer("congratulations!\nyou have passed last level");
    public static final StringBuffer GAME_COMPLETED = new StringBuffer("g a m e completed");
    public static final StringBuffer MORE_GAMES_VISIT = new StringBuffer("for more games please visit");
    public static final StringBuffer PRICE = new StringBuffer("cena");
    public static final StringBuffer MORE_GAMES = new StringBuffer("more games");

    static {
        new StringBuffer("get");
        new StringBuffer("back");
    }

    /**
     * Headings and names each sit on their own line, and runs of \n put blank lines between the
     * groups.
     */
    public static final StringBuffer CREDITS_TEXT = new StringBuffer("3d diamond fever\n\n\ncopyrights 2008 by examplesoft\n\nexamplesoft.example\n\n\n\nteam leader\n\njohn doe\n\n\n\nprogrammers\n\nalex\nsmith\n\nchris\nbrown\n\nsam\njones\n\nrobin\nmiller\n\n\n\ngraphics and design\n\ntaylor\nwilson\n\n\n\nmusic\n\njordan\nmoore\n");
    public static final StringBuffer ENTER_NAME = new StringBuffer("enter your name please");
    public static final StringBuffer CHANGE_LETTERS_HINT = new StringBuffer("use up down left and right arrows to change letters");
    public static final StringBuffer QUIT_QUESTION = new StringBuffer("do you really want to quit?");
    /**
     * The lives messages each span three lines, with the count or word on the middle one and
     * leading spaces padding the lines.
     */
    public static final StringBuffer NINE_LIVES_LEFT = new StringBuffer(" you have\n    9 \nlives left");
    public static final StringBuffer ONE_LIFE_LEFT = new StringBuffer(" you have\n    1\n life left");
    public static final StringBuffer NO_LIVES_LEFT = new StringBuffer(" you have\n    no\nlives left!");
    /**
     * Each control heading is followed by its key label, with number keys written in dashes such
     * as -4-, and the closing X and O are the same labels that KEY_X and KEY_O hold.
     */
    public static final StringBuffer CONTROLS_TEXT = new StringBuffer("controls\n\n\nroll\n\nleft right\n-4- -6-\n\nspeed\n\nup down\n-2- -8-\n\nshoot\n\nfire\n\n-5-\n\nmap\n\nleft softkey\n\npause\n\nX\n\nmusic\n\nO");
    public static final StringBuffer TUTORIAL = new StringBuffer("tutorial");
    public static final StringBuffer STORY = new StringBuffer("story");
    public static final StringBuffer CONTROLS = new StringBuffer("controls");
    /**
     * Unlike the other long texts, the story has no \n breaks, so it carries no line layout of its
     * own.
     */
    public static final StringBuffer STORY_TEXT = new StringBuffer("having found a map of some abandoned diamond mines you enter the old shafts, but dont be too eager! inside the dungeons there are hordes of evil beasts which will do anything to keep their treasures from you. good luck, daring adventurer!");
    public static final StringBuffer HIGHSCORES = new StringBuffer("highscores");
    public static final StringBuffer CONTINUE = new StringBuffer("continue");
    public static final StringBuffer NEW_GAME = new StringBuffer("new game");
    public static final StringBuffer OPTIONS = new StringBuffer("options");
    public static final StringBuffer HELP = new StringBuffer("help");
    public static final StringBuffer CREDITS = new StringBuffer("credits");
    /**
     * These hold the pause and music key labels from the end of CONTROLS_TEXT as separate buffers.
     */
    public static final StringBuffer KEY_X = new StringBuffer("X");
    public static final StringBuffer KEY_O = new StringBuffer("O");
    public static final StringBuffer SOUND = new StringBuffer("sound");
    public static final StringBuffer VOLUME = new StringBuffer("volume");
    public static final StringBuffer VIBRA = new StringBuffer("vibra");
    public static final StringBuffer CLEAR_SCORES = new StringBuffer("clear scores");
    public static final StringBuffer PAUSED = new StringBuffer("paused");
    /**
     * The \n\n puts a blank line between the question and the note about the help menu.
     */
    public static final StringBuffer TUTORIAL_QUESTION = new StringBuffer("would you like to see a tutorial\nbefore starting?\n\nlater you can launch the tutorial from help menu");
    public static final StringBuffer GAME_LOST_QUESTION = new StringBuffer("your current game will be lost\ndo you wish to continue?");
    public static final StringBuffer BLOCKED = new StringBuffer("blocked");
    public static final StringBuffer ENABLE_SOUND_QUESTION = new StringBuffer("enable\nmusic and sound?");
    /**
     * Each episode title is stored as a top and a bottom line in two constants rather than as one
     * string joined by \n.
     */
    public static final StringBuffer EPISODE_1_TITLE_TOP = new StringBuffer("the land");
    public static final StringBuffer EPISODE_1_TITLE_BOTTOM = new StringBuffer("of damned");
    public static final StringBuffer EPISODE_2_TITLE_TOP = new StringBuffer("the venomous");
    public static final StringBuffer EPISODE_2_TITLE_BOTTOM = new StringBuffer("caves");
    public static final StringBuffer EPISODE_3_TITLE_TOP = new StringBuffer("the road");
    public static final StringBuffer EPISODE_3_TITLE_BOTTOM = new StringBuffer("to hell");
    public static final StringBuffer TIME_OUT = new StringBuffer("time out!");
    public static final StringBuffer SAVEPOINT = new StringBuffer("savepoint!");
}
