/*
 * Widget that keeps an ordered list of children and adds itself, then each child in order, to the
 * solver.
 */
package app.layout.constraint;

import java.util.ArrayList;
import app.layout.solver.SolverContext;

public abstract class WidgetGroup extends ConstraintWidget {

	public ArrayList children = new ArrayList();

	public WidgetGroup() {
	}


	/**
	 * A widget that already has a parent is removed from it first, and that parent must be a
	 * WidgetGroup. setParent(this) comes last so that it overwrites the null parent the removal
	 * leaves.
	 */
	public void addChild(ConstraintWidget widget) {
		children.add(widget);
		if (widget.getParent() != null) {
			((WidgetGroup) widget.getParent()).removeChild(widget);
		}
		widget.setParent(this);
	}

	public abstract void onLayoutChildren();

	public ArrayList getChildren() {
		return children;
	}

	public void removeChild(ConstraintWidget widget) {
		children.remove(widget);
		widget.setParent(null);
	}

	public void removeAllChildren() {
		children.clear();
	}


	@Override
	public void reset() {
		children.clear();
		super.reset();
	}


	@Override
	public void addToSystem(SolverContext system) {
		super.addToSystem(system);
		int count = children.size();
		for (int i = 0; i < count; i++) {
			ConstraintWidget widget = (ConstraintWidget) children.get(i);
			widget.addToSystem(system);
		}
	}


}
