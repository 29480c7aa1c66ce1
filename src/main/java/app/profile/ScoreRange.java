/*
 * Pairs a range value string with a minimum score and orders instances by that score.
 */
package app.profile;

/*
 * Implements comparable interface, this contains just two values:
 * Rangevalue
 * minimumScore
 */
public class ScoreRange implements Comparable<ScoreRange> {
	private String rangeValue;
	private int minimumScore;
	
	public ScoreRange(String rangeValue, int minimumScore) {
		this.rangeValue = rangeValue;
		this.minimumScore = minimumScore;
	}

	/**
	 * Sorts by minimumScore ascending, for example 10 before 20; two ranges with equal scores
	 * compare as 0 whatever their range values.
	 */
	@Override
	public int compareTo(ScoreRange another) {
		if (this.equals(another)) 
			return 0;
		if (minimumScore < another.minimumScore)
			return -1;
		else if (minimumScore > another.minimumScore)
			return 1;
		else
			return 0;
	}

	public int getMinimumScore() {
		return minimumScore;
	}

	public String getRangeValue() {
		return rangeValue;
	}
}
