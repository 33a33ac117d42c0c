/*
 * Keeps named task flags in a Store, passing itself to every store call. An absent key means no
 * task, an empty value means reset, and a value equal to the task name means finished; updateTask
 * can store any other string as data.
 */
package galnofen.android.core.services;

import java.util.List;

public class CheckList implements Service {
    private final Store store;

    public CheckList(final Store store) {
        this.store = store;
    }

    @Override
    public void init() {
    }
    
    /**
     * Resets only when absent, so existing or finished values are kept.
     */
    public void createTask(final String taskName){
        if(!hasTask(taskName)) {
            this.resetTask(taskName);
        }
    }
    
    public void resetTask(final String taskName) {
        this.store.save(taskName, "", this, true);
    }

    public void finishTask(final String taskName) {
        this.updateTask(taskName, taskName);
    }

    public void updateTask(final String taskName, final String value) {
        this.store.save(taskName, value, this, true);
    }

    /**
     * The cast throws ClassCastException if a non-String was stored under the name.
     */
    public String getTaskValue(final String taskName) {
        return (String) this.store.get(taskName, this);
    }

    public boolean hasTask(final String taskName){
        return this.store.get(taskName, this) != null;
    }
    
    public boolean isTaskFinish(final String taskName) {
        final String val = this.getTaskValue(taskName);
        return val != null && val.equals(taskName);
    }
    
    public List<String> allTaskName(){
        return this.store.getKeys(this);
    }
}
