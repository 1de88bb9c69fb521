/*
 * Keeps one MomentUploadTask per moment id and runs them one after another from a FIFO queue.
 * startUpload and resumePending register tasks and start the queue head only when no registered
 * task is running. Every task posts to the single callback Handler, whose UploadCallback handles
 * progress by updating currentMomentId and currentProgress and pinging listeners. On a finish
 * message it records the outcome, broadcasts a status intent, notifies listeners, drops the task
 * and starts the next queued one; a task stays in tasks while queued or running, so isUploading
 * covers both.
 */
package com.callarel.vida.upload;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.callarel.util.FileUtils;
import com.callarel.vida.R;
import com.callarel.vida.VidaApp;
import com.callarel.vida.media.FileStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

public class UploadManager {

    private static UploadManager instance;

    /**
     * Listener handlers by tag; re-registering a tag replaces its handler, and each handler gets
     * every progress ping and finish message.
     */
    private ConcurrentHashMap<String, Handler> listeners;
    private Handler callbackHandler;
    private HashMap<String, MomentUploadTask> tasks; // Tasks for each momentId
    /**
     * uploadedIds and failedIds are used as sets, with key and value both the moment id;
     * handleFinished keeps a moment in at most one of them.
     */
    private HashMap<String, String> uploadedIds;
    private Queue<String> pendingQueue; // waiting uploading folders queue

    /**
     * currentMomentId and currentProgress reflect the latest 500 message and return to "" and 0
     * when any task finishes.
     */
    private String currentMomentId = "";
    private int currentProgress = 0;
    private HashMap<String, Integer> dataLengths;
    private HashMap<String, String> failedIds;

    /**
     * The first call builds the callback Handler on the calling thread's Looper, so it must come
     * from a thread that has one; every message is then handled on that thread.
     */
    public static synchronized UploadManager getInstance() {
        if (instance == null) instance = new UploadManager();
        return instance;
    }

    private UploadManager() {
        listeners = new ConcurrentHashMap<String, Handler>();
        dataLengths = new HashMap<String, Integer>();
        callbackHandler = new Handler(new UploadCallback());
        tasks = new HashMap<String, MomentUploadTask>();
        pendingQueue = new LinkedList<String>();
        uploadedIds = new HashMap<String, String>();
        failedIds = new HashMap<String, String>();
    }

    public void registerListener(String tag, Handler listener) {
        if (!TextUtils.isEmpty(tag) && listener != null)
            listeners.put(tag, listener);
    }

    public void unregisterListener(String tag) {
        if (!TextUtils.isEmpty(tag))
            listeners.remove(tag);
    }

    public String getCurrentMomentId() {
        return currentMomentId;
    }

    public int getCurrentProgress() {
        return currentProgress;
    }

    /**
     * Returns 100 when no task has set a length for the moment yet.
     */
    public int getDataLength(String momentId) {
        if (dataLengths.containsKey(momentId))
            return dataLengths.get(momentId);
        else
            return 100;
    }

    public void setDataLength(String momentId, int dataLength) {
        dataLengths.put(momentId, dataLength);
    }

    public boolean isUploading(String momentId) {
        return tasks.containsKey(momentId);
    }

    public boolean isUploaded(String momentId) {
        return uploadedIds.containsKey(momentId);
    }

    public boolean isFailed(String momentId) {
        return failedIds.containsKey(momentId);
    }

    public void clearUploaded() {
        uploadedIds.clear();
    }

    public void resumePending() {
        // Each entry name under upload_library is taken as a moment id, and ids already registered
        // are skipped. The head is started only when the queue holds every registered task,
        // meaning none is running: with A running and a new folder B, B waits in the queue until A
        // finishes.
        File directory = FileStorage.getDirectory("upload_library");
        String[] dirs = directory.list();
        if (dirs == null) dirs = new String[0];
        for (String dir : dirs) {
            if (!tasks.containsKey(dir)) {
                MomentUploadTask task = new MomentUploadTask(dir, callbackHandler);
                tasks.put(dir, task);
                pendingQueue.offer(dir);
            }
        }
        if (!pendingQueue.isEmpty() && pendingQueue.size() == tasks.size()) {
            String momentId = pendingQueue.poll();
            if (tasks.get(momentId) != null)
                tasks.get(momentId).execute();
        }
    }

    public void startUpload(String momentId) {
        if (!tasks.containsKey(momentId)) {
            MomentUploadTask task = new MomentUploadTask(momentId, callbackHandler);
            tasks.put(momentId, task);
            pendingQueue.offer(momentId);
            // start right away when no other moment is running
            if (pendingQueue.containsAll(tasks.keySet())) {
                String tempId = pendingQueue.poll();
                if (tasks.get(tempId) != null)
                    tasks.get(tempId).execute();
            }
        }
    }

    public void cancelUpload(String momentId) {
        // A cancelled AsyncTask never reaches onPostExecute, so no 501 or 502 arrives for it and
        // this call starts no queued task; the next startUpload or resumePending does. The folder
        // is deleted whether or not a task existed.
        if (tasks.get(momentId) != null) {
            tasks.get(momentId).cancel(true);
            tasks.remove(momentId);
        }
        pendingQueue.remove(momentId);
        FileUtils.deletePath(FileStorage.getUploadDirectory(momentId).getAbsolutePath());
    }

    public String getStatusText() {
        // Any registered task, queued or running, reports uploading. Otherwise, non-empty
        // subfolders of upload_library count as waiting, all other entries are passed to
        // FileUtils.deleteFile, and null means nothing waits.
        if (!tasks.isEmpty()) {
            return VidaApp.getInstance().getString(R.string.upload_status_uploading);
        }
        else {
            File directory = FileStorage.getDirectory("upload_library");
            File[] files = directory.listFiles();
            if (files == null) files = new File[0];
            ArrayList<String> delDirs = new ArrayList<String>();
            int count = 0;
            for (File file : files) {
                if (file.isDirectory() && file.list().length > 0) {
                    count++;
                } else {
                    delDirs.add(file.getAbsolutePath());
                }
            }
            int size = delDirs.size();
            for (int i = 0; i < size; i++) {
                FileUtils.deleteFile(delDirs.get(i));
            }
            return count > 0 ? VidaApp.getInstance().getString(R.string.upload_status_waiting) : null;
        }
    }

    private class UploadCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            // Progress messages carry "momentId#bytes" as obj, and 501 and 502 carry the moment
            // id.
            switch (msg.what) {
            case 500: { // progress
                String data = String.valueOf(msg.obj);
                handleProgress(data);
                break;
            }
            case 501: // success
            case 502: { // failure
                String momentId = String.valueOf(msg.obj);
                handleFinished(momentId, msg.what);
                break;
            }
            }
            // Returning false lets the Handler's own handleMessage run too, as Handler.Callback
            // defines.
            return false;
        }

        // data is "momentId#progress"
        private void handleProgress(String data) {
            // For example, "m1#4096" sets currentMomentId to m1 and currentProgress to 4096;
            // listeners get an empty 500 and read the values through the getters. Data that does
            // not split into exactly two parts is ignored.
            if (!TextUtils.isEmpty(data)) {
                String[] array = data.split("#");
                if (array.length == 2) {
                    String momentId = array[0];
                    currentMomentId = momentId;
                    currentProgress = Integer.parseInt(array[1]);
                    if (!listeners.isEmpty()) {
                        for (String tag : listeners.keySet()) {
                            listeners.get(tag).sendEmptyMessage(500);
                        }
                    }
                }
            }
        }

        private void handleFinished(String momentId, int msgWhat) {
            // Clears the progress fields and records the moment as uploaded on 501 or failed on
            // 502. It then sends a status broadcast whose refresh extra is true only on success,
            // and passes the same code to every listener.
            currentMomentId = "";
            currentProgress = 0;
            if (msgWhat == 501) {
                uploadedIds.put(momentId, momentId);
                failedIds.remove(momentId);
            } else {
                uploadedIds.remove(momentId);
                failedIds.put(momentId, momentId);
            }

            Intent intent = new Intent("com.callarel.vida.upload_status");
            intent.putExtra("refresh", msgWhat == 501);
            intent.putExtra("id", momentId);
            VidaApp.getInstance().sendBroadcast(intent);

            if (!listeners.isEmpty()) {
                for (String tag : listeners.keySet()) {
                    listeners.get(tag).sendMessage(listeners.get(tag).obtainMessage(msgWhat, momentId));
                }
            }
            // Dropping the finished task first makes isUploading false for it; the loop then
            // starts the first queued id that still has a task.
            tasks.remove(momentId);
            while (pendingQueue.size() > 0) {
                String tempId = pendingQueue.poll();
                // An id cancelled while queued is no longer in tasks, so it is polled and skipped
                // here and the next one is tried.
                if (tasks.get(tempId) != null) {
                    tasks.get(tempId).execute();
                    break;
                }
            }
        }
    }
}
