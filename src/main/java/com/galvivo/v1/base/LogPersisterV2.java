/*
 * Buffers analytics log entries in an in-memory deque and moves them between that deque and files
 * under the app's files directory. saveLogFile writes the whole deque to one new file and clears
 * it. loadLogFile reads saved files back, lowest name first, appends their entries to the deque
 * and deletes each file it fully loaded. getLogTransaction pops a batch from the front for
 * sending; the caller then calls commit to forget the batch or rollback to return its entries to
 * the deque. Most methods synchronize on the instance, which guards the deque and tick counter
 * when they are reached through these methods.
 */
package com.galvivo.v1.base;

import android.content.Context;
import android.text.format.Time;
import android.util.Log;

import com.galvivo.v1.ConfigurationV1;

import java.io.File;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogPersisterV2 {
    public LogPersisterV2(String logroot) {
        logPath = logroot;

        Context context = ConfigurationV1.getContext();
        // ConfigurationV1 must already hold a context here. mkdirs creates any missing parent
        // directories too.
        File f = new File(context.getFilesDir(), logPath);
        if (!f.exists()) {
            f.mkdirs();
        }

        tickCounter = 0;
        transactions = new HashMap<String, Object>();
    }

    /**
     * File paths are built as logPath + fileName with no separator added. logroot therefore needs
     * a trailing separator for log files to land inside the directory made in the constructor.
     */
    public String logPath;


    /**
     * Caps how many saved files one loadLogFile call reads. When there are more, the files with
     * the lowest sorted names are read.
     */
    private final int LOG_MAX_COUNT = 1000;

    private volatile int tickCounter = 0;

    public Deque<JSONObject> logDeque = new LinkedList<JSONObject>();

    public synchronized String generateLogFileName() {
        Time now = new Time();
        now.setToNow();
        long time = now.toMillis(false);
        tickCounter += 1;

        // The counter increments before the wrap check, so it runs 1 to 99 and then 0. For
        // example, millis 5000 with counter 7 gives the name 50007.
        if (tickCounter > 99)
            tickCounter = 0;

        return "" + time + tickCounter;
    }

    public String[] getSavedLogFileList(int maxCount) {
        File f = new File(ConfigurationV1.getContext().getFilesDir(), logPath);
        if (!f.exists())
            return new String[]{};

        String[] files = f.list();
        if (files == null) {
            return new String[]{};
        }

        // Names sort as strings, so within one millisecond a suffix of 10 sorts before a suffix of
        // 2.
        Arrays.sort(files); // logfile 생성시간의 오름차순으로 로딩하기 위해서 정렬한다.

        if (files.length > maxCount)
            files = Arrays.copyOf(files, maxCount);

        if (files == null) {
            return new String[]{};
        }

        return files;
    }

    public synchronized void loadLogFile(Boolean doEncryption) {
        Log.w("ANALYTICSLOG", " loadLogFile Called ");
        String[] savedLogFileList = getSavedLogFileList(LOG_MAX_COUNT);
        for (String fileName : savedLogFileList) {

            String path = logPath + fileName;
            Context context = ConfigurationV1.getContext();
            boolean exist = Resource.isExistFile(context, path);
            // A missing or unreadable file, or a failed decrypt, ends the whole load. That file
            // and every later one stay on disk.
            if (!exist) {
                return;
            }

            try {
                String strLogs = Resource.readFile(new File(context.getFilesDir(), path));
                if (strLogs == null) {
                    return;
                }

                if (doEncryption) {
                    // The key string is the MD5 hex of the file name, and encryptAES and
                    // decryptAES hash it again. saveLogFile derives the key the same way, so
                    // saving and loading must use the same doEncryption value.
                    String key = Crypto.createHash(Crypto.CryptoHashType.MD5, fileName.getBytes());
                    strLogs = Crypto.decryptAES(Crypto.CryptoHashType.MD5, key, strLogs);
                    if (strLogs == null) {
                        return;
                    }
                }

                JSONArray lst = new JSONArray(strLogs);
                for (int i = 0; i < lst.length(); ++i) {
                    JSONObject obj = lst.getJSONObject(i);
                    logDeque.add(obj);
                }
                // The file is deleted only after every entry in it is queued. A parse error is
                // caught and leaves the file in place, entries added before the error stay in the
                // deque, and the loop moves on to the next name.
                this.deleteLogFile(path);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized JSONObject popLogs() {
        // LinkedList.pop throws NoSuchElementException on an empty deque, so callers must check
        // getLogCount first, as getLogTransaction does.
        return logDeque.pop();
    }

    public synchronized boolean pushBackLogs(JSONObject log) {
        logDeque.addLast(log);
        return true;
    }

    public synchronized boolean pushFrontLogs(JSONObject log) {
        logDeque.addFirst(log);
        return true;
    }

    public synchronized int getLogCount() {
        return logDeque.size();
    }

    public synchronized boolean saveLogFile(Boolean doEncryption) {
        String fileName = this.generateLogFileName();
        Context context = ConfigurationV1.getContext();
        String path = logPath + fileName;
        boolean writeResult = false;

        try {
            // The whole deque goes into one file, in deque order.
            JSONArray jsonarray = new JSONArray(logDeque);
            for (int i = 0; i < jsonarray.length(); i++) {
                JSONObject object = jsonarray.getJSONObject(i);
            }
            String content = jsonarray.toString();
            if (doEncryption) {
                String key = Crypto.createHash(Crypto.CryptoHashType.MD5, fileName.getBytes());
                content = Crypto.encryptAES(Crypto.CryptoHashType.MD5, key, content);
            }
            Resource.writeFile(new File(context.getFilesDir(), path), content);
            writeResult = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If writing failed, the entries stay in memory so a later save can write them again.
        if (writeResult)
            logDeque.clear();

        return writeResult;
    }

    public synchronized boolean deleteLogFile(String path) {
        Context context = ConfigurationV1.getContext();
        boolean exist = Resource.isExistFile(context, path);
        // A missing file returns false without calling delete.
        if (!exist)
            return false;
        File file = new File(context.getFilesDir(), path);
        return file.delete();
    }


    // transaction

    HashMap<String, Object> transactions;

    /**
     * Open transactions are kept by key in transactions. This drops one entry, which is what
     * commit does.
     */
    public synchronized void removeTransaction(String txid) {
        transactions.remove(txid);
    }

    public class HIVELogTransaction {
        public HIVELogTransaction(LogPersisterV2 persister, String key) {
            this.mLogPersister = persister;
            this.key = key;
        }

        LogPersisterV2 mLogPersister;
        String key;
        public Deque<JSONObject> logs;

        public void setLogDeque(Deque<JSONObject> logs) {
            this.logs = logs;
        }

        /**
         * Each entry goes onto the front in iteration order, so a batch [a, b, c] ends up at the
         * head of the deque as c, b, a.
         */
        public void rollback() {
            Iterator<JSONObject> it = logs.iterator();
            while(it.hasNext()) {
                mLogPersister.pushFrontLogs(it.next());
            }
        }

        public void commit() {
            mLogPersister.removeTransaction(key);
        }
    }

    public synchronized HIVELogTransaction getLogTransaction(int nLength) {
        // The key comes from generateLogFileName, which also advances the tick counter that
        // saveLogFile uses for file names.
        String fileName = this.generateLogFileName();
        HIVELogTransaction transaction = new HIVELogTransaction(this, fileName);
        transactions.put(fileName, transaction);

        Deque<JSONObject> logs = new LinkedList<JSONObject>();

        // A request larger than the deque is cut to its size: with 3 entries, asking for 5 pops 3.
        // Zero or a negative count pops none.
        if (nLength >= this.getLogCount()) nLength = this.getLogCount();

        // Entries are taken from the front of the deque, and the transaction is registered before
        // any are popped.
        for (int i=0;i<nLength;++i) {
           JSONObject obj = this.popLogs();
           if (obj != null)
                logs.add(obj);
        }
        transaction.setLogDeque(logs);
        return transaction;
    }

}
