/*
 * Nested public-field holders. The config owns one ConfidenceLevels, which keeps a list of levels;
 * each level has a value and a minimum and maximum score.
 */
package com.cytaren.networkassess;

import com.cytaren.proguard.NonObfuscateable;

import java.util.ArrayList;

/** The configuration handed to the native network assessment: its confidence levels. */
public class NetworkAssessConfig implements NonObfuscateable {
	public ConfidenceLevels confidenceLevels = new ConfidenceLevels();

	public static class ConfidenceLevels implements NonObfuscateable {
		/**
		 * size is a separate field, and nothing here keeps it equal to levels.size().
		 */
		public int size = 0;
		public ArrayList<Level> levels = new ArrayList();
	
		public ArrayList<Level> getLevels(){
			return levels;
		}

		/** One level: its value and the score range it covers. */
		public static class Level implements NonObfuscateable {
			public int level;
			public int minScore;
			public int maxScore;
		}
	}
}
