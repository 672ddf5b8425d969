/*
 * Times how long commands wait for their results. A message whose what equals
 * ExecuteCommandTimeout and whose obj is a command name adds a CommandTask to the shared list; the
 * task's Timer counts elapsed seconds. Done stops the task whose name matches, removes it from the
 * list and reports the waited seconds if the limit was passed.
 */
package com.jalberel.bluetooth;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

class ExecuteCommandTimeoutHandler extends Handler {
    static final int ExecuteCommandTimeout = 305418497;
    static final int TIME_EXECUTE_COMMAND_TIMEOUT = 5;
    private final List<CommandTask> list = new ArrayList<>();

    ExecuteCommandTimeoutHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == ExecuteCommandTimeout) {
            list.add(new CommandTask((String) msg.obj));
        }
    }

    List<CommandTask> getCommandTaskList() {
        return list;
    }

    class CommandTask {
        private static final int HANDLE_MESSAGE_TIMEOUT_INTERVAL = 1000;
        private final Timer timer = new Timer();
        private final String commandName;
        private int tickSeconds;

        CommandTask(String commandName) {
            this.commandName = commandName;
            tickSeconds = 0;
            // 每秒累加一次已等待的秒数, 超时后停止计时
            timer.schedule(new TimerTask() {
                public void run() {
                    // Counting stops after the sixth tick, so a command that times out ends with
                    // tickSeconds equal to 6.
                    if (++CommandTask.this.tickSeconds > TIME_EXECUTE_COMMAND_TIMEOUT) {
                        timer.cancel();
                    }
                }
            }, HANDLE_MESSAGE_TIMEOUT_INTERVAL, HANDLE_MESSAGE_TIMEOUT_INTERVAL);
        }

        int Done(String name) {
            if (commandName.equals(name)) {
                timer.cancel();
                list.remove(this);
                // Returns 0 for a result that arrives within 5 seconds and for a name that does
                // not match; otherwise it returns the waited seconds (6). A non-zero result
                // therefore means the command timed out.
                if (tickSeconds <= TIME_EXECUTE_COMMAND_TIMEOUT) {
                    return 0;
                }
                return TimeOut();
            }
            return 0;
        }

        private int TimeOut() {
            return tickSeconds;
        }
    }
}
