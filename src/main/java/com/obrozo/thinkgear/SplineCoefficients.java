package com.obrozo.thinkgear;

import java.util.ArrayList;
import java.util.List;

/**
 * The cubic polynomial of each spline segment, as SplineInterpolation fills it: one entry per
 * segment in each list.
 */
class SplineCoefficients {
  List<Float> intercepts = new ArrayList<>();
  List<Float> linearTerms = new ArrayList<>();
  List<Float> quadraticTerms = new ArrayList<>();
  List<Float> cubicTerms = new ArrayList<>();

  void clearAll() {
    intercepts.clear();
    linearTerms.clear();
    quadraticTerms.clear();
    cubicTerms.clear();
  }
}
