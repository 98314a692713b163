/*
 * Plain data holder with four string fields for a machine's ID, name, model and number, plus a
 * boolean flag. Each field has a getter and setter with no checks.
 */
package cn.elnevo.rtoaapp.bean;

/**
 * One machine row in a check list; isIn records whether this machine is counted as present.
 */
public class CheckMachineItem {
    private String machineID;
    private String machineName;
    private String machineModel;
    private String machineNumber;
    /**
     * Starts false until setIsIn is called; the accessor is getIsIn rather than the usual boolean
     * is-prefix form.
     */
    private boolean isIn;

    public void setMachineID(String machineID) {
        this.machineID = machineID;
    }

    public String getMachineID() {
        return machineID;
    }

    public void setMachineName(String machineName) {
        this.machineName = machineName;
    }

    public String getMachineName() {
        return machineName;
    }

    public void setMachineModel(String machineModel) {
        this.machineModel = machineModel;
    }

    public String getMachineModel() {
        return machineModel;
    }

    public void setMachineNumber(String machineNumber) {
        this.machineNumber = machineNumber;
    }

    public String getMachineNumber() {
        return machineNumber;
    }

    public void setIsIn(boolean isIn) {
        this.isIn = isIn;
    }

    public boolean getIsIn() {
        return isIn;
    }
}
