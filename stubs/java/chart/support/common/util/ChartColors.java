// Stands in for ChartColors of a chart support library (chart.support) that no registry serves:
// chart colours from a fixed palette of twelve, picked by index, and a default colour.
package chart.support.common.util;

public class ChartColors {

	public static final int DEFAULT_COLOR = 0xFF33B5E5;

	private static final int[] COLORS = new int[] {
		0xFF33B5E5, 0xFFAA66CC, 0xFF99CC00, 0xFFFFBB33, 0xFFFF4444, 0xFF0099CC,
		0xFF9933CC, 0xFF669900, 0xFFFF8800, 0xFFCC0000, 0xFF8D6E63, 0xFF78909C
	};

	public static int pickColor(int index) {
		return COLORS[Math.abs(index) % COLORS.length];
	}
}
