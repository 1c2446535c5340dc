/*
 * Base for virtual layouts that hold child widgets inside a constraint layout. It stores padding,
 * resolves start and end padding into left and right for the text direction, and measures children
 * through the Measurer of its ConstraintLayout2 parent. The measured size and the measured flag
 * are plain state set by callers or subclasses; nothing here computes them.
 */
package app.layout.constraint;

import app.layout.analyzer.LayoutMeasurer;

public abstract class LayoutBase extends WidgetContainer {

	  private int leftPadding = 0;
	  private int topPadding = 0;
	  private int rightPadding = 0;
	  private int bottomPadding = 0;
	  private int startPadding = 0;
	  private int endPadding = 0;
	  /**
	   * Left and right padding after start/end resolution; setStartPadding and setRightPadding set
	   * them directly, and applyRtlPadding swaps them for RTL.
	   */
	  private int resolvedLeft = 0;
	  private int resolvedRight = 0;
	  private boolean measured = false;
	  private int measuredWidth = 0;
	  private int measuredHeight = 0;

	  abstract public void setBounds(int x, int y, int width, int height);

	  /**
	   * One spec is reused for every child measurement: its fields are written just before measure
	   * and read back right after, so measurements must not interleave.
	   */
	  protected LayoutMeasurer.MeasureSpec measureSpec = new LayoutMeasurer.MeasureSpec();
	  LayoutMeasurer.Measurer measurer = null;

	  public LayoutBase() {
	  }

	  public void setLeftPadding(int leftPadding) {
		  this.leftPadding = leftPadding;
	  }

	  @Override
	  public void resolveLayout(ConstraintLayout2 layout) {
		  markChildrenDirty();
	  }


	  /**
	   * Acts only when a start or end padding is set; otherwise the resolved values stay as they
	   * were. For example, start 8 and end 0 give left 0 and right 8 when isRtl, and left 8 and
	   * right 0 otherwise.
	   */
	  public void applyRtlPadding(boolean isRtl) {
		  if (startPadding > 0 || endPadding > 0) {
			  if (isRtl) {
				  resolvedLeft = endPadding;
				  resolvedRight = startPadding;
			  } else {
				  resolvedLeft = startPadding;
				  resolvedRight = endPadding;
			  }
		  }
	  }

	  public void markChildrenDirty() {
		  for (int i = 0; i < widgetCount; i++) {
			  ConstraintWidget widget = widgets[i];
			  if (widget != null) {
				  widget.setInVirtualLayout(true);
			  }
		  }
	  }

	  public int getMeasuredHeight() {
		  return measuredHeight;
	  }

	  public int getMeasuredWidth() {
		  return measuredWidth;
	  }

	  public int getTopPadding() {
		  return topPadding;
	  }

	  public int getResolvedLeft() {
		  return resolvedLeft;
	  }

	  public int getResolvedRight() {
		  return resolvedRight;
	  }
	  public int getLeftPadding() {
		  return leftPadding;
	  }

	  /**
	   * Needs a measurer that is either cached already or taken from a parent, which must be a
	   * ConstraintLayout2. The result is copied back into the child's width, height, baseline flag
	   * and baseline distance.
	   */
	  protected void measureChild(ConstraintWidget child, ConstraintWidget.DimensionBehaviour widthBehavior,
                                  int widthConstraint, ConstraintWidget.DimensionBehaviour heightBehavior, int heightConstraint) {
		  if ((measurer == null) && (getParent() != null)) {
			  measurer = ((ConstraintLayout2) (getParent())).getMeasurer();
		  }
		  LayoutMeasurer.MeasureSpec constraintMeasureSpec = measureSpec;
		  constraintMeasureSpec.horizontalBehavior = widthBehavior;
		  constraintMeasureSpec.verticalBehavior = heightBehavior;
		  constraintMeasureSpec.horizontalDimension = widthConstraint;
		  constraintMeasureSpec.verticalDimension = heightConstraint;

		  measurer.measure(child, constraintMeasureSpec);
		  child.setWidth(measureSpec.measuredWidth);
		  child.setHeight(measureSpec.measuredHeight);
		  child.setHasBaseline(measureSpec.measuredHasBaseline);
		  child.setBaselineDistance(measureSpec.measuredBaseline);
	  }

	  /**
	   * Returns false and measures nothing when there is no parent measurer. Guidelines are
	   * skipped. Any other MATCH_CONSTRAINT side is measured as WRAP_CONTENT, with the child's
	   * current size as the dimension. For example, a width of MATCH_CONSTRAINT with default 0 and
	   * a height of WRAP_CONTENT is measured as WRAP_CONTENT on both sides.
	   */
	  protected boolean measureChildren() {

		  LayoutMeasurer.Measurer thisMeasure = null;
		  ConstraintWidget parent = mParent;
		  if (parent != null) {
			  thisMeasure = ((ConstraintLayout2) parent).getMeasurer();
		  }
		  if (thisMeasure == null) {
			  return false;
		  }

		  for (int i = 0; i < widgetCount; i++) {
			  ConstraintWidget child = widgets[i];
			  if (child == null) {
				  continue;
			  }
			  if (child instanceof GuidelineWidget) {
				  continue;
			  }
			  ConstraintWidget.DimensionBehaviour widthBehavior = child.getDimensionBehaviour(0);
			  ConstraintWidget.DimensionBehaviour heightBehavior = child.getDimensionBehaviour(1);

			  // children that match constraints in both dimensions are left to the solver
			  if (widthBehavior != ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT
					  || child.mMatchConstraintDefaultWidth == 1
					  || heightBehavior != ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT
					  || child.mMatchConstraintDefaultHeight == 1) {

				  if (widthBehavior == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT) {
					  widthBehavior = ConstraintWidget.DimensionBehaviour.WRAP_CONTENT;
				  }
				  if (heightBehavior == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT) {
					  heightBehavior = ConstraintWidget.DimensionBehaviour.WRAP_CONTENT;
				  }

				  LayoutMeasurer.MeasureSpec data_param = measureSpec;
				  data_param.horizontalBehavior = widthBehavior;
				  data_param.verticalBehavior = heightBehavior;
				  data_param.horizontalDimension = child.getWidth();
				  data_param.verticalDimension = child.getHeight();
				  thisMeasure.measure(child, data_param);

				  child.setWidth(measureSpec.measuredWidth);
				  child.setHeight(measureSpec.measuredHeight);

				  child.setBaselineDistance(measureSpec.measuredBaseline);

			  }
		  }
		  return true;
	  }

	  public boolean isMeasured() {
		  return measured;
	  }

	  protected void setMeasured(boolean measured) {
		  this.measured = measured;
	  }

	  public void setMeasuredSize(int width, int height) {
		  this.measuredWidth = width;
		  this.measuredHeight = height;
	  }

	  /**
	   * Sets every stored padding, including start and end, but leaves resolvedLeft and
	   * resolvedRight unchanged. They change only on the next applyRtlPadding or a start or right
	   * setter.
	   */
	  public void setPadding(int value) {
		  leftPadding = rightPadding = bottomPadding = topPadding = startPadding = endPadding = value;
	  }

	  public void setTopPadding(int topPadding) {
		  this.topPadding = topPadding;
	  }

	  public void setEndPadding(int endPadding) {
		  this.endPadding = endPadding;
	  }

	  public void setRightPadding(int rightPadding) {
		  this.rightPadding = rightPadding;
		  this.resolvedRight = rightPadding;
	  }

	  public void setBottomPadding(int bottomPadding) {
		  this.bottomPadding = bottomPadding;
	  }

	  /**
	   * Sets both resolved sides to the start value, so a lone start padding of 8 pads 8 on the
	   * left and the right until applyRtlPadding runs.
	   */
	  public void setStartPadding(int startPadding) {
		  this.startPadding = startPadding;
		  this.resolvedLeft = startPadding;
		  this.resolvedRight = startPadding;
	  }
}
