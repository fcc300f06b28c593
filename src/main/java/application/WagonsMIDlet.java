/*
 * Starts the game and holds the state its screens share as public statics: lives, score,
 * highscores, sound and vibration settings, level progress and resource pool ids. initScreens
 * loads the start-up pool, hands its id to the text renderer, registers every screen and queues
 * the sound prompt. The loader reports back through onResourcesLoadingProgress, which stores that
 * pool id or fails. On cleanup, music is closed and an unfinished level is saved for continue.
 */
package application;

import application.records.RMSHighscores;

import framework.MIDletTemplate;

import unnamed.CharData;
import unnamed.ControlsMenu;
import unnamed.CreditsMenu;
import unnamed.ExitConfirmState;
import unnamed.GameLevel;
import unnamed.GameViewState;
import unnamed.GameplayState;
import unnamed.HelpMenuState;
import unnamed.HighscoresState;
import unnamed.LevelEndMenu;
import unnamed.LevelSelectState;
import unnamed.LoadingState;
import unnamed.MainMenuState;
import unnamed.MainMenuState2;
import unnamed.MusicPlayer;
import unnamed.NicknameState;
import unnamed.OptionsState;
import unnamed.ReadyState;
import unnamed.RecordStorage;
import unnamed.ResetHighScoresState;
import unnamed.ResourceLoadListener;
import unnamed.ResourceManager;
import unnamed.ResultState;
import unnamed.StoryMenu;
import unnamed.TextRenderer;
import unnamed.WorldMapState;
import unnamed.WorldMenuState;

/**
 * The start class: holds the game-wide state the screens share, loads the start-up pool and
 * registers the screens.
 */
public final class WagonsMIDlet extends MIDletTemplate implements ResourceLoadListener {

    /** Pool ids; -1 means the pool is not loaded. */
    public static short immediateResourcesPoolID = -1;
    /**
     * Each is set once its pool is loaded; only the immediate pool id is assigned in this class.
     */
    public static short menuResourcesPoolID = -1;
    public static short gameResourcesPoolID = -1;
    public static short objectsResourcesPoolID = -1;

    /**
     * Lives start at 10; BounceTrack's crash takes one, and onCleanup saves the count as a single
     * byte.
     */
    public static byte lifeCount = 10;
    public static int totalScore = 0;
    /**
     * Nicknames and points pair up by index, best first, falling from 1000 to 200 in steps of 200.
     */
    public static String[] highscoresNicknames = {"player", "player", "player", "player", "player"};
    public static int[] highscoresPoints = {1000, 800, 600, 400, 200};
    public static RMSHighscores highscoresRecord;

    /**
     * Sound starts off, so playMusic returns at once until this is set true.
     */
    public static boolean soundEnabled = false;
    public static boolean vibraEnabled = true;
    /** 0..5; MusicPlayer multiplies it by 20. */
    public static int soundVolume = 3;

    /** Name entry cycles [11..36] (the letters) and [41] ('-'). */
    public static char[] languageCharacters = CharData.chars;

    /** Highest level the player may enter. */
    public static byte levelsComplete = 1;
    public static final int levelCount = 12;

    public static boolean gamePaused = false;
    public static boolean noGunAtBeginning = false;
    public static boolean firstGameRun = true;

    public void initScreens() {
        ResourceManager.getInstance().loadPoolAndJoin(this, "/ResImmediate.txt");
        // Reads the id that onResourcesLoadingProgress stores at progress 100; if that has not
        // happened yet, it is still -1.
        TextRenderer.setResourcesPoolId(immediateResourcesPoolID);
        stateManager.addScreen(new MainMenuState("StateSoundPrompt", stateManager));
        stateManager.addScreen(new MainMenuState2("StateMainMenu", stateManager));
        // Sets highscoresRecord, which name entry and clearing the scores write through.
        stateManager.addScreen(new HighscoresState("StateHighScores", stateManager));
        stateManager.addScreen(new ResetHighScoresState("StateResetHighScores", stateManager));
        stateManager.addScreen(new OptionsState("StateOptions", stateManager));
        stateManager.addScreen(new HelpMenuState("StateHelpMenu", stateManager));
        stateManager.addScreen(new ControlsMenu("StateHelpControls", stateManager));
        stateManager.addScreen(new StoryMenu("StateHelpStory", stateManager));
        stateManager.addScreen(new CreditsMenu("StateCredits", stateManager));
        stateManager.addScreen(new ExitConfirmState("StateExitGame", stateManager));
        // Creates "LevelsCompleted", which LevelEndMenu.enter updates.
        stateManager.addScreen(new LevelSelectState("StateSelectLevel", stateManager));
        stateManager.addScreen(new LevelEndMenu("StateCongratulations", stateManager));
        stateManager.addScreen(new NicknameState("StateEnterName", stateManager));
        stateManager.addScreen(new ResultState("StateRestart", stateManager));
        stateManager.addScreen(new WorldMapState("StateWorldMap", stateManager));
        stateManager.addScreen(new WorldMenuState("StatePlayTutorial", stateManager));
        stateManager.addScreen(new LoadingState("StateLoading", stateManager));
        stateManager.addScreen(new GameplayState("StateGame", stateManager));
        stateManager.addScreen(new ReadyState("StatePause", stateManager));
        stateManager.addScreen(new GameViewState("StateMap", stateManager));
        // changeState only queues the switch, so the sound prompt is entered at the start of the
        // loop's next frame, with every screen already registered.
        stateManager.changeState("StateSoundPrompt");
    }

    public Object loadUnknownResource(short poolId, String name, String type, String path, String params) {
        return null;
    }

    public void onResourcesLoadingProgress(short poolId, short progress, String error) {
        // Progress 100 marks a finished pool; any value from 0 to 99 is ignored.
        if (progress == 100) {
            immediateResourcesPoolID = poolId;
        } else if (progress < 0) {
            // A negative progress throws the loader's error text out of the callback.
            throw new RuntimeException(error);
        }
    }

    /**
     * A level left in progress with the right soft key (not the tutorial, not one given up through
     * level select) is saved with its number, the lives and the total score for continue.
     */
    public void onCleanup() {
        // Music is closed on every cleanup, whether or not a level gets saved.
        MusicPlayer.closeAll();
        GameLevel level = GameLevel.getInstance();
        if (MainMenuState2.returnedFromGame && !level.victory && !GameplayState.replayActive) {
            level.saveGameToRms();
            // The level name must parse as a decimal integer; e.g. "7" is stored as the single
            // byte 7, and a non-numeric name throws NumberFormatException.
            RecordStorage.save("LastLevel", new byte[] {(byte) Integer.parseInt(level.levelData.levelName)});
            // Lives, then the score's low byte and next byte; e.g. 1234 (0x04D2) is saved as 0xD2,
            // 0x04, and bits above the low 16 are dropped.
            RecordStorage.save("LifeAndScore", new byte[] {lifeCount, (byte) (totalScore & 0xFF), (byte) (totalScore >> 8)});
        }
    }

    public static void playMenuMusic() {
        playMusic("/menu.mid");
    }

    public static void playGameMusic() {
        playMusic("/game.mid");
    }

    /** Silent while sound is off. */
    private static void playMusic(String path) {
        if (!soundEnabled) {
            return;
        }
        // Any playing track is closed before the next one loads.
        MusicPlayer.closeAll();
        try {
            MusicPlayer.loadMusic(path);
        } catch (Exception e) {
            // A load failure is printed and playback is skipped, leaving music stopped.
            e.printStackTrace();
            return;
        }
        MusicPlayer.playDefault();
    }
}
