/*
 * Mutable holder pairing a label with cpu, io and wall counters. The counters stay zero unless the
 * four-argument constructor or a setter sets them.
 */
package de.hybris.tools.system.tgw.report;

public class ApiGroup {

	private String label;

	private int cpu = 0;
	private int io = 0;
	private int wall = 0;

	public void setLabel(final String label) {
		this.label = label;
	}

	public void setCpu(final int cpu) {
		this.cpu = cpu;
	}

	public void setIo(final int io) {
		this.io = io;
	}

	public void setWall(final int wall) {
		this.wall = wall;
	}

	public ApiGroup(final String label) {
		this.label = label;
	}

	public ApiGroup(final String label, final int cpu, final int io, final int wall) {
		this.label = label;
		this.cpu = cpu;
		this.io = io;
		this.wall = wall;
	}

	public String getLabel() {
		return label;
	}

	public int getCpu() {
		return cpu;
	}

	public int getIo() {
		return io;
	}

	public int getWall() {
		return wall;
	}

}
