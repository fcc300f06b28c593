/*
 * A world-map screen. It marks the world of the current level, taken as
 * LevelSelectState.currentLevel / 4, with a blinking cross and shows that episode's title and
 * subtitle centred at the top. Black side bars retract toward the edges as update runs. enter
 * loads the images and resets the fade and blink timers, and exit drops them. A confirm key goes
 * on to loading with the level name given to enter, or back to level selection when that name was
 * null.
 */
package unnamed;

import application.WagonsMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WorldMapState extends BaseScreen {
	/**
	 * Holds one x,y pair per world, read at index selectedWorld * 2; for example, world 1 is at
	 * (150, 98).
	 */
	public static final short[] worldPositions = new short[]{
		 50,  68, 
		150,  98, 
		 50, 168};

	private int fadeOffset;
	private String levelName;
	private byte selectedWorld;
	private AnimatedSprite2 buttons;
	private Image worldMap;
	private Image crossImage;
	private short blinkTimer;
    private boolean blinkOn;
	private StringBuffer title;
	private StringBuffer subtitle;

	public WorldMapState(String stateName, GameContext owner) {
		super(stateName, owner);
	}

	public final boolean enter(Object parameter) {

		this.levelName = parameter != null ? (String)parameter : null;
		// Level 6 gives world 1.
		this.selectedWorld = (byte)(LevelSelectState.currentLevel / 4);
		this.buttons = (AnimatedSprite2)ResourceManager.getInstance().getResource("SPRITE_BUTTONS", WagonsMIDlet.immediateResourcesPoolID);

		try {
			this.worldMap = Image.createImage("/worldmap.jpg");
			this.crossImage = Image.createImage("/cross.png");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 88 is half of the 176-pixel width, so the two bars start out covering the whole screen.
		this.fadeOffset = 88;
		this.blinkTimer = 0;
        this.blinkOn = false;

		TextRenderer.getInstance().setFontByName("FONT_SMALL");

		// A quotient above 2 leaves the title and subtitle as they were.
		switch(LevelSelectState.currentLevel / 4) {
		case 0:
			this.title = TextConstants.EPISODE_1_TITLE_TOP;
			this.subtitle = TextConstants.EPISODE_1_TITLE_BOTTOM;
			break;
		case 1:
			this.title = TextConstants.EPISODE_2_TITLE_TOP;
			this.subtitle = TextConstants.EPISODE_2_TITLE_BOTTOM;
			break;
		case 2:
			this.title = TextConstants.EPISODE_3_TITLE_TOP;
			this.subtitle = TextConstants.EPISODE_3_TITLE_BOTTOM;
			break;
		}

		return true;
	}

	public final void exit() {
		this.buttons = null;
		this.worldMap = null;
		this.crossImage = null;
		System.gc();
	}

	public final void update(int deltaTime) {

		if(this.fadeOffset > 0) {
			// A step of 80 ms removes 10 pixels, so the bars are gone after 9 such steps, with the
			// last one clamped to 0.
			this.fadeOffset-=deltaTime >> 3;
			if(this.fadeOffset < 0) {
				this.fadeOffset = 0;
			}
		}

		this.blinkTimer += deltaTime;
		// The cross toggles about every 250 ms, so it blinks at roughly 2 Hz.
		if(this.blinkTimer > 250) {
			this.blinkTimer = 0;
			this.blinkOn = !this.blinkOn;
		}
	}

	public final void paint(Graphics g) {

		if(this.worldMap != null) {
			g.drawImage(this.worldMap, 0, 0, 0);
		}

		// Shift binds looser than minus, so this is (176 - width) >> 1, which centres the text;
		// the width is computed from the character count.
		TextRenderer.getInstance().drawText(g, 176 - TextRenderer.getInstance().textWidth(this.title.length()) >> 1, 1, this.title);
		// The subtitle sits one text line plus 3 pixels below the title.
		TextRenderer.getInstance().drawText(g, 176 - TextRenderer.getInstance().textWidth(this.subtitle.length()) >> 1, 3 + TextRenderer.getInstance().textHeight(1), this.subtitle);

		if(this.buttons != null) {
			this.buttons.drawFrameAt(g, 1, 206 - this.buttons.frameHeight, 7);
		}

		if(!this.blinkOn) {
			// The cross image is centred on the world's point.
			g.drawImage(this.crossImage, worldPositions[this.selectedWorld * 2] - (this.crossImage.getWidth() >> 1), worldPositions[this.selectedWorld * 2 + 1] - (this.crossImage.getHeight() >> 1), 0);
		}

		if(this.fadeOffset != 0) {
			g.setColor(0);
			// One bar is drawn from each side, each fadeOffset pixels wide.
			g.fillRect(0, 0, this.fadeOffset, 208);
			g.fillRect(176 - this.fadeOffset, 0, this.fadeOffset, 208);
		}

	}

	public final void handleKey(int key) {
		// Only keys -6 and -5 act; every other key is ignored.
		if(key == -6 || key == -5) {
			if(this.levelName == null) {
				stateManager.changeState("StateSelectLevel");
			} else {
				stateManager.changeState("StateLoading", this.levelName);
			}
		}
	}
}
