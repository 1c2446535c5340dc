/*
 * Fixes the edges of a widget that matches its parent directly in the linear system. This is done
 * per axis, only when the parent's own size on that axis is not WRAP_CONTENT. It also offers a
 * bitmask test.
 */
package app.layout.constraint;

import app.layout.solver.LinearSystem;

/**
 * Pins widgets that match their parent to fixed positions in the linear system.
 */
public abstract class MatchParentSolver {

	static boolean[] dirtyFlags = new boolean[3];



	static void solveMatchParent(ConstraintLayout2 thisLayout, LinearSystem linearSystem,
                                 ConstraintWidget widget) {
		  // Both resolutions start at -1 and become 2 only on the axes pinned below.
		  widget.mHorizontalResolution = -1;
		  widget.mVerticalResolution = -1;
		  if (thisLayout.mListDimensionBehaviors[0] != ConstraintWidget.DimensionBehaviour.WRAP_CONTENT
			  && widget.mListDimensionBehaviors[0] == ConstraintWidget.DimensionBehaviour.MATCH_PARENT) {
			  int left = widget.mLeft.mMargin;
			  // Edges sit at the margins: a parent width of 300 with margins 10 and 20 gives left
			  // 10 and right 280, a width of 270.
			  int right = thisLayout.getWidth() - widget.mRight.mMargin;
			  widget.mLeft.mSolverVariable = linearSystem.createObjectVariable(widget.mLeft);
			  widget.mRight.mSolverVariable = linearSystem.createObjectVariable(widget.mRight);
			  linearSystem.addEquality(widget.mLeft.mSolverVariable, left);
			  linearSystem.addEquality(widget.mRight.mSolverVariable, right);
			  widget.mHorizontalResolution = 2;
			  widget.setHorizontalDimension(left, right);
		  }
		  if (thisLayout.mListDimensionBehaviors[1] != ConstraintWidget.DimensionBehaviour.WRAP_CONTENT
			  && widget.mListDimensionBehaviors[1] == ConstraintWidget.DimensionBehaviour.MATCH_PARENT) {
			  int top = widget.mTop.mMargin;
			  int bottom = thisLayout.getHeight() - widget.mBottom.mMargin;
			  widget.mTop.mSolverVariable = linearSystem.createObjectVariable(widget.mTop);
			  widget.mBottom.mSolverVariable = linearSystem.createObjectVariable(widget.mBottom);
			  linearSystem.addEquality(widget.mTop.mSolverVariable, top);
			  linearSystem.addEquality(widget.mBottom.mSolverVariable, bottom);
			  // The baseline is pinned too, at top plus the baseline distance, when that distance
			  // is positive or the visibility is 8.
			  if (widget.mBaselineDistance > 0 || widget.getVisibility() == 8) {
				  widget.mBaseline.mSolverVariable = linearSystem.createObjectVariable(widget.mBaseline);
				  linearSystem.addEquality(widget.mBaseline.mSolverVariable, top + widget.mBaselineDistance);
			  }
			  widget.mVerticalResolution = 2;
			  widget.setVerticalDimension(top, bottom);
		  }
	}



	/**
	 * True only when every bit of flag is set in value: value 6 passes flag 2 but not flag 3, and
	 * flag 0 always passes.
	 */
	public static final boolean hasFlag(final int value, final int flag) {
		  return ((value & (flag)) == (flag));
	}





}
