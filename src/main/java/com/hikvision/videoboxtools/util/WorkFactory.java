/*
 * Keeps named teams of worker threads, each team draining its own shared first-in-first-out list
 * of tasks. assembleTeam creates a WorkerTeam once per identity and hands back that same team on
 * later calls. The team builds its WorkThreads up front, but they only begin looping after
 * start(). addWorkTask appends a task and wakes waiting workers; a worker takes the head of the
 * list and calls taskBegin, taskOn and taskEnd on its own thread. The list object is the lock and
 * wait monitor shared by a team's workers, while each WorkThread's own monitor guards its flags
 * and its suspend wait.
 */
package com.hikvision.videoboxtools.util;

import java.util.ArrayList;
import java.util.HashMap;

public class WorkFactory {
    /* Inner class begin */
    public interface WorkTask {
        /**
         * Each callback receives the team running it and the task itself, so one implementation
         * can serve several tasks or add further tasks to the same team.
         */
        void taskBegin(WorkerTeam team, WorkTask task);
        void taskEnd(WorkerTeam team, WorkTask task);
        void taskOn(WorkerTeam team, WorkTask task);
    }

    /**
     * Holds the task list and the threads that consume it; every worker gets the same list
     * instance, which is what makes them compete for tasks.
     */
    public class WorkerTeam {
        private int workerCount = 0;

        private ArrayList<WorkTask> processLine = null;
        private ArrayList<WorkThread> workers = null;

        /**
         * Used in log lines and, through the factory, as this team's key in teamMap.
         */
        public String identity = null;

        public WorkerTeam(String ident, int count) {
            workerCount = count;

            identity = ident;

            // A count of zero or less leaves processLine and workers null, so every method below
            // that needs them returns early or an error code.
            if (workerCount > 0) {
                processLine = new ArrayList<WorkTask>();
                workers = new ArrayList<WorkThread>();

                int size = workerCount;
                // The post-decrement runs the body exactly count times: for count 3 it tests 3, 2
                // and 1, then stops at 0.
                while ((size--) > 0) {
                    WorkThread worker = new WorkThread(this, processLine);
                    workers.add(worker);
                }
            }
        }

        public boolean isWaitWork() {
            return false;
        }

        /**
         * Returns 0 on success and -1 when the team has no list. Duplicates are accepted, so a
         * task added twice runs twice; notifyAll wakes every idle worker, and those that find the
         * list empty again go back round their loop.
         */
        public int addWorkTask(WorkTask task) {
            int ret = 0;
            if (null == processLine) {
                ret = -1;
            } else {
                synchronized (processLine) {
                    processLine.add(task);
                    processLine.notifyAll();
                }
            }

            return ret;
        }

        /**
         * Returns 0 when removed, -1 when the task is not queued (never added, or already taken by
         * a worker) and -2 when there is no list; remove(Object) drops only the first equal entry.
         */
        public int removeWorkTask(WorkTask task) {
            int ret = 0;
            if (null == processLine) {
                ret = -2;
            } else {
                synchronized (processLine) {
                    if (processLine.contains(task)) {
                        processLine.remove(task);
                    } else {
                        ret = -1;
                    }
                }
            }

            return ret;
        }

        /**
         * Drops only queued tasks; a task a worker has already taken keeps running to its end.
         */
        public int clearWorkTask() {
            int ret = 0;
            if (null == processLine) {
                ret = -1;
            } else {
                synchronized (processLine) {
                    processLine.clear();
                }
            }

            return ret;
        }

        /**
         * Clearing the flag makes each worker leave its loop on its next pass, after any task in
         * progress finishes; workers idle on the empty queue are woken for it. The team stays
         * registered under its identity.
         */
        public void dissolve() {
            if (null == processLine || null == workers) {
                return;
            }

            for (WorkThread work : workers) {
                synchronized (work) {
                    work.setRunning(false);
                }
            }

            // Emptying the list after flagging leaves start(), suspendTeam() and continueTeam()
            // with no threads to act on, so a dissolved team's threads cannot be driven through it
            // again.
            workers.clear();

            synchronized (processLine) {
                processLine.clear();
                processLine.notifyAll();
            }
        }

        /**
         * Only sets each worker's flag. A worker blocks on its own monitor when it next reaches
         * the top of its loop, so one already waiting on the list still takes and runs a task that
         * arrives before then.
         */
        public void suspendTeam() {
            if (null == processLine || null == workers) {
                return;
            }

            for (WorkThread work : workers) {
                synchronized (work) {
                    work.suspendWork();
                }
            }
        }
        
        /**
         * continueWork's notify is what releases a worker from its suspend wait.
         */
        public void continueTeam() {
            if (null == processLine || null == workers) {
                return;
            }

            for (WorkThread work : workers) {
                synchronized (work) {
                    work.continueWork();
                }
            }
        }

        /**
         * isStarted guards against calling Thread.start() twice, which throws
         * IllegalThreadStateException, so calling start() again on a team only starts threads not
         * yet started.
         */
        public void start() {
            if (null == processLine || null == workers) {
                return;
            }

            MLogTool.e("upload", identity + "  start workers");
            for (WorkThread work : workers) {
                if (!work.isStarted()) {
                    MLogTool.e("upload", identity + "  worker " + workers.indexOf(work) + " start work");
                    work.start();
                    work.setStart(true);
                }
            }
        }
    }

    /**
     * isRunning holds true while the worker should keep looping, and run() returns as soon as it
     * reads false. The constructor sets it, so a new thread runs until the team is dissolved.
     */
    public class WorkThread extends Thread {
        /**
         * isStarted is set only by WorkerTeam.start(); isSuspend is set by suspendWork and cleared
         * by continueWork, all under this thread's monitor.
         */
        private boolean isStarted = false;
        private boolean isRunning = false;
        private boolean isSuspend = false;

        private WorkerTeam team = null;
        private ArrayList<WorkTask> processLine = null;
        public WorkThread(WorkerTeam team, ArrayList<WorkTask> processLine) {
            this.team = team;
            this.processLine = processLine;

            setRunning(true);
        }
        
        public void suspendWork() {
            synchronized (this) {
                isSuspend = true;
            }
        }
        
        public void continueWork() {
            synchronized (this) {
                isSuspend = false;
                notify();
            }
        }

        public void setRunning(boolean running) {
            synchronized (this) {
                isRunning = running;
            }
        }

        public void setStart(boolean start) {
            synchronized (this) {
                isStarted = start;
            }
        }

        public boolean isRunning() {
            synchronized (this) {
                return isRunning;
            }
        }

        public boolean isStarted() {
            synchronized (this) {
                return isStarted;
            }
        }

        @Override
        public void run() {
            while (true) {
                synchronized (this) {
                    if (!isRunning) {
                        break;
                    }

                    // A suspended worker waits on its own monitor; continueWork's notify releases
                    // it, and it then goes on to the list.
                    if (isSuspend) {
                        try {
                            wait();
                        } catch (Exception e) {
                            // An interrupt lands here; the worker exits only if it has already
                            // been told to stop, otherwise it carries on.
                            if (!isRunning) {
                                break;
                            }
                        }
                    }
                }

                WorkTask ready = null;
                synchronized (processLine) {
                    // An empty list parks the worker until addWorkTask or dissolve calls
                    // notifyAll.
                    if (0 == processLine.size()) {
                        try {
                            processLine.wait();
                        } catch (Exception e) {
                            // do nothing
                        }
                    }

                    // Checked again after waking because another worker may have taken the task or
                    // dissolve may have cleared the list; continue returns to the flag checks,
                    // which is how a dissolved worker exits.
                    if (0 == processLine.size()) {
                        continue;
                    }

                    // Taking index 0 means tasks start in the order they were added.
                    ready = processLine.get(0);
                    processLine.remove(0);
                }

                // The callbacks run outside both locks, so other workers keep taking tasks and
                // callers can add tasks meanwhile; an exception thrown by a task leaves run() and
                // ends this worker's thread.
                if (null != ready) {
                    ready.taskBegin(team, ready);
                    ready.taskOn(team, ready);
                    ready.taskEnd(team, ready);
                }
            }
        }
    }
    /* Inner class end */

    private HashMap<String, WorkerTeam> teamMap = new HashMap<String, WorkerTeam>();
    /**
     * Created on the first getInstance() call; later calls return the same object.
     */
    private static WorkFactory uniqueInstance = null;

    private WorkFactory() {

    }

    public static WorkFactory getInstance() {
        if (null == uniqueInstance) {
            uniqueInstance = new WorkFactory();
        }
        return uniqueInstance;
    }

    public void dissolveFactoy() {

    }

    public void suspendFactoy() {

    }

    /**
     * A null identity gives null. A known identity returns the registered team and ignores count,
     * so assembleTeam("a", 2) followed by assembleTeam("a", 5) yields the two-worker team. The
     * caller still has to call start() on it.
     */
    public WorkerTeam assembleTeam(String identity, int count) {
        if (null == identity) {
            return null;
        }

        WorkerTeam tmpTeam = null;
        synchronized (teamMap) {
            if (!teamMap.containsKey(identity)) {
                tmpTeam = new WorkerTeam(identity, count);
                teamMap.put(identity, tmpTeam);
            }

            tmpTeam = teamMap.get(identity);
        }

        return tmpTeam;
    }

    /**
     * Tasks with a null identity or task, or for an unknown identity, are dropped, and the team's
     * return code is not passed back.
     */
    public void addWorkTask(String identity, WorkTask task) {
        if (null == identity || null == task) {
            return;
        }

        synchronized (teamMap) {
            if (teamMap.containsKey(identity)) {
                teamMap.get(identity).addWorkTask(task);
            }
        }
    }

    public void removeWorkTask(String identity, WorkTask task) {
        if (null == identity || null == task) {
            return;
        }

        synchronized (teamMap) {
            if (teamMap.containsKey(identity)) {
                teamMap.get(identity).removeWorkTask(task);
            }
        }
    }

    public void clearWorkTask(String identity) {
        if (null == identity) {
            return;
        }

        synchronized (teamMap) {
            if (teamMap.containsKey(identity)) {
                teamMap.get(identity).clearWorkTask();
            }
        }
    }

    /**
     * Returns the suspended team, or null when the identity is null or unknown.
     */
    public WorkerTeam suspendTeam(String identity) {
        WorkerTeam team = null;
        synchronized (teamMap) {
            if (null != identity && teamMap.containsKey(identity)) {
                team = teamMap.get(identity);
                team.suspendTeam();
            }
            return team;
        }
    }

    /**
     * Returns 0 in every case. The team stays in teamMap, so assembleTeam with the same identity
     * returns this dissolved team rather than a new one.
     */
    public int dissolveTeam(String identity) {
        synchronized (teamMap) {
            if (null != identity && teamMap.containsKey(identity)) {
                WorkerTeam team = teamMap.get(identity);
                team.dissolve();
            }
            return 0;
        }
    }

    public boolean isWaitBusiness() {
        return false;
    }
}
