/*
 * Shared data and I/O helpers for the puzzle game. It keeps a small SQLite name/value table,
 * caches puzzle text read from bundled assets, and copies or unzips level files onto external
 * storage. It also talks to the puzzle server over HTTP, with a single retry against a backup URL,
 * encrypts save data with AES, and loads level property files. Instance methods all work through
 * myDB, which the constructor opens before checking for a version row. Static methods share
 * process-wide caches (levels, puzzle lines, ciphers) and a download counter that each successful
 * transfer adds to under the DBUtil.class lock.
 */
package com.obnevo.worldpuzzlefull;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ParseException;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.obnevo.worldpuzzlefull.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class DBUtil {
    /**
     * Connection opened by the constructor and used by every instance method; close() releases it,
     * after which those methods can no longer be used.
     */
    SQLiteDatabase myDB;
    private Context mContext;
    /**
     * Static, so each new DBUtil overwrites it with the path of its own context's database.
     */
    protected static String mDbPath;
    /**
     * Relative to the external storage root; the leading and trailing slashes let callers append
     * folder and file names directly.
     */
    public static String mBinPath = "/Android/data/com.obnevo.worldpuzzlefull/levels/";
    public static String mBasePath = "/Android/data/com.obnevo.worldpuzzlefull/";

    /**
     * Ends with "?" so postLocation can append "name=value&" pairs straight onto it.
     */
    public static String mDownloadURL = "http://www.puzzle-server.example/wpuzzle.aspx?";

	/**
	 * Holds the value_int of the 'version' row as read by checkUpdates; it stays 0 when that row
	 * had to be created.
	 */
	public int dbVersion;
    /**
     * Lazily filled by getLevels; it stays null after a failed read, so the next call tries again.
     */
    private static String[] levels;
    /**
     * Free text that callers may set; postError copies it into every report it sends.
     */
    public static String mLastErrInfo = "";

    // ciphers cached by secret key string
    static HashMap<String, Cipher> htEncryptKeys = new HashMap<>();
    /**
     * Each Cipher is initialised once for its key string and reused, so later doFinal calls skip
     * provider lookup and key setup.
     */
    static HashMap<String, Cipher> htDecryptKeys = new HashMap<>();

    /**
     * The order matters: open() must create the parameters table before checkUpdates queries it.
     */
    public DBUtil(Context context) {
        mContext = context;
        mDbPath = context.getDatabasePath("wpuzzle.db").getPath();
        myDB = open(mDbPath);
        checkUpdates();
    }

    /**
     * Reads levels.txt from assets once, drops blank lines and caches the rest as an array. For
     * example, "a\n\nb\n" gives ["a","b"]. Returns null on an I/O error.
     */
    public static String[] getLevels() {
        try {
            if (levels != null) return levels;
            AssetManager assetManager = Game.Instance.getAssets();
            BufferedReader reader = new BufferedReader(new InputStreamReader(assetManager.open("levels.txt")));
            String result = "";
            String line;
            while ((line = reader.readLine()) != null) {
                // Skipping blank lines keeps every array entry a real level, because split on the
                // joined text only drops trailing empty strings.
                if (line.length() > 0) result += line + "\n";
            }
            reader.close();
            levels = result.split("\n");
            return levels;
        } catch (IOException e) {
            System.err.println("Failed to open asset txt file");
            e.printStackTrace();
        }
        return null;
    }

    /**
     * One line of sudoku.txt per puzzle, indexed directly by level.
     */
    static String[] mSudokuCache;
    /**
     * Loads the whole asset into memory on the first call, then returns line number level. A level
     * at or past the line count returns null. Level must be non-negative; only IOException is
     * caught here.
     */
    public static String readSudoku(int level) {
        try {
            if (mSudokuCache != null) {
                if (level < mSudokuCache.length) return mSudokuCache[level];
                return null;
            }
            InputStream in;
            in = Game.Instance.getAssets().open("sudoku.txt");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[2048];
            // Continues while read returns 0 or more and stops only at -1, the end-of-stream
            // marker.
            for (int n; (n = in.read(b)) >= 0; ) {
                out.write(b, 0, n);
            }
            in.close();
            // Decodes with the platform default charset and splits on "\n" only, so a "\r" from
            // CRLF text would stay at the end of each line.
            mSudokuCache = out.toString().split("\n");
            if (mSudokuCache != null) {
                if (level < mSudokuCache.length) return mSudokuCache[level];
            }
        } catch (IOException e) {
            System.err.println("Failed to open sudoku asset txt file");
            e.printStackTrace();
        }
        return null;
    }

    static String[] mQGameCache;
    public static String[] readQgame(int level) {
        try {
            if (mQGameCache != null) {
                if (level < mQGameCache.length / 2) return new String[]{mQGameCache[2 * level], mQGameCache[2 * level + 1]};
                return null;
            }
            InputStream in;
            in = Game.Instance.getAssets().open("qgame.txt");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[2048];
            for (int n; (n = in.read(b)) >= 0; ) {
                out.write(b, 0, n);
            }
            in.close();
            mQGameCache = out.toString().split("\n");
            if (mQGameCache != null) {
                if (level < mQGameCache.length / 2) return new String[]{mQGameCache[2 * level], mQGameCache[2 * level + 1]};
                return null;
            }
        } catch (IOException e) {
            System.err.println("Failed to open qgame asset txt file");
            e.printStackTrace();
        }
        return null;
    }

    public void close() {
        myDB.close();
    }

    /**
     * Synchronized on the instance. The table has no key or uniqueness rule on name, so several
     * rows can share a name; setParameter therefore looks before it writes.
     */
    protected synchronized SQLiteDatabase open(String databasePath) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(databasePath, null);
        db.execSQL("create table if not exists parameters (`name` text, `value_int` integer, `value_string` text)");
        return db;
    }

    public static void copyBins(Context context) throws IOException {
        InputStream myInput;
        OutputStream myOutput;

        File folder = new File(Environment.getExternalStorageDirectory() + File.separator + mBinPath);
        if (!folder.exists()) {
            folder.mkdirs();
        }

        AssetManager am = context.getAssets();
        for (String binFolder : am.list("levels")) {
            for (String bin : am.list("levels/" + binFolder)) {

                // Created inside the inner loop, so an asset folder with no files gets no
                // directory on storage.
                File folder2 = new File(Environment.getExternalStorageDirectory() + File.separator + mBinPath + binFolder);
                if (!folder2.exists()) {
                    folder2.mkdirs();
                }
                File f = new File(Environment.getExternalStorageDirectory() + mBinPath + binFolder + File.separator + bin);
                boolean exists2 = f.exists();

                myInput = am.open("levels/" + binFolder + File.separator + bin);

                // проверка длины на всякий случай
                if (exists2 && (f.length() > 10000)) {
                    // available() serves as the asset's size here, so an unchanged copy is
                    // detected without reading the whole asset.
                    if (myInput.available() == f.length()) {
                        myInput.close();
                        continue;
                    }
                }

                // FileOutputStream truncates the existing file before the asset bytes are written.
                myOutput = new FileOutputStream(f);
                // transfer bytes from the inputfile to the outputfile
                byte[] buffer = new byte[1024];
                int length;
                while ((length = myInput.read(buffer)) > 0)
                {
                    myOutput.write(buffer, 0, length);
                }

                // Close the streams
                myOutput.flush();
                myOutput.close();
                myInput.close();
            }
        }
    }

    /**
     * Copies an asset to an absolute destination path. The loop ends when read returns 0 or -1.
     */
    private void copyDataBase(String srcName, String destName) throws IOException {

        InputStream myInput;
        OutputStream myOutput;

        // Open your local db as the input stream
        myInput = mContext.getAssets().open(srcName);
        // Open the empty db as the output stream
        myOutput = new FileOutputStream(destName);

        // transfer bytes from the inputfile to the outputfile
        byte[] buffer = new byte[1024];
        int length;
        while ((length = myInput.read(buffer)) > 0)
        {
            myOutput.write(buffer, 0, length);
        }

        // Close the streams
        myOutput.flush();
        myOutput.close();
        myInput.close();
    }


    /**
     * Byte-for-byte copy between two filesystem paths; the destination is created or truncated.
     */
    public static void fileCopy(String srcFileName, String destFileName) throws IOException {

        InputStream myInput;
        OutputStream myOutput;

        // Open your local db as the input stream
        myInput = new FileInputStream(srcFileName);

        // Open the empty db as the output stream
        myOutput = new FileOutputStream(destFileName);

        // transfer bytes from the inputfile to the outputfile
        byte[] buffer = new byte[1024];
        int length;
        while ((length = myInput.read(buffer)) > 0)
        {
            myOutput.write(buffer, 0, length);
        }

        // Close the streams
        myOutput.flush();
        myOutput.close();
        myInput.close();
    }

    /**
     * Deletes the entries directly inside mBinPath. File.delete does not remove non-empty
     * directories, so level subfolders that still hold files survive. listFiles returns null when
     * the folder is missing or unreadable, and the method then does nothing.
     */
    public void cleanBin() {
        File f = new File(Environment.getExternalStorageDirectory() + File.separator + mBinPath);
        File[] files = f.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return true;
            }
        });
        if (files == null) return;
        for (File f2 : files) {
            f2.delete();
        }
    }

	/**
	 * Confirms the parameters table exists in sqlite_master (open() normally creates it), then
	 * reads the 'version' row into dbVersion. If no row exists, it inserts one with value 0 and
	 * dbVersion stays 0. LIKE makes the name match case-insensitive for ASCII.
	 */
	public void checkUpdates() {
        dbVersion = 0;
		Cursor installedDbVersion = myDB.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='parameters';", null);

		if ((installedDbVersion != null) && (installedDbVersion.moveToNext())) {
			Cursor update = myDB.rawQuery("select value_int from parameters where name like 'version'", null);
			if (update != null && update.moveToNext()) {
				dbVersion = update.getInt(0);
            } else {
                myDB.execSQL("insert into parameters (`name`,`value_int`) values ('version',0)");
            }
			update.close();
			installedDbVersion.close();
		} else if (installedDbVersion != null) {
			installedDbVersion.close();
		}
	}

    /**
     * Returns value_string from the first matching row, or null when no row matches or that column
     * is null, as in the 'version' row, which only sets value_int. LIKE treats % and _ in name as
     * wildcards.
     */
    public String getParameter(String name) {
        String result = null;
        Cursor cursor = myDB.rawQuery("select value_string from parameters where name like ?", new String[] { name });
        if (cursor != null && cursor.moveToNext()) {
            result = cursor.getString(0);
		}
        cursor.close();
        return result;
	}

    /**
     * Always inserts, so repeated calls leave duplicate rows and getParameter then reads whichever
     * row the query returns first.
     */
    public void insertParameter(String name, String value) {
        myDB.execSQL("insert into  parameters (`name`,`value_string`) values(?,?)", new Object[] { name, value });
    }

    /**
     * Updates every matching row, or inserts one when none exists. For example, the first
     * setParameter("sound","on") inserts and a second call updates that row.
     */
    public void setParameter(String name, String value) {
        Cursor cursor = myDB.rawQuery("select value_string from parameters where name like ?", new String[] { name });
        if (cursor != null && cursor.moveToNext()) {
            myDB.execSQL("update parameters set value_string = ? where name like ?", new Object[] { value, name });
        } else {
            myDB.execSQL("insert into  parameters (`name`,`value_string`) values(?,?)", new Object[]{name, value});
        }
        if (cursor != null) cursor.close();
	}

    /**
     * A mounted, writable card always counts. A read-only mount counts only when the caller does
     * not need write access.
     */
    public static boolean hasStorage(boolean requireWriteAccess) {
        String s = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(s)) {
                return true;
            }
        return !requireWriteAccess && Environment.MEDIA_MOUNTED_READ_ONLY.equals(s);
    }

    public static void postError(Exception e) {
        postError(e, null);
    }

    /**
     * Builds a CRLF-separated report: model, device id and version name, then mLastErrInfo, the
     * optional message, and the current level's seed when the whole UI chain is non-null, followed
     * by the exception text and stack frames. The report is sent through postLocation on the
     * calling thread, so it can block for the network timeouts.
     */
    public static void postError(Exception e, String message) {
        String err = Build.MODEL + " , " + Game.DeviceID() + " , " + Game.mVersionName + "\r\n";
        err += mLastErrInfo + "\r\n";
        if (message != null) err += message + "\r\n";
        if (Game.mScanUI != null && Game.mScanUI.mField != null && Game.mScanUI.mField.mActualLevel != null) {
            err += Game.mScanUI.mField.mActualLevel.mSeed + "\r\n";
        }
        if (e != null) {
            err += e.getMessage() + "\r\n";
            StackTraceElement[] stack = e.getStackTrace();
            err += e.getMessage() + "\r\n";
            for (StackTraceElement stackTraceElement : stack) {
                err += stackTraceElement.toString() + "\r\n";
            }
        }
        // The text is Base64-encoded from its default-charset bytes and sent as e=m&t=<payload>.
        postLocation(new String[]{"e", "t"}, new String[]{"m", Base64.encode(err.getBytes())});
    }

    /**
     * Returns without sending for two fixed words, compared in lower case. Otherwise it sends
     * "word#count#deviceId", with '#' inside the word replaced by a space so the three fields stay
     * separable. For example, "a#b" with 3 becomes "a b#3#<id>".
     */
    public static void postAbuse(String word, int abusis) {
        if ("хуй".equals(word.toLowerCase()) || "пизда".equals(word.toLowerCase())) {
            Game.Instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
            return;
        }
        postLocation(new String[]{"a", "t"}, new String[]{"m", Base64.encode((word.replace('#', ' ') + "#" + abusis + "#" + Game.DeviceID()).getBytes())});
    }

    /**
     * Runs on a new thread. Each entry is written as "key#value^", with '^' removed from values so
     * it only marks entry ends; {5:"ab^c"} becomes "5#abc^". Entry order follows HashMap
     * iteration. The map is read on the new thread, so callers should not change it afterwards.
     * Failures are swallowed.
     */
    public static void postWrong(final HashMap<Integer, String> send) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Object[] ks = send.keySet().toArray();
                String result = "";
                for (int i = 0; i < ks.length; i++){
                    result += ks[i] + "#" + send.get(ks[i]).replace("^", "") + "^";
                }
                try {
                    postLocation(new String[]{"a", "t"}, new String[]{"w", Base64.encode((result).getBytes())});
                } catch (Exception e) {
                }
            }
        }).start();
    }

    /**
     * On a background thread, asks the server for its version (g=v) and compares the reply with
     * Game.mVersion as text. A non-empty mismatch schedules a runnable on the UI thread; empty,
     * null or failed replies do nothing.
     */
    public static void checkVersion() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String response = postLocation(new String[]{"g"}, new String[]{"v"});
                    if (response != null && response.length() > 0) {
                        if (!("" + Game.mVersion).equals(response)) {
                            Game.Instance.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                }
            }
        }).start();
    }

	/**
	 * Reports an ad display with its source number; the network call runs synchronously on the
	 * caller's thread.
	 */
	public static void adWebShow(int source) {
        postLocation(new String[]{"e", "v", "g", "t"}, new String[]{"s", "" + Game.mVersion, "0", "" + source});
    }

    /**
     * Returns the server's integer. It falls back to 2 when offline (""), on failure (null) or
     * when the reply does not parse; for example, "abc" also gives 2.
     */
    public static int getAdType() {
        String response = postLocation(new String[]{"e", "v", "g"}, new String[]{"a", "" + Game.mVersion, "0"});
        if (response != null) {
            try {
                if (response.length() > 0) {
                    return Integer.parseInt(response);
                }
            } catch (Exception e) {
            }
        }
        return 2;
    }

    /**
     * Passes the primary URL explicitly, so the backup retry in postLocation still applies. A null
     * or empty reply gives the default list "8,7,2,3"; otherwise the reply is trimmed.
     */
    public static String getAdTypeString() {
        String response = postLocation(new String[]{"e", "v", "g", "l"}, new String[]{"a", "" + Game.mVersion, "80", Game.lang}, "http://www.puzzle-server.example/wpuzzle.aspx?");
        if (response != null) {
            try {
                if (response.length() > 0) {
                    return response.trim();
                }
            } catch (Exception e) {
            }
        }
        return "8,7,2,3";
    }

    /**
     * Same request shape as getAdTypeString but with e=i; no reply gives "".
     */
    public static String getInfoString() {
        String response = postLocation(new String[]{"e", "v", "g", "l"}, new String[]{"i", "" + Game.mVersion, "80", Game.lang}, "http://www.puzzle-server.example/wpuzzle.aspx?");
        if (response != null) {
            try {
                if (response.length() > 0) {
                    return response.trim();
                }
            } catch (Exception e) {
            }
        }
        return "";
    }

    /**
     * Collects the preferences whose key contains a comma, plus current_level, as "key=value|".
     * For example, {"3,4":1,"current_level":7} gives "3,4=1|current_level=7|" in map order. The
     * text is encrypted and written to wpuzzle.sve at the storage root. Returns "" on success and
     * null on failure, showing a dialog either way.
     */
    public static String saveState() {
        Map<String, ?> prefs = Game.pref.getAll();
        String save = "";
        for (Object k:prefs.keySet()) {
            if (k.toString().contains(",") || k.toString().equals("current_level")) {
                save += k + "=" + prefs.get(k) + "|";
            }

        }
        // Fails early with the save-error dialog when the storage root does not exist.
        File f = new File(Environment.getExternalStorageDirectory().toString());
        if (!f.exists()) {
            SettingsActivity.Instance.showOldDialog(101, Game.r.getString(R.string.info), Game.r.getString(R.string.save_error));
            return null;
        }
        try {
            String filename = Environment.getExternalStorageDirectory()+File.separator+"wpuzzle.sve";
            FileOutputStream fout = new FileOutputStream(filename);
            // If encrypt fails it returns null, so getBytes throws; the catch below then reports
            // the save error.
            fout.write(encrypt(save).getBytes());
            fout.close();
        }  catch (Exception e) {
            SettingsActivity.Instance.showOldDialog(101, Game.r.getString(R.string.info), Game.r.getString(R.string.save_error)+"\r\n"+e.getMessage());
            return null;
        }
        SettingsActivity.Instance.showOldDialog(101, Game.r.getString(R.string.info), Game.r.getString(R.string.save_done));
        return "";
    }

    /**
     * Reads and decrypts the whole save file. Any failure leaves send null, and the error dialog
     * then includes the device id. On success current_level is restored exactly. Every other key
     * is set to 1 and only when it is absent, so existing preferences are never overwritten and
     * stored values other than current_level are not used. Always returns "".
     */
    public static String loadState() {
        String send = null;
        try
        {
            String filename = Environment.getExternalStorageDirectory()+File.separator+"wpuzzle.sve";
            File f = new File(filename);
            FileInputStream fin = new FileInputStream(filename);
            byte[] buf = new byte[(int)f.length()];
            fin.read(buf);
            fin.close();
            send = new String(buf);
            send = DBUtil.decrypt(send);
        }  catch (Exception e) {

        }
        // Anything of two characters or fewer is treated as no data. A trailing "|" adds no empty
        // token, because split drops trailing empty strings.
        if (send != null && send.length() > 2) {
            SharedPreferences prefs = Game.pref;
            SharedPreferences.Editor editor = prefs.edit();
            for (String s : send.split("\\|")) {
                String[] pair = s.split("=");
                if (pair[0].equals("current_level")) {
                    editor.putInt(pair[0], Integer.parseInt(pair[1]));
                } else if (!prefs.contains(pair[0])) {
                    editor.putInt(pair[0], 1);
                }
            }

            // apply() writes the preferences asynchronously, so the dialog can appear before the
            // data reaches disk.
            editor.apply();

            SettingsActivity.Instance.showOldDialog(101, Game.r.getString(R.string.info), Game.r.getString(R.string.load_done));
        } else {
            SettingsActivity.Instance.showOldDialog(101, Game.r.getString(R.string.info), Game.r.getString(R.string.load_error) + ".  (" + Game.DeviceID()+")");
        }
        return "";
    }

    /**
     * Returns the raw reply, or null when it is empty or the request failed.
     */
    public static String getUseWebView() {
        String response = postLocation(new String[]{"e", "v", "g"}, new String[]{"w", "" + Game.mVersion, "0"});
        if (response != null) {
            try {
                if (response.length() > 0) {
                    return response;
                }
            } catch (Exception e) {
            }
        }
        return null;
    }

    public static String postLocation(String[] par, String[] val) {
        return postLocation(par, val, mDownloadURL);
    }

    /**
     * Running total of bytes or characters received. Every writer and traffic() lock DBUtil.class.
     */
    public static long totalDownloaded;
    /**
     * Appends each pair with a non-null, non-empty value as "name=URL-encoded value&". For
     * example, {"e","v"} with {"a",""} adds only "e=a&". Posts with 20-second connect and read
     * timeouts. Returns "" when offline without sending, the body on HTTP 200, and null on any
     * other status. par and val must be the same length.
     */
    public static String postLocation(String[] par, String[] val, String localURL) {
        String result;
        try {
            if (!Game.Instance.isOnline()) return "";
            HttpClient httpclient = new DefaultHttpClient();
            HttpParams connection_params = httpclient.getParams();
            HttpConnectionParams.setConnectionTimeout(connection_params, 20000);
            HttpConnectionParams.setSoTimeout(connection_params, 20000);
            // append non-empty parameters to the query string
            for (int i = 0; i < par.length; i++) {
                if (val[i] != null && val[i].length() > 0) {
                    localURL += par[i] + "=" + URLEncoder.encode(val[i], "utf-8") + "&";
                }
            }
            HttpPost httppost = new HttpPost(localURL);
            HttpResponse responce = httpclient.execute(httppost);
            result = getResponseBody(responce.getEntity());
            if (responce.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                // Counts characters of the decoded body, not raw bytes.
                synchronized (DBUtil.class) { totalDownloaded += result.length(); }
            } else {
                Log.e(Game.TAG, result);
                return null;
            }
            HttpConnectionParams.setConnectionTimeout(connection_params, 0);
            HttpConnectionParams.setSoTimeout(connection_params, 0);
            return result;
        } catch (Exception e) {
            // fall back to the backup server
            if (localURL.startsWith("http://www.puzzle-server.example/wpuzzle.aspx?")) {
                // Any exception on the primary URL retries once on the backup. The backup URL
                // lacks the primary prefix, so a second failure logs and returns null instead of
                // recursing again.
                return postLocation(par, val, "http://www.puzzle-backup.example/wpuzzle.aspx?");
            }
            Log.e(Game.TAG, "Can`t connect to scanwords server: ");
        }
        return null;
    }

    /**
     * Reads the whole entity as text, using the charset named in Content-Type or ISO-8859-1 when
     * none is given. A null entity throws IllegalArgumentException and a null content stream gives
     * "". An unknown length (-1) passes the size check.
     */
    public static String getResponseBody(final HttpEntity entity) throws IOException, ParseException {
        if (entity == null) {
            throw new IllegalArgumentException("HTTP entity may not be null");
        }

        InputStream instream = entity.getContent();
        if (instream == null) {
            return "";
        }
        if (entity.getContentLength() > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("HTTP entity too large to be buffered in memory");
        }
        String charset = getContentCharSet(entity);
        if (charset == null) {
            charset = "ISO-8859-1";
        }
        Reader reader = new InputStreamReader(instream, charset);
        StringBuilder buffer = new StringBuilder();
        try {
            char[] tmp = new char[1024];
            int l;
            while ((l = reader.read(tmp)) != -1) {
                buffer.append(tmp, 0, l);
            }
        } finally {
            reader.close();
        }
        return buffer.toString();
    }

    /**
     * Takes the charset parameter of the first Content-Type element. For example, "text/xml;
     * charset=utf-8" gives "utf-8"; without the header or parameter it returns null.
     */
    public static String getContentCharSet(final HttpEntity entity) throws ParseException {

        if (entity == null) {
            throw new IllegalArgumentException("HTTP entity may not be null");
        }

        String charset = null;
        if (entity.getContentType() != null) {
            HeaderElement[] elements = entity.getContentType().getElements();
            if (elements.length > 0) {
                NameValuePair param = elements[0].getParameterByName("charset");
                if (param != null) {
                    charset = param.getValue();
                }
            }
        }
        return charset;
    }

    /**
     * GETs the URL with a 10-second connect timeout and decodes the bytes as windows-1251. Returns
     * null when offline or on any error, and adds the byte count to totalDownloaded.
     */
    public static String downloadFileString(String urlstr) {
        InputStream in = null;
        try {
            if (!Game.Instance.isOnline()) return null;
            URL url = new URL(urlstr);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(10000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(true);
            urlConnection.connect();

            in = urlConnection.getInputStream();

            int bytesRead;
            byte[] buf = new byte[1024];
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            int count = 0;
            while ((bytesRead = in.read(buf)) > 0) {
                result.write(buf, 0, bytesRead);
                count += bytesRead;
            }
            synchronized (DBUtil.class) { totalDownloaded += count; }

            return result.toString("windows-1251");
        } catch (Exception e) {
            Log.e(Game.TAG, e.getMessage(), e);
            e.printStackTrace();
        } finally {
            closeStreams(in);
        }
        return null;
    }

    /**
     * Saves the URL's body to <external>/mBinPath/<filename>. Returns true only if at least one
     * byte arrived; false when offline, empty or failing. A partly written file is left in place
     * after an error.
     */
    public static boolean downloadFile(String url, String filename)
    {
        FileOutputStream fileOutput = null;
        InputStream inputStream = null;
        try {
            if (!Game.Instance.isOnline()) return false;
            filename = Environment.getExternalStorageDirectory()+File.separator+mBinPath+filename;

            java.net.URL url2 = new java.net.URL(url);
            HttpURLConnection urlConnection;
            urlConnection = (HttpURLConnection) url2.openConnection();
            urlConnection.setConnectTimeout(10000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(true);
            urlConnection.connect();

            fileOutput = new FileOutputStream(filename);
            inputStream = urlConnection.getInputStream();

            byte[] buffer = new byte[1024];

            urlConnection.getContentLength();

            int bytesRead;
            int total = 0;

            while ((bytesRead = inputStream.read(buffer)) > 0) {
                fileOutput.write(buffer, 0, bytesRead);
                total += bytesRead;
            }

            synchronized (DBUtil.class) { totalDownloaded += total; }
            fileOutput.close();

            if (total > 0) {
                return true;
            }

        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            closeStreams(fileOutput, inputStream);
        }
        return false;

    }

    /**
     * First reads every entry without writing, so an archive that cannot be read fails with false
     * before anything is extracted. A second pass then extracts into mBinPath. Directory entries
     * are created with _dirChecker; for file entries the parent folder must already exist, or
     * FileOutputStream throws and the method returns false.
     */
    public static boolean processZip(String zipFile)
    {
        ZipInputStream zin = null;
        BufferedOutputStream dest = null;
        try {
            zipFile = Environment.getExternalStorageDirectory()+File.separator+mBinPath+zipFile;
            String location = Environment.getExternalStorageDirectory()+File.separator+mBinPath;

            FileInputStream fin = new FileInputStream(zipFile);
            BufferedInputStream buffer = new BufferedInputStream(fin);
            zin = new ZipInputStream(buffer);
            while(zin.getNextEntry() != null) {}
            // Closing the ZipInputStream also closes the buffered and file streams under it.
            zin.close();

            fin = new FileInputStream(zipFile);
            zin = new ZipInputStream(fin);

            ZipEntry ze;

            int BUFFER = 2048;
            while((ze = zin.getNextEntry()) != null)
            {
                Log.v("Decompress", "Unzipping " + ze.getName());

                // entryFile throws for names whose canonical path leaves location, which aborts
                // the whole unzip with false.
                File target = entryFile(location, ze.getName());
                if(ze.isDirectory()) {
                    _dirChecker(location, ze.getName());
                } else {
                    int size;
                    byte[] buf = new byte[BUFFER];

                    FileOutputStream fout = new FileOutputStream(target);
                    dest = new BufferedOutputStream(fout);

                    while ((size = zin.read(buf, 0, BUFFER)) != -1) {
                        dest.write(buf, 0, size);
                    }

                    zin.closeEntry();

                    dest.close();
                }
            }
            zin.close();
        } catch(Exception e) {
            Log.e("Decompress", "unzip", e);
            return false;
        } finally {
            closeStreams(zin, dest);
        }
        return true;
    }

    /**
     * Single-pass extraction of a caller-supplied zip stream into mBasePath, with the same
     * entry-path check and directory rules as processZip. The caller's stream is closed through
     * zin.
     */
    public static boolean unzipAsset(InputStream instr)
    {
        ZipInputStream zin = null;
        BufferedOutputStream dest = null;
        try {
            String location = Environment.getExternalStorageDirectory()+File.separator+mBasePath;

            zin = new ZipInputStream(new BufferedInputStream(instr));
            ZipEntry ze = null;

            int BUFFER = 2048;

            while((ze = zin.getNextEntry()) != null)
            {
                Log.v("Decompress", "Unzipping " + ze.getName());

                File target = entryFile(location, ze.getName());
                if(ze.isDirectory()) {
                    _dirChecker(location, ze.getName());
                } else {
                    int size;
                    byte[] buf = new byte[BUFFER];

                    FileOutputStream fout = new FileOutputStream(target);
                    dest = new BufferedOutputStream(fout);

                    while ((size = zin.read(buf, 0, BUFFER)) != -1) {
                        dest.write(buf, 0, size);
                    }

                    zin.closeEntry();

                    dest.close();
                }
            }
            zin.close();
        } catch(Exception e) {
            Log.e("Decompress", "unzip", e);
            return false;
        } finally {
            closeStreams(zin, dest);
        }
        return true;
    }

    /**
     * Encrypts with the built-in key string and returns Base64.
     */
    public static String encrypt(String key) {
        return encrypt(key, "PLACEHOLDER_SECRET_KEY_32_BYTES!");
    }

    /**
     * AES in CBC mode with PKCS7 padding from the BC provider. The key is the windows-1251 bytes
     * of secretKeyString and must be 16, 24 or 32 bytes long; the IV is Game.IV. The cipher
     * returns to its initialised state after doFinal, so the cached instance can be reused. With a
     * fixed IV, equal plaintexts give equal outputs. Returns null on any error.
     */
    public static String encrypt(String key, String secretKeyString) {
        try {
            Cipher c = htEncryptKeys.get(secretKeyString);
            if (c == null) {
                c = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
                SecretKeySpec sks = new SecretKeySpec(secretKeyString.getBytes("windows-1251"), "AES/CBC/PKCS5Padding");
                c.init(Cipher.ENCRYPT_MODE, sks, new IvParameterSpec(Game.IV));
                htEncryptKeys.put(secretKeyString, c);
            }
            return Base64.encode(c.doFinal(key.getBytes()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Counterpart of encrypt(String), using the same built-in key string.
     */
    public static String decrypt(String key) {
        return decrypt(key, "PLACEHOLDER_SECRET_KEY_32_BYTES!");
    }

    /**
     * Reverses encrypt with the same key and IV. Returns null on bad Base64, a wrong key or a
     * padding failure. The text is decoded with the default charset.
     */
    public static String decrypt(String key, String secretKeyString) {
        try {
            Cipher c = htDecryptKeys.get(secretKeyString);
            if (c == null) {
                c = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
                SecretKeySpec sks = new SecretKeySpec(secretKeyString.getBytes("windows-1251"), "AES/CBC/PKCS5Padding");
                c.init(Cipher.DECRYPT_MODE, sks, new IvParameterSpec(Game.IV));
                htDecryptKeys.put(secretKeyString, c);
            }
            byte[] plainText = c.doFinal(Base64.decode(key));
            return new String(plainText);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Ends every element with ";" and Base64-encodes the result; {"a","b"} encodes "a;b;".
     */
    public static String getKey64(String[] s) {
        String result = "";
        for (String s1 : s) result += s1 + ";";
        result = Base64.encode(result.getBytes());
        return result;
    }

    /**
     * Builds the same ";"-terminated string as getKey64 but encrypts it with the built-in key.
     */
    public static String getKey(String[] s) {
        String result = "";
        for (String s1 : s) result += s1 + ";";
        result = DBUtil.encrypt(result);
        return result;
    }

    /**
     * Elements are turned into text by string concatenation, so a null element becomes "null".
     */
    public static String getKey(Object[] s) {
        String result = "";
        for (Object s1 : s) result += s1 + ";";
        result = DBUtil.encrypt(result);
        return result;
    }

    /**
     * Joins location and dir without adding a separator, so location must end with one, as
     * mBinPath and mBasePath do.
     */
    public static void _dirChecker(String location, String dir) {
        File f = new File(location+dir);
        if (!f.isDirectory()) {
            f.mkdirs();
        }
    }

    /**
     * Resolves the entry against location with canonical paths. For example, the name "../x" under
     * ".../levels/" resolves outside the base and throws IOException. The prefix includes a
     * trailing separator, so a sibling such as ".../levels2" is also rejected.
     */
    private static File entryFile(String location, String name) throws IOException {
        String base = new File(location).getCanonicalPath();
        File f = new File(location + name);
        String path = f.getCanonicalPath();
        if (!path.equals(base) && !path.startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
            throw new IOException("Zip entry outside target folder: " + name);
        }
        return f;
    }

    // Closes each stream that was opened, also after a failure part way.
    static void closeStreams(Closeable... streams) {
        // Null entries are skipped, and an IOException from one close is printed without stopping
        // the remaining closes.
        for (Closeable c : streams) {
            try {
                if (c != null) c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses decimal units, integer division and strict comparisons. For example, 1,500,000 gives "1
     * MB" and exactly 1000 gives "1000 bytes".
     */
    public static synchronized String traffic() {
        if (totalDownloaded > 1000000000) return Long.toString(totalDownloaded / 1000000000) + " GB";
        if (totalDownloaded > 1000000) return Long.toString(totalDownloaded / 1000000) + " MB";
        if (totalDownloaded > 1000) return Long.toString(totalDownloaded / 1000) + " KB";
        return Long.toString(totalDownloaded) + " bytes";
    }

    /**
     * Accepts a comma as the decimal mark, so "3,5" gives 3.5; unparsable text gives 0. A null
     * argument throws NullPointerException, which is not caught.
     */
    public static double parseDouble(String s) {
        try {
            return Double.parseDouble(s.replace(",", "."));
        } catch (NumberFormatException n) {
            return 0;
        }
    }

    /**
     * Writes the properties as XML to mBinPath/<level>/<count>.properties, creating the folder
     * first. Returns false if the folder cannot be made or the write fails.
     */
    public static boolean saveProperties(Properties result, int mLevel, int mCount) {
        File dir = new File(Environment.getExternalStorageDirectory() + File.separator + mBinPath + File.separator + mLevel);
        if (!dir.exists()) if (!dir.mkdirs()) {
            return false;
        }
        File file = new File(dir.getAbsolutePath() + File.separator + mCount + ".properties");
        try (FileOutputStream out = new FileOutputStream(file)) {
            result.storeToXML(out, "Level:" + mLevel);
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Fetches the level XML from the server with e=level, lvl and seed. A null reply throws on
     * getBytes, and an offline "" fails XML parsing; both are caught and give false.
     */
    public static boolean loadPropertiesUrl(Properties result, int mLevel, int mCount) {
        try {
            String r = postLocation(new String[] {"e", "lvl", "seed"}, new String[] {"level", "" + mLevel, "" + mCount});
            result.loadFromXML(new ByteArrayInputStream(r.getBytes("UTF-8")));
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Loads levels/<level>/<count>.properties from assets. A missing asset, unparsable XML or an
     * empty result is reported through postError, which makes a synchronous network call, and
     * returns false.
     */
    public static boolean loadProperties(Properties result, int mLevel, int mCount) {
        String file;
        String mError = "";
        InputStream is = null;

        file = "levels/" + mLevel + "/" + mCount + ".properties";
        try {
            is = Game.Instance.getAssets().open(file);
        } catch (IOException e) {
            mError += e.getMessage();
        }

        if (is != null) {
            try {
                result.loadFromXML(is);
            } catch (Exception e) {
                DBUtil.postError(e, "Error load property: " + file + " , " + e.getMessage());
                return false;
            }
        } else {
            DBUtil.postError(null, "Error load property: " + file + " , " + mError);
            return false;
        }
        if (result.keySet().size() == 0) {
            DBUtil.postError(null, "Error load property, zero count: " + file);
            return false;
        }
        return true;
    }
    /**
     * Reverses the byte order of i: 0x11223344 becomes 0x44332211. The sign-extended low byte
     * shifted left by 24 keeps only its own 8 bits, and the other three bytes are masked with
     * 0xff, so the four parts never overlap when added.
     */
    private static int flipInt(int i) {
        return ((byte)i<<24) + (((byte)(i>>>8)&0xff)<<16) + (((byte)(i>>>16)&0xff)<<8) + ((byte)(i>>>24)&0xff);
    }
}
