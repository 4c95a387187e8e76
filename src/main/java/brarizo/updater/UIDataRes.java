/*
 * Maps setting names to lists of screen-width ranges and returns the value tied to the current
 * width. The constructor reads the screen size first, then fills tables for font size, UI scale
 * multiplier and top panel height. A lookup scans a list in insertion order and returns the first
 * range whose bounds, both inclusive, contain the width, so on a shared edge the earlier range
 * wins. getInstance creates one shared instance on first use; the constructor builds independent
 * ones.
 */
package brarizo.updater;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class UIDataRes {
	public static String DATA_ICON_CLOSE_SIZE = "icon.close";
	public static String DATA_ICON_MAX_SIZE = "icon.max";
	public static String DATA_ICON_MIN_SIZE = "icon.min";
	public static String DATA_ICON_RESTORE_SIZE = "icon.restore";
	public static String DATA_RES_MULTIPLIER_SIZE = "sun.multiplier";

	private Hashtable<String, Vector<RangRes>> dataResolution;
	private static UIDataRes instance = null;
	public Integer width, height;

	public static UIDataRes getInstance() {
		if (instance == null) {
			instance = new UIDataRes();
		}
		return instance;
	}

	public UIDataRes() {
		dataResolution = new Hashtable<String, Vector<RangRes>>();
		load();
	}

	public void load() {
		initScreenSize();
		initFontDefault();
		initPanelSize();
	}

	private void initFontDefault() {
		// /////////////////////////////////////////////////////////////////
		// properti font
		Vector<RangRes> vres = new Vector<RangRes>();
		// A width of 1000 fits both the first and second range; the first wins, giving size 9.
		vres.add(new RangRes(600, 1000, 9));
		vres.add(new RangRes(1000, 2000, 12));
		vres.add(new RangRes(2000, 3000, 14));
		vres.add(new RangRes(3000, 4000, 17));
		dataResolution.put("font.size", vres);

		/*
		 * UI scale multiplier by screen width
		 */
		updateDataRes(DATA_RES_MULTIPLIER_SIZE, new RangRes(0, 2000, "1"));
		// Multipliers are stored as strings because UpdaterApp casts them to String for a uiScale
		// option; a 2560-wide screen matches 2500-3000 and gets 1.2.
		updateDataRes(DATA_RES_MULTIPLIER_SIZE, new RangRes(2000, 2500, "1.2"));
		updateDataRes(DATA_RES_MULTIPLIER_SIZE, new RangRes(2500, 3000, "1.2"));
		updateDataRes(DATA_RES_MULTIPLIER_SIZE, new RangRes(3000, 4000, "2"));
		updateDataRes(DATA_RES_MULTIPLIER_SIZE, new RangRes(4000, 8000, "3"));
	}

	private void initPanelSize() {
		initPanelTop();
	}

	private void initPanelTop() {
		Vector<RangRes> vres = new Vector<RangRes>();
		vres.add(new RangRes(600, 1024, 20));
		vres.add(new RangRes(1024, 2000, 23));
		vres.add(new RangRes(2000, 4000, 30));
		dataResolution.put("panel.top.height", vres);
	}

	public Integer getDefaultFontSize(Integer def) {
		return getDefaultRangeResByWidthRes("font.size", def);
	}

	public Integer getDefaultPanelTitleHeight(Integer def) {
		return getDefaultRangeResByWidthRes("panel.top.height", def);
	}

	/**
	 * Creates the list on first use and replaces an entry with the same bounds instead of
	 * appending; the put stores a newly created list.
	 */
	public void updateDataRes(String name, RangRes res) {
		Vector<RangRes> vdata = dataResolution.get(name);
		if (vdata == null)
			vdata = new Vector<RangRes>();
		int idx = vdata.indexOf(res);
		if (idx < 0)
			vdata.add(res);
		else
			vdata.set(idx, res);
		dataResolution.put(name, vdata);
	}

	private Integer getDefaultRangeResByWidthRes(String string, Integer def) {
		RangRes rr = getDefaultRangeResByWidthRes(string);
		// Returns def when no range contains the width, e.g. width 500 for font.size; a stored
		// value must be an Integer.
		return (rr == null ? def : ((Integer) rr.getDefaultValue()));
	}

	public Dimension getDefaultRangeResByIcon(String iconname, Dimension def) {
		RangRes rr = getDefaultRangeResByWidthRes(iconname);
		return (rr == null ? def : ((Dimension) rr.getDefaultValue()));
	}

	public void initScreenSize() {
		// Runs before the tables are used because every lookup compares against width; setWidth
		// later changes which ranges match.
		Dimension resolution = Toolkit.getDefaultToolkit().getScreenSize();
		width = resolution.width;
		height = resolution.height;
		System.out.println("default=" + (width) + ":" + (height));

	}

	public RangRes getDefaultRangeResByWidthRes(String name) {
		// The name must have a registered list; an unknown name leaves vres null and iterator()
		// throws.
		Vector<RangRes> vres = dataResolution.get(name);
		Iterator<RangRes> iterator = vres.iterator();
		while (iterator.hasNext()) {
			RangRes rr = iterator.next();
			if (rr.getResStart() <= width && rr.getResEnd() >= width) {
				return rr;
			}
		}
		return null;
	}

	public Integer getWidth() {
		return width;
	}

	public void setWidth(Integer width) {
		this.width = width;
	}

	public Integer getHeight() {
		return height;
	}

	public void setHeight(Integer height) {
		this.height = height;
	}

	public static void main(String[] args) {
		UIDataRes dres = new UIDataRes();
		System.out.println(dres.getDefaultRangeResByWidthRes("font.size").getResStart());
	}
}
