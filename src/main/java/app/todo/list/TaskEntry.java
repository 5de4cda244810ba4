package app.todo.list;

/**
 * One row of the to-do list: the task id (EventDao), the time it is sorted by and the linked
 * appointment id (-1 = none), plus whether its details are shown.
 */
public class TaskEntry {
    public long td;

    public long sd;

    public long rd;

    private boolean expanded = false;

    public TaskEntry(long td, long sd, long rd) {
        this.td = td;
        this.sd = sd;
        this.rd = rd;
    }

    public boolean isExpanded() {
        return this.expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
