/*
 * Renders frames of the cave view with ScanlineRenderer into a Screen that copies each blitted
 * strip into a 176 by 220 pixel array, then checks sample pixels. setUp builds the camera, the
 * terrain from the corridor map, a generated floor texture and a loaded wall texture, shared fog
 * palettes, and a sprite set holding one red frame written byte by byte. frame resets the queue,
 * adds the terrain and then the given sprites, and renders into a new Screen, so each call gives a
 * fresh frame of the same view.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.Test;

/**
 * One frame of the cave view: the eye stands in a corridor running east that ends in a wall at
 * raw x 96..128, with open floor behind it.
 */
public class RenderFrameTest {
	/**
	 * Pure blue fog. It is also the clear value, so empty sky shows exactly this colour.
	 */
	static final int FOG = 0x0000FF;

	/** Collects the strips the renderer blits. */
	static class Screen extends Graphics {
		int[] frame = new int[176 * 220];

		/**
		 * Copies w pixels from each of h rows. Row j starts at offset + j * scan in the source and
		 * at x + (y + j) * 176 in the frame, with no clipping.
		 */
		public void drawRGB(int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean alpha) {
			for(int j = 0; j < h; ++j) {
				System.arraycopy(rgb, offset + j * scan, frame, x + (y + j) * 176, w);
			}
		}
	}

	ScanlineRenderer renderer;
	Terrain terrain;
	AnimationSet sprites;

	@Before
	public void setUp() throws Exception {
		renderer = new ScanlineRenderer(176, 220, 4, 16);
		Camera camera = new Camera();
		camera.init(176, 220, 64, 64, 140, 0x20, new int[] {512, 848, 1536}, 0x8000, 32);
		renderer.camera = camera;
		terrain = new Terrain("/cave/tiles.hei.set", 16);
		terrain.load("/render/corridor.map");
		Terrain.tileTexture = new Texture();
		// The floor texture is generated from a one-entry palette rather than loaded.
		Terrain.tileTexture.generate(1, 16, 32768, 32768, ImageUtil.buildPalette(new int[][] {{0, 200, 0, 0}}, 2));
		Terrain.wallTexture = new Texture(new DataInputStream(getClass().getResourceAsStream("/cave/tory.eis")), 16);
		int[] fog = ImageUtil.buildPalette(new int[][] {{0, 0, 255, 0}}, 32);
		int[] weights = ImageUtil.buildPalette(new int[][] {{0, 0, 0, 0}, {0, 255, 0, 31}}, 32);
		Terrain.tileTexture.computePalettes(fog, weights);
		// Both textures get fog variants from the same two palettes, and shadeOf later searches
		// these variants.
		Terrain.wallTexture.computePalettes(fog, weights);
		// as GameplayState.enter
		Terrain.setFogColor(FOG);
		// The tint is the fog colour with the low four bits of each channel cleared: 0x0000FF &
		// ~0x0F0F0F gives 0x0000F0.
		camera.setTint(FOG & ~0xF0F0F);
		renderer.setClearValue(FOG, (byte)127);
		renderer.clearColorBuffer();
		renderer.clearAlphaBuffer();
		// The eye's position uses the same 11-bit shift as the sprite positions.
		camera.setView(16 << 11, 48 << 11, 47, 0, 0, 0);

		// one red 2x2 frame in an animation "a"
		ByteArrayOutputStream frm = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(frm);
		out.writeByte(1);
		out.write(new byte[] {2, 2, 1, 1, 1, 1});
		out.writeByte(2);
		out.writeInt(0);
		out.writeInt(0xFFFF0000);
		ByteArrayOutputStream ani = new ByteArrayOutputStream();
		out = new DataOutputStream(ani);
		out.writeByte(1);
		out.writeUTF("a");
		out.writeUTF("-");
		out.writeShort(100);
		out.writeBoolean(false);
		out.write(new byte[] {1, 0});
		sprites = new AnimationSet(stream(frm), stream(ani), null);
	}

	static DataInputStream stream(ByteArrayOutputStream bytes) {
		return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
	}

	AnimatedSprite sprite(int rawX) {
		AnimatedSprite s = new AnimatedSprite(sprites, 22, 0);
		s.play("a", 0);
		// Sprites stand on the eye's row and differ only in x.
		s.setPosition(rawX << 11, 48 << 11, 0, 0);
		return s;
	}

	int[] frame(ElementVisitor[] objects) {
		renderer.setClip(0, 0, 176, 220);
		// reset empties the queue from any earlier frame, so successive calls do not pile up
		// elements.
		renderer.reset();
		renderer.addToQueue(terrain);
		for(int i = 0; i < objects.length; ++i) {
			renderer.addToQueue(objects[i]);
		}
		// A new Screen each call, so pixels no strip covers stay 0.
		Screen screen = new Screen();
		renderer.render(screen);
		return screen.frame;
	}

	/** The fog variant of the texture that has the colour c, or -1. */
	static int shadeOf(Texture texture, int c) {
		// Returns the first variant index whose palette holds c. A colour present in several
		// variants gives the lowest index.
		for(int v = 0; v < texture.paletteVariants.length; ++v) {
			for(int i = 0; i < texture.paletteSize; ++i) {
				if(texture.paletteVariants[v][i] == c) {
					return v;
				}
			}
		}
		return -1;
	}

	static boolean red(int c) {
		// Strong red with little green. The empty frame is checked to contain none, so any such
		// pixel later comes from a sprite.
		return (c >> 16 & 0xFF) > 128 && (c >> 8 & 0xFF) < 64;
	}

	@Test
	public void terrainFogAndSpritesFillTheFrame() {
		int[] empty = frame(new ElementVisitor[0]);
		// sky above the end wall, the wall ahead, the floor near the eye
		assertEquals(FOG, empty[88]);
		assertTrue(shadeOf(Terrain.wallTexture, empty[88 + 100 * 176]) > 0);
		assertEquals(0, shadeOf(Terrain.tileTexture, empty[88 + 215 * 176]));
		for(int i = 0; i < empty.length; ++i) {
			assertFalse(red(empty[i]));
		}

		// At x 60 the sprite stands in the corridor before the wall. At x 144 it stands behind the
		// wall at 96..128.
		AnimatedSprite near = sprite(60);
		AnimatedSprite hidden = sprite(144);
		int[] withNear = frame(new ElementVisitor[] {near});
		int reds = 0;
		for(int i = 0; i < withNear.length; ++i) {
			reds += red(withNear[i]) ? 1 : 0;
		}
		// Over 400 red pixels from a 2 by 2 frame means the near sprite is drawn scaled up on
		// screen.
		assertTrue(reds > 400);
		// Adding the far sprite changes no pixel, so the wall hides it completely.
		assertArrayEquals(withNear, frame(new ElementVisitor[] {near, hidden}));

		// without the end wall the far sprite shows
		Terrain.cells[8] = Terrain.cells[7];
		// With the wall cell replaced, the far sprite alters the frame.
		assertFalse(Arrays.equals(frame(new ElementVisitor[] {near}), frame(new ElementVisitor[] {near, hidden})));
	}
}
