/*
 * Mutable holder for one worker in a check: an ID, a display name and a flag that defaults to
 * false until set.
 */
package cn.elnevo.rtoaapp.bean;

public class CheckWorkerItem {
    private String workerID;
    private String name;
    private boolean isIn;

    public void setWorkerID(String workerID) {
        this.workerID = workerID;
    }

    public String getWorkerID() {
        return workerID;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setIsIn(boolean isIn) {
        this.isIn = isIn;
    }

    /**
     * The boolean getter is named getIsIn rather than isIsIn.
     */
    public boolean getIsIn() {
        return isIn;
    }
}
