/*
 * Mutable holder for a driver's identity, company, license and vehicle details, filled through
 * setters after the no-argument constructor; every field starts null. Only getDriverName derives a
 * value, joining the first and last names with one space.
 */
package com.mellabex.driverslibrary.data;

import java.util.Date;

public class DriverInfo {
    private String mIdDriver;
    private String mCompanyId;

    private String mCompanyName;
    /**
     * Held as a java.util.Date reference; the getter and setter pass the same object, so changing
     * it outside also changes this field.
     */
    private Date mLicenseDueDate;
    private String mLicenseNumber;

    private String mDriverFirstName;
    private String mDriverLastName;
    private String mDriverPhone;
    /**
     * The prefix is kept apart from the number; nothing in this class combines them.
     */
    private String mDriverPhonePrefix;

    /**
     * Vehicle fields are free text with no validation.
     */
    private String mVehicleMake;
    private String mVehicleModel;
    private String mVehiclePlate;

    public DriverInfo() {
    }

    public String getCompanyName() {
        return mCompanyName;
    }

    public void setCompanyName(String mCompanyName) {
        this.mCompanyName = mCompanyName;
    }

    public String getIdDriver() {
        return mIdDriver;
    }

    public void setIdDriver(String mIdDriver) {
        this.mIdDriver = mIdDriver;
    }

    public Date getLicenseDueDate() {
        return mLicenseDueDate;
    }

    public void setLicenseDueDate(Date mLicenseDueDate) {
        this.mLicenseDueDate = mLicenseDueDate;
    }

    public String getLicenseNumber() {
        return mLicenseNumber;
    }

    public void setLicenseNumber(String mLicenseNumber) {
        this.mLicenseNumber = mLicenseNumber;
    }

    public String getDriverFirstName() {
        return mDriverFirstName;
    }

    public void setDriverFirstName(String mDriverFirstName) {
        this.mDriverFirstName = mDriverFirstName;
    }

    public String getDriverLastName() {
        return mDriverLastName;
    }

    public void setDriverLastName(String mDriverLastName) {
        this.mDriverLastName = mDriverLastName;
    }

    /**
     * Plain concatenation: first "Ann" and last "Lee" return "Ann Lee"; a null part is rendered by
     * Java as "null".
     */
    public String getDriverName() {
        return mDriverFirstName + " " + mDriverLastName;
    }

    public String getDriverPhone() {
        return mDriverPhone;
    }

    public void setDriverPhone(String mDriverPhone) {
        this.mDriverPhone = mDriverPhone;
    }

    public String getDriverPhonePrefix() {
        return mDriverPhonePrefix;
    }

    public void setDriverPhonePrefix(String mDriverPhonePrefix) {
        this.mDriverPhonePrefix = mDriverPhonePrefix;
    }

    public String getVehicleMake() {
        return mVehicleMake;
    }

    public void setVehicleMake(String mVehicleMake) {
        this.mVehicleMake = mVehicleMake;
    }

    public String getVehicleModel() {
        return mVehicleModel;
    }

    public void setVehicleModel(String mVehicleModel) {
        this.mVehicleModel = mVehicleModel;
    }

    public String getVehiclePlate() {
        return mVehiclePlate;
    }

    public void setVehiclePlate(String mVehiclePlate) {
        this.mVehiclePlate = mVehiclePlate;
    }

    public String getCompanyId() {
        return mCompanyId;
    }

    public void setCompanyId(String mCompanyId) {
        this.mCompanyId = mCompanyId;
    }
}
