package game.race;

import app.res.ConfigReader;

public class LevelData {
	public byte[] trackData;
	public ConfigReader config;
	public String[] names;
	public int[] grid;
	public int lapCount;
	public int[][] results;
	public int[] lapTimes;

	public LevelData(byte[] trackData, ConfigReader config, String[] names, int[] grid) {
		this.trackData = trackData;
		this.config = config;
		this.names = names;
		this.grid = grid;
		// One lap time per grid[0]; grid must hold at least one entry.
		lapTimes = new int[grid[0]];
	}
}
