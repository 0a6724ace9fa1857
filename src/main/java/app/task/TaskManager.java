/*
 * Tracks every mission's progress state by mission id, a fixed pool of loaded TaskRecord
 * templates, and an ordered list of accepted tasks with their remaining-progress counters.
 * initialize must run first to size the arrays. After that, addTask loads a template and marks the
 * mission ready, activateTask accepts it, and the trigger methods and updateTasks count progress
 * down until a task is marked done. endTaskIfDone then ends it and frees its slot. All state is
 * static and shared by every caller, and saveTasks and loadTasks write and read it per save slot
 * in one fixed byte layout.
 */
package app.task;

import app.asset.SaveStore;
import app.board.store.CellStore;
import java.io.IOException;

/**
 * 任务管理器 - 管理游戏中的所有任务
 */
public class TaskManager {
    // 任务触发类型常量
    public static final byte KIND_ZERO = 0;              // 类型0
    /**
     * Each event kind in handleEvent pairs with one taskType: kind 0 and kind 1 count down the
     * counters of type 0 and type 1 tasks, kind 2 matches a type 2 task's finishNpcExValue, and
     * kind 3 matches a type 3 task's map, id and rectangle.
     */
    public static final byte KIND_COLLECT = 1;           // 收集物品（按背包数量）
    public static final byte KIND_EVENT = 2;             // 事件触发（事件编号）
    public static final byte KIND_MAP_POINT = 3;         // 地图点触发（地图+坐标）

    // 任务状态常量
    public static final byte STATE_IDLE = 0;             // 空闲/未接
    /**
     * States move IDLE to READY in addTask, READY to ACTIVE in activateTask, ACTIVE to DONE
     * through the triggers, countReadyTasks or updateTasks, DONE to ENDED in endTaskIfDone, and
     * ACTIVE back to READY in abandonTask.
     */
    public static final byte STATE_READY = 1;            // 可接取
    public static final byte STATE_ACTIVE = 2;           // 激活/进行中
    public static final byte STATE_DONE = 3;             // 已完成
    public static final byte STATE_ENDED = 4;            // 已结束

    /** 所有任务条目的状态数组 */
    static byte[] taskStates;
    /** 任务状态数组的长度（任务总数） */
    static short stateCount;
    /** 任务模板数组 */
    public static TaskRecord[] tasks;
    /** 任务模板数组的最大容量 */
    static int maxTasks;
    /** 可激活（进行中）任务的最大数量 */
    static byte maxActive;
    /** 当前激活任务ID数组（存储任务模板索引；-1表示空位） */
    static short[] activeTaskIds;
    /** 激活任务的条件进度数组（存储剩余进度，当前模板的taskPara.length/2项） */
    static short[][] activeParams;
    /** 当前激活任务的数量 */
    static byte activeCount;
    static String statusText;
    /** 匹配条件的激活任务索引数组（第几个接取的任务） */
    public static byte[] matchedIndexes;

    /**
     * 判断激活任务列表是否已满
     * @return 是否已满
     */
    public static boolean isActiveFull() {
        // Compares against maxActive rather than the array length. For example, with maxActive 3
        // and activeCount 3 the list counts as full.
        return maxActive <= activeCount;
    }

    /**
     * 判断数值是否在给定范围内（grade <= val < max）
     * @param val 要判断的数
     * @param grade 范围最小值（包含）
     * @param max 范围最大值（不包含）
     * @return 是否在范围内
     */
    public static boolean inRange(int val, int grade, int max) {
        // The range is half-open. With grade 8 and max 12, the values 8 through 11 pass and 12
        // fails.
        return val >= grade && val < max;
    }

    /**
     * 判断坐标是否在矩形范围内
     * @param x 点x坐标
     * @param y 点y坐标
     * @param minx 最小x坐标（包含）
     * @param maxx 最大x坐标（不包含）
     * @param miny 最小y坐标（包含）
     * @param maxy 最大y坐标（不包含）
     * @return 是否在矩形内
     */
    public static boolean inRect(int x, int y, int minx, int maxx, int miny, int maxy) {
        // Both axes use the half-open test, so a point on the right or bottom edge is outside.
        return inRange(x, minx, maxx) && inRange(y, miny, maxy);
    }

    /**
     * 将两个字节（低/高字节顺序）组合为一个short值
     * @param c_left 低字节
     * @param c_right 高字节
     * @return 组合后的short值
     */
    public static short bytesToShort(byte c_left, byte c_right) {
        // The masks stop sign extension. Low byte -1 (0xFF) with high byte 1 gives 255 | 256 =
        // 511, and low 0x34 with high 0x12 gives 0x1234 = 4660.
        return (short) (c_left & 255 | c_right << 8 & 65280);
    }

    /**
     * 将指定数量的任务状态置为已结束（STATE_ENDED）
     * @param nLength 从头部开始设置的任务数量
     */
    public static void setStatesEnded(int nLength) {
        // Writes mission ids 0 to nLength-1. nLength must not exceed the taskStates length, or the
        // loop throws.
        for (int i = 0; i < nLength; i++) {
            taskStates[i] = STATE_ENDED;
        }
    }

    /**
     * 获取指定任务条目的名称（用于显示）
     * @param nIndex 任务条目索引
     * @return 任务名称字符串
     */
    public static String getTaskName(int nIndex) {
        // These getters take a template slot index, not a mission id; the mission id of a slot is
        // tasks[nIndex].missionId.
        return tasks[nIndex].taskName;
    }

    /**
     * 获取指定任务条目的标签（用于列表显示）
     * @param nIndex 任务条目索引
     * @return 任务标签字符串
     */
    public static String getTaskLabel(int nIndex) {
        return tasks[nIndex].taskDesc;
    }

    /**
     * 获取指定任务的简要细节字符串
     * @param nIndex 任务条目索引
     * @return 细节字符串
     */
    public static String getTaskDetail(int nIndex) {
        return tasks[nIndex].taskNote;
    }

    /**
     * 获取任务奖励代码（奖励ID或标识）
     * @param nIndex 任务条目索引
     * @return 奖励代码整数
     */
    public static int getTaskCode(int nIndex) {
        return tasks[nIndex].prize;
    }

    /**
     * Restores the layout written by saveTasks into arrays already sized by initialize. Any
     * failure, including data shorter than expected, is printed and reported as false. Array
     * contents filled before the failure stay changed.
     */
    public static boolean loadTasks(int slot) {
        // Each save slot has its own record name, and saveTasks builds the same name.
        String szPath = "Tasks" + slot;

        try {
            System.out.println("rmsLoad");
            byte[] data = SaveStore.readRecord(szPath);

            int offset = 0;
            // One byte per mission id, in id order, for the first stateCount ids.
            for (int i = 0; i < stateCount; i++) {
                taskStates[i] = data[offset++];
                System.out.println("taskstate:" + taskStates[i]);
            }

            // One flag byte per template slot. A 1 is followed by the mission id, and the template
            // is reloaded from the mission data file into that same slot.
            for (int i = 0; i < tasks.length; i++) {
                // A flag of 0 leaves tasks[i] as it was, so stale templates are only absent if the
                // pool was cleared beforehand.
                if (data[offset++] == 1) {
                    tasks[i] = new TaskRecord();
                    // Java evaluates arguments left to right, so the low byte is read before the
                    // high byte, matching the order saveTasks writes.
                    short missionId = bytesToShort(data[offset++], data[offset++]);
                    System.out.println("initTask: " + i + " " + missionId);
                    tasks[i].load("/mission.dat", missionId);
                }
            }

            // The active count is a single byte, followed by one entry per accepted task.
            activeCount = data[offset++];
            System.out.println("mGetTaskCount: " + activeCount);

            for (int i = 0; i < activeCount; i++) {
                // The stored value is a template slot index, not a mission id. It stays valid
                // because the templates were just restored into the same slots.
                activeTaskIds[i] = bytesToShort(data[offset++], data[offset++]);
                System.out.println("mTaskId[" + i + "]:" + activeTaskIds[i]);
                byte paraLen = data[offset++];
                // A length of 0 (types 2 and 3) allocates nothing and leaves activeParams[i] as it
                // was.
                if (paraLen > 0) {
                    System.out.println("ParaLen:" + paraLen);
                    activeParams[i] = new short[paraLen];
                    for (int j = 0; j < paraLen; j++) {
                        activeParams[i][j] = bytesToShort(data[offset++], data[offset++]);
                        System.out.println("Para:" + activeParams[i][j]);
                    }
                }
            }

            data = null;
            System.out.println("load Task" + slot);
            return true;
        } catch (Exception error) {
            error.printStackTrace();
        }
        return false;
    }

    /**
     * Works in two passes: first it computes the exact byte length, then it fills a buffer of that
     * size in the order loadTasks reads. For example, 3 missions, 2 slots with one loaded, and one
     * active task with 2 counters give 3 + (1 + 3) + 1 + (2 + 1 + 4) = 15 bytes.
     */
    public static void saveTasks(int slot) throws Exception {
        String path = "Tasks" + slot;
        System.out.println("rmsSave");
        // One byte per mission state.
        int length = taskStates.length;

        // An empty slot takes just its flag byte. A loaded slot takes the flag plus a 2-byte
        // mission id.
        for (int i = 0; i < tasks.length; i++) {
            if (tasks[i] == null) {
                length++;
            } else {
                length += 3;
            }
        }

        // The single byte holding activeCount.
        length++;

        // Each active entry takes a 2-byte slot index and a 1-byte counter length, plus 2 bytes
        // per counter.
        for (int i = 0; i < activeCount; i++) {
            length += 2;
            if (activeParams[i] == null) {
                length++;
            } else {
                length++;
                for (int j = 0; j < activeParams[i].length; j++) {
                    length += 2;
                }
            }
        }

        byte[] data = new byte[length];
        int offset = 0;
        for (int i = 0; i < taskStates.length; i++) {
            data[offset++] = taskStates[i];
            System.out.println("missionState: " + i + " " + taskStates[i]);
        }

        for (int i = 0; i < tasks.length; i++) {
            if (tasks[i] == null) {
                data[offset++] = 0;
            } else {
                data[offset++] = 1;
                // Little-endian: low byte first, then the high byte, so bytesToShort rebuilds the
                // value on load.
                data[offset++] = (byte) (tasks[i].missionId & 255);
                data[offset++] = (byte) (tasks[i].missionId >> 8 & 255);
                System.out.println("initTask: " + i + " " + tasks[i].missionId);
            }
        }

        // Stored in one byte, which fits because activeCount is itself a byte.
        data[offset++] = activeCount;
        System.out.println("mGetTaskCount: " + activeCount);

        for (int i = 0; i < activeCount; i++) {
            data[offset++] = (byte) (activeTaskIds[i] & 255);
            data[offset++] = (byte) (activeTaskIds[i] >> 8 & 255);
            System.out.println("mTaskId[" + i + "]: " + activeTaskIds[i] + " " + (activeParams[i] == null));

            // A task without counters writes length 0, which loadTasks treats as nothing to
            // allocate.
            if (activeParams[i] == null) {
                data[offset++] = 0;
            } else {
                // The counter count is narrowed to a byte, so a template with more than 254
                // taskPara values would not round-trip.
                data[offset++] = (byte) activeParams[i].length;
                System.out.println("ParaLen:" + activeParams[i].length);

                for (int j = 0; j < activeParams[i].length; j++) {
                    data[offset++] = (byte) (activeParams[i][j] & 255);
                    data[offset++] = (byte) (activeParams[i][j] >> 8 & 255);
                    System.out.println("Para:" + i + activeParams[i][j]);
                }
            }
        }

        System.out.println("Tasks:" + data.length);
        // The record is written whole, with its exact computed length.
        SaveStore.writeRecord(path, data, data.length);
        data = null;
    }

    /**
     * 获取当前激活任务数量
     * @return 激活任务数量
     */
    public static int getActiveCount() {
        return activeCount;
    }

    /**
     * 空方法
     */
    public static void doNothing() {
    }

    /**
     * 获取激活任务的标签（用于显示）
     * @param nIndex 激活任务索引（0 <= nIndex < activeCount）
     * @return 任务标签字符串
     */
    public static String getActiveTaskLabel(int nIndex) {
        // The active position is mapped to a template slot through activeTaskIds, then read from
        // that template. The position must be below activeCount, because freed positions hold -1.
        return tasks[activeTaskIds[nIndex]].taskDesc;
    }

    /**
     * 获取激活任务的详细描述
     * @param nIndex 激活任务索引
     * @return 任务详细描述字符串
     */
    public static String getActiveTaskDetail(int nIndex) {
        return tasks[activeTaskIds[nIndex]].taskNote;
    }

    /**
     * 获取激活任务的奖励代码
     * @param nIndex 激活任务索引
     * @return 奖励代码
     */
    public static int getActiveTaskCode(int nIndex) {
        return tasks[activeTaskIds[nIndex]].prize;
    }

    /**
     * 获取激活任务的名称
     * @param nIndex 激活任务索引
     * @return 任务名称
     */
    public static String getActiveTaskName(int nIndex) {
        return tasks[activeTaskIds[nIndex]].taskName;
    }

    /**
     * 获取激活任务的value0字段
     * @param nIndex 激活任务索引
     * @return value0的值
     */
    public static int getActiveTaskKind(int nIndex) {
        return tasks[activeTaskIds[nIndex]].value0;
    }

    /**
     * 获取激活任务的类型（taskType）
     * @param nIndex 激活任务索引
     * @return 任务类型（0-3）
     */
    public static int getActiveTaskType(int nIndex) {
        return tasks[activeTaskIds[nIndex]].taskType;
    }

    /**
     * 获取激活任务的条件组数量（taskPara.length/2）
     * @param nIndex 激活任务索引
     * @return 条件组数量
     */
    public static int getActiveParamCount(int nIndex) {
        // activateTask allocates counters only for type 0 and type 1 tasks, so for other types the
        // entry can be null.
        return activeParams[nIndex].length;
    }

    /**
     * 获取激活任务指定条件组的目标类型
     * @param nIndex 激活任务索引
     * @param paramIndex 条件组索引（0 <= paramIndex < 条件组数量）
     * @return 目标类型（itemId/tileType等）
     */
    public static int getActiveTaskArg1(int nIndex, int paramIndex) {
        // Pairs are laid out as (target, amount), so pair 1 reads taskPara[2].
        return tasks[activeTaskIds[nIndex]].taskPara[paramIndex * 2];
    }

    /**
     * 获取激活任务的地图Y坐标（用于地图触发）
     * @param nIndex 激活任务索引
     * @return 目标Y坐标
     */
    public static int getActiveTaskArg3(int nIndex) {
        // For type 3 tasks, taskPara[2] and taskPara[3] are the center of the trigger rectangle,
        // and taskPara[4] is its half-width in handleEvent.
        return tasks[activeTaskIds[nIndex]].taskPara[3];
    }

    /**
     * 获取激活任务的地图X坐标（用于地图触发）
     * @param nIndex 激活任务索引
     * @return 目标X坐标
     */
    public static int getActiveTaskArg2(int nIndex) {
        return tasks[activeTaskIds[nIndex]].taskPara[2];
    }

    /**
     * 获取指定任务索引的状态
     * @param nTaskIndex 任务条目索引
     * @return 任务状态（STATE_*）
     */
    public static byte getTaskState(int nTaskIndex) {
        // taskStates is indexed by mission id; every other method in this class reads and writes
        // it as taskStates[missionId].
        return taskStates[nTaskIndex];
    }

    /**
     * 获取激活任务的第二个参数（taskPara[1]）
     * @param nIndex 激活任务索引
     * @return 参数值
     */
    public static int getActiveTaskArg1Value(int nIndex) {
        return tasks[activeTaskIds[nIndex]].taskPara[1];
    }

    /**
     * 获取激活任务的第一个参数（taskPara[0]）
     * @param nIndex 激活任务索引
     * @return 参数值
     */
    public static int getActiveTaskArg0(int nIndex) {
        return tasks[activeTaskIds[nIndex]].taskPara[0];
    }

    /**
     * 获取激活任务的完成NPC编号
     * @param nIndex 激活任务索引
     * @return 完成NPC编号
     */
    public static int getActiveFinishNpcId(int nIndex) {
        return tasks[activeTaskIds[nIndex]].finishNpcId;
    }

    /**
     * 获取激活任务的完成NPC子编号
     * @param nIndex 激活任务索引
     * @return 完成NPC子编号
     */
    public static int getActiveFinishNpcSubId(int nIndex) {
        return tasks[activeTaskIds[nIndex]].finishNpcSubId;
    }

    /**
     * 获取激活任务指定条件组已完成的数量（目标数量减去剩余数量）
     * @param nIndex 激活任务索引
     * @param paramIndex 条件组索引
     * @return 已完成数量
     */
    public static int getCompletedCount(int nIndex, int paramIndex) {
        // Counters hold what is still missing. With a target of 5 and 2 remaining, this returns 3.
        return tasks[activeTaskIds[nIndex]].taskPara[paramIndex * 2 + 1] - activeParams[nIndex][paramIndex];
    }

    /**
     * 获取激活任务指定条件组的目标数量（原始目标数量）
     * @param nIndex 激活任务索引
     * @param paramIndex 条件组索引
     * @return 目标数量
     */
    public static int getTargetCount(int nIndex, int paramIndex) {
        return tasks[activeTaskIds[nIndex]].taskPara[paramIndex * 2 + 1];
    }

    /**
     * 重置 TaskManager 的大部分状态，释放数组引用
     */
    public static void reset() {
        // Drops the arrays, but the tasks array itself is kept and only emptied. initialize must
        // run again before the other methods are used.
        if (taskStates != null) {
            taskStates = null;
        }
        if(activeTaskIds != null) {
            activeTaskIds = null;
        }
        if (activeParams != null) {
            for (int index = 0; index < activeParams.length; index++) {
                if (activeParams[index] != null) {
                    activeParams[index] = null;
                }
            }
            activeParams = null;
        }
        if(tasks != null) {
            for (int index = 0; index < tasks.length; index++) {
                if (tasks[index] != null) {
                    tasks[index].clearStrings();
                    tasks[index] = null;
                }
            }
        }
        if(matchedIndexes != null) {
            matchedIndexes = null;
        }
        stateCount = 0;
        maxTasks = 0;
        maxActive = 0;
        activeCount = 0;
    }

    /**
     * 清除所有激活任务（清理激活参数和全部任务条目）
     */
    public static void clearActive() {
        // Counters and templates are dropped and the count is reset. taskStates is left untouched,
        // so each mission's recorded state survives.
        for (int i = 0; i < activeParams.length; i++) {
            if (activeParams[i] != null) {
                activeParams[i] = null;
            }
        }

        for (int i = 0; i < tasks.length; i++) {
            if (tasks[i] != null) {
                tasks[i].clearStrings();
                tasks[i] = null;
            }
        }
        activeCount = 0;
    }

    /**
     * 清理那些状态为可接取（STATE_READY）的任务条目并释放内存
     */
    public static void removeUnusedTasks() {
        // Frees templates of missions that were loaded but never accepted. addTask can load them
        // again later, because their state stays READY.
        for (int i = 0; i < tasks.length; i++) {
            if (tasks[i] != null && taskStates[tasks[i].missionId] == STATE_READY) {
                tasks[i].clearStrings();
                tasks[i] = null;
            }
        }
    }

    /**
     * 初始化任务系统
     * @param maxMissions 任务状态数组长度（任务总数）
     * @param maxTasks 任务模板数组最大容量
     * @param activeMax 激活任务最大数（并行可做的任务数量）
     */
    public static void initialize(int maxMissions, int maxTasks, int activeMax) throws IOException {
        // Narrowed to short; activeMax below is narrowed to byte, so values above 127 wrap. A
        // count of zero or less skips allocation and leaves any earlier array in place.
        stateCount = ((short) maxMissions);
        if (stateCount > 0) {
            taskStates = new byte[stateCount];
        }

        TaskManager.maxTasks = maxTasks;
        if (TaskManager.maxTasks > 0) {
            tasks = new TaskRecord[TaskManager.maxTasks];
        }

        maxActive = ((byte) activeMax);
        if (maxActive > 0) {
            activeTaskIds = new short[maxActive];
            activeParams = new short[maxActive][];
            for (int i = 0; i < maxActive; i++) {
                // -1 marks an unused position, which the loops skip through their taskIdx >= 0
                // checks.
                activeTaskIds[i] = -1;
            }
        }
    }

    /**
     * Returns -(slot + 1) when the mission is already loaded; for example, a match in slot 2 gives
     * -3. Otherwise it returns the lowest empty slot, or maxTasks when the pool is full. The scan
     * does not stop at the first empty slot, so a copy loaded in a later slot is still found.
     */
    static int findFreeSlot(int taskId) {
        int nIndexFree = maxTasks;

        for (int index = 0; index < maxTasks; index++) {
            if (tasks[index] != null && tasks[index].missionId == taskId) {
                return -index - 1;
            }

            if (tasks[index] == null && index < nIndexFree) {
                nIndexFree = index;
            }
        }

        if (nIndexFree == maxTasks) {
            System.out.println("error: -------------任务容器满了---------");
        }
        return nIndexFree;
    }

    public static int addTask(String path, int taskId) {
        System.out.println("加载任务:" + taskId);
        int index = findFreeSlot(taskId);

        // Only a real free slot loads a new template. If the load throws, the error is printed and
        // the slot keeps an unfilled record.
        if (index >= 0 && index < maxTasks) {
            tasks[index] = new TaskRecord();
            try {
                tasks[index].load(path, taskId);
            } catch (Exception error) {
                error.printStackTrace();
            }

            // Only an untouched mission becomes READY. An active, done or ended mission keeps its
            // state when its template is reloaded.
            if (taskStates[taskId] == STATE_IDLE) {
                taskStates[taskId] = STATE_READY;
            }
            return index;
        } else {
            // Decodes the existing slot (-3 becomes 2). A full pool returns -1.
            return index < 0 ? -index - 1 : -1;
        }
    }

    /**
     * 获取任务条目关联的脚本文件名（用于任务脚本）
     * @param nIndex 任务条目索引
     * @return 脚本文件名字符串
     */
    public static String getTaskScript(int nIndex) {
        return tasks[nIndex].scriptName;
    }

    /**
     * 设置任务索引的状态
     * @param nIndex 任务条目索引
     * @param state 要设置的状态（STATE_*）
     */
    public static void setTaskState(int nIndex, byte state) {
        taskStates[nIndex] = state;
    }

    /**
     * 将指定任务ID加入激活列表（接取任务）
     * @param taskId 要接取的任务模板ID（条目索引）
     */
    public static void activateTask(int taskId) {
        // taskId is a mission id. Only READY missions are accepted; any other state just prints an
        // error.
        if (taskStates[taskId] == STATE_READY) {
            System.out.println(activeCount + "/" + activeTaskIds.length);

            if (activeCount >= activeTaskIds.length) {
                System.out.println("任务容器慢了");
                return;
            }

            // Finds the slot holding this mission's template and records that slot in the next
            // free active position.
            for (int taskIdx = 0; taskIdx < maxTasks; taskIdx++) {
                if (tasks[taskIdx] != null && tasks[taskIdx].missionId == taskId) {
                    activeTaskIds[activeCount] = ((short) taskIdx);
                    tasks[taskIdx].printInfo();
                    break;
                }
            }

            System.out.println("取得任务:" + tasks[activeTaskIds[activeCount]].taskName);

            // Counting tasks get one counter per (target, amount) pair, seeded with the amount.
            // For example, taskPara {5,3,7,1} gives counters {3,1}. Types 2 and 3 get no counters.
            if (tasks[activeTaskIds[activeCount]].taskType == 0 || tasks[activeTaskIds[activeCount]].taskType == 1) {
                activeParams[activeCount] = new short[tasks[activeTaskIds[activeCount]].taskPara.length / 2];

                for (int i = 1; i < tasks[activeTaskIds[activeCount]].taskPara.length; i += 2) {
                    activeParams[activeCount][i / 2] = tasks[activeTaskIds[activeCount]].taskPara[i];
                    System.out.println(tasks[activeTaskIds[activeCount]].taskPara[i - 1] + " " + tasks[activeTaskIds[activeCount]].taskPara[i]);
                }
            }

            // The state changes and the count grows only after the entry is filled, so activeCount
            // always points at the next free position.
            taskStates[taskId] = STATE_ACTIVE;
            activeCount++;
        } else {
            doNothing();
            System.out.println("GetTask Error ID:" + taskId + " state:" + taskStates[taskId]);
        }
    }

    /**
     * For type 1 tasks it first re-checks the held amounts, which can move a task between DONE and
     * ACTIVE both ways. It then counts DONE tasks whose finish NPC and sub id match.
     */
    public static int countReadyTasks(CellStore gridStore, int targetNpcId, int targetSubNpcId, int stateFilter) {
        int count = 0;

        for (int activeIndex = 0; activeIndex < activeCount; activeIndex++) {
            short taskIdx = activeTaskIds[activeIndex];
            if (taskIdx >= 0) {
                System.out.println("gettaskid:" + taskIdx + " " + taskStates[tasks[taskIdx].missionId]);

                if (tasks[taskIdx].taskType == 1) {
                    boolean ready = true;

                    for (int j = 0; j < tasks[taskIdx].taskPara.length; j += 2) {
                        int itemId = tasks[taskIdx].taskPara[j];
                        if (gridStore.totalAmount(itemId) < tasks[taskIdx].taskPara[j + 1]) {
                            ready = false;
                            break;
                        }
                    }

                    if (ready) {
                        taskStates[tasks[taskIdx].missionId] = STATE_DONE;
                    } else {
                        taskStates[tasks[taskIdx].missionId] = STATE_ACTIVE;
                    }
                }

                if (taskStates[tasks[taskIdx].missionId] == STATE_DONE
                        && targetNpcId == tasks[taskIdx].finishNpcId
                        && targetSubNpcId == tasks[taskIdx].finishNpcSubId) {
                    count++;
                }
            }
        }

        // matchedIndexes is rebuilt only when there is a match. It holds active-list positions, so
        // it becomes stale once removeActiveTask shifts the list.
        if (count > 0) {
            if (matchedIndexes != null) {
                matchedIndexes = null;
            }

            matchedIndexes = new byte[count];
            int matchCount = 0;

            for (int activeIndex = 0; activeIndex < activeCount; activeIndex++) {
                short taskIdx = activeTaskIds[activeIndex];
                if (taskIdx >= 0
                        && taskStates[tasks[taskIdx].missionId] == STATE_DONE
                        && targetNpcId == tasks[taskIdx].finishNpcId
                        && targetSubNpcId == tasks[taskIdx].finishNpcSubId) {
                    matchedIndexes[matchCount] = ((byte) activeIndex);
                    matchCount++;

                    if (matchCount >= count) {
                        break;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Re-evaluates every type 1 task against the held amounts and rewrites its counters to what is
     * still missing. For example, a target of 5 with 3 held stores 2, and a surplus stores 0. A
     * task found complete is set to DONE with all its counters at 0.
     */
    public static void updateTasks(CellStore gridStore) {
        System.out.println("FlashGetTask()");

        for (int activeIndex = 0; activeIndex < activeCount; activeIndex++) {
            short taskIdx = activeTaskIds[activeIndex];
            if (taskIdx >= 0 && tasks[taskIdx].taskType == 1) {
                boolean ready = true;

                for (int j = 0; j < tasks[taskIdx].taskPara.length; j += 2) {
                    int itemId = tasks[taskIdx].taskPara[j];
                    if (gridStore.totalAmount(itemId) < tasks[taskIdx].taskPara[j + 1]) {
                        ready = false;
                        break;
                    }
                }

                if (ready) {
                    taskStates[tasks[taskIdx].missionId] = STATE_DONE;

                    for (int k = 0; k < activeParams[activeIndex].length; k++) {
                        activeParams[activeIndex][k] = 0;
                    }
                } else {
                    taskStates[tasks[taskIdx].missionId] = STATE_ACTIVE;

                    for (int j = 0; j < tasks[taskIdx].taskPara.length; j += 2) {
                        int itemId = tasks[taskIdx].taskPara[j];
                        int quantity = gridStore.totalAmount(itemId);
                        if (quantity < tasks[taskIdx].taskPara[j + 1]) {
                            activeParams[activeIndex][j / 2] = ((short) (tasks[taskIdx].taskPara[j + 1] - quantity));
                        } else {
                            activeParams[activeIndex][j / 2] = 0;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns 0 as soon as any DONE task matches the NPC, sub id and finishNpcExValue. Otherwise
     * it returns 1 if only an ACTIVE task matched, or -1 if none did.
     */
    public static byte queryTaskState(int targetNpcId, int targetSubNpcId, int taskType) {
        byte result = -1;

        for (int activeIndex = 0; activeIndex < activeCount; activeIndex++) {
            short taskIdx = activeTaskIds[activeIndex];
            if (taskIdx >= 0) {
                if (taskStates[tasks[taskIdx].missionId] == STATE_DONE) {
                    if (targetNpcId == tasks[taskIdx].finishNpcId
                            && targetSubNpcId == tasks[taskIdx].finishNpcSubId
                            && taskType == tasks[taskIdx].finishNpcExValue) {
                        return 0;
                    }
                } else if (taskStates[tasks[taskIdx].missionId] == STATE_ACTIVE
                        && targetNpcId == tasks[taskIdx].finishNpcId
                        && targetSubNpcId == tasks[taskIdx].finishNpcSubId
                        && taskType == tasks[taskIdx].finishNpcExValue) {
                    result = 1;
                }
            }
        }
        return result;
    }

    /**
     * Uses the same 0 / 1 / -1 result as queryTaskState, but matches on finishNpcExValue alone.
     */
    public static byte queryTaskStateById(int taskEventId) {
        byte result = -1;

        for (int activeIndex = 0; activeIndex < activeCount; activeIndex++) {
            short taskIdx = activeTaskIds[activeIndex];
            if (taskIdx >= 0) {
                if (taskStates[tasks[taskIdx].missionId] == STATE_DONE) {
                    if (taskEventId == tasks[taskIdx].finishNpcExValue) {
                        return 0;
                    }
                } else if (taskStates[tasks[taskIdx].missionId] == STATE_ACTIVE
                        && taskEventId == tasks[taskIdx].finishNpcExValue) {
                    result = 1;
                }
            }
        }
        return result;
    }

    /**
     * 处理各种事件对激活任务的影响（通用处理器）
     * @param eventKind 事件类型（KIND_*）
     * @param eventCode 事件主代码
     * @param argB 事件附加参数1
     * @param argC 事件附加参数2（x坐标）
     * @param argD 事件附加参数3（y坐标）
     * @return 若完成任务则返回激活任务的索引，否则返回 -1
     */
    static int handleEvent(int eventKind, int eventCode, int argB, int argC, int argD) {
        try {
            for (int activeIndex = 0; activeIndex < activeCount; activeIndex++) {
                short taskIdx = activeTaskIds[activeIndex];

                // Only ACTIVE tasks react. DONE tasks are waiting to be handed in, and further
                // events do not change them.
                if (taskIdx >= 0 && taskStates[tasks[taskIdx].missionId] == STATE_ACTIVE) {
                    // The first branch runs unless the event is kind 0 on a type 0 task or kind 1
                    // on a type 1 task. Those two pairs fall to the counting branch below.
                    if ((eventKind != KIND_ZERO || tasks[taskIdx].taskType != 0)
                            && (eventKind != KIND_COLLECT || tasks[taskIdx].taskType != 1)) {
                        if (eventKind == KIND_EVENT && tasks[taskIdx].taskType == 2) {
                            System.out.println("监听任务:" + tasks[taskIdx].taskName);
                            if (eventCode == tasks[taskIdx].finishNpcExValue) {
                                markTaskComplete(activeIndex);
                                return activeIndex;
                            }
                        } else if (eventKind == KIND_MAP_POINT
                                && tasks[taskIdx].taskType == 3
                                && eventCode == tasks[taskIdx].taskPara[0]
                                && argB == tasks[taskIdx].taskPara[1]
                                && inRect(
                                        argC,
                                        argD,
                                        tasks[taskIdx].taskPara[2] - tasks[taskIdx].taskPara[4],
                                        tasks[taskIdx].taskPara[2] + tasks[taskIdx].taskPara[4],
                                        tasks[taskIdx].taskPara[3] - tasks[taskIdx].taskPara[4],
                                        tasks[taskIdx].taskPara[3] + tasks[taskIdx].taskPara[4])) {
                            markTaskComplete(activeIndex);
                            return activeIndex;
                        }
                    } else {
                        if (tasks[taskIdx].taskType == 0) {
                            System.out.println("监听任务:" + tasks[taskIdx].taskName);

                            for (int i = 0; i < getActiveParamCount(activeIndex); i++) {
                                System.out.println(getCompletedCount(activeIndex, i) + "/" + getTargetCount(activeIndex, i));
                            }
                        }

                        if (tasks[taskIdx].taskType == 1) {
                            System.out.println("监听任务:" + tasks[taskIdx].taskName);

                            for (int i = 0; i < getActiveParamCount(activeIndex); i++) {
                                System.out.println(getCompletedCount(activeIndex, i) + "/" + getTargetCount(activeIndex, i));
                            }
                        }

                        // Every pair whose target equals eventCode and still has progress left is
                        // decremented, so duplicate targets all count the same event.
                        for (int j = 0; j < tasks[taskIdx].taskPara.length; j += 2) {
                            if (eventCode == tasks[taskIdx].taskPara[j]
                                    && activeParams[activeIndex][j / 2] > 0) {
                                activeParams[activeIndex][j / 2]--;

                                // The task completes only when every counter is at 0. The first
                                // task completed returns at once, so later active tasks do not see
                                // this event.
                                if (activeParams[activeIndex][j / 2] <= 0) {
                                    boolean completed = true;
                                    for (int k = 0; k < activeParams[activeIndex].length; k++) {
                                        if (activeParams[activeIndex][k] > 0) {
                                            completed = false;
                                            break;
                                        }
                                    }

                                    if (completed) {
                                        markTaskComplete(activeIndex);
                                        return activeIndex;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return -1;
        } catch (Exception error) {
            error.printStackTrace();
            return -1;
        }
    }

    public static int triggerMapPoint(int targetType, int targetId, int x, int y) {
        return handleEvent(KIND_MAP_POINT, targetType, targetId, x, y);
    }

    public static int triggerEvent(int eventId) {
        return handleEvent(KIND_EVENT, eventId, 0, 0, 0);
    }

    public static int triggerCollect(int itemId) {
        return handleEvent(KIND_COLLECT, itemId, 0, 0, 0);
    }

    public static int triggerKind0(int kind0Data) {
        return handleEvent(KIND_ZERO, kind0Data, 0, 0, 0);
    }

    /**
     * Looks in the first slot loaded with this mission. It returns the position of that slot in
     * the active list, or -1 when the mission is not loaded or not accepted.
     */
    public static int findActiveIndex(int taskId) {
        for (int idx = 0; idx < maxTasks; idx++) {
            if (tasks[idx] != null && tasks[idx].missionId == taskId) {
                for (int j = 0; j < activeCount; j++) {
                    if (activeTaskIds[j] == idx) {
                        return j;
                    }
                }
                return -1;
            }
        }
        return -1;
    }

    /**
     * The mission must be in the active list, because the found position is used directly as an
     * array index.
     */
    public static void finishTask(int taskId) {
        int nIndex = findActiveIndex(taskId);
        markTaskComplete(nIndex);
        endTaskIfDone(nIndex);
    }

    public static void completeTaskById(int taskId) {
        int nIndex = findActiveIndex(taskId);
        markTaskComplete(nIndex);
    }

    public static void markTaskComplete(int activeIndex) {
        taskStates[tasks[activeTaskIds[activeIndex]].missionId] = STATE_DONE;
        System.out.println("任务:" + tasks[activeTaskIds[activeIndex]].taskName + " 完成");
    }

    public static String getEndScript(int activeIndex) {
        System.out.println("GetEndTaskScript:" + tasks[activeTaskIds[activeIndex]].scriptName);
        // Appends a suffix to the template's script name; a template without a script yields null.
        return tasks[activeTaskIds[activeIndex]].scriptName == null
                ? null
                : tasks[activeTaskIds[activeIndex]].scriptName + "_end";
    }

    public static int getActiveTaskId(int activeIndex) {
        return tasks[activeTaskIds[activeIndex]].missionId;
    }

    public static String getFinishScript(int activeIndex) {
        System.out.println("GetFinishTaskScript:" + tasks[activeTaskIds[activeIndex]].scriptName);
        return tasks[activeTaskIds[activeIndex]].scriptName == null
                ? null
                : tasks[activeTaskIds[activeIndex]].scriptName + "_finish";
    }

    /**
     * Returning to READY keeps the template loaded, so activateTask can accept the mission again.
     */
    public static void abandonTask(int activeIndex) {
        System.out.println("任务:" + tasks[activeTaskIds[activeIndex]].taskName + " 放弃");
        taskStates[tasks[activeTaskIds[activeIndex]].missionId] = STATE_READY;
        removeActiveTask(activeIndex);
    }

    /**
     * Shifts later entries left so positions 0 to activeCount-1 stay filled, with counters moving
     * alongside their ids. For example, ids [4,7,9] minus position 0 become [7,9,-1].
     */
    static void removeActiveTask(int activeIndex) {
        activeTaskIds[activeIndex] = -1;
        if (activeParams[activeIndex] != null) {
            activeParams[activeIndex] = null;
        }

        activeCount--;
        System.out.println("放弃任务： mGetTaskCount:" + activeCount);

        for (int i = activeIndex; i < activeCount; i++) {
            activeTaskIds[i] = activeTaskIds[i + 1];
            activeParams[i] = activeParams[i + 1];
            activeTaskIds[i + 1] = -1;

            // The counter array was already moved to position i, so clearing i+1 only drops the
            // duplicate reference.
            if (activeParams[i + 1] != null) {
                activeParams[i + 1] = null;
            }
        }
    }

    public static void endTaskIfDone(int activeIndex) {
        // Ends the task only when it is DONE; otherwise nothing changes.
        if (taskStates[tasks[activeTaskIds[activeIndex]].missionId] == STATE_DONE) {
            System.out.println("任务:" + tasks[activeTaskIds[activeIndex]].taskName + " 结束");
            taskStates[tasks[activeTaskIds[activeIndex]].missionId] = STATE_ENDED;

            // The slot is cleared before removeActiveTask, which overwrites
            // activeTaskIds[activeIndex] and would lose the slot index.
            tasks[activeTaskIds[activeIndex]].clearStrings();
            tasks[activeTaskIds[activeIndex]] = null;

            removeActiveTask(activeIndex);
        }
    }
}
