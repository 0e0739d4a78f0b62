/*
 * Stand-in for the band SDK's StepOneDayAllInfo: one day's step totals, all together and split
 * into running and walking. Calories are in kcal, distances in km, durations in minutes.
 */
package com.yc.pedometer.info;

public class StepOneDayAllInfo {
	public int step;
	public float calories;
	public float distance;
	public int runSteps;
	public float runCalories;
	public float runDistance;
	public int runDurationTime;
	public int walkSteps;
	public float walkCalories;
	public float walkDistance;
	public int walkDurationTime;

	public StepOneDayAllInfo(int step, float calories, float distance, int runSteps, float runCalories,
			float runDistance, int runDurationTime, int walkSteps, float walkCalories, float walkDistance,
			int walkDurationTime) {
		this.step = step;
		this.calories = calories;
		this.distance = distance;
		this.runSteps = runSteps;
		this.runCalories = runCalories;
		this.runDistance = runDistance;
		this.runDurationTime = runDurationTime;
		this.walkSteps = walkSteps;
		this.walkCalories = walkCalories;
		this.walkDistance = walkDistance;
		this.walkDurationTime = walkDurationTime;
	}
}
