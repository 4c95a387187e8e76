/*
 * Pairs an inclusive width range with the value to use when the screen width falls inside it.
 */
package brarizo.updater;

public class RangRes {
	private Integer resStart;
	private Integer resEnd;
	private Object defaultValue;

	public RangRes(Integer resStart, Integer resEnd, Object defaultValue) {
		super();
		this.resStart = resStart;
		this.resEnd = resEnd;
		this.defaultValue = defaultValue;
	}

	public Integer getResStart() {
		return resStart;
	}

	public void setResStart(Integer resStart) {
		this.resStart = resStart;
	}

	public Integer getResEnd() {
		return resEnd;
	}

	public void setResEnd(Integer resEnd) {
		this.resEnd = resEnd;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
	}

	/**
	 * Equality ignores the default value, so updateDataRes can find and replace an entry with the
	 * same bounds and a new value.
	 */
	@Override
	public boolean equals(Object obj) {
		RangRes rr = (RangRes) obj;
		if (rr.getResEnd().equals(getResEnd()) && rr.getResStart().equals(getResStart()))
			return true;
		else
			return false;
	}
}
