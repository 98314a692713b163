/*
 * Mutable holder of six text values for one check entry: a name, a date, and paired machine and
 * worker values. Every field is set and read on its own, and nothing is parsed, validated or
 * converted. Dates and quantities therefore stay in whatever text form callers supply, and any
 * field never set reads back as null.
 */
package cn.elnevo.rtoaapp.bean;

public class CheckItem {
    private String checkName;
    /**
     * Stored as plain text; no date format is checked here.
     */
    private String checkDate;
    private String machineCheck;
    private String machineToday;
    private String workerCheck;
    private String workerToday;

    public void setWorkerToday(String workerToday) {
        this.workerToday = workerToday;
    }

    public String getWorkerToday() {
        return workerToday;
    }

    public void setWorkerCheck(String workerCheck) {
        this.workerCheck = workerCheck;
    }

    public String getWorkerCheck() {
        return workerCheck;
    }

    public void setMachineToday(String machineToday) {
        this.machineToday = machineToday;
    }

    public String getMachineToday() {
        return machineToday;
    }

    public void setMachineCheck(String machineCheck) {
        this.machineCheck = machineCheck;
    }

    public String getMachineCheck() {
        return machineCheck;
    }

    public void setCheckDate(String checkDate) {
        this.checkDate = checkDate;
    }

    public String getCheckDate() {
        return checkDate;
    }

    public void setCheckName(String checkName) {
        this.checkName = checkName;
    }

    public String getCheckName() {
        return checkName;
    }
}
