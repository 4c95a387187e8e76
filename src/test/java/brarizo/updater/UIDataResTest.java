/*
 * Checks UIDataRes, which looks up a default value for a key by the screen width range it falls
 * in. The tests cover shared bounds, widths outside every range, in-place replacement and main's
 * output.
 */
package brarizo.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** Needs a display (Xvfb), as UIDataRes reads the screen size. */
public class UIDataResTest {

	private final UIDataRes dataRes = new UIDataRes();

	@Test
	public void theFirstRangeWinsAtASharedBound() {
		// Width 1000 gives 9 for font.size and width 2000 gives "1" for the multiplier: where two
		// ranges share a bound, the earlier range is returned.
		dataRes.setWidth(1000);
		assertEquals(9, dataRes.getDefaultRangeResByWidthRes("font.size").getDefaultValue());
		dataRes.setWidth(2000);
		assertEquals("1", dataRes.getDefaultRangeResByWidthRes(UIDataRes.DATA_RES_MULTIPLIER_SIZE).getDefaultValue());
	}

	@Test
	public void aWidthOutsideEveryRangeHasNone() {
		// 500 lies below every font.size range, so the lookup gives null and getDefaultFontSize
		// falls back to its argument, 7.
		dataRes.setWidth(500);
		assertNull(dataRes.getDefaultRangeResByWidthRes("font.size"));
		assertEquals(Integer.valueOf(7), dataRes.getDefaultFontSize(7));
	}

	@Test
	public void updateDataResReplacesARangeInPlace() {
		dataRes.updateDataRes("font.size", new RangRes(1000, 2000, 13));
		dataRes.setWidth(1500);
		assertEquals(13, dataRes.getDefaultRangeResByWidthRes("font.size").getDefaultValue());
		// 1500 now gives 13, but 1000 still gives 9, because the earlier range keeps winning at
		// the shared bound.
		dataRes.setWidth(1000);
		assertEquals(9, dataRes.getDefaultRangeResByWidthRes("font.size").getDefaultValue());
	}

	@Test
	public void mainPrintsTheStartOfTheFontRangeOfTheScreenWidth() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			UIDataRes.main(new String[0]);
		} finally {
			System.setOut(console);
		}
		String expected = dataRes.getDefaultRangeResByWidthRes("font.size").getResStart().toString();
		// The greedy regex removes everything up to the last newline, leaving the last printed
		// line.
		assertEquals(expected, out.toString().trim().replaceAll("(?s).*\n", ""));
	}
}
