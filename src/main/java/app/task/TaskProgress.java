/*
 * Tracks the player's progress along a task's route of scenes and reports which way to point them.
 * loadTask reads a task's route from the /tkp.bin resource and resets progress. moveTo is then
 * called on each scene change to advance, step back, leave or rejoin the route, and off-route
 * scenes are kept in a short detour path. getStatus and getStatusCode read that shared state to
 * give a port or a finish or end marker. save and load persist the state through SaveStore, with
 * load calling loadTask before it restores the saved progress over the defaults.
 */
package app.task;

import java.io.IOException;

import javax.microedition.rms.RecordStoreException;

import app.asset.ResourceReader;
import app.asset.SaveStore;

public class TaskProgress {

    public static final byte STATE_NONE = 0;
    public static final byte STATE_ROUTE = 1;
    /**
     * Negative marker returned by the status methods when the current route scene is the finish
     * scene; STATE_END plays the same part for the end scene.
     */
    public static final byte STATE_FINISH = -2;
    public static final byte STATE_END = -1;
    /**
     * Route scenes in order, parallel to scenePorts; entry i's port is what getStatus reports
     * while routeIndex is i.
     */
    byte[] sceneUids;
    byte[] scenePorts;
    byte sceneCount;
    /**
     * True while the current scene is on the route; false while off it, when pathScenes and
     * pathValues hold the detour.
     */
    boolean onRoute;
    byte routeIndex;
    byte pathLength;
    /**
     * Detour off the route: pathScenes[i] is a scene visited and pathValues[i] the port recorded
     * with it. Only the first pathLength entries count, and the capacity is the routeNum given to
     * loadTask.
     */
    byte[] pathValues;
    byte[] pathScenes;
    byte finishSceneUid;
    byte finishSceneCol;
    byte finishSceneRow;
    byte finishSceneRange;
    byte endSceneUid;
    byte endNpcUid;
    /**
     * Chooses which target getStatus tests the current scene against: the end scene when true, the
     * finish scene when false.
     */
    boolean endMode = false;
    byte taskId;
    public boolean taskLoaded = false;

    public boolean load(String filename) {
        try {
            byte[] data = SaveStore.readRecord(filename);
            int offset = 0;
            // Layout written by save: flag, taskId, route capacity, routeIndex, endMode, onRoute,
            // pathLength, then pathLength (scene, value) pairs.
            taskLoaded = data[offset++] == 1;
            if (taskLoaded) {
                // loadTask rebuilds the route and resets progress to its start, so the saved
                // progress fields must be read after it, overwriting those defaults. Arguments are
                // evaluated left to right, taking taskId and then the capacity.
                loadTask(data[offset++], data[offset++]);
                routeIndex = data[offset++];
                endMode = data[offset++] == 1;
                onRoute = data[offset++] == 1;
                pathLength = data[offset++];
                for (int i = 0; i < pathLength; i++) {
                    pathScenes[i] = data[offset++];
                    pathValues[i] = data[offset++];
                }
            }
            data = null;
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return taskLoaded;
    }

    public void save(String filename) {
        // One flag byte, six header bytes and two bytes per path entry; with pathLength 3 that is
        // 1 + 6 + 6 = 13 bytes. The size is the same when no task is loaded, which leaves every
        // byte after the zero flag at zero.
        int saveSize = 1 + 2 * 3 + pathLength * 2;
        byte[] saveData = new byte[saveSize];
        int offset = 0;
        if (taskLoaded) {
            saveData[offset++] = 1;
            saveData[offset++] = taskId;
            // Stores the path capacity, which load passes back to loadTask as routeNum.
            saveData[offset++] = (byte) pathScenes.length;
            saveData[offset++] = routeIndex;
            if (endMode) {
                saveData[offset++] = 1;
            } else {
                saveData[offset++] = 0;
            }
            if (onRoute) {
                saveData[offset++] = 1;
            } else {
                saveData[offset++] = 0;

            }
            saveData[offset++] = pathLength;
            for (int i = 0; i < pathLength; i++) {
                saveData[offset++] = pathScenes[i];
                saveData[offset++] = pathValues[i];
            }

        } else {
            saveData[offset++] = 0;
        }
        SaveStore.writeRecord(filename, saveData, saveSize);
        saveData = null;
    }

    /**
     * taskLoaded, onRoute and endMode are left unchanged here. The status and move methods index
     * the nulled arrays, so they need loadTask first.
     */
    public void reset() {
        sceneUids = null;
        scenePorts = null;
        pathValues = null;
        pathScenes = null;
        routeIndex = 0;
        sceneCount = 0;
        pathLength = 0;
    }

    public void dump() {
        System.out.println("mFinishSceneUid:" + finishSceneUid);
        System.out.println("mEndSceneUid:" + endSceneUid);
        System.out.println("mEndNpcUid:" + endNpcUid);
        System.out.println("mTaskSceneCount:" + sceneCount);
        for (int i = 0; i < sceneCount; i++) {
            System.out.println(sceneUids[i] + "_" + scenePorts[i]);
        }

    }

    public void loadTask(int taskid, int routeNum) throws IOException {
        ResourceReader in = new ResourceReader("/tkp.bin");
        try {
            taskLoaded = false;
            // The table holds an entry count, then for each entry a task id byte and an int giving
            // how far past that int the task's record starts.
            int n = in.readUnsignedByte();

            for (int i = 0; i < n; i++) {
                int entryTaskId = in.readUnsignedByte();
                System.out.println("ttaskid:" + entryTaskId);
                int toff = in.readInt();

                if (entryTaskId == taskid) {
                    taskLoaded = true;
                    taskId = (byte) entryTaskId;
                    // Skipping from just after this entry's int makes the offset relative to that
                    // point, not to the start of the file.
                    in.skip(toff);
                    // Bytes are read unsigned but stored in byte fields, so a value above 127
                    // reads back negative, 200 as -56. Later scene comparisons use these stored
                    // values.
                    finishSceneUid = (byte) in.readUnsignedByte();
                    System.out.println("mFinishSceneUid:" + finishSceneUid);
                    finishSceneCol = (byte) in.readUnsignedByte();
                    System.out.println("mFinishSceneCol:" + finishSceneCol);
                    finishSceneRow = (byte) in.readUnsignedByte();
                    System.out.println("mFinishSceneRow:" + finishSceneRow);
                    finishSceneRange = (byte) in.readUnsignedByte();
                    System.out.println("mFinishSceneRange:" + finishSceneRange);
                    endSceneUid = (byte) in.readUnsignedByte();
                    System.out.println("mEndSceneUid:" + endSceneUid);
                    endNpcUid = (byte) in.readUnsignedByte();
                    System.out.println("mEndNpcUid:" + endNpcUid);
                    sceneCount = (byte) in.readUnsignedByte();
                    System.out.println("mTaskSceneCount:" + sceneCount);
                    sceneUids = null;
                    scenePorts = null;
                    sceneUids = new byte[sceneCount];
                    scenePorts = new byte[sceneCount];
                    // Route scenes follow as (uid, port) pairs in route order.
                    for (int j = 0; j < sceneCount; j++) {
                        sceneUids[j] = (byte) in.readUnsignedByte();
                        System.out.println("mTaskSceneUid[" + j + "]:" + sceneUids[j]);
                        scenePorts[j] = (byte) in.readUnsignedByte();
                        System.out.println("mTaskScenePort[" + j + "]:" + scenePorts[j]);
                    }
                    // The first matching id wins. If none matches, taskLoaded stays false and the
                    // scene fields keep their earlier values, but the path state below is still
                    // reset.
                    break;
                }
            }
        } finally {
            in.close();
        }

        // The path arrays are sized by routeNum whether or not the task was found. Progress
        // restarts on route at the first route scene, in finish mode.
        pathValues = null;
        pathValues = new byte[routeNum];
        pathScenes = null;
        pathScenes = new byte[routeNum];
        pathLength = 0;
        routeIndex = 0;
        onRoute = true;
        endMode = false;
        dump();
    }

    public void setEndMode(boolean mode) {
        endMode = mode;
    }

    public boolean getEndMode() {
        return endMode;
    }

    public int getFinishSceneCol() {
        return finishSceneCol;
    }

    public int getFinishSceneRow() {
        return finishSceneRow;
    }

    public int getFinishSceneRange() {
        return finishSceneRange;
    }

    public int getEndNpcUid() {
        return endNpcUid;
    }

    /**
     * On route this gives STATE_END or STATE_FINISH when the current scene is the target chosen by
     * endMode, and otherwise the current scene's port; scenePorts {3,7} with routeIndex 1 gives 7.
     * Off route it gives the value recorded with the latest detour entry, which needs pathLength
     * of at least 1. moveTo leaves at least one entry whenever it takes the player off route or
     * adds to the detour.
     */
    public int getStatus() {
        if (onRoute) {
            if (endMode) {
                if (sceneUids[routeIndex] == endSceneUid) {
                    return STATE_END;
                }
            } else {
                if (sceneUids[routeIndex] == finishSceneUid) {
                    return STATE_FINISH;
                }
            }
            return scenePorts[routeIndex];
        } else {
            return pathValues[pathLength - 1];
        }
    }

    /**
     * Unlike getStatus, this ignores endMode and tests the end scene first, so a scene that is
     * both the end and the finish reports STATE_END.
     */
    public byte getStatusCode() {
        if (onRoute) {
            if (sceneUids[routeIndex] == endSceneUid) {
                return STATE_END;
            }
            if (sceneUids[routeIndex] == finishSceneUid) {
                return STATE_FINISH;
            } else {
                return STATE_ROUTE;
            }

        } else {
            return STATE_NONE;
        }
    }

    /**
     * Linear search of the route that returns the first index holding the scene, or -1.
     */
    int indexOfScene(int sceneUid) {
        for (int i = 0; i < sceneCount; i++) {
            if (sceneUids[i] == sceneUid) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Revisiting a scene already in the detour cuts the path back to that entry and keeps the port
     * first recorded there; for path A,B,C, a move to B leaves A,B. A new scene is appended, which
     * needs pathLength below the capacity set by loadTask.
     */
    void recordPath(int sceneUid, int port) {
        for (int i = 0; i < pathLength; i++) {
            if (pathScenes[i] == sceneUid) {
                pathLength = (byte) (i + 1);
                return;
            }
        }
        pathScenes[pathLength] = (byte) sceneUid;
        pathValues[pathLength] = (byte) port;
        pathLength++;
    }

    /**
     * On route, a move advances when from matches the current scene's port, steps back when to is
     * the previous route scene, and otherwise leaves the route, starting the detour with (to,
     * port). Off route, entering any route scene rejoins at its index and clears the detour; other
     * scenes go through recordPath.
     */
    public void moveTo(int from, int to, int port) {

        if (onRoute) {
            // Advancing stops at the last route scene: with sceneCount 3 and routeIndex 2, a
            // matching from falls through to the step-back test and otherwise leaves the route.
            if ((routeIndex < sceneCount - 1) && (from == scenePorts[routeIndex])) {
                routeIndex++;
                System.out.println("进入正确路径,路径指示加1" + routeIndex);
            } else if ((routeIndex > 0) && (to == sceneUids[routeIndex - 1])) {
                routeIndex--;
                System.out.println("往回走一个正确场景。" + routeIndex);
            } else {
                onRoute = false;
                pathLength = 0;
                pathScenes[pathLength] = (byte) to;
                pathValues[pathLength] = (byte) port;
                pathLength++;
            }
        } else {
            int index = indexOfScene(to);
            if (index >= 0) {
                pathLength = 0;
                onRoute = true;
                routeIndex = (byte) index;
                System.out.println("进入正确场景" + routeIndex);
            } else {
                System.out.println("添加一个错误路径" + routeIndex);
                recordPath(to, port);
            }
        }
    }

    // Returns one of 8 direction sectors (0-7) from point 2 towards point 1, or 8 when within radius.
    public int directionBetween(int x1, int y1, int x2, int y2, int radius) {
        // The offset points from the second point to the first. Sector 0 is negative y, 2 is
        // positive x, 4 is positive y and 6 is negative x, with odd sectors on the diagonals
        // between them; the order runs clockwise when y grows downward.
        int x=x1-x2, y=y1-y2;
        int x0=Math.abs(x);
        int y0=Math.abs(y);
        // The near test is a square, not a circle: both axis distances must be under radius, so an
        // offset of (radius-1, radius-1) still returns 8.
        if((x0<radius) && (y0<radius)){
            return 8;
        }
        if(x==0){
            if(y<0){
                return 0;
            }
            else{
                return 4;
            }
        }
        else if(y==0){
            if(x<0){
                return 6;
            }
            else{
                return 2;
            }
        }
        else if((x>0) && (y<0)){
            // In each quadrant, the smaller distance over the larger, as a truncated percentage,
            // picks the sector. Below 41, close to tan 22.5 degrees, gives the nearer axis sector,
            // and anything else gives the diagonal: x=10, y=-3 gives 30 and sector 2, while x=10,
            // y=-8 gives 80 and sector 1. Dividing by the larger distance keeps the divisor
            // nonzero.
            if(x0<y0){
                if((x0*100/y0)<41){
                    return 0;
                }
                else{
                    return 1;
                }
            }
            else{
                if((y0*100/x0)<41){
                    return 2;
                }
                else{
                    return 1;
                }
            }
        }
        else if((x>0) && (y>0)){
            if(x0<y0){
                if((x0*100/y0)<41){
                    return 4;
                }
                else{
                    return 3;
                }
            }
            else{
                if((y0*100/x0)<41){
                    return 2;
                }
                else{
                    return 3;
                }
            }
        }
        else if((x<0) && (y>0)){
            if(x0<y0){
                if((x0*100/y0)<41){
                    return 4;
                }
                else{
                    return 5;
                }
            }
            else{
                if((y0*100/x0)<41){
                    return 6;
                }
                else{
                    return 5;
                }
            }
        }
        else if((x<0) && (y<0)){
            if(x0<y0){
                if((x0*100/y0)<41){
                    return 0;
                }
                else{
                    return 7;
                }
            }
            else{
                if((y0*100/x0)<41){
                    return 6;
                }
                else{
                    return 7;
                }
            }
        }
        return 0;
    }

}
