package com.dorvatia.entity.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Reply to a recovery of earlier purchases: {"meta":{...},"data":{"asignados":n}}.
 */
public class AssignedResponse extends Response {

	@JsonProperty
	private Data data;

	public Data getData() {
		return data;
	}

	/**
	 * asignados is the number of notebooks given to the user.
	 */
	public static class Data {

		@JsonProperty
		private int asignados;

		public int getAsignados() {
			return asignados;
		}
	}
}
