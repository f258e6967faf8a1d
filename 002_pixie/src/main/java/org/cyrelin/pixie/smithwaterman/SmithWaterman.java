/*
 * Fills a Smith-Waterman local alignment matrix for two character sequences, storing for every
 * cell its score, the step type that produced it and the index of its predecessor cell, while
 * tracking the highest-scoring cell as the end point for tracing back. constructBacktrackMatrix
 * sweeps row by row over one reused row of scores, asking getBacktrackType to choose each cell's
 * step.
 */
package org.cyrelin.pixie.smithwaterman;

public class SmithWaterman {

	public void align(char[] sequence1, char[] sequence2, float match, float mismatch, float gapOpen, float gapExtend) {
		constructBacktrackMatrix(sequence1, sequence2, match, mismatch, gapOpen, gapExtend);
	}
	
	public BacktrackMatrix constructBacktrackMatrix(char[] sequence1, char[] sequence2, float match, float mismatch, float gapOpen, float gapExtend) {
		// The extra row and column are never visited, so those border cells keep null types and 0
		// scores and indices.
		int m = sequence1.length + 1;
		int n = sequence2.length + 1;
		int matrixSize = m * n;
		BacktrackMatrix backtrackMatrix = new BacktrackMatrix();
		backtrackMatrix.types = new BacktrackType[matrixSize];
		backtrackMatrix.scores = new float[matrixSize];
		backtrackMatrix.indices = new int[matrixSize];
		backtrackMatrix.bestScore = 0;
		backtrackMatrix.bestIndex = -1;
		// Holds the previous row and is overwritten in place, so while column j is computed,
		// entries left of j already belong to the current row.
		float[] rowScores = new float[n];
		for (int j = 0; j < n; j++) {
			rowScores[j] = 0.0f;
		}
		// A gap step costs gapOpen unless the cell before it in that direction was itself reached
		// by a gap step in the same direction, in which case it costs gapExtend.
		float[] verticalGapIncrements = new float[n];
		for (int j = 0; j < n; j++) {
			verticalGapIncrements[j] = gapOpen;
		}
		float[] pathScores = new float[3];
		float bestPathScore = 0.0f;
		float diagonalScore;
		float horizontalScore;
		// cells are stored row by row, so cell (i, j) is at index i * n + j
		for (int i = 1, rowStart = n; i < m; i++, rowStart += n) {
			diagonalScore = 0.0f;
			horizontalScore = 0.0f;
			float horizontalGapIncrement = gapOpen;
			char char1 = sequence1[i - 1];
			for (int j = 1, cell = rowStart + 1; j < n; j++, cell++) {
				pathScores[0] = diagonalScore + (char1 == sequence2[j - 1] ? match : mismatch);
				pathScores[1] = horizontalScore + horizontalGapIncrement;
				pathScores[2] = rowScores[j] + verticalGapIncrements[j];
				// Saves the previous row's value at j before it is overwritten, because it is the
				// diagonal predecessor for column j + 1.
				diagonalScore = rowScores[j];
				BacktrackType type = getBacktrackType(pathScores);
				backtrackMatrix.types[cell] = type;
				switch (type) {
					case STOP:
						bestPathScore = 0.f;
						// A STOP cell starts a new local alignment and has no predecessor.
						backtrackMatrix.indices[cell] = -1;
						horizontalGapIncrement = gapOpen;
						verticalGapIncrements[j] = gapOpen;
						break;
					case DIAGONAL:
						bestPathScore = pathScores[0];
						backtrackMatrix.indices[cell] = cell - n - 1;
						horizontalGapIncrement = gapOpen;
						verticalGapIncrements[j] = gapOpen;
						break;
					case LEFT:
						bestPathScore = pathScores[1];
						backtrackMatrix.indices[cell] = cell - 1;
						horizontalGapIncrement = gapExtend;
						verticalGapIncrements[j] = gapOpen;
						break;
					case UP:
						bestPathScore = pathScores[2];
						backtrackMatrix.indices[cell] = cell - n;
						horizontalGapIncrement = gapOpen;
						verticalGapIncrements[j] = gapExtend;
						break;
				}
				backtrackMatrix.scores[cell] = bestPathScore;
				rowScores[j] = bestPathScore;
				horizontalScore = bestPathScore;
				if (bestPathScore > backtrackMatrix.bestScore) {
					backtrackMatrix.bestScore = bestPathScore;
					backtrackMatrix.bestIndex = cell;
				}
			}
		}
		return backtrackMatrix;
	}

	private BacktrackType[] backtrackTypes = new BacktrackType[]{
			BacktrackType.DIAGONAL,
			BacktrackType.LEFT,
			BacktrackType.UP
	};

	/**
	 * Picks the strictly highest of the three path scores above zero, with ties going to the
	 * earlier of DIAGONAL, LEFT and UP, and returns STOP if none is positive. With match 5 and
	 * gapOpen -12, a first-row match gives {5, -12, -12} and so DIAGONAL, while a mismatch gives
	 * {-4, -12, -12} and so STOP.
	 */
	private BacktrackType getBacktrackType(float[] scores) {
		BacktrackType backtrackType = BacktrackType.STOP;
		float bestScore = 0.0f;
		for (int i = 0; i < 3; i++) {
			if (scores[i] > bestScore) {
				bestScore = scores[i];
				backtrackType = backtrackTypes[i];
			}
		}
		return backtrackType;
	}

	public enum BacktrackType {
		STOP, DIAGONAL, LEFT, UP
	}

	private class BacktrackMatrix {
		private BacktrackType[] types;
		private float[] scores;
		private int[] indices;
		private int bestIndex;
		private float bestScore;
	}

	/**
	 * Prints the best cell index and score, then one line per cell.
	 */
	public static void main(String[] args) {
		SmithWaterman sw = new SmithWaterman();
		SmithWaterman.BacktrackMatrix bm = sw.constructBacktrackMatrix("AGCACACA".toCharArray(), "ACACACTA".toCharArray(), 5, -4, -12, -4);
		System.out.println(bm.bestIndex + "\t" + bm.bestScore);
		for (int i = 0; i < bm.types.length; i++) {
			System.out.println(i + "\t" + bm.scores[i] + "\t" + bm.indices[i] + "\t" + bm.types[i]);
		}
	}
}
