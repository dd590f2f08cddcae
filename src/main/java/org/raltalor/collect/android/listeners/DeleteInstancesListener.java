package org.raltalor.collect.android.listeners;

public interface DeleteInstancesListener {

    /**
     * Called once the delete task has finished, with the number of instances deleted.
     */
    void deleteComplete(int deletedInstances);
}
