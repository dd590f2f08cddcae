package org.raltalor.collect.android.listeners;

public interface DeleteFormsListener {

    /**
     * Called once the delete task has finished, with the number of forms deleted.
     */
    void deleteComplete(int deletedForms);
}
