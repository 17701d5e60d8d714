package com.obrozo.thinkgear;

import java.util.ArrayList;
import java.util.List;

/**
 * The cubic polynomial of each spline segment, as SplineInterpolation fills it: one entry per
 * segment in each list, all Float.
 */
class SplineCoefficients {
  List intercepts = new ArrayList();
  List linearTerms = new ArrayList();
  List quadraticTerms = new ArrayList();
  List cubicTerms = new ArrayList();

  void clearAll() {
    intercepts.clear();
    linearTerms.clear();
    quadraticTerms.clear();
    cubicTerms.clear();
  }
}
