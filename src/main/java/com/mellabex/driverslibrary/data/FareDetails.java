/*
 * Holds one job's fare figures: price and distance as doubles, duration in whole minutes, start
 * and end times as strings, and the name of the distance unit.
 */
package com.mellabex.driverslibrary.data;

public class FareDetails {

    private double mainOperatorPrice;
    /**
     * The number carries no unit of its own; journeyDistanceUnit names it, so both must be set
     * together for it to be read correctly.
     */
    private double journeyDistance;
    /**
     * Whole minutes in an int, so any fraction of a minute has to be rounded by whoever sets it.
     */
    private int journeyTimeMinutes;
    private String jobStartTime;
    private String jobEndTime;
    private String journeyDistanceUnit;

    public double getMainOperatorPrice() {
        return mainOperatorPrice;
    }

    public void setMainOperatorPrice(double mainOperatorPrice) {
        this.mainOperatorPrice = mainOperatorPrice;
    }

    public double getJourneyDistance() {
        return journeyDistance;
    }

    public void setJourneyDistance(double journeyDistance) {
        this.journeyDistance = journeyDistance;
    }

    public int getJourneyTimeMinutes() {
        return journeyTimeMinutes;
    }

    public void setJourneyTimeMinutes(int journeyTimeMinutes) {
        this.journeyTimeMinutes = journeyTimeMinutes;
    }

    public String getJobStartTime() {
        return jobStartTime;
    }

    public void setJobStartTime(String jobStartTime) {
        this.jobStartTime = jobStartTime;
    }

    public String getJobEndTime() {
        return jobEndTime;
    }

    public void setJobEndTime(String jobEndTime) {
        this.jobEndTime = jobEndTime;
    }

    public String getJourneyDistanceUnit() {
        return journeyDistanceUnit;
    }

    public void setJourneyDistanceUnit(String journeyDistanceUnit) {
        this.journeyDistanceUnit = journeyDistanceUnit;
    }
}
