/*
 * A mutable holder for one entry of a level. Its type field says which payload is meant: the
 * operations list, the problem or the draw, though nothing checks that only the matching field is
 * set.
 */
package com.dorvatia.utils.view;

import com.dorvatia.entity.Draw;
import com.dorvatia.entity.Operation;
import com.dorvatia.entity.Problem;

import java.util.List;

public class LevelElement {

	/**
	 * Values for the type field; setType accepts any int.
	 */
	public static final int OPERATION_TYPE = 0;
	public static final int PROBLEM_TYPE = 1;
	public static final int DRAW_TYPE = 2;
	
	private int type;
	private List<Operation> operations;
	private Problem problem;
	private Draw draw;
	private boolean first;

	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public List<Operation> getOperations() {
		return operations;
	}
	public void setOperations(List<Operation> operations) {
		this.operations = operations;
	}
	public Problem getProblem() {
		return problem;
	}
	public void setProblem(Problem problem) {
		this.problem = problem;
	}
	
	public Draw getDraw() {
		return draw;
	}
	public void setDraw(Draw draw) {
		this.draw = draw;
	}
	
	public boolean getFirst() {
		return first;
	}
	public void setFirst(boolean first) {
		this.first = first;
	}

}
