package com.dorvatia.entity.dto;

/**
 * A server reply that carries only {"meta":{...}}; the other replies add their data to it.
 */
public class Response {

	private Meta meta;

	public Meta getMeta() {
		return meta;
	}

	public void setMeta(Meta meta) {
		this.meta = meta;
	}
}
