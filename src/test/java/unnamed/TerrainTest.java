package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TerrainTest {
	@Test(expected = Exception.class)
	public void tileSetOfAnotherSizeIsRefused() throws Exception {
		new Terrain("/cave/tiles.hei.set", 32);
	}

	@Test
	public void caveMapGivesTurnedTilesHolesAndRowHeights() throws Exception {
		Terrain terrain = new Terrain("/cave/tiles.hei.set", 16);
		terrain.load("/render/rules.map");
		assertEquals(2, Terrain.cellsPerRow);
		assertEquals(1, Terrain.rows);
		PixelBlock slope = Terrain.cells[0];
		assertNull(Terrain.cells[1]);
		assertEquals(5, slope.atlasID);
		// shape 2 rises to the east; one clockwise quarter turn makes it rise to the south
		assertEquals(0, slope.pixelAt(Terrain.tileData[slope.bankIndex][7]));
		assertEquals(96, slope.pixelAt(Terrain.tileData[slope.bankIndex][7 + 15 * 16]));
		// the mirror bit makes it rise to the west
		assertEquals(96, slope.pixelAt(Terrain.tileData[4][0]));
		assertEquals(0, slope.pixelAt(Terrain.tileData[4][15]));
		assertEquals(16, Terrain.heights.length);
		assertEquals(-3, Terrain.heights[0]);
	}
}
