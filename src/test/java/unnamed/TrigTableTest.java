/*
 * Checks that the integer trig table returns sine and cosine scaled by 256 for any whole-degree
 * angle, including negative and past 360, and that atan2 returns whole degrees counter-clockwise
 * with y growing downward.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TrigTableTest {
	@Test
	public void sinAndCosTakeAnyAngle() {
		assertEquals(128, TrigTable.sin(30));
		assertEquals(128, TrigTable.cos(60));
		assertEquals(-256, TrigTable.cos(180));
		assertEquals(-256, TrigTable.sin(-90));
		assertEquals(256, TrigTable.sin(450));
		assertEquals(-128, TrigTable.sin(210));
		assertEquals(128, TrigTable.cos(-300));
	}

	@Test
	public void atan2MeasuresCounterClockwiseOnTheYDownMap() {
		assertEquals(0, TrigTable.atan2(0, 0));
		assertEquals(0, TrigTable.atan2(0, 5));
		assertEquals(90, TrigTable.atan2(-5, 0));
		assertEquals(180, TrigTable.atan2(0, -5));
		assertEquals(270, TrigTable.atan2(5, 0));
		assertEquals(225, TrigTable.atan2(1 << 26, -(1 << 26)));
		for(int a = 0; a < 360; ++a) {
			// Feeding the scaled sine back in, negated because y grows downward, must recover each
			// angle exactly.
			assertEquals(a, TrigTable.atan2(-TrigTable.sin(a) << 16, TrigTable.cos(a) << 16));
		}
	}
}
