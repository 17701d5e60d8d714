/*
 * Fits a cubic spline through integer sample points and evaluates it at requested x positions.
 * interpolate does all the work in one pass. It copies the samples into padded float arrays and
 * solves a tridiagonal system for a slope at each sample. It then turns each pair of neighbouring
 * samples into four polynomial coefficients held in SplineCoefficients, and evaluates those
 * polynomials segment by segment. Every working array is a field that each call replaces, so calls
 * on one instance share state.
 */
package com.obrozo.thinkgear;

import java.util.List;

public class SplineInterpolation {
  private int index;
  private float fraction;
  private float[] mainDiagonal;
  private float[] subDiagonal;
  private float[] superDiagonal;
  private float[] rightSide;
  private int segmentIndex;
  private int pointCount;
  private int systemSize;
  private float pivotInverse;
  private float[] secondDerivatives;
  private float[] xValues;
  private float[] yValues;
  private float[] results;
  private SplineCoefficients coefficients =
      new SplineCoefficients();

  /**
   * Fits a cubic spline through the given points and evaluates it at every entry of points except
   * the last. Both lists must have the same size, which must be at least 2.
   */
  public float[] interpolate(List<Integer> newXValues,
      List<Integer> newYValues,
      int[] points) {
    this.pointCount = newXValues.size();
    // One slot beyond the samples stays zero, so the coefficient loop can read index + 1 for the
    // last sample without going out of bounds.
    this.xValues =
        new float[this.pointCount + 1];
    this.yValues =
        new float[this.pointCount + 1];
    for (int i = 0; i < newXValues.size(); i++) {
      this.xValues[i] = newXValues.get(i);
      this.yValues[i] = newYValues.get(i);
    }
    // The coefficient lists live on across calls, so they are emptied before this call appends to
    // them.
    coefficients.clearAll();
    subDiagonal = new float[pointCount];
    mainDiagonal = new float[pointCount];
    superDiagonal = new float[pointCount];
    rightSide = new float[pointCount];
    for (index = 0; index < pointCount; index++) {
      superDiagonal[index] = 1.0f;
      subDiagonal[index] = 1.0f;
      mainDiagonal[index] = 4.0f;
    }
    // Rows of 2,4,...,4,2 with ones beside them give each sample's slope, assuming unit spacing
    // between samples.
    mainDiagonal[0] = 2.0f;
    mainDiagonal[pointCount - 1] = 2.0f;
    for (index = 1; index < pointCount - 1; index++) {
      rightSide[index] = 3.0f * (yValues[index + 1] - yValues[index - 1]);
    }
    rightSide[0] = 3.0f * (yValues[1] - yValues[0]);
    rightSide[pointCount - 1] =
        3.0f * (yValues[pointCount - 1] - yValues[pointCount - 2]);
    // Solve the tridiagonal system: forward elimination, then back substitution
    systemSize = subDiagonal.length;
    // Each row is divided by its pivot after the row above is eliminated, leaving a unit diagonal.
    // For samples (0,0),(1,1),(2,0) the slopes come out 1.5, 0 and -1.5.
    superDiagonal[0] /= mainDiagonal[0];
    rightSide[0] /= mainDiagonal[0];
    for (index = 1; index < systemSize; index++) {
      pivotInverse = 1.0f /
          (mainDiagonal[index] - superDiagonal[index - 1] * subDiagonal[index]);
      superDiagonal[index] *= pivotInverse;
      rightSide[index] = (rightSide[index] - rightSide[index - 1] * subDiagonal[index]) *
          pivotInverse;
    }
    // The extra trailing slot stays zero.
    secondDerivatives = new float[systemSize + 1];
    secondDerivatives[systemSize - 1] = rightSide[systemSize - 1];
    for (index = systemSize - 2; index >= 0; index--) {
      secondDerivatives[index] = rightSide[index] -
          superDiagonal[index] * secondDerivatives[index + 1];
    }
    // Each segment gets y + s0*t + c*t^2 + d*t^3 for t from 0 to 1, matching both end values and
    // slopes. The first segment of the example gives 0, 1.5, 0 and -0.5, so t = 0.5 yields 0.6875.
    for (index = 0; index < pointCount; index++) {
      coefficients.intercepts.add(yValues[index]);
      coefficients.linearTerms.add(secondDerivatives[index]);
      coefficients.quadraticTerms.add(3.0f *
          (yValues[index + 1] - yValues[index]) -
          2.0f * secondDerivatives[index] -
          secondDerivatives[index + 1]);
      coefficients.cubicTerms.add(2.0f *
          (yValues[index] - yValues[index + 1]) +
          secondDerivatives[index] +
          secondDerivatives[index + 1]);
    }
    // Scans resume from the last matching segment, so ascending points are expected. A point
    // outside every segment leaves 0. A point on a shared knot matches two segments, and the later
    // one is written last.
    segmentIndex = 0;
    results = new float[points.length - 1];
    // The last entry of points is never evaluated.
    for (int count = 0; count < points.length - 1; count++) {
      for (int segment = segmentIndex; segment < xValues.length - 1; segment++) {
        if (points[count] <= xValues[segment + 1] &&
            points[count] >= xValues[segment]) {
          // Equal neighbouring x values make this divide by zero.
          fraction = (points[count] - xValues[segment]) /
              (xValues[segment + 1] - xValues[segment]);
          results[count] =
              coefficients.intercepts.get(segment) +
              coefficients.linearTerms.get(segment) * fraction +
              coefficients.quadraticTerms.get(segment) * fraction * fraction +
              coefficients.cubicTerms.get(segment) * fraction * fraction * fraction;
          segmentIndex = segment;
        }
      }
    }
    return results;
  }
}
