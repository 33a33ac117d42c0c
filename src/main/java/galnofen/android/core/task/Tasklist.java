/*
 * Holds task executions by task name, with additions and removals queued and applied only when
 * iterator() is called. This lets TaskRunner's tick loop add or remove while it walks the map
 * values, without the map changing under it. Queued removals are applied before queued additions.
 */
package galnofen.android.core.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class Tasklist {

    /**
     * Keyed by task name, so one execution per name is active.
     */
    private final HashMap<String, TaskExecution> map = new HashMap<String, TaskExecution>();

    private final ArrayList<TaskExecution> pendingAdd = new ArrayList<TaskExecution>();

    private final ArrayList<TaskExecution> pendingRemove = new ArrayList<TaskExecution>();

    public boolean add(TaskExecution execution) throws TaskException {

        Task task = execution.getTask();
        // The task needs a non-null name, which becomes its map key; a name already in the map is
        // rejected with TaskException unless this same execution is pending removal.
        if (task == null || task.getName() == null || map.containsKey(task.getName()) || map.containsValue(task) || pendingAdd.contains(task)) {
            // re-adding a task that is pending removal cancels the removal
            if(task == null || task.getName() == null || !pendingRemove.contains(execution)) {
                throw new TaskException("Task submission error");
            } else {
                pendingRemove.remove(execution);
            }
        }else {
            pendingAdd.add(execution);
        }
        return true;
    }

    /**
     * Looks only at applied entries, so an execution still waiting in pendingAdd is not found by
     * name and null is returned.
     */
    public Task remove(String taskName) {
        TaskExecution exe = this.get(taskName);
        if (exe != null) {
            pendingRemove.add(exe);
            return exe.getTask();
        }
        return null;
    }

    public Task remove(TaskExecution execution) {
        Task removed;
        // Only executions already applied to the map can be queued for removal; any other returns
        // null.
        if(map.values().contains(execution)) {
            pendingRemove.add(execution);
            removed = execution.getTask();
        }else {
            removed = null;
        }
        return removed;
    }

    private void fill() {
        TaskExecution exe;
        for (Iterator<TaskExecution> it = pendingAdd.iterator(); it.hasNext();) {
            exe = it.next();
            // put replaces an existing execution with the same name.
            map.put(exe.getTask().getName(), exe);
        }
        pendingAdd.clear();
    }

    private void clean() {
        for (Iterator<TaskExecution> it = pendingRemove.iterator(); it.hasNext();) {
            TaskExecution execution = it.next();
            map.remove(execution.getTask().getName());
        }
        pendingRemove.clear();
    }

    public TaskExecution get(String taskName) {
        return map.get(taskName);
    }

    /**
     * Applies queued removals, then queued additions, and returns a live view of the map values;
     * later add or remove calls only queue, so this iterator stays valid until the next call.
     */
    public synchronized Iterator<TaskExecution> iterator() {
        this.clean();
        this.fill();
        return map.values().iterator();
    }
}
